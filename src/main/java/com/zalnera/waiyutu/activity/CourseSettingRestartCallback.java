/*
 * Handles the reply to a request from the course settings screen. When the reply parses with code
 * 0, it sends the local broadcast com.zalnera.waiyutu.USER_RESTART_SESSION; an empty reply, any
 * other code or a failed request does nothing.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AppUtils;

import cn.zalnera.JSONCommonResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import helper.CommonHelper;

class CourseSettingRestartCallback implements RequestCallback {
    final CourseSettingActivity activity;

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqSuccess(Object obj) {
        String restartSession = (String) obj;
        if (!AppUtils.isEmpty(restartSession)) {
            new JSONCommonResult();
            if (JSONCommonResult.fromJsonString(restartSession).code == 0) {
                Intent intentRestart = CommonHelper.newIntent("com.zalnera.waiyutu.USER_RESTART_SESSION");
                // LocalBroadcastManager delivers the intent only within this app's process, to
                // receivers registered for that action.
                LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intentRestart);
            }
        }
    }

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqFailed(Object obj) {
    }

    CourseSettingRestartCallback(CourseSettingActivity activity) {
        this.activity = activity;
    }
}
