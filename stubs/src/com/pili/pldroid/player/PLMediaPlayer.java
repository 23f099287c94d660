/*
 * Stand-in for PLDroidPlayer's PLMediaPlayer (not served), over android.media.MediaPlayer, with
 * only the members the app calls. A new data source resets the player; start() and seekTo() before
 * the source is prepared take effect once it is, and the prepared listener is told after. Info 10002
 * is sent when playback starts and 10005 (extra: the position in ms) every 100 ms while it plays;
 * completion and seeks are passed on.
 */
package com.pili.pldroid.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

public class PLMediaPlayer {
    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PLOnCompletionListener completionListener;
    private PLOnInfoListener infoListener;
    private PLOnSeekCompleteListener seekListener;
    private PLOnPreparedListener preparedListener;
    private long prepareStart;
    private boolean prepared;
    private boolean startWhenPrepared;
    private long seekWhenPrepared = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (infoListener != null) infoListener.onInfo(10005, (int) getCurrentPosition());
                handler.postDelayed(this, 100);
            }
        }
    };

    public PLMediaPlayer(Context context) {
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (seekWhenPrepared >= 0) seekTo(seekWhenPrepared);
            if (startWhenPrepared) start();
            if (preparedListener != null) {
                preparedListener.onPrepared((int) (SystemClock.elapsedRealtime() - prepareStart));
            }
        });
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(tick);
            if (completionListener != null) completionListener.onCompletion();
        });
        player.setOnSeekCompleteListener(mp -> {
            if (seekListener != null) seekListener.onSeekComplete();
        });
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) { completionListener = listener; }
    public void setOnInfoListener(PLOnInfoListener listener) { infoListener = listener; }
    public void setOnSeekCompleteListener(PLOnSeekCompleteListener listener) { seekListener = listener; }
    public void setOnPreparedListener(PLOnPreparedListener listener) { preparedListener = listener; }
    public void setWakeMode(Context context, int mode) { player.setWakeMode(context, mode); }

    public void setDataSource(String path) throws IOException {
        reset();
        player.setDataSource(path);
    }

    public void reset() {
        handler.removeCallbacks(tick);
        player.reset();
        prepared = startWhenPrepared = false;
        seekWhenPrepared = -1;
    }

    public void prepareAsync() {
        prepareStart = SystemClock.elapsedRealtime();
        player.prepareAsync();
    }

    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        startWhenPrepared = false;
        player.start();
        if (infoListener != null) infoListener.onInfo(10002, 0);
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void seekTo(long ms) {
        if (!prepared) {
            seekWhenPrepared = ms;
            return;
        }
        seekWhenPrepared = -1;
        player.seekTo((int) ms);
    }

    public void pause() {
        if (isPlaying()) player.pause();
    }

    public void stop() {
        handler.removeCallbacks(tick);
        if (prepared) player.stop();
        prepared = startWhenPrepared = false;
    }

    public void release() {
        handler.removeCallbacks(tick);
        player.release();
    }

    public boolean isPlaying() { return prepared && player.isPlaying(); }
    public long getCurrentPosition() { return prepared ? player.getCurrentPosition() : 0; }
}
