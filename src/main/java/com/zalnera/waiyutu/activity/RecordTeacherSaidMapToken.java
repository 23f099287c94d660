package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

/**
 * Gson type token for JSONResult<Map<String, String>>; the callback argument is ignored.
 */
class RecordTeacherSaidMapToken extends TypeToken<JSONResult<Map<String, String>>> {
    RecordTeacherSaidMapToken(RecordTeacherSaidActivity.ResultCallback callback) {}
}
