/*
 * Gson type token for a JSONResult whose data is a map from strings to objects; the callback is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.Map;

class VoiceWallMapTypeToken extends TypeToken<JSONResult<Map<String, Object>>> {
    VoiceWallMapTypeToken(RequestCallback callback) {}
}
