/*
 * Sends an image to WeChat as a SendMessageToWX request on a new background thread; the image is
 * either the bundled share_recommend drawable or a bitmap the caller supplies. Each call builds a
 * WXImageObject from the full bitmap, a scaled thumbnail as bytes, a time-based transaction string
 * and a scene chosen from flag, then hands the request to the shared WytApplication.wxApi.
 * Exceptions are caught and printed inside the thread, so callers get neither a result nor an
 * exception.
 */
package com.zalnera.waiyutu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.zalnera.AppUtils;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.WytApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

public class ShareUtils {



    /**
     * flag 0 shares to a chat session and any other value posts to the timeline; context is read
     * only inside the thread, to load the drawable.
     */
    public static void wechatShare(int flag, Context context) {
        // 微信分享的是图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //创建一个Bitmap对象。入参为要显示的图像
                    Bitmap bmp = BitmapFactory.decodeResource (context.getResources(), R.drawable.share_recommend);
                    WXImageObject imgObj = new WXImageObject(bmp);  //创建WXImageObject对象，并把bmp对象传入到该对象的成员变量当中。
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;
                    //生成缩略图
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 100, 178, true);
                    bmp.recycle();
                    msg.thumbData = AppUtils.bitmapToByteArray(thumbBmp, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;       //设置是分享给好友还是分享到朋友圈。
                    WytApplication.wxApi.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String buildTransaction(final String type) {
        // Appends the current time in milliseconds to the type, e.g. "img" followed by the millis,
        // so two shares in the same millisecond get the same transaction; a null type gives the
        // millis alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * A non-null bitmap is the caller's (ShareAchievementActivity keeps it for a later save), so
     * only the bitmap decoded here is recycled.
     */
    public static void wechatShare(int flag, Context context, Bitmap bitmap) {
        // 微信分享的是图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bmp;
                    if (bitmap == null) {
                        //创建一个Bitmap对象。入参为要显示的图像
                        bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_recommend);
                    } else {
                        bmp = bitmap;
                    }
                    WXImageObject imgObj = new WXImageObject(bmp);  //创建WXImageObject对象，并把bmp对象传入到该对象的成员变量当中。
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;
                    //生成缩略图
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 144, 192, true);
                    if (bitmap == null) {
                        bmp.recycle();
                    }
                    msg.thumbData = AppUtils.bitmapToByteArray(thumbBmp, true);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;       //设置是分享给好友还是分享到朋友圈。
                    WytApplication.wxApi.sendReq(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
