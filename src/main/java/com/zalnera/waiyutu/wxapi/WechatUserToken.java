/*
 * Gson type token for parsing the access_token reply into a WechatUser. Its constructor accepts
 * any RequestCallback, which lets WXEntryActivity's anonymous callback pass itself.
 */
package com.zalnera.waiyutu.wxapi;

import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.model.WechatUser;
import com.zalnera.waiyutu.utils.RequestCallback;

class WechatUserToken extends TypeToken<WechatUser> {
    WechatUserToken(RequestCallback parent) {
    }
}
