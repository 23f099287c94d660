/*
 * Gson type token for loadGemsReward's reply: a JSONResult holding string-to-string data.
 */
package com.zalnera.waiyutu.course;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class GemsResultType extends TypeToken<JSONResult<Map<String, String>>> {
}
