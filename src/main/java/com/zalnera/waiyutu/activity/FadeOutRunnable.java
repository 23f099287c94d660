package com.zalnera.waiyutu.activity;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class FadeOutRunnable implements Runnable {
    final VoiceWallActivity.VoiceWallAdapter.UserItemBinder.VoiceWallItemHolder holder;

    FadeOutRunnable(VoiceWallActivity.VoiceWallAdapter.UserItemBinder.VoiceWallItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // Fades cardView from opaque to invisible over 200ms. Without setFillAfter, the view shows
        // again once the animation ends.
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(200);
        holder.userItem.wallAdapter.cardView.startAnimation(anim);
    }
}
