/*
 * Handles a reply for the union read screen. A non-empty reply is parsed as JSONResult<UnionRead>,
 * and on code 0 with data present the result is stored on the activity. Its rid is copied, and its
 * content is shown in the hint text. Empty replies, other codes and failures leave the screen as
 * it was.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UnionRead;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;
import helper.CommonHelper;

import java.lang.reflect.Type;

class RecordCarrotUnionCallback implements RequestCallback {
    final RecordCarrotUnionActivity activity;

    RecordCarrotUnionCallback(RecordCarrotUnionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        String resultStr = (String) result;
        if (!AppUtils.isEmpty(resultStr)) {
            final Type type = new UnionReadTypeToken(this).getType();
            // Parsing goes through CommonHelper.fromJson with the token's type, and the result is
            // cast to the typed JSONResult.
            final JSONResult<UnionRead> response = (JSONResult<UnionRead>) CommonHelper.fromJson(resultStr, type);
            if (response != null && response.code == 0) {
                if (response.data != null) {
                    activity.unionRead = response.data;
                    // rid is copied out so later code can read it without going through unionRead.
                    activity.rid = activity.unionRead.rid;
                    activity.hintText.setText(activity.unionRead.content);
                }
            }
        }
    }

    @Override
    public void onReqFailed(Object errorString) {
        String errString = (String) errorString;
    }
}
