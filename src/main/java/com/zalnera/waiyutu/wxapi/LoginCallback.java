/*
 * Handles the reply of the app's own user_login POST, which WXEntryActivity.loginWithWechat sends.
 * A reply with code 0 fills the current User from its data map. If that leaves no nickname and the
 * activity holds both an access token and an open id, a WeChat sns/userinfo request goes out and
 * UserInfoCallback completes the flow. Otherwise the main screen's profile is updated with nulls
 * and the activity closes. The shared WXEntryActivity supplies the tokens and takes the new
 * request.
 */
package com.zalnera.waiyutu.wxapi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.activity.MainActivity;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

import okhttp3.Request;

import java.lang.reflect.Type;
import java.util.Map;

class LoginCallback implements RequestCallback {
    final WXEntryActivity activity;

    @Override
    public void onReqFailed(Object error) {

    }

    @Override
    public void onReqSuccess(Object resp) {
        String responseData = (String) resp;

        if (!AppUtils.isEmpty(responseData)) {

            try {
                Type type = new JsonResultMapToken(this).getType();
                Gson gson = new Gson();

                JSONResult<Map<String, Object>> jsonResult = gson.fromJson(responseData, type);
                // A null result or a non-zero code leaves the activity open and shows no message.
                if (jsonResult != null && jsonResult.code == 0) {
                    Map<String, Object> item = jsonResult.data;
                    User.getCurrentUser().fillWithMap(item);

                    String nickname = User.getCurrentUser().getNickname();
                    // A null nickname and an empty nickname both count as missing and lead to the
                    // same branch.
                    if (nickname == null || AppUtils.isEmpty(nickname)) {
                        if (!AppUtils.isEmpty(activity.accessToken) && !AppUtils.isEmpty(activity.openId)) {
                            // nickname is blank, request userinfo from third api
                            String url = WXEntryActivity.WX_API + "sns/userinfo?access_token=" + activity.accessToken + "&openid=" + activity.openId;
                            Request.Builder builder = new Request.Builder();
                            builder.url(url);
                            builder.get();
                            activity.request = builder.build();
                            OKHttpClientFactory.getAsyncHttpClient().newCall(activity.request).enqueue(new CallbackWrapper(new UserInfoCallback(this)));

                        } else {
                            MainActivity.activeInstance.updateProfile(null, null);
                            activity.finish();
                        }

                    } else {
                        MainActivity.activeInstance.updateProfile(null, null);
                        activity.finish();
                    }
                }

            } catch (JsonParseException e) {
                // Malformed JSON is logged, and the activity closes without a message.
                e.printStackTrace();
                activity.finish();
            }
        }
    }

    LoginCallback(WXEntryActivity activity) {
        this.activity = activity;
    }
}
