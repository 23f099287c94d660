/*
 * Gson type token for a JSONResult whose data is a Map<String, String>; the callback passed in is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.Map;

class CloseAccountMapToken extends TypeToken<JSONResult<Map<String, String>>> {
    CloseAccountMapToken(RequestCallback callback) {}
}
