/*
 * Stand-in for ExoPlayer 2 (not served by the registries here): a player over
 * android.media.MediaPlayer. Only the members the app calls.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/**
 * ExoPlayer's model over one MediaPlayer: prepare(source) opens the source (BUFFERING, then READY
 * once MediaPlayer is prepared), playWhenReady plays or pauses a READY player, the end of the
 * media gives ENDED and stop() gives IDLE. Listeners hear every change of playWhenReady or state,
 * on the thread that made the player.
 */
public class SimpleExoPlayer {
    private final Context context;
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private int state = Player.STATE_IDLE;
    private long pendingSeekMs = -1;
    private PlaybackParameters parameters = new PlaybackParameters(1f, 1f);

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /** Opens the source from the start; a source MediaPlayer can't open gives an error and IDLE. */
    public void prepare(MediaSource source) {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        final MediaPlayer mp = mediaPlayer;
        mp.setOnPreparedListener(p -> {
            if (p != mediaPlayer) return;
            if (pendingSeekMs >= 0) {
                p.seekTo((int) pendingSeekMs);
                pendingSeekMs = -1;
            }
            if (parameters.speed != 1f || parameters.pitch != 1f) applyParameters();
            if (playWhenReady) p.start();
            setState(Player.STATE_READY);
        });
        mp.setOnCompletionListener(p -> {
            if (p == mediaPlayer) setState(Player.STATE_ENDED);
        });
        mp.setOnSeekCompleteListener(p -> {
            if (p != mediaPlayer) return;
            for (Player.EventListener l : new ArrayList<>(listeners)) l.onSeekProcessed();
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (p == mediaPlayer) fail(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
            return true;
        });
        try {
            mp.setDataSource(source.getContext(), source.getUri());
        } catch (Exception e) {
            fail(new ExoPlaybackException("cannot open " + source.getUri(), e));
            return;
        }
        setState(Player.STATE_BUFFERING);
        mp.prepareAsync();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (state == Player.STATE_READY) {
            if (playWhenReady) mediaPlayer.start();
            else mediaPlayer.pause();
        }
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getCurrentPosition() {
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) return mediaPlayer.getCurrentPosition();
        return Math.max(pendingSeekMs, 0);
    }

    /** The duration in ms, or C.TIME_UNSET while it is unknown. */
    public long getDuration() {
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) return mediaPlayer.getDuration();
        return Long.MIN_VALUE + 1;
    }

    public void seekTo(long positionMs) {
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
            mediaPlayer.seekTo((int) positionMs);
            if (state == Player.STATE_ENDED) setState(Player.STATE_READY);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        this.parameters = parameters == null ? new PlaybackParameters(1f, 1f) : parameters;
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) applyParameters();
        for (Player.EventListener l : new ArrayList<>(listeners)) l.onPlaybackParametersChanged(this.parameters);
    }

    public void stop() {
        releasePlayer();
        setState(Player.STATE_IDLE);
    }

    /** Stops as stop() does; the source is dropped either way, so reset changes nothing here. */
    public void stop(boolean reset) {
        stop();
    }

    public void release() {
        releasePlayer();
        state = Player.STATE_IDLE;
        listeners.clear();
    }

    private void applyParameters() {
        PlaybackParams params = new PlaybackParams().setSpeed(parameters.speed).setPitch(parameters.pitch);
        boolean playing = mediaPlayer.isPlaying();
        try {
            mediaPlayer.setPlaybackParams(params);
            // Setting a speed starts a paused MediaPlayer; ExoPlayer keeps it paused.
            if (!playing && mediaPlayer.isPlaying()) mediaPlayer.pause();
        } catch (RuntimeException ignored) {
            // the device can't change the speed of this source
        }
    }

    private void fail(ExoPlaybackException error) {
        releasePlayer();
        for (Player.EventListener l : new ArrayList<>(listeners)) l.onPlayerError(error);
        setState(Player.STATE_IDLE);
    }

    private void releasePlayer() {
        pendingSeekMs = -1;
        if (mediaPlayer != null) {
            MediaPlayer mp = mediaPlayer;
            mediaPlayer = null;
            mp.release();
        }
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        notifyState();
    }

    private void notifyState() {
        for (Player.EventListener l : new ArrayList<>(listeners)) l.onPlayerStateChanged(playWhenReady, state);
    }
}
