package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils2;

class VoiceWallViewRunnable implements Runnable {
    final VoiceWallActivity.CardListAdapter holder;

    VoiceWallViewRunnable(VoiceWallActivity.CardListAdapter holder) {
        this.holder = holder;
    }

    /**
     * Closes the wall activity's like popup.
     */
    @Override
    public void run() {
        AppUtils2.dismissPopup(holder.activity.imagePopup);
    }
}
