/*
 * Gson type token for a bare String-to-String Map, with no JSONResult wrapper.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class StringMapToken extends TypeToken<Map<String, String>> {
    StringMapToken(VoiceCardTokenCallback c) {
    }
}
