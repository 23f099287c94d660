/*
 * Gson type token for a JSONResult whose data is a single VoiceCard object rather than a list.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.VoiceCard;
import com.zalnera.waiyutu.utils.RequestCallback;

class VoiceCardResultType extends TypeToken<JSONResult<VoiceCard>> {
    VoiceCardResultType(RequestCallback callback) {
    }

}
