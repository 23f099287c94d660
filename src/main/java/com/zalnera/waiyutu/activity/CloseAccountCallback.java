/*
 * Handles the server reply to an account-closing request from CloseAccountActivity. On code 0 a
 * logged-in user is logged out: the saved user_id preference and the AppConfig2 token, id and
 * database name are blanked, lastSyncTime is zeroed, the contact manager is closed and a local
 * USER_LOGOUT broadcast is sent. The activity then finishes and MainActivity starts with extra f
 * set to 1. A non-zero code cancels the verification countdown, resets it to 60, restores the
 * send-code label and colour with no click listener and shows a yellow sneaker. Empty or
 * unparsable replies and failed requests do nothing.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.ContactManager;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

class CloseAccountCallback implements RequestCallback {
    final CloseAccountActivity activity;

    CloseAccountCallback(CloseAccountActivity closeAccountActivity) {//传入所有者
        activity = closeAccountActivity;
    }

    public void onReqSuccess(Object response) {
        String result = (String) response;
        if (!AppUtils.isEmpty(result)) {
            JSONResult appCallMessage = JSONCommonResult.fromJsonString(result);
            // 模型转换失败时返回null
            if (appCallMessage != null) {
                if (appCallMessage.code == 0) {
                    // Cleanup runs only while a user is logged in, but the screen closes and
                    // MainActivity opens in either case.
                    if (User.getCurrentUser().logined()) {
                        User.getCurrentUser().logout();
                        // 清除缓存用户数据
                        SharedPreferences.Editor startPrefs = activity.getSharedPreferences("user_info", 0).edit();
                        // user_id is overwritten with an empty string rather than removed from the
                        // user_info preferences.
                        startPrefs.putString("user_id", "");
                        startPrefs.apply();
                        AppConfig2.userToken = "";
                        AppConfig2.userId = "";
                        AppConfig2.userDbName = "";
                        String version = AppConfig2.appVersion;
                        AppConfig2.lastSyncTime = 0;
                        // 断开通讯录连接
                        ContactManager.getInstance().close();

                        activity.intent = new Intent();
                        activity.intent.setAction("com.zalnera.waiyutu.USER_LOGOUT");
                        // LocalBroadcastManager delivers the logout only to receivers registered
                        // with it inside this app.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(activity.intent);
                    }
                    // 关闭界面
                    activity.finish();
                    // 转到首页
                    activity.intent = new Intent(activity, MainActivity.class);
                    activity.intent.putExtra("f", 1);
                    activity.startActivity(activity.intent);
                } else {
                    if (activity.countdownTimer != null) activity.countdownTimer.cancel();
                    // countdown is static, so this reset is seen by every CloseAccountActivity
                    // instance.
                    CloseAccountActivity.countdown = 60;
                    activity.sendCodeView.setText(R.string.close_account_send_code);
                    activity.sendCodeView.setTextColor(ContextCompat.getColor(activity, R.color.colorText2));
                    activity.sendCodeView.setOnClickListener(null);
                    AppUtils.showSneaker(activity, activity.getString(R.string.str_max_restart_time), R.color.colorYellow);
                }
            }
        }
    }

    @Override
    public void onReqFailed(Object response) {
        String result = (String) response;
    }
}
