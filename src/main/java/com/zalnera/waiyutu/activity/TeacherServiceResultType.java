/*
 * Gson type token for parsing a reply as JSONResult<TeacherService>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.TeacherService;

class TeacherServiceResultType extends TypeToken<JSONResult<TeacherService>> {
    TeacherServiceResultType() {
    }
}
