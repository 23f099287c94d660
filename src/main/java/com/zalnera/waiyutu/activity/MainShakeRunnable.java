/*
 * Shakes the login screen's agreement view sideways and reveals the new-agreement hint, as a cue
 * on that screen.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import cn.zalnera.AppUtils;

class MainShakeRunnable implements Runnable {
    final MainActivity activity;

    MainShakeRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The view moves right by 20dp. CycleInterpolator(0.5) traces half a sine wave, so each
        // 200ms pass goes out and back. One REVERSE repeat plays it a second time, so the shake
        // lasts about 400ms.
        Animation shake = new TranslateAnimation(0, AppUtils.dpToPx(activity, 20), 0, 0);
        shake.setInterpolator(new CycleInterpolator(0.5f));
        shake.setDuration(200);
        shake.setRepeatCount(1);
        shake.setRepeatMode(Animation.REVERSE);

        // The hint becomes visible as soon as the shake starts, not when it ends.
        activity.waiyutuAgreement.startAnimation(shake);
        activity.tvHintNewAgreementWeixinLogin.setVisibility(View.VISIBLE);
    }
}
