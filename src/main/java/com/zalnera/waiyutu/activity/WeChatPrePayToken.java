/*
 * Gson type token for JSONResult<WeChatPrePay>, used for prepay replies; the callback argument is
 * ignored.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.reflect.TypeToken;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.WeChatPrePay;

class WeChatPrePayToken extends TypeToken<JSONResult<WeChatPrePay>> {
    WeChatPrePayToken(PayActivity.PayAction.PrePayCallback callback) {}
}
