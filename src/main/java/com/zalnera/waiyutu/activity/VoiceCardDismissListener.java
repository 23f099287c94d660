/*
 * Restores the detail screen when its popup closes: window alpha returns to 1, the card selection
 * is reset with null, and the translation list's paging state and items are cleared.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

import com.zalnera.waiyutu.model.UserVoiceCard;

class VoiceCardDismissListener implements PopupWindow.OnDismissListener {
    final VoiceCardDetailActivity activity;

    @Override // android.widget.PopupWindow.OnDismissListener
    public void onDismiss() {
        AppUtils.setWindowAlpha(1.0f, this.activity.getWindow());
        this.activity.resetCardSelection((UserVoiceCard) null);
        // Paging restarts from page 0, so the next opening does not continue the previous
        // translations.
        this.activity.page = 0;
        this.activity.loading = false;
        this.activity.hasMore = false;
        this.activity.translations.clear();
        // The adapter is notified after the clear so the list stops showing removed rows.
        this.activity.translationAdapter.notifyDataSetChanged();
    }

    VoiceCardDismissListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }
}
