/*
 * Receives WeChat Pay results and announces them to the rest of the app through local broadcasts.
 * For a pay response (type 5), success picks the broadcast action from the current User's
 * user_action code, an error shows a toast, and a cancel broadcasts USER_PAY_CANCEL. After any pay
 * response the action code is reset to 0. Every response, of any type, ends with finish.
 */
package com.zalnera.waiyutu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.zalnera.waiyutu.model.User;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API object is created here with the pay app id, and onNewIntent reuses it;
        // handleIntent then calls onResp.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_PAY_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq arg0) {
    }

    @Override
    public void onResp(BaseResp resp) {
        User user = User.getCurrentUser();
        int action = user.getUser_action();

        if (resp.getType() == 5) {
            // type 5: COMMAND_PAY_BY_WX
            switch (resp.errCode) {
                case 0: {
                    Intent intent = new Intent();
                    String configValue = AppConfig2.value;

                    // Codes 1 (VIP update) and 4 (VIP course update) also carry the is_vip and
                    // expires_in extras, while 3, 2 and 5 send only the action. Any other code
                    // sends an intent with no action.
                    if (User.getCurrentUser().getUser_action() == 1) {
                        intent.setAction("com.zalnera.waiyutu.USER_VIP_UPDATE");
                        intent.putExtra("is_vip", User.getCurrentUser().getIs_vip());
                        intent.putExtra("expires_in", User.getCurrentUser().getExpires_in());

                    } else if (User.getCurrentUser().getUser_action() == 3) {
                        intent.setAction("com.zalnera.waiyutu.USER_BUY_COURSE");

                    } else if (User.getCurrentUser().getUser_action() == 2) {
                        intent.setAction("com.zalnera.waiyutu.USER_BUY_GEMS");

                    } else if (User.getCurrentUser().getUser_action() == 5) {
                        intent.setAction("com.zalnera.waiyutu.USER_BUY_TEACHER");

                    } else if (User.getCurrentUser().getUser_action() == 4) {
                        intent.setAction("com.zalnera.waiyutu.USER_VIP_COURSE_UPDATE");
                        intent.putExtra("is_vip", User.getCurrentUser().getIs_vip());
                        intent.putExtra("expires_in", User.getCurrentUser().getExpires_in());
                    }

                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                }
                // -1 is a payment error: it shows only a toast and sends no broadcast.
                case -1:
                    AppUtils.showToast(this, "支付发生错误！", Toast.LENGTH_SHORT);
                    break;
                // Codes other than 0, -1 and -2 match no case and send nothing.
                case -2: {
                    Intent intent = new Intent();
                    intent.setAction("com.zalnera.waiyutu.USER_PAY_CANCEL");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    break;
                }
            }

            // Resetting to 0 after every pay response clears the action, so a later payment does
            // not reuse it.
            user.setUser_action(0);
        }

        finish();
    }
}
