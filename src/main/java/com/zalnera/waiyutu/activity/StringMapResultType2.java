/*
 * A Gson type token for JSONResult<Map<String, String>>; the constructor argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class StringMapResultType2 extends TypeToken<JSONResult<Map<String, String>>> {
    StringMapResultType2(CarrotUnionRequests carrotUnionRequests) {
    }
}
