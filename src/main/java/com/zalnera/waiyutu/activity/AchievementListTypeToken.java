/*
 * Gson TypeToken subclass capturing JSONResult<List<Achievement>> so the generic type survives
 * erasure; the constructor ignores its callback argument.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.Achievement;
import cn.zalnera.JSONResult;

import java.util.List;

class AchievementListTypeToken extends TypeToken<JSONResult<List<Achievement>>> {
    AchievementListTypeToken(CourseDetailActivity.AchievementCallback callback) {}
}
