package com.zalnera.waiyutu.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Wraps an OkHttp callback so that both outcomes reach it on the main thread, in posting order; a
 * response's body is read here, off the main thread, and handed on in memory.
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
    public void onResponse(final Call call,final Response received) throws IOException {
        final Response response = received.newBuilder()
                .body(ResponseBody.create(received.body().contentType(), received.body().bytes())).build();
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
