package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils2;

class VoiceWallViewRunnable implements Runnable {
    final VoiceWallActivity.VoiceWallAdapter.UserItemBinder.VoiceWallItemHolder holder;

    VoiceWallViewRunnable(VoiceWallActivity.VoiceWallAdapter.UserItemBinder.VoiceWallItemHolder holder) {
        this.holder = holder;
    }

    /**
     * Closes the wall activity's popup, reached through the holder's adapter chain.
     */
    @Override
    public void run() {
        AppUtils2.dismissPopup(holder.userItem.wallAdapter.activity.popupWindow);
    }
}
