/*
 * Gson type token that lets a reply be parsed as JSONResult<CourseDetails>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CourseDetails;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

class CourseDetailsType extends TypeToken<JSONResult<CourseDetails>> {
    CourseDetailsType(RequestCallback owner) {
    }
}
