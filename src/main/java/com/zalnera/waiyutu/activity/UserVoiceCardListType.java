/*
 * Gson type token for parsing the voice wall reply as JSONResult<List<UserVoiceCard>>.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;

import java.util.List;

class UserVoiceCardListType extends TypeToken<JSONResult<List<UserVoiceCard>>> {
    UserVoiceCardListType(VoiceWallLoadCallback owner) {
    }
}
