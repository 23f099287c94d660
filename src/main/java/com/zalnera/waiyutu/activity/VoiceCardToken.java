package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.VoiceCard;

/**
 * Keeps the full JSONResult<VoiceCard> type for Gson despite erasure.
 */
class VoiceCardToken extends TypeToken<JSONResult<VoiceCard>> {
    VoiceCardToken(VoiceCardActivity.CardLoadCallback c) {
    }
}
