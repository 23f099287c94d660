package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils2;

/**
 * Restores the window when the settings popup closes.
 */
class SettingDismissListener implements PopupWindow.OnDismissListener {
    final SettingActivity activity;

    @Override // android.widget.PopupWindow.OnDismissListener
    public void onDismiss() {
        AppUtils2.setWindowAlpha(1.0f, this.activity.getWindow());
        // The mode must be set before applySettingMode runs, because that call reads it.
        this.activity.settingMode = 5;
        SettingActivity.applySettingMode(this.activity);
    }

    SettingDismissListener(SettingActivity activity) {
        this.activity = activity;
    }
}
