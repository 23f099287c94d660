/*
 * Captures JSONResult<UserVoiceCard> as a runtime Type so Gson can deserialize one voice card.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;

class UserVoiceCardTypeToken2 extends TypeToken<JSONResult<UserVoiceCard>> {
}
