/*
 * Shows the splash loading image and plays the loading_show animation on it, keeping the loaded
 * animation in the activity's animSplashLogoShow field.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.zalnera.waiyutu.R;

class MainActivityBViewRunnable implements Runnable {
    final MainActivity activity;

    MainActivityBViewRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The view is made visible before the animation starts, so the animation plays on a shown
        // view.
        activity.ivSplashLoading.setVisibility(View.VISIBLE);
        activity.animSplashLogoShow = AnimationUtils.loadAnimation(activity, R.anim.loading_show);
        activity.ivSplashLoading.startAnimation(activity.animSplashLogoShow);
    }
}
