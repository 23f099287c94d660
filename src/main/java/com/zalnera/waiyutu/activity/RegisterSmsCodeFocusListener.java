/*
 * Copies the SMS code field's text into smsInput each time that field loses focus; gaining focus
 * changes nothing.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

class RegisterSmsCodeFocusListener implements View.OnFocusChangeListener {
    final RegisterActivity activity;

    RegisterSmsCodeFocusListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) activity.smsInput = activity.smsCodeInput.getText().toString();
    }
}
