/*
 * Stand-in for OPPO's HeyTap push SDK (a device service, not served by the registries here): init
 * makes the service available; register reports this install's push token back through
 * ICallBackResultService.onRegister on the main thread, as the phone's push service would.
 * Only the members the app calls.
 */
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static Context context;

    public static void init(Context ctx, boolean debug) {
        context = ctx.getApplicationContext();
    }

    public static boolean isSupportPush() {
        return context != null;
    }

    public static boolean isSupportPush(Context ctx) {
        return isSupportPush();
    }

    public static void register(Context ctx, String appKey, String appSecret, final ICallBackResultService callback) {
        // One token per install, kept like the service keeps it.
        SharedPreferences prefs = ctx.getSharedPreferences("heytap_push", Context.MODE_PRIVATE);
        String id = prefs.getString("register_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("register_id", id).apply();
        }
        final String registerId = id;
        final String packageName = ctx.getPackageName();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRegister(0, registerId, packageName, "");
            }
        });
    }
}
