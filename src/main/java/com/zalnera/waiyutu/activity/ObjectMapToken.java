/*
 * Gson type token for a plain Map<String, Object>; the activity argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class ObjectMapToken extends TypeToken<Map<String, Object>> {
    ObjectMapToken(VoiceCardDetailActivity activity) {}
}
