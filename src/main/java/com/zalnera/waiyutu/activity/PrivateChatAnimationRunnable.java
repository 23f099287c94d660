/*
 * Wraps an AnimationDrawable in a Runnable whose run starts it, so the start can be scheduled on a
 * Handler or a view's message queue.
 */
package com.zalnera.waiyutu.activity;

import android.graphics.drawable.AnimationDrawable;

class PrivateChatAnimationRunnable implements Runnable {
    final AnimationDrawable mAnimationDrawable;
    @Override
    public void run() {
        mAnimationDrawable.start();
    }

    PrivateChatAnimationRunnable(PrivateChatActivity act, AnimationDrawable animationDrawable) {
        mAnimationDrawable = animationDrawable;
    }
}
