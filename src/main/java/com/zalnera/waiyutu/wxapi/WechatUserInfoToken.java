/*
 * Gson type token that UserInfoCallback uses to parse the sns/userinfo reply into a WechatUser.
 */
package com.zalnera.waiyutu.wxapi;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.WechatUser;

class WechatUserInfoToken extends TypeToken<WechatUser> {
    WechatUserInfoToken(UserInfoCallback parent) {
    }
}
