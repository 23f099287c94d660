package com.zalnera.waiyutu.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Hands an OkHttp reply to another Callback on the main thread. The body is read here, off the
 * main thread, and handed on as a body already in memory.
 */
public class JsonResponseCallback implements Callback {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Callback callback;

    public JsonResponseCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(final Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(call, e);
            }
        });
    }

    @Override
    public void onResponse(final Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        String text = body == null ? "" : body.string();
        final Response copy = response.newBuilder()
                .body(ResponseBody.create(body == null ? null : body.contentType(), text))
                .build();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(call, copy);
                } catch (IOException e) {
                    callback.onFailure(call, e);
                }
            }
        });
    }
}
