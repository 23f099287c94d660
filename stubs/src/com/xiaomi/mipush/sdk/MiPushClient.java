/*
 * Stand-in for Xiaomi's MiPush SDK (a device service, not served by the registries here): keeps
 * the app id registered. MiPush reports the token to a PushMessageReceiver of the app, which the
 * app doesn't have, so nothing is reported. Only the members the app calls.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static String registeredAppId;

    public static void registerPush(Context context, String appId, String appKey) {
        registeredAppId = appId;
    }
}
