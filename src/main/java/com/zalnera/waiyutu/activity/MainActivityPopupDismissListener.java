/*
 * When the main screen's popup is dismissed, sets the activity window's alpha back to 1 through
 * AppUtils.setWindowAlpha.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class MainActivityPopupDismissListener implements PopupWindow.OnDismissListener {
    final MainActivity activity;

    MainActivityPopupDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1f, activity.getWindow());
    }
}
