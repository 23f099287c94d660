/*
 * Captures JSONResult<Lesson> as a runtime Type so Gson can parse a single lesson.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Lesson;

class LessonTypeToken extends TypeToken<JSONResult<Lesson>> {
}
