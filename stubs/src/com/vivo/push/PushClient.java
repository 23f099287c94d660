/*
 * Stand-in for vivo's push SDK (a device service, not served by the registries here): turnOnPush
 * reports state 0 on the main thread, after which getRegId gives this install's push token, as the
 * phone's push service would. Only the members the app calls.
 */
package com.vivo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.util.VivoPushException;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pushOn;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient(context);
        }
        return instance;
    }

    /** Nothing to set up in the stand-in. */
    public void initialize() throws VivoPushException {
    }

    public void turnOnPush(final IPushActionListener listener) {
        pushOn = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStateChanged(0);
            }
        });
    }

    /** The token once push is on, else null. */
    public String getRegId() {
        if (!pushOn) {
            return null;
        }
        // One token per install, kept like the service keeps it.
        SharedPreferences prefs = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
        String id = prefs.getString("reg_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("reg_id", id).apply();
        }
        return id;
    }

    public void getRegId(final IPushQueryActionListener listener) {
        final String regId = getRegId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (regId != null) {
                    listener.onSuccess(regId);
                } else {
                    listener.onFail(1);
                }
            }
        });
    }
}
