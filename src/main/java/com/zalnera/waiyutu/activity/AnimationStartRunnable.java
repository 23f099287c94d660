/*
 * Runnable that starts the AnimationDrawable given to its constructor whenever it runs; the
 * CourseDetailActivity argument is not kept.
 */
package com.zalnera.waiyutu.activity;

import android.graphics.drawable.AnimationDrawable;

class AnimationStartRunnable implements Runnable {
    final AnimationDrawable drawable;

    AnimationStartRunnable(CourseDetailActivity courseDetailActivity, AnimationDrawable a) {//初始化，传入所有者
        drawable = a;
    }

    public void run() {
        drawable.start();
    }
}
