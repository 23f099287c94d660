/*
 * A Gson type token that keeps JSONResult<UserBrief> at run time; its constructor argument is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserBrief;

class UserBriefTypeToken2 extends TypeToken<JSONResult<UserBrief>> {
    UserBriefTypeToken2(VoiceCardDetailUserType voiceCardDetailUserType) {
    }
}
