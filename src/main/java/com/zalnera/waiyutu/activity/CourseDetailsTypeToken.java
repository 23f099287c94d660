/*
 * Captures JSONResult<CourseDetails> as a runtime Type, so Gson can fill the generic data field of
 * a course-detail response.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CourseDetails;
import cn.zalnera.JSONResult;

class CourseDetailsTypeToken extends TypeToken<JSONResult<CourseDetails>> {
    CourseDetailsTypeToken(CourseDetailCallback2 callback) {

    }
}
