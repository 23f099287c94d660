/*
 * When a popup window is dismissed, restores the home activity's window alpha to 1 through
 * AppUtils.setWindowAlpha.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class PopupDismissListener implements PopupWindow.OnDismissListener {
    final HomeActivity activity;

    PopupDismissListener(HomeActivity activity1) {
        activity = activity1;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1F, activity.getWindow());
    }
}
