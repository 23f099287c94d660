/*
 * Handles the WeChat sns/userinfo reply that LoginCallback requests when the app login gave no
 * nickname. A reply without an errcode passes its nickname and head image URL to the main screen's
 * updateProfile and closes the activity. An empty reply, or one with an errcode, falls through to
 * onReqFailed, which closes the activity and shows a long sign-in failure toast.
 */
package com.zalnera.waiyutu.wxapi;

import android.widget.Toast;

import com.google.gson.Gson;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.model.WechatUser;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

class UserInfoCallback implements RequestCallback {
    @Override
    public void onReqFailed(Object error) {
        parent.activity.finish();
        Toast.makeText(parent.activity, parent.activity.getString(R.string.wx_login_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReqSuccess(Object resp) {
        String jsonData = (String) resp;
        if (!AppUtils.isEmpty(jsonData)) {
            WechatUser wechatUser = new Gson().fromJson(jsonData, new WechatUserInfoToken(this).getType());
            if (wechatUser.errcode == null) {
                String nickname = wechatUser.nickname;
                String headimgurl = wechatUser.headimgurl;
                MainActivity.activeInstance.updateProfile(nickname, headimgurl);
                parent.activity.finish();
                return;
            }

        }
        onReqFailed(resp);
    }

    final LoginCallback parent;

    UserInfoCallback(LoginCallback parent) {
        this.parent = parent;
    }
}
