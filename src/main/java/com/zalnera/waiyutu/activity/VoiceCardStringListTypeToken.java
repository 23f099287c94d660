/*
 * Gson type token for a response whose data is a plain list of strings.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.List;

class VoiceCardStringListTypeToken extends TypeToken<JSONResult<List<String>>> {

    VoiceCardStringListTypeToken(VoiceCardDetailActivity.StringListCallback callback) {
    }
}
