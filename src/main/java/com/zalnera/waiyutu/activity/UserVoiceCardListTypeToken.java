/*
 * Gson type token for a JSONResult whose data is a list of UserVoiceCard; the callback argument is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;

import java.util.List;

class UserVoiceCardListTypeToken extends TypeToken<JSONResult<List<UserVoiceCard>>> {
    UserVoiceCardListTypeToken(ChoicestAlbumActivity.CardListCallback callback) {}
}
