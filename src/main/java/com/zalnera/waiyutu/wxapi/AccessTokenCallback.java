/*
 * Handles the reply to the sns/auth token check that WXEntryActivity sends after it exchanges the
 * sign-in code. A reply whose errcode is "0" leads straight to the app's own login through
 * WXEntryActivity.loginWithWechat. Any other errcode sends a refresh_token request built from the
 * activity's refreshToken, and RefreshTokenCallback handles that reply. It reads refreshToken from
 * the shared WXEntryActivity and writes its request field, so the earlier steps must have filled
 * the tokens before this runs.
 */
package com.zalnera.waiyutu.wxapi;

import android.widget.Toast;

import com.google.gson.Gson;
import com.zalnera.waiyutu.R;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.WechatUser;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

import okhttp3.Request;

class AccessTokenCallback implements RequestCallback {
    final WXEntryActivity parent;

    AccessTokenCallback(WXEntryActivity parent) {
        this.parent = parent;
    }

    @Override
    public void onReqFailed(Object error) {
        // A failed check closes the activity and shows a short sign-in failure toast, using the
        // activity as the context.
        parent.finish();
        Toast.makeText(parent, parent.getString(R.string.wx_login_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReqSuccess(Object resp) {

        // check whether the access token is still valid, otherwise refresh it
        String jsonData = (String) resp;
        // An empty reply ends the chain here without closing the activity or showing a message.
        if (!AppUtils.isEmpty(jsonData)) {
            WechatUser wechatUser = new Gson().fromJson(jsonData, new RefreshResultToken(this).getType());

            // Only the exact string "0" counts as success; any other errcode value falls to the
            // refresh branch.
            if (wechatUser.errcode.equals("0")) {
                WXEntryActivity.loginWithWechat(parent);
            } else {
                String url = WXEntryActivity.WX_API + "sns/oauth2/refresh_token?" +
                        "appid=" + "YOUR_WECHAT_APP_ID" +
                        "&grant_type=refresh_token&refresh_token=" + parent.refreshToken;
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.get();
                parent.request = builder.build();

                CallbackWrapper wrapper = new CallbackWrapper(new RefreshTokenCallback(this));
                OKHttpClientFactory.getAsyncHttpClient().newCall(parent.request).enqueue(wrapper);
            }
        }

    }
}
