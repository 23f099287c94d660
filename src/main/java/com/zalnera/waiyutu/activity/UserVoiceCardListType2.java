/*
 * Gson type token for a JSONResult whose data is a list of UserVoiceCard objects.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;

import java.util.List;

class UserVoiceCardListType2 extends TypeToken<JSONResult<List<UserVoiceCard>>> {
    UserVoiceCardListType2(WordDetailCardCallback callback) {
    }

}
