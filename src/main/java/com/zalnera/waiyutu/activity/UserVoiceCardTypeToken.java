/*
 * Gson type token for a JSONResult holding a single UserVoiceCard; the callback is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;

class UserVoiceCardTypeToken extends TypeToken<JSONResult<UserVoiceCard>> {
    UserVoiceCardTypeToken(VoiceCardDetailActivity.CardDetailCallback callback) {}
}
