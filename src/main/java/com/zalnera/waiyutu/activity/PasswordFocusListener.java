/*
 * Checks the password field when it loses focus. The text is copied into the activity's password
 * field, then the error text is cleared or set to the invalid-password message.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

import com.zalnera.waiyutu.R;

class PasswordFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    PasswordFocusListener(RegisterActivity activity1) {
        activity = activity1;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if(!b) {
            activity.password = activity.passwordInput.getText().toString();
            // Both bounds are inclusive, so lengths 6 and 20 pass while 5 or 21 show the error.
            if (activity.password.length() >= 6 && activity.password.length() <= 20) {
                activity.passwordError.setText("");
            } else {
                activity.passwordError.setText(R.string.error_invalid_password);
            }
        }
    }
}
