/*
 * Gson type token for parsing a reply as JSONResult<List<Teacher>>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Teacher;

import java.util.List;

class TeacherListType extends TypeToken<JSONResult<List<Teacher>>> {
    TeacherListType() {
    }
}
