/*
 * Gson type token for a response whose data is a list of string-to-string maps.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.List;
import java.util.Map;

class MapListResultTypeToken extends TypeToken<JSONResult<List<Map<String, String>>>> {
    MapListResultTypeToken(PrivateChatReplyCallback callback) {
    }
}
