/*
 * A Gson type token that keeps JSONResult<Map<String, Object>> at run time; its constructor
 * argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class VoiceCardMapTypeToken extends TypeToken<JSONResult<Map<String, Object>>> {
    VoiceCardMapTypeToken(VoiceCardDetailMapType voiceCardDetailMapType) {
    }
}
