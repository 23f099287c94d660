/* Stand-in for PLDroidPlayer (not served): told when playback reaches the end. */
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}
