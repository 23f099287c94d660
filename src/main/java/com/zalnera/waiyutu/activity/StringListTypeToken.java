/*
 * Captures JSONResult<List<String>> as a runtime Type, so Gson can parse a response whose data is
 * a list of strings.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.List;

import com.zalnera.waiyutu.utils.RequestCallback;

class StringListTypeToken extends TypeToken<JSONResult<List<String>>> {
    StringListTypeToken(RequestCallback owner) {

    }
}
