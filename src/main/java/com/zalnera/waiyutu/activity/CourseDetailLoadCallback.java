/*
 * Handles the lesson list reply for the course detail screen. It parses the reply as a JSONResult
 * of a List of Lesson, appends the lessons to CourseDetailActivity.lessons, and adds one field map
 * per lesson to lessonAdapter. Every code-0 reply, even one without data, then calls
 * refreshLessons and sets the title from a format string and the total lesson count. Non-zero
 * codes, empty replies and failures change nothing; a parse error is only printed.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Lesson;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import cn.zalnera.AppUtils;

class CourseDetailLoadCallback implements RequestCallback {
    final CourseDetailActivity activity;

    @Override
    public void onReqSuccess(Object response) {
        String rs = (String) response;
        if (!AppUtils.isEmpty(rs)) {
            try {
                Type jsonType = new LessonListToken(this).getType();
                Gson gson = new Gson();
                JSONResult<List<Lesson>> res = gson.fromJson(rs, jsonType);
                if (res != null && res.code == 0) {
                    if (res.data != null) {
                        // The list is reached through the class, so lessons accumulate across
                        // replies. The count in the title covers every lesson added so far, not
                        // just this reply.
                        CourseDetailActivity.lessons.addAll(res.data);
                        if (res.data.size() > 0)
                            for (int i = 0; i < res.data.size(); i++) {
                                // A fresh map is created for each lesson, so each adapter item
                                // keeps its own map; after the loop, activity.lessonMap holds the
                                // last lesson's fields.
                                activity.lessonMap = new HashMap<>();
                                Lesson lesson = res.data.get(i);
                                activity.lessonMap.put("lesson_id", lesson.lesson_id);
                                // course_id is stored as 0 whenever the activity's courses list is
                                // null or empty, whatever the lesson carries.
                                activity.lessonMap.put("course_id", activity.courses != null && activity.courses.size() > 0 ? lesson.course_id : 0);
                                activity.lessonMap.put("size", lesson.size);
                                activity.lessonMap.put("duration", lesson.duration);
                                activity.lessonMap.put("showtime", lesson.showtime);
                                activity.lessonMap.put("audio", lesson.audio);
                                activity.lessonMap.put("title", lesson.title);
                                activity.lessonMap.put("locked", lesson.locked);
                                activity.lessonMap.put("guide_audio", lesson.guide_audio);
                                activity.lessonMap.put("guide_text", lesson.guide_text);
                                activity.lessonAdapter.addItem(activity.lessonMap);
                            }
                    }
                    CourseDetailActivity.refreshLessons(activity);
                    String title = String.format(activity.getResources().
                            getString(2131624290), CourseDetailActivity.lessons.size());
                    activity.titleView.setText(title);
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

    CourseDetailLoadCallback(CourseDetailActivity activity) {
        this.activity = activity;
    }
}
