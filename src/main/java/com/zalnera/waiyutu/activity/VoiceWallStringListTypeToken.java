/*
 * Lets Gson parse a response whose data field is a list of strings, keeping that element type.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.List;

class VoiceWallStringListTypeToken extends TypeToken<JSONResult<List<String>>> {


    VoiceWallStringListTypeToken(RequestCallback callback) {
    }
}
