/*
 * Gson type token that AccessTokenCallback uses to parse the sns/auth check reply into a
 * WechatUser.
 */
package com.zalnera.waiyutu.wxapi;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.WechatUser;

class RefreshResultToken extends TypeToken<WechatUser> {
    RefreshResultToken(AccessTokenCallback parent) {
    }
}
