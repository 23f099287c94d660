/*
 * Counts finished upload requests for the activity held by a CarrotUnionRequests owner. Each
 * success with a non-empty response is parsed and then raises the activity's shared finishedCount.
 * A failure only shows a warning.
 */
package com.zalnera.waiyutu.activity;

import android.support.annotation.Nullable;

import cn.zalnera.JSONCommonResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

class CarrotUnionCallback implements RequestCallback {

    final CarrotUnionRequests owner;

    CarrotUnionCallback(CarrotUnionRequests carrotUnionRequests) {
        owner = carrotUnionRequests;
    }

    @Override
    public void onReqSuccess(@Nullable Object data) {
        String result = (String) data;
        if (!AppUtils.isEmpty(result)) {
            JSONCommonResult.fromJsonString(result);
            owner.activity.finishedCount++;
            // The test is for equality, so with requestCount 3 only the third counted success runs
            // the finish step.
            if (owner.activity.finishedCount == owner.activity.requestCount) {
                CarrotUnionActivity.onAllRequestsFinished(owner.activity);
            }
        }
    }

    @Override
    public void onReqFailed(@Nullable Object errorMsg) {
        String result = (String) errorMsg;
        // Not counted: the recording stays in the list to be sent again.
        AppUtils.showSneaker(owner.activity, AppUtils.isEmpty(result) ? "录音上传失败" : result, com.zalnera.waiyutu.R.color.red_warn);
    }

}
