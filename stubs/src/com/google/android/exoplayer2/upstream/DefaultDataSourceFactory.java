/*
 * Stand-in for ExoPlayer 2 (not served by the registries here): a player over
 * android.media.MediaPlayer. Only the members the app calls.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Keeps the Context that MediaPlayer opens the source in; the user agent is not sent. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
