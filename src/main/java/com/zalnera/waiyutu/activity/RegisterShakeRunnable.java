/*
 * Shakes the register screen's root layout sideways and shows the agreement hint at the same
 * moment.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import cn.zalnera.AppUtils;

class RegisterShakeRunnable implements Runnable {
    final RegisterActivity activity;

    RegisterShakeRunnable(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // CycleInterpolator(0.5) makes each 200ms pass move 20dp right and back, and one REVERSE
        // repeat plays it twice, for about 400ms.
        Animation shake = new TranslateAnimation(0, AppUtils.dpToPx(activity, 20), 0, 0);
        shake.setInterpolator(new CycleInterpolator(0.5f));
        shake.setDuration(200);
        shake.setRepeatCount(1);
        shake.setRepeatMode(Animation.REVERSE);

        activity.rootLayout.startAnimation(shake);
        activity.agreementHint.setVisibility(View.VISIBLE);
    }
}
