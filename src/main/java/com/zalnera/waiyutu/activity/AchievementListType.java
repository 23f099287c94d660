package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.Achievement;
import com.zalnera.waiyutu.model.JSONResult;

import java.util.List;

class AchievementListType extends TypeToken<JSONResult<List<Achievement>>> {
    AchievementListType(MyAchievementActivity.AchievementListCallback owner) {
    }
}
