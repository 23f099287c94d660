package com.zalnera.waiyutu.activity;

/**
 * Runnable so the C call on refreshListView can be posted.
 */
class VoiceWallReloadTask implements Runnable {
    final VoiceWallActivity activity;

    VoiceWallReloadTask(VoiceWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshListView.C();
    }
}
