/*
 * Stand-in for ExoPlayer 2 (not served by the registries here): a player over
 * android.media.MediaPlayer. Only the members the app calls.
 */
package com.google.android.exoplayer2.trackselection;

/** MediaPlayer picks the audio track itself; this only fills the factory's argument. */
public class DefaultTrackSelector {
}
