/*
 * On a reply that AppUtils.isEmpty accepts, parses it through JSONCommonResult.fromJsonString.
 * When the code is 0, it sends a USER_RESTART_SESSION broadcast through LocalBroadcastManager.
 * Non-zero codes, empty replies and request failures send nothing.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.JSONCommonResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.JSONResult;

import helper.CommonHelper;
import cn.zalnera.AppUtils;

class UserSessionRestartCallback implements RequestCallback {
    final HomeActivity activity;

    @Override
    public void onReqSuccess(Object response) {
        String rs = (String) response;
        if (!AppUtils.isEmpty(rs)) {
            JSONCommonResult res = new JSONCommonResult();
            // The blank instance only serves to call fromJsonString.
            JSONResult<Object> result = res.fromJsonString(rs);
            if (result.code == 0) {
                Intent refreshIntent = CommonHelper.newIntent("com.zalnera.waiyutu.USER_RESTART_SESSION");
                // LocalBroadcastManager delivers only inside this app's process, and only to
                // receivers registered with it for this action.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(refreshIntent);
            }
        }
    }

    @Override
    public void onReqFailed(Object response) {
        String res = (String) response;
    }

    UserSessionRestartCallback(HomeActivity activity) {
        this.activity = activity;
    }
}
