package com.zalnera.waiyutu.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Hands an OkHttp reply to a RequestCallback on the main thread: the body text on a 2xx reply,
 * else the body or the error's message.
 */
public class CallbackWrapper<T> implements Callback {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RequestCallback<T> callback;

    public CallbackWrapper(RequestCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        deliver(false, String.valueOf(e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body = response.body() == null ? "" : response.body().string();
        deliver(response.isSuccessful(), body);
    }

    @SuppressWarnings("unchecked")
    private void deliver(final boolean ok, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onReqSuccess((T) text);
                } else {
                    callback.onReqFailed((T) text);
                }
            }
        });
    }
}
