/*
 * Gson type token capturing JSONResult of a List of Lesson; CourseDetailLoadCallback uses its type
 * to parse lesson replies.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Lesson;

import java.util.List;

class LessonListToken extends TypeToken<JSONResult<List<Lesson>>> {
    LessonListToken(CourseDetailLoadCallback c) {
    }
}
