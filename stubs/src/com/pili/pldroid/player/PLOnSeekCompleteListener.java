/* Stand-in for PLDroidPlayer (not served): told when a seek has finished. */
package com.pili.pldroid.player;

public interface PLOnSeekCompleteListener {
    void onSeekComplete();
}
