/* Stand-in for PLDroidPlayer (not served): playback events (see PLMediaPlayer for the codes sent). */
package com.pili.pldroid.player;

public interface PLOnInfoListener {
    void onInfo(int what, int extra);
}
