package com.zalnera.waiyutu.activity;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalnera.waiyutu.push.PushTokenRecevier;
import com.zalnera.waiyutu.utils.AppInitializer;

import cn.zalnera.AppConfig2;

/**
 * The application: keeps the app context, the screen size and the WeChat API once registered,
 * and sets up the image loader and the push service.
 */
public class WytApplication extends Application {
    public static Context appContext;
    public static int screenWidth;
    public static int screenHeight;
    public static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The screens load covers and avatars through the shared ImageLoader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        AppInitializer.init(this);
        // The lessons' audio downloads (LessonDownLoadActivity, CourseDetailActivity).
        FileDownloader.setup(this);
        // The root of each user's files: "<root><user_id>/<course_id>/..." (lesson audio, recordings).
        AppConfig2.filesDir = getFilesDir().getPath() + "/";
        // The push service of the phone's maker reports this device's token (sent on sign-in).
        PushTokenRecevier.getPushTokenRecevier(this).requestToken();
        // Once the user has agreed to the agreement, WeChat is registered at every start (signing
        // in, sharing and paying use it); before that MainActivity registers it on agreement.
        if (getSharedPreferences("agreement", MODE_PRIVATE).getBoolean("showed_argeement", false)) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }
}
