/*
 * Gson type token that lets RefreshTokenCallback parse the refresh_token reply into a WechatUser.
 */
package com.zalnera.waiyutu.wxapi;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.WechatUser;

class AccessTokenToken extends TypeToken<WechatUser> {
    AccessTokenToken(RefreshTokenCallback parent) {
    }
}
