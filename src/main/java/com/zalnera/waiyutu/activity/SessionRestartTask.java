package com.zalnera.waiyutu.activity;

import android.app.Activity;

/**
 * Runs after a new avatar went up and the session was restarted: closes the photo viewer, so the
 * screens beneath, redrawn by the restarted session, show the new avatar.
 */
class SessionRestartTask implements Runnable {
    private final Activity activity;

    SessionRestartTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
