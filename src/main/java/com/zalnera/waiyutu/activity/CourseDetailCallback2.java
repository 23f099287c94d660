/*
 * Handles the server reply carrying full course details for CourseDetailActivity. Gson parses the
 * reply into a JSONResult of CourseDetails. On code 0 with data, the fields are written to the
 * local course table row keyed by course_id when that table exists. They are also copied onto the
 * activity's in-memory course, announced with a local UPDATE_COURSE_DETAIL broadcast and shown
 * through refreshCourseInfo. After the parse attempt, and also when the request fails, the loading
 * indicator is hidden and CourseDetailActivity.onDetailLoaded is called.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.model.CourseDetails;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.HashMap;

import cn.zalnera.AppUtils;

class CourseDetailCallback2 implements RequestCallback {
    final CourseDetailActivity activity;

    CourseDetailCallback2(CourseDetailActivity courseDetailActivity) {//传入所有者
        activity = courseDetailActivity;
    }

    @Override
    public void onReqSuccess(Object response) {
        String result = (String) response;
        if (!AppUtils.isEmpty(result)) {
            try {
                // 模型转换
                Type modelType = new CourseDetailsTypeToken(this).getType();
                JSONResult appCallMessage = new Gson().fromJson(result, modelType);
                // 模型转换失败时返回null
                if (appCallMessage != null) {
                    if (appCallMessage.code == 0 && appCallMessage.data != null) {
                        // Code 0 with data present is applied; a reply without data is skipped.
                        CourseDetails details = (CourseDetails) appCallMessage.data;
                        // With no courseTable only the in-memory course is updated and nothing is
                        // written to the local table.
                        if (activity.courseTable != null) {
                            activity.courseValues = new HashMap<>();
                            activity.courseValues.put("course_id", details.course_id);
                            activity.courseValues.put("category_id", details.category_id);
                            activity.courseValues.put("lang", details.lang);
                            activity.courseValues.put("level", details.level);
                            activity.courseValues.put("name", details.name);
                            activity.courseValues.put("name_alias", details.name_alias);
                            activity.courseValues.put("cover", details.cover);
                            activity.courseValues.put("cname", details.cname);
                            activity.courseValues.put("sort", details.sort);
                            activity.courseValues.put("nickname", details.nickname);
                            activity.courseValues.put("remark", details.remark);
                            activity.courseValues.put("is_vip", details.is_vip);
                            activity.courseValues.put("editor", details.editor);
                            // course_id is passed as the key column, and it is put in courseValues
                            // above.
                            activity.courseTable.updateRow(activity.courseValues, "course_id");
                        }
                        // The in-memory copy takes a different set of fields from the table row:
                        // can_try, product_price and note go only here, while category_id, name,
                        // name_alias, cover, cname and sort go only to the table.
                        activity.course.remark = details.remark;
                        activity.course.nickname = details.nickname;
                        activity.course.level = details.level;
                        activity.course.can_try = details.can_try;
                        activity.course.product_price = details.product_price;
                        activity.course.note = details.note;
                        activity.course.lang = details.lang;
                        activity.course.editor = details.editor;
                        activity.course.is_vip = details.is_vip;

                        // The broadcast is sent before refreshCourseInfo, so local receivers are
                        // notified before this screen refreshes its course info.
                        Intent intent = new Intent();
                        intent.setAction("com.zalnera.waiyutu.UPDATE_COURSE_DETAIL");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                        activity.refreshCourseInfo();
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        // Placed after the try block, so empty, rejected or unparsable replies also clear the
        // loading state, matching onReqFailed.
        activity.hideLoading();
        CourseDetailActivity.onDetailLoaded(activity);
    }

    @Override
    public void onReqFailed(Object response) {
        String result = (String) response;
        activity.hideLoading();
        CourseDetailActivity.onDetailLoaded(activity);
    }
}
