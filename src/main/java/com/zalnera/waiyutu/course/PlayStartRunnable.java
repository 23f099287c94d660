/*
 * Runnable that, each time it runs, starts the dictAnimation of the WordBookFragment it was built
 * with.
 */
package com.zalnera.waiyutu.course;

class PlayStartRunnable implements Runnable{
    final WordBookFragment fragment;

    PlayStartRunnable(final WordBookFragment wordBookFragment) {
        fragment = wordBookFragment;
    }

    @Override
    public void run() {
        fragment.dictAnimation.start();
    }
}
