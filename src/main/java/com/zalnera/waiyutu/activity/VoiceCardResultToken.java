package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.VoiceCard;

/**
 * Gson type token for JSONResult<VoiceCard>, used by the card-creation callback; the argument is
 * ignored.
 */
class VoiceCardResultToken extends TypeToken<JSONResult<VoiceCard>> {
    VoiceCardResultToken(CourseCardCreateCallback callback) {}
}
