/*
 * Gson type token for JSONResult<List<Achievement>>; getType() keeps the list's element type for
 * parsing.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.Achievement;
import cn.zalnera.JSONResult;

import java.util.List;

class AchievementListType extends TypeToken<JSONResult<List<Achievement>>> {
    AchievementListType(MyAchievementActivity.AchievementListCallback owner) {
    }
}
