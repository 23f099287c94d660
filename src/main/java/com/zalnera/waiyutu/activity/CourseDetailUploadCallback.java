/*
 * Handles the server reply to an upload from CourseDetailActivity. On a zero result code it reads
 * every uploadDb row whose upload column is 0. It then updates the database by each of those rows'
 * course_id, setting upload to 1, and finally calls finishUpload.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

import java.util.HashMap;
import java.util.Map;

class CourseDetailUploadCallback implements RequestCallback {
    final CourseDetailActivity activity;

    @Override
    public void onReqSuccess(Object data) {
        String jsonString = (String) data;
        // Empty replies and nonzero codes leave the database untouched and skip finishUpload.
        if (!AppUtils.isEmpty(jsonString)) {
            JSONCommonResult temp = new JSONCommonResult();
            JSONResult<Object> responseData = temp.fromJsonString(jsonString);
            if (responseData != null && responseData.code == 0) {
                // params is a shared activity field, replaced with a fresh map before each query
                // and each update.
                activity.params = new HashMap<>();
                activity.params.put("upload", 0);
                // The pending rows come back as maps and are read below by their course_id key.
                activity.pendingRecords = activity.uploadDb.queryByFields(activity.params, "upload", null);
                if (activity.pendingRecords != null && activity.pendingRecords.size() > 0) {
                    for (int i = 0; i < activity.pendingRecords.size(); i++) {
                        activity.params = new HashMap<>();
                        activity.params.put("upload", 1);
                        activity.params.put("course_id", activity.pendingRecords.get(i).get("course_id"));
                        activity.uploadDb.updateRow(activity.params, "course_id");
                    }
                }
                // Runs for any zero-code reply, even when no rows were pending.
                activity.finishUpload();
            }
        }
    }

    @Override
    public void onReqFailed(Object errString) {
        String msg = (String) errString;
    }

    CourseDetailUploadCallback(CourseDetailActivity act) {
        activity = act;
    }
}
