/*
 * Stand-in for ExoPlayer 2 (not served by the registries here): a player over
 * android.media.MediaPlayer. Only the members the app calls.
 */
package com.google.android.exoplayer2;

/** A playback error: MediaPlayer's what/extra codes, or the exception setting the source threw. */
public final class ExoPlaybackException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
