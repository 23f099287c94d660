package com.zalnera.waiyutu.activity;

/**
 * When run, finishes the activity held by the given close handler.
 */
class FinishActivityRunnable implements Runnable {
    final AlbumActivity.CloseHandler activityRef;

    FinishActivityRunnable(AlbumActivity.CloseHandler activityRef) {
        this.activityRef = activityRef;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activityRef.activity.finish();
    }
}
