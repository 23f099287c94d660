/*
 * Gson type token for JSONResult<Map<String, String>>; the callback argument is ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;

import java.util.Map;

class ForgotPwdMapToken extends TypeToken<JSONResult<Map<String, String>>> {
    ForgotPwdMapToken(ForgotPwdActivity.ResultCallback callback) {}
}
