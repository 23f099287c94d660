/*
 * Enables the login button once the phone field holds exactly 11 characters and
 * activity.errorCount is 1. It then turns the button the button_ok colour and sets the activity as
 * its click listener.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;

import com.zalnera.waiyutu.R;

class LoginPhoneTextWatcher implements TextWatcher {
    final LoginActivity activity;

    LoginPhoneTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // attemptCount works as a flag here: 1 for an 11-character entry, 0 otherwise. For
            // example, 10 characters gives 0 and the main_gray colour.
            if (s!=null && s.toString().length() == 11) {
                activity.attemptCount = 1;
            } else {
                activity.attemptCount = 0;
            }
            // Both values must equal 1. errorCount is only read here, never changed.
            if (activity.attemptCount == 1 && activity.errorCount == 1) {
                activity.loginButton.setTextColor(ContextCompat.getColor(activity, R.color.button_ok));
                activity.loginButton.setOnClickListener(activity);
            } else {
                activity.loginButton.setTextColor(ContextCompat.getColor(activity, R.color.main_gray));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
