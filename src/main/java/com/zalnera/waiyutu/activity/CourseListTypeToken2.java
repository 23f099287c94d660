/*
 * Gson type token for parsing a course list response as JSONResult<List<Course>> with the element
 * type preserved.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.Course;
import cn.zalnera.JSONResult;

import java.util.List;

class CourseListTypeToken2 extends TypeToken<JSONResult<List<Course>>> {
    CourseListTypeToken2(CourseListActivity.CourseListCallback callback) {
    }
}
