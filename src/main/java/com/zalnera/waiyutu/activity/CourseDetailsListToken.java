/*
 * Gson type token for JSONResult<List<CourseDetails>>, so data parses into a typed list; the
 * callback argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.utils.RequestCallback;
import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CourseDetails;
import cn.zalnera.JSONResult;

import java.util.List;

class CourseDetailsListToken extends TypeToken<JSONResult<List<CourseDetails>>> {
    CourseDetailsListToken(RequestCallback callback) {}
}
