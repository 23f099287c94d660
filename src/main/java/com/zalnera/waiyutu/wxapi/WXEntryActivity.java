/*
 * Receives WeChat OpenSDK results for sign-in and sharing, and runs the sign-in chain. onResp
 * reports sharing outcomes as local broadcasts. For a successful sign-in (type 1) it exchanges the
 * code for tokens through sns/oauth2/access_token, then checks them through sns/auth with
 * AccessTokenCallback. If needed it refreshes them with RefreshTokenCallback, and finally posts
 * them to the app's user_login endpoint through loginWithWechat, LoginCallback and
 * UserInfoCallback. The callbacks pass tokens to each other through this activity's
 * package-private fields, and each step overwrites request before it enqueues.
 */
package com.zalnera.waiyutu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.WytApplication;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.WechatUser;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    // The system property "waiyutu.wechat.api" points WeChat's sign-in calls at another server (the stand-in of stubs/).
    static final String WX_API = System.getProperty("waiyutu.wechat.api", "https://api.weixin.qq.com/");

    /**
     * Set by the code-exchange reply and by RefreshTokenCallback; LoginCallback puts it in the
     * userinfo URL.
     */
    String accessToken;
    /**
     * Sent as the openid form field in loginWithWechat and used in the sns/auth and userinfo URLs.
     */
    String openId;
    /**
     * Set only from the code-exchange reply, and sent to user_login only when it is non-null.
     */
    private String unionId;
    /**
     * AccessTokenCallback uses it to build the refresh request when the token check fails.
     */
    String refreshToken;
    private RequestBody requestBody;
    /**
     * Holds the most recent request of the chain; each step replaces it before enqueueing.
     */
    Request request;

    private Intent broadcastIntent;

    /**
     * Posts openid, unionid when known, and t=wx as a form to the user_login URL, and hands the
     * reply to LoginCallback. It is static so the callbacks can call it with the activity they
     * hold, and it reads openId as the earlier steps set it.
     */
    static void loginWithWechat(WXEntryActivity activity) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("openid", activity.openId);
        if (activity.unionId != null) {
            formBuilder.add("unionid", activity.unionId);
        }
        formBuilder.add("t", "wx");

        activity.requestBody = formBuilder.build();
        // 构建访问地址路由
        Request.Builder builder = new Request.Builder();
        builder.url(ApiUrls.apiUrl("user_login"));
        builder.post(activity.requestBody);
        activity.request = builder.build();

        CallbackWrapper wrapper = new CallbackWrapper(new LoginCallback(activity));
        OKHttpClientFactory.getAsyncHttpClient().newCall(activity.request).enqueue(wrapper);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent dispatches the WeChat result to onReq or onResp. Without the app-wide API
        // object nothing is handled and nothing here closes the activity.
        if (WytApplication.wxApi != null) {
            WytApplication.wxApi.handleIntent(getIntent(), this);
        }
    }

    // 在收到新的intet时调用到此接口
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just delivered when the activity is
        // reused.
        setIntent(intent);
        if (WytApplication.wxApi != null) {
            WytApplication.wxApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq arg0) {
        // No request type leads to any action here.
        switch (arg0.getType()) {
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) arg0;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Holds the string resource shown by the sign-in toasts below.
        int result = 0;

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // ERR_OK = 0(用户同意)
                // ERR_AUTH_DENIED = -4（用户拒绝授权）

                if (baseResp.getType() != 1) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalnera.waiyutu.SHAER_SUCCESS");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                } else {
                    // The sign-in code is exchanged for tokens, and the anonymous callback below
                    // handles the reply.
                    String code = ((SendAuth.Resp) baseResp).code;
                    String url = WX_API + "sns/oauth2/access_token?" +
                            "appid=" + "YOUR_WECHAT_APP_ID" +
                            "&secret=" + "YOUR_WECHAT_APP_SECRET" +
                            "&code=" + code +
                            "&grant_type=authorization_code";
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.get();
                    request = builder.build();

                    CallbackWrapper wrapper = new CallbackWrapper(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object resp) {

                            // get openId and accessToken
                            String jsonData = (String) resp;
                            // An empty reply neither continues the chain nor closes the activity.
                            if (!AppUtils.isEmpty(jsonData)) {
                                WechatUser wechatUser = new Gson().fromJson(jsonData, new WechatUserToken(this).getType());
                                // A reply without an errcode carries the tokens and union id,
                                // which are stored here before the sns/auth check is sent; any
                                // errcode ends sign-in with a short failure toast.
                                if (wechatUser.errcode == null) {
                                    openId = wechatUser.openid;
                                    refreshToken = wechatUser.refresh_token;
                                    accessToken = wechatUser.access_token;
                                    unionId = wechatUser.unionid;
                                    String url = new StringBuilder(WX_API + "sns/auth?").append("access_token=")
                                            .append(accessToken)
                                            .append("&openid=")
                                            .append(openId)
                                            .toString();

                                    Request.Builder builder = new Request.Builder();
                                    builder.url(url);
                                    builder.get();
                                    request = builder.build();
                                    OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper(new AccessTokenCallback(WXEntryActivity.this)));
                                } else {
                                    finish();
                                    Toast.makeText(WXEntryActivity.this, getString(R.string.wx_login_failed), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object error) {
                            finish();
                            Toast.makeText(WXEntryActivity.this, getString(R.string.wx_login_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                    OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(wrapper);

                    // Returning skips the finish at the end, so the activity stays alive while the
                    // network chain runs; the callbacks close it later.
                    return;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // A cancelled sign-in only shows a toast before the final finish; a cancelled
                // share also broadcasts the cancel action to local receivers.
                if (baseResp.getType() == 1) {
                    result = R.string.login_failed;
                    Toast.makeText(this, getString(result), Toast.LENGTH_SHORT).show();

                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalnera.waiyutu.SHAER_CANCEL");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    finish();
                }
                break;
            // Denied authorization gives the unauthorized toast for sign-in and the SHAER_FAILED
            // broadcast for sharing.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if (baseResp.getType() == 1) {
                    result = R.string.login_unauth;
                    Toast.makeText(this, getString(result), Toast.LENGTH_SHORT).show();

                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalnera.waiyutu.SHAER_FAILED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    finish();
                }
                break;
            default:
                // Any other error code gives the unknown-error toast for sign-in and is reported
                // as a cancel for sharing.
                if (baseResp.getType() == 1) {
                    result = R.string.errcode_unknown;
                    Toast.makeText(this, getString(result), Toast.LENGTH_SHORT).show();

                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalnera.waiyutu.SHAER_CANCEL");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                }
                break;
        }

        // Every path except a successful sign-in closes the activity here.
        finish();
    }
}
