/*
 * Gson type token for a JSONResult wrapping one VoiceCard; it accepts any RequestCallback as its
 * constructor argument.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.VoiceCard;
import com.zalnera.waiyutu.utils.RequestCallback;

class VoiceCardToken extends TypeToken<JSONResult<VoiceCard>> {
    VoiceCardToken(RequestCallback c) {
    }
}
