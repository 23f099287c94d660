/*
 * Stand-in for ExoPlayer 2 (not served by the registries here): a player over
 * android.media.MediaPlayer. Only the members the app calls.
 */
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.net.Uri;

/** What SimpleExoPlayer.prepare plays: a Uri read in a Context. */
public interface MediaSource {
    Context getContext();

    Uri getUri();
}
