package com.zalnera.waiyutu.utils;

import android.content.Context;
import android.graphics.Bitmap;

import cn.zalnera.AppUtils;

/**
 * type 0 saves the bitmap to the photo album; any other value shares it to a WeChat chat.
 */
class BitmapSaveWorker implements Runnable {
    private final Bitmap bitmap;
    private final Context context;
    private final int type;

    BitmapSaveWorker(Bitmap bitmap, Context context, int type) {
        this.bitmap = bitmap;
        this.context = context;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 0) {
            try {
                AppUtils.saveBitmapToAlbum(bitmap, "waiyutu_" + System.currentTimeMillis() + ".png", context);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            ShareUtils.wechatShare(0, context, bitmap);
        }
    }
}
