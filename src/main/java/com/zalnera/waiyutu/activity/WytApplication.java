package com.zalnera.waiyutu.activity;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zalnera.waiyutu.utils.AppInitializer;

/**
 * The application: keeps the app context, the screen size and the WeChat API once registered,
 * and sets up the image loader.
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
    }
}
