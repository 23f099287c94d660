package com.zalnera.waiyutu.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Wraps an OkHttp callback so that both outcomes reach it on the main thread, in posting order.
 */
public class UIHandler implements Callback {
    private Handler mainHandler;
    private Callback callback;

    public UIHandler(Callback callback){
        this.callback = callback;
        mainHandler = new Handler(Looper.getMainLooper());
    }
    @Override
    public void onFailure(final Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(call,e);
            }
        });
    }

    @Override
    public void onResponse(final Call call,final Response response) throws IOException {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(call,response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
