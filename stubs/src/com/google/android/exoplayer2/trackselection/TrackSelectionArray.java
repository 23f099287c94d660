/*
 * Stand-in for ExoPlayer 2 (not served by the registries here): a player over
 * android.media.MediaPlayer. Only the members the app calls.
 */
package com.google.android.exoplayer2.trackselection;

/** Passed to Player.EventListener.onTracksChanged; the stand-in never reports one. */
public final class TrackSelectionArray {
}
