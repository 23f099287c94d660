package com.zalnera.waiyutu.activity;

/**
 * Runnable so ending the pull-to-refresh can be posted.
 */
class VoiceWallReloadTask implements Runnable {
    final VoiceWallActivity activity;

    VoiceWallReloadTask(VoiceWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pullList.onRefreshComplete();
    }
}
