/*
 * Starts the splash title's go_away animation when run and keeps the loaded animation in the
 * activity's animSplashLogoShow field.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.zalnera.waiyutu.R;

class MainActivityAnimateRunnable implements Runnable {

    final MainActivity activity;

    MainActivityAnimateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.animSplashLogoShow = AnimationUtils.loadAnimation(activity, R.anim.go_away);
        // The view is made visible first so the animation has something drawn to play on.
        activity.tvSplashTitle.setVisibility(View.VISIBLE);
        activity.tvSplashTitle.startAnimation(activity.animSplashLogoShow);
    }
}
