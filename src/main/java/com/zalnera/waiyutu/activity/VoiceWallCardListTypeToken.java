/*
 * Captures JSONResult<List<UserVoiceCard>> so Gson can deserialize a list of voice wall cards.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;

import java.util.List;

class VoiceWallCardListTypeToken extends TypeToken<JSONResult<List<UserVoiceCard>>> {
}
