/*
 * When the keyboard's Done action fires, submits the registration by clicking submitButton. It
 * does so only if the phone, password, confirmation and SMS flags are all true.
 */
package com.zalnera.waiyutu.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class RegisterEditorActionListener implements TextView.OnEditorActionListener {
    final RegisterActivity activity;

    RegisterEditorActionListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (activity.phoneValid && activity.passwordValid
                    && activity.confirmValid && activity.smsValid)
                activity.submitButton.performClick();
        }
        // Returning false leaves the action unconsumed, so the editor still runs its own Done
        // handling.
        return false;
    }
}
