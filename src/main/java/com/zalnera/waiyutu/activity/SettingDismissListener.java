package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

/**
 * Restores the window when the settings popup closes.
 */
class SettingDismissListener implements PopupWindow.OnDismissListener {
    final SettingActivity activity;

    @Override // android.widget.PopupWindow.OnDismissListener
    public void onDismiss() {
        AppUtils.setWindowAlpha(1.0f, this.activity.getWindow());
        // The unregister countdown stops and starts again from 5 the next time the popup opens.
        this.activity.time_count = 5;
        SettingActivity.stopCountdown(this.activity);
    }

    SettingDismissListener(SettingActivity activity) {
        this.activity = activity;
    }
}
