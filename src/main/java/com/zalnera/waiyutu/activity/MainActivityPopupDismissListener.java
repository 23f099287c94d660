package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils2;

class MainActivityPopupDismissListener implements PopupWindow.OnDismissListener {
    final MainActivity activity;

    MainActivityPopupDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Restores full window opacity whenever the popup closes, however it was dismissed.
     */
    @Override
    public void onDismiss() {
        AppUtils2.setWindowAlpha(1f, activity.getWindow());
    }
}
