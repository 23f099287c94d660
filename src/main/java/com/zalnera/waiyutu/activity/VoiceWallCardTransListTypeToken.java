/*
 * Gson type token that keeps JSONResult<List<CardTrans>> generic at runtime, so a card translation
 * list parses into typed objects.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.CardTrans;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.List;

class VoiceWallCardTransListTypeToken extends TypeToken<JSONResult<List<CardTrans>>> {


    VoiceWallCardTransListTypeToken(RequestCallback callback) {
    }
}
