package com.zalnera.waiyutu.activity;

/**
 * When run, finishes the given album screen.
 */
class FinishActivityRunnable implements Runnable {
    final AlbumActivity activityRef;

    FinishActivityRunnable(AlbumActivity activityRef) {
        this.activityRef = activityRef;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activityRef.finish();
    }
}
