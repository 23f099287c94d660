/*
 * Runnable that starts the stored AnimationDrawable when run; the activity argument is accepted
 * but never stored.
 */
package com.zalnera.waiyutu.activity;

import android.graphics.drawable.AnimationDrawable;

class AnimationStartRunnable2 implements Runnable {
    final AnimationDrawable drawable;

    AnimationStartRunnable2(BackupRecordActivity activity, AnimationDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.start();
    }
}
