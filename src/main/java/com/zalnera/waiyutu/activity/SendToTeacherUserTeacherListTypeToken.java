/*
 * Gson type token for a teacher list response, parsed as JSONResult<List<UserTeacher>> with the
 * element type kept.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserTeacher;

import java.util.List;

class SendToTeacherUserTeacherListTypeToken extends TypeToken<JSONResult<List<UserTeacher>>> {

    SendToTeacherUserTeacherListTypeToken(SendToTeacherActivity.TeacherListCallback callback) {
    }
}
