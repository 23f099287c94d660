/*
 * Stand-in for Huawei HMS Push Kit (a device service, not served by the registries here): keeps
 * whether the token is fetched automatically. HMS hands the token to an HmsMessageService of the
 * app, which the app doesn't have, so nothing is reported. Only the members the app calls.
 */
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {
    private static HmsMessaging instance;
    private boolean autoInitEnabled;

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new HmsMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
