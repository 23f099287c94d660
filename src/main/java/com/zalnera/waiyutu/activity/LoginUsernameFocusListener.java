/*
 * Checks the password when the watched field loses focus: the password field's text is copied into
 * activity.password, then a blank-password message is shown or the error text is cleared.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

import com.zalnera.waiyutu.R;

import cn.zalnera.AppUtils;

class LoginUsernameFocusListener implements View.OnFocusChangeListener {
    final LoginActivity activity;

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View view, boolean focused) {
        // Gaining focus does nothing; only leaving the field runs the check.
        if (!focused) {
            this.activity.password = this.activity.passwordEdit.getText().toString();
            if (AppUtils.isEmpty(this.activity.password)) {
                this.activity.passwordError.setText(R.string.password_blank);
            } else {
                this.activity.passwordError.setText("");
            }
        }
    }

    LoginUsernameFocusListener(LoginActivity activity) {
        this.activity = activity;
    }
}
