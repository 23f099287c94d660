/*
 * Validates the phone field when it loses focus. The input text is copied into the activity's
 * phone field. AppUtils.isPhoneNumber then decides whether the error text is cleared or set to the
 * invalid-phone message.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

import com.zalnera.waiyutu.R;

import cn.zalnera.AppUtils;

class AccountFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    AccountFocusListener(RegisterActivity activity1) {
        activity = activity1;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if(!b) {
            activity.phone = activity.phoneInput.getText().toString();
            if (AppUtils.isPhoneNumber(activity.phone)) {
                activity.phoneError.setText("");
            } else {
                activity.phoneError.setText(R.string.error_invalid_phone);
            }
        }
    }
}
