/*
 * Gson type token describing a JSONResult whose data maps String keys to arbitrary Object values.
 */
package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.utils.RequestCallback;
import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class ObjectMapResultType extends TypeToken<JSONResult<Map<String, Object>>> {
    ObjectMapResultType(RequestCallback callback) {
    }

}
