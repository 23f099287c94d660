/*
 * Gson type token capturing JSONResult of a List of Achievement, for Gson's fromJson.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.Achievement;
import cn.zalnera.JSONResult;

import java.util.List;

class AchievementListToken extends TypeToken<JSONResult<List<Achievement>>> {
    AchievementListToken(WordDetailCallback c) {
    }
}
