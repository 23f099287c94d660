package com.zalnera.waiyutu.activity;

import android.graphics.drawable.AnimationDrawable;

class ChatStartRunnable implements Runnable {
    final AnimationDrawable animation;

    ChatStartRunnable(AnimationDrawable animationDrawable) {//初始化，传入所有者
        animation = animationDrawable;
    }

    public void run() {
        // The run is skipped when there is no animation.
        if (animation != null) {
            animation.start();
        }
    }
}
