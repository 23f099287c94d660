/*
 * A Gson type token that keeps JSONResult<UserVoiceCard> at run time; its constructor argument is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;

class UserVoiceCardTypeToken3 extends TypeToken<JSONResult<UserVoiceCard>> {
    UserVoiceCardTypeToken3(VoiceWallCardType voiceWallCardType) {
    }
}
