/*
 * Handles the server reply after local records are uploaded for CourseDetailActivity. On a code 0
 * reply, it marks every database row still flagged upload 0 as uploaded, then calls
 * onSyncFinished. The activity's shared params map is rebuilt for each query and update.
 */
package com.zalnera.waiyutu.activity;

import android.support.annotation.Nullable;

import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.HashMap;
import java.util.Map;

import cn.zalnera.AppUtils;

class CourseDetailSyncCallback2 implements RequestCallback {

    final CourseDetailActivity activity;

    @Override
    public void onReqSuccess(@Nullable Object data) {
        String result = (String) data;
        if (!AppUtils.isEmpty(result)) {
            new JSONCommonResult();
            JSONResult jsonResult = JSONCommonResult.fromJsonString(result);
            if (jsonResult != null && jsonResult.code == 0) {
                // The earlier list only decides whether rows get marked; it is replaced by a fresh
                // query for upload 0.
                if (activity.unsyncedRecords != null && activity.unsyncedRecords.size() > 0) {
                    activity.params = new HashMap<>();
                    activity.params.put("upload", 0);
                    activity.unsyncedRecords = activity.dbHelper.queryByFields(activity.params, "upload", null);
                    for (int i = 0; i < activity.unsyncedRecords.size(); i++) {
                        activity.params = new HashMap<>();
                        activity.params.put("upload", 1);
                        activity.params.put("text", ((Map) activity.unsyncedRecords.get(i)).get("text"));
                        // Seconds since the epoch, so 1700000000123 ms becomes 1700000000.
                        activity.params.put("update_time", System.currentTimeMillis() / 1000);
                        activity.dbHelper.updateRow(activity.params, "text");
                    }
                }
                // Runs for any code 0 reply, even when nothing needed marking.
                activity.onSyncFinished();
            }
        }
    }

    @Override
    public void onReqFailed(@Nullable Object errorMsg) {
        String msg = (String) errorMsg;
    }

    CourseDetailSyncCallback2(CourseDetailActivity activity) {
        this.activity = activity;
    }

}
