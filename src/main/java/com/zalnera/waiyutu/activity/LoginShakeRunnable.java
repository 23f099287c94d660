/*
 * When run, shakes the login root layout sideways and shows the hint text.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import cn.zalnera.AppUtils;

class LoginShakeRunnable implements Runnable {
    final LoginActivity activity;

    LoginShakeRunnable(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The layout moves up to 20 dp along x. CycleInterpolator(0.5) traces half a sine, so each
        // 200 ms run goes out and back. The single REVERSE repeat plays that again, for 400 ms in
        // all.
        TranslateAnimation translateAnimation = new TranslateAnimation(0f, AppUtils.dpToPx
                (this.activity, 20f), 0f, 0f);
        translateAnimation.setInterpolator(new CycleInterpolator(0.5f));
        translateAnimation.setDuration(200);
        translateAnimation.setRepeatCount(1);
        translateAnimation.setRepeatMode(Animation.REVERSE);

        this.activity.rootLayout.startAnimation(translateAnimation);
        this.activity.hintText.setVisibility(View.VISIBLE);
    }
}
