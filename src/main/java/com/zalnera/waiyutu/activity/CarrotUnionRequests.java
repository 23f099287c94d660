/*
 * Handles the reply to the union form. With code 0 it passes the returned union_id and itself to
 * uploadRecordings, which starts the uploads of new recordings. With any other code, or when the
 * request fails, it shows the message in red.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.Map;

import cn.zalnera.AppUtils;
import cn.zalnera.JSONResult;

/**
 * The reply to the union form (union_edit): with code 0 its union_id takes the new recordings'
 * uploads, which CarrotUnionCallback counts; any other code shows the server's message.
 */
class CarrotUnionRequests implements RequestCallback {
    final CarrotUnionActivity activity;

    CarrotUnionRequests(CarrotUnionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object data) {
        String json = (String) data;
        if (AppUtils.isEmpty(json)) {
            return;
        }
        try {
            // StringMapResultType2 supplies the generic type JSONResult<Map<String, String>> to
            // Gson.
            JSONResult<Map<String, String>> result = new Gson().fromJson(json, new StringMapResultType2(this).getType());
            if (result == null) {
                return;
            }
            // The id comes from the "union_id" key of data. A code 0 reply without data does
            // nothing.
            if (result.code == 0 && result.data != null) {
                activity.uploadRecordings(result.data.get("union_id"), this);
            } else if (!AppUtils.isEmpty(result.msg)) {
                AppUtils.showSneaker(activity, result.msg, com.zalnera.waiyutu.R.color.red_warn);
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailed(Object errorMsg) {
        String msg = (String) errorMsg;
        // An empty failure message shows nothing.
        if (!AppUtils.isEmpty(msg)) {
            AppUtils.showSneaker(activity, msg, com.zalnera.waiyutu.R.color.red_warn);
        }
    }
}
