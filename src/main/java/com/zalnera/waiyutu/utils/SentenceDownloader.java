/*
 * Streams a remote file to disk through one shared instance that getInstance creates on first use.
 * The first download enqueues an OkHttp request on the factory's async client, and its callback
 * runs on an OkHttp thread. It copies the body in 8 KB chunks, and every progress, success and
 * failure report is posted to the main looper, so listeners may touch views. The second download
 * adapts a Listener: it calls onStart at once, then forwards progress and completion.
 */
package com.zalnera.waiyutu.utils;

import android.os.Handler;
import android.os.Looper;

import cn.zalnera.OKHttpClientFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file into a folder and reports its progress (percent) and its end on the main
 * thread.
 */
public class SentenceDownloader {
    private static SentenceDownloader instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DownloadListener {
        void onFailed();

        void onProgress(int progress);

        void onSuccess(String result);
    }

    public static synchronized SentenceDownloader getInstance() {
        if (instance == null) {
            instance = new SentenceDownloader();
        }
        return instance;
    }

    /**
     * Saves url into dir under fileName, or under the last segment of the url when fileName is
     * empty. id is handed back to onSuccess.
     */
    public void download(String url, final String dir, String fileName, final String id, final DownloadListener listener) {
        final String name = fileName == null || fileName.isEmpty() ? url.substring(url.lastIndexOf("/") + 1) : fileName;
        Request request = new Request.Builder().url(url).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    // The body is closed so the connection is released before the failure is
                    // reported.
                    if (response.body() != null) response.body().close();
                    failed(listener);
                    return;
                }
                File folder = new File(dir);
                folder.mkdirs();
                // contentLength is -1 when the server sends no length, and then no progress is
                // posted at all.
                long total = response.body().contentLength();
                long read = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = response.body().byteStream();
                     FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        read += n;
                        if (total > 0) {
                            // The long product avoids int overflow on large files; reading 4096 of
                            // 16384 bytes gives 25.
                            final int percent = (int) (read * 100 / total);
                            // One post per chunk; percent is a final copy, so each runnable
                            // reports the value of its own chunk.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(percent);
                                }
                            });
                        }
                    }
                } catch (IOException e) {
                    failed(listener);
                    return;
                }
                // This is posted only after the try block has closed both streams, so the file is
                // complete when onSuccess runs; it receives the caller's id, not the path.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(id);
                    }
                });
            }
        });
    }

    private void failed(final DownloadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed();
            }
        });
    }

    /** The course detail's form of the listener: told when the file starts, its percent and its id at the end. */
    public interface Listener {
        void onStart();

        void onComplete(String id);

        void onProgress(int progress);
    }

    /** download() for a Listener; a failed download is not reported to it. */
    public void download(String url, String dir, String fileName, String id, final Listener listener) {
        // onStart runs synchronously on the caller's thread, before the request is even enqueued.
        listener.onStart();
        download(url, dir, fileName, id, new DownloadListener() {
            @Override
            public void onFailed() {
            }

            @Override
            public void onProgress(int progress) {
                listener.onProgress(progress);
            }

            @Override
            public void onSuccess(String result) {
                listener.onComplete(result);
            }
        });
    }
}
