/*
 * Keeps the login button's colour in step with the password field. After each edit it sets
 * LoginActivity's errorCount to 1 for a non-empty password or 0 for an empty one, then checks it
 * together with attemptCount.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;

import com.zalnera.waiyutu.R;

/**
 * The password field's watcher: errorCount is 1 while the password is not empty; with the
 * phone's attemptCount it colours the login button.
 */
class LoginPasswordTextWatcher implements TextWatcher {
    final LoginActivity activity;

    LoginPasswordTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s != null && s.toString().length() > 0) {
            activity.errorCount = 1;
        } else {
            activity.errorCount = 0;
        }
        // Both must be 1: the button turns button_ok and gets the activity as its click listener.
        // Otherwise its text turns main_gray.
        if (activity.attemptCount == 1 && activity.errorCount == 1) {
            activity.loginButton.setTextColor(ContextCompat.getColor(activity, R.color.button_ok));
            activity.loginButton.setOnClickListener(activity);
        } else {
            activity.loginButton.setTextColor(ContextCompat.getColor(activity, R.color.main_gray));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
