/* Stand-in for PLDroidPlayer (not served): told when the source is prepared, with the ms it took. */
package com.pili.pldroid.player;

public interface PLOnPreparedListener {
    void onPrepared(int preparedTime);
}
