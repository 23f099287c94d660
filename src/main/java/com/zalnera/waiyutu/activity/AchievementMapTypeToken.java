/*
 * Subclasses TypeToken so that getType() gives Gson the full generic type JSONResult<Map<String,
 * Object>> at runtime.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class AchievementMapTypeToken extends TypeToken<JSONResult<Map<String, Object>>> {
    AchievementMapTypeToken(MyAchievementActivity.AchievementCallback.ResponseHandler owner) {

    }
}
