package com.zalnera.waiyutu.utils;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Bound service that plays one local recording at a time (a sentence's MP3) and runs the bound
 * icon's animation while it plays. isPlaying tells the screens whether a clip is sounding.
 */
public class PlayService extends Service {
    public static boolean isPlaying = false;

    private final PlayBinder binder = new PlayBinder();
    private MediaPlayer player;
    private ImageView animationView;

    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setAnimationView(ImageView view) {
        animationView = view;
    }

    public void reset() {
        stop();
    }

    public void play(String path) {
        player = new MediaPlayer();
        player.setOnCompletionListener(mp -> stop());
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            isPlaying = true;
            animate(true);
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        isPlaying = false;
        animate(false);
    }

    private void animate(boolean start) {
        Drawable d = animationView == null ? null : animationView.getDrawable();
        if (d instanceof Animatable) {
            if (start) ((Animatable) d).start(); else ((Animatable) d).stop();
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
