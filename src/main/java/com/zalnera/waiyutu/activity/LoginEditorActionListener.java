/*
 * Clicks the login button when the keyboard's Done action is pressed and both attemptCount and
 * errorCount equal 1.
 */
package com.zalnera.waiyutu.activity;

import android.view.KeyEvent;
import android.widget.TextView;

class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    @Override // android.widget.TextView.OnEditorActionListener
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // actionId 6 is EditorInfo.IME_ACTION_DONE.
        if (actionId != 6 || this.activity.attemptCount != 1 || this.activity.errorCount != 1) {
            return false;
        }
        this.activity.loginButton.performClick();
        // Returns false even after clicking, so the default Done handling still runs.
        return false;
    }

    LoginEditorActionListener(LoginActivity activity) {
        this.activity = activity;
    }
}
