/*
 * Handles the reply to a record check for the course detail. It parses the JSON as a JSONResult
 * holding a list. It sets recordStatus to 1 when the code is 0 and the list is non-empty, and to 0
 * for any other parsed reply, including a null result. Replies that AppUtils.isEmpty rejects,
 * request failures and parse errors leave recordStatus as it was; a parse error is only printed.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.List;

import cn.zalnera.AppUtils;

class CourseDetailCheckCallback implements RequestCallback {
    final CourseDetailActivity.RecordCheckTask owner;

    @Override
    public void onReqSuccess(Object response) {
        String rs = (String) response;
        if (!AppUtils.isEmpty(rs)) {
            try {
                Type jsonType = new RecordListType(this).getType();
                Gson gson = new Gson();
                JSONResult<List<?>> res = gson.fromJson(rs, jsonType);
                // A reply with code 0 and data [] yields 0, the same as a non-zero code or missing
                // data.
                if (res != null && res.code == 0 && res.data != null && res.data.size() > 0) {
                    owner.courseDetail.recordStatus = 1;
                } else {
                    owner.courseDetail.recordStatus = 0;
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object response) {
        String res = (String) response;
    }

    CourseDetailCheckCallback(CourseDetailActivity.RecordCheckTask owner) {
        this.owner = owner;
    }
}
