/*
 * Dismiss listener for a popup on the voice card detail screen that restores the window's alpha
 * and clears the card selection.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class VoiceCardDismissListener2 implements PopupWindow.OnDismissListener {
    final VoiceCardDetailActivity activity;

    VoiceCardDismissListener2(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        // Alpha 1 puts the window back to full opacity when the popup closes.
        AppUtils.setWindowAlpha(1f, activity.getWindow());
        activity.resetCardSelection(null);
    }
}
