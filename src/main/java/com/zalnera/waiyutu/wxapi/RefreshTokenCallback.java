/*
 * Handles the reply to the refresh_token request sent from AccessTokenCallback. A reply without an
 * errcode stores the new open id, refresh token and access token on the WXEntryActivity, which it
 * reaches through parent.parent. It then starts the app login with loginWithWechat. An empty reply
 * or one with any errcode ends the chain silently.
 */
package com.zalnera.waiyutu.wxapi;

import com.google.gson.Gson;
import com.zalnera.waiyutu.model.WechatUser;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

class RefreshTokenCallback implements RequestCallback {
    final AccessTokenCallback parent;

    RefreshTokenCallback(AccessTokenCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onReqFailed(Object error) {

    }

    @Override
    public void onReqSuccess(Object resp) {
        // get openId and accessToken
        String jsonData = (String) resp;
        if (!AppUtils.isEmpty(jsonData)) {
            WechatUser wechatUser = new Gson().fromJson(jsonData, new AccessTokenToken(this).getType());
            if (wechatUser.errcode == null) {
                parent.parent.openId = wechatUser.openid;
                parent.parent.refreshToken = wechatUser.refresh_token;
                parent.parent.accessToken = wechatUser.access_token;
                WXEntryActivity.loginWithWechat(parent.parent);
            }
        }
    }
}
