/*
 * Gson type token that LoginCallback uses to parse the app login reply as a JSONResult wrapping a
 * string-keyed map.
 */
package com.zalnera.waiyutu.wxapi;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class JsonResultMapToken extends TypeToken<JSONResult<Map<String, Object>>> {
    JsonResultMapToken(LoginCallback parent) {
    }
}
