/*
 * Replaces the login area with the splash area when run; GONE also frees the login container's
 * layout space.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

class MainActivityHideRunnable implements Runnable {

    final MainActivity activity;

    MainActivityHideRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.rlLoginContainer.setVisibility(View.GONE);
        activity.rlSplashContainer.setVisibility(View.VISIBLE);
    }
}
