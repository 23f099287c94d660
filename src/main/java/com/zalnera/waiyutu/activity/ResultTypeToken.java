/*
 * Captures JSONResult<Map<String, String>> so Gson parses the data field as string pairs.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class ResultTypeToken extends TypeToken<JSONResult<Map<String, String>>> {
}
