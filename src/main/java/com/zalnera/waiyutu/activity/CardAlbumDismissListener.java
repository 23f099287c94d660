/*
 * When the popup window closes, sets the card album activity's window alpha back to 1.0 (fully
 * opaque) through AppUtils.setWindowAlpha.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class CardAlbumDismissListener implements PopupWindow.OnDismissListener {
    final CardAlbumActivity activity;

    CardAlbumDismissListener(CardAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1.0f, activity.getWindow());
    }
}
