/*
 * Dismisses the image popup of the adapter's owning wall activity through AppUtils; the popup
 * field is read when the runnable runs, not when it is created.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils;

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
        AppUtils.dismissPopup(holder.activity.imagePopup);
    }
}
