/*
 * Stand-in for ExoPlayer 2 (not served by the registries here): a player over
 * android.media.MediaPlayer. Only the members the app calls.
 */
package com.google.android.exoplayer2;

/** Playback speed and pitch (1 = normal). */
public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
