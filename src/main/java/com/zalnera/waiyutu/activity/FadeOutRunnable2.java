/*
 * Hides the hint view of the activity reached through the HintHider. It starts a 200 ms alpha
 * animation on that view from fully opaque to transparent, then sets the view GONE.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class FadeOutRunnable2 implements Runnable {
    final HintHider hider;

    FadeOutRunnable2(HintHider hider0) {
        hider = hider0;
    }

    @Override
    public void run() {
        Animation alphaAnimation= new AlphaAnimation(1F, 0F);
        alphaAnimation.setDuration(200L);
        hider.activity.hintView.startAnimation(alphaAnimation);
        hider.activity.hintView.setVisibility(View.GONE);
    }
}
