/*
 * After a word-detail update reply with code 0 and non-null data, calls
 * WordDetailActivity.fetchAchievements and sends an UPDATE_USER_LEVEL_ACHIEVEMENT local broadcast.
 * The reply is parsed with StringMapResultToken's type through CommonHelper.fromJson. Empty
 * replies, other codes and request failures do nothing.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import helper.CommonHelper;
import cn.zalnera.AppUtils;

class WordDetailUpdateCallback implements RequestCallback {
    final WordDetailActivity activity;

    WordDetailUpdateCallback(WordDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object response) {
        String rs = (String) response;
        if (!AppUtils.isEmpty(rs)) {
            JSONResult res =
                    (JSONResult) CommonHelper.fromJson(rs, new StringMapResultToken(this).getType());
            if (res.code == 0 && res.data != null) {
                WordDetailActivity.fetchAchievements(activity);
                // The fetch is started before the broadcast is sent; only receivers registered
                // with LocalBroadcastManager in this process get the action.
                Intent refreshIntent = CommonHelper.newIntent("com.zalnera.waiyutu.UPDATE_USER_LEVEL_ACHIEVEMENT");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(refreshIntent);
            }
        }
    }

    @Override
    public void onReqFailed(Object response) {
        String res = (String) response;
    }
}
