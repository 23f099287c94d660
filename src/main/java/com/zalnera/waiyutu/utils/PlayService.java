package com.zalnera.waiyutu.utils;

import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Plays one recorded clip at a time with a MediaPlayer for the screens bound to it. While a clip
 * plays, the bound icon's AnimationDrawable runs; it stops when the clip ends or is stopped.
 */
public class PlayService extends Service {

    /** Set while a clip was paused by pausePlayback and not yet resumed. */
    public static boolean keepPaused;
    /** Whether a clip is sounding, for the screens that don't hold the service. */
    public static boolean isPlaying;

    private final PlayServiceBinder binder = new PlayServiceBinder();
    private MediaPlayer mediaPlayer;
    private ImageView icon;

    public class PlayBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }

    /** The same binder under the name the play list uses. */
    public class PlayServiceBinder extends PlayBinder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void bindIcon(ImageView view) {
        icon = view;
    }

    public void setAnimationView(ImageView view) {
        bindIcon(view);
    }

    public void play(String path) {
        reset();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(mp -> stop());
            mediaPlayer.prepare();
            mediaPlayer.start();
            keepPaused = false;
            isPlaying = true;
            animate(true);
        } catch (IOException e) {
            e.printStackTrace();
            reset();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        isPlaying = false;
        animate(false);
    }

    public void pausePlayback() {
        if (isPlaying()) {
            pause();
            keepPaused = true;
        }
    }

    public void stop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        keepPaused = false;
        isPlaying = false;
        animate(false);
    }

    public void reset() {
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        reset();
        super.onDestroy();
    }

    private void animate(boolean run) {
        if (icon == null) {
            return;
        }
        Drawable d = icon.getDrawable();
        if (d instanceof AnimationDrawable) {
            if (run) {
                ((AnimationDrawable) d).start();
            } else {
                ((AnimationDrawable) d).stop();
                ((AnimationDrawable) d).selectDrawable(0);
            }
        }
    }
}
