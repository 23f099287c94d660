/*
 * Applies a push notification setting to the current user after the server replies with code 0.
 * The key given at construction picks the field: push_chat or push_like receives the stored value.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils;

import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.RequestCallback;

class PushSettingCallback implements RequestCallback {
    final String settingKey;
    final int settingValue;

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqSuccess(Object obj) {
        String requestPushSetting = (String) obj;
        // An empty reply, a null parse result, any other code or a failed request leaves the user
        // unchanged.
        if (!AppUtils.isEmpty(requestPushSetting)) {
            JSONResult jsonResult = JSONCommonResult.fromJsonString(requestPushSetting);
            if (jsonResult != null && jsonResult.code == 0) {
                // Any key other than push_chat or push_like changes nothing locally.
                if (this.settingKey.equals("push_chat")) {
                    User.getCurrentUser().setPush_chat(this.settingValue);
                } else if (this.settingKey.equals("push_like")) {
                    User.getCurrentUser().setPush_like(this.settingValue);
                }
            }
        }
    }

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqFailed(Object obj) {
    }

    PushSettingCallback(MsgNotiSettingActivity.SettingsAdapter adapter, String key, int value) {
        this.settingKey = key;
        this.settingValue = value;
    }
}
