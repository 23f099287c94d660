/*
 * Gson type token for a JSONResult carrying a list of strings, built for VoiceWallCallback.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.List;

class VoiceWallStringListType extends TypeToken<JSONResult<List<String>>> {
    VoiceWallStringListType(VoiceWallCallback callback) {
    }

}
