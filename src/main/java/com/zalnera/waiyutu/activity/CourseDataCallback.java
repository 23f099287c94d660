/*
 * Handles the reply to a course-data request for CourseDetailActivity. The JSON string is parsed
 * into a JSONResult whose data maps String keys to UserGrammar objects, and that map is stored in
 * the activity's courseData.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserGrammar;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

import java.util.Map;

class CourseDataCallback implements RequestCallback {
    final CourseDetailActivity activity;

    @Override
    public void onReqSuccess(Object o) {
        String result = (String) o;
        JSONResult<Map<String, UserGrammar>> responseResult;

        if (!AppUtils.isEmpty(result)) {
            try {
                responseResult = new Gson().fromJson(result, new UserGrammarMapType(this).getType());
                // courseData is replaced only when parsing produced a result with code 0 and
                // non-null data. An empty result string or a JsonParseException leaves the earlier
                // value in place.
                if (responseResult != null && responseResult.code == 0 && responseResult.data != null) {
                    activity.courseData = responseResult.data;
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object o) {
        String error = (String) o;
    }

    CourseDataCallback(CourseDetailActivity courseDetailActivity) {
        activity = courseDetailActivity;
    }
}
