/*
 * Gson type token for a JSONResult whose data maps String keys to UserGrammar objects, as
 * CourseDataCallback parses.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserGrammar;

import java.util.Map;

class UserGrammarMapType extends TypeToken<JSONResult<Map<String, UserGrammar>>> {
    UserGrammarMapType(CourseDataCallback callback) {
    }

}
