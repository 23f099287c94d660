package com.zalnera.waiyutu.adapter;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

/**
 * Closing the author popup restores the window alpha that showing it lowered.
 */
class UserPopupDismissListener implements PopupWindow.OnDismissListener {
    final CardAdapter adapter;

    UserPopupDismissListener(CardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1f, adapter.activity.getWindow());
    }
}
