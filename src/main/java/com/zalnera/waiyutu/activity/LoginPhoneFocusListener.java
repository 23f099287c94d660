/*
 * When the phone field loses focus, copies its text into activity.phone and shows phone_error if
 * StringUtil.isPhoneNumber rejects it, or clears the message otherwise.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

import com.zalnera.waiyutu.R;

import cn.zalnera.StringUtil;

class LoginPhoneFocusListener implements View.OnFocusChangeListener {
    final LoginActivity activity;

    LoginPhoneFocusListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus does nothing, so an error message stays until the field loses focus again.
        if (!hasFocus) {
            activity.phone = activity.phoneEdit.getText().toString();
            if (!StringUtil.isPhoneNumber(activity.phone)) {
                activity.phoneError.setText(R.string.phone_error);
            } else {
                activity.phoneError.setText("");
            }
        }
    }
}
