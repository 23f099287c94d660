/*
 * Shows the splash status text and plays the subtitle_show animation on it.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.zalnera.waiyutu.R;

class MainActivityDViewRunnable implements Runnable {
    final MainActivity activity;

    MainActivityDViewRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // This writes animSplashLogoShow, the same field the loading-image runnable writes, so
        // whichever runs last leaves its animation there.
        activity.animSplashLogoShow = AnimationUtils.loadAnimation(activity, R.anim.subtitle_show);
        activity.tvSplashStatus.setVisibility(View.VISIBLE);
        activity.tvSplashStatus.startAnimation(activity.animSplashLogoShow);
    }
}
