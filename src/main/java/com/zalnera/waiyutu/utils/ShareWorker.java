package com.zalnera.waiyutu.utils;

import android.content.Context;

/**
 * Shares the app's recommendation picture to WeChat: sceneType 0 to a chat, any other value to
 * the timeline.
 */
class ShareWorker implements Runnable {
    private final Context context;
    private final int sceneType;

    ShareWorker(Context context, int sceneType) {
        this.context = context;
        this.sceneType = sceneType;
    }

    @Override
    public void run() {
        ShareUtils.wechatShare(sceneType, context);
    }
}
