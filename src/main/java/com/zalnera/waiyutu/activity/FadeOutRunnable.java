package com.zalnera.waiyutu.activity;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class FadeOutRunnable implements Runnable {
    final VoiceWallActivity.CardListAdapter holder;

    FadeOutRunnable(VoiceWallActivity.CardListAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Fades the like image from opaque to invisible over 200ms. Without setFillAfter, the view
        // shows again once the animation ends.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(200);
        holder.likeImage.startAnimation(anim);
    }
}
