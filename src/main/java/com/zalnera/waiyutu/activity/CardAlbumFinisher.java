/*
 * Runnable that finishes the CardAlbumActivity reached through the given FinishCallback's outer
 * reference each time it runs.
 */
package com.zalnera.waiyutu.activity;

class CardAlbumFinisher implements Runnable {
    final CardAlbumActivity.FinishCallback outer;
    @Override
    public void run() {
        outer.outer.finish();
    }

    CardAlbumFinisher(CardAlbumActivity.FinishCallback out) {
        outer = out;
    }
}
