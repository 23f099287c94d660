/*
 * Gson type token for a JSONResult whose data maps strings to strings.
 */
package com.zalnera.waiyutu.course;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class StringMapResultType extends TypeToken<JSONResult<Map<String, String>>> {
}
