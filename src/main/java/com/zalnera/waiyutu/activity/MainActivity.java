/*
 * Runs the launch screen: it plays the splash, restores the saved session and either opens the
 * home screen or shows the login and agreement views. onCreate reads the stored user id and token
 * into the User singleton and AppConfig2. With a saved id it validates the session in checkLogin,
 * or restores it offline; without one it shows login, with the agreement popup on a fresh launch.
 * Once a user is known, openUserDatabase migrates the per-user database and syncUserData then
 * pulls courses, words and notifications into it. updateProfile, through mainHandler, ends in
 * finishLogin, which persists the user and moves on to HomeActivity.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.AppConfig;
import com.zalnera.waiyutu.model.ContactManager;
import com.zalnera.waiyutu.model.CourseDetails;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.NotiData;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.WordBook;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;

// 启动/登录页面
public class MainActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.OnReceiveListener {
    /**
     * Assigned in onCreate to the newest instance that got past the brought-to-front check; this
     * class never clears it.
     */
    public static MainActivity activeInstance;
    private Request request;
    private RequestBody requestBody;
    private LocalBroadcastManager localBroadcastManager;
    private WytBroadcastReceiver localBroadcastReceiver;
    /**
     * Both point at the same "user_info" preferences file; the first is read at launch and the
     * second is set by finishLogin when it writes the logged-in user.
     */
    private SharedPreferences customPreferencesObj;
    private SharedPreferences customPreferencesUser;

    private User user;
    private Intent intent;
    private String currentUserId;
    private String currentUserToken;

    private ImageView ivSplashLogo;
    ImageView ivSplashLoading;
    RelativeLayout rlLoginContainer, rlSplashContainer, rlMain;
    Animation animSplashLogoShow;
    TextView tvSplashTitle, tvSplashStatus;
    private TextView tvAgreementLink;
    TextView tvHintNewAgreementWeixinLogin, tvPrivacyLink;
    ImageView ivPhoneLogin, ivWeixinLogin;

    /**
     * Per-user database file name ("user_" + id + ".db"), set by syncUserData; saveCourse refuses
     * to write while it is empty.
     */
    private String dbName;
    /**
     * Three helpers on the same database file, each built with a different AppConfig2 schema, so
     * each reaches its own table.
     */
    private StudyDatabaseHelper userDb, wordDb, notificationDb;
    /**
     * Scratch result of the latest queryLatest call in syncUserData; only its first row is read.
     */
    private List<Map<String, Object>> cursor;
    /**
     * Shared scratch map, reused by saveCourse and the sync callbacks; each use assigns a new
     * HashMap before filling it, so values from an earlier use do not leak in.
     */
    private Map<String, Object> infoValue = null;
    private Map<String, Object> infoValue2 = null;
    /**
     * Course list parsed from the server; kept as a field, so a response that fails to parse
     * leaves the previous list in place.
     */
    private List<CourseDetails> courses = new ArrayList<>();
    /**
     * Local course rows, read in syncUserData before the course request is sent; the merge
     * compares server courses against this snapshot.
     */
    private List<Map<String, Object>> courseRows = new ArrayList<>();

    // 用户协议和隐私政策对话框元素集合
    RelativeLayout waiyutuAgreement;
    private RadioButton cbWaiyutuAgreement;
    private Button btnCheckAgreement;
    private RadioButton cbPopupAgreement;
    private TextView w_content, tvCancel, tvNewVersionHint, tvSubmit;
    /**
     * Toast for the WeChat login in progress, kept so onPause can cancel it.
     */
    private Toast toast = null;
    private Button btnAgree;
    private PopupWindow mPopupWindow;
    private SharedPreferences agreementPreferences;
    /**
     * Whether the agreement popup was ever accepted, and which agreement version was accepted
     * versus the one the server now reports.
     */
    private boolean showedAgreement;
    private int savedAgreementVersion, newAgreementVersion;


    // 是否APP启动时进入（启动逻辑需要进行检测）或APP使用中（仅刷新状态）
    private int intentLaunchFlag = 0;
    /**
     * Throttle for the cancel-button toast: mStartTime holds when the toast last showed and starts
     * at 0.
     */
    private long mStartTime, mEndTime;


    /**
     * Builds the splash and login views, schedules the splash animations and chooses the launch
     * path. When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT it finishes before
     * setContentView, so no receiver is registered and onDestroy sees a null receiver. The "f"
     * extra picks the path: 0 (the default) is a fresh launch with the full splash timing; 1
     * shortens the delays in checkLogin.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 以 FLAG_ACTIVITY_BROUGHT_TO_FRONT 进入本Activity时，直接关闭这个重复的实例
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        // Published only after the duplicate-instance check above, so a finished duplicate never
        // becomes activeInstance.
        activeInstance = this;
        // 标识这个Activity是从app前一个进程未关闭时被启动的 还是新打开的
        intentLaunchFlag = getIntent().getIntExtra("f", 0);
        // 初始化广播收发器
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastReceiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.USER_LOGIN");
        // Only USER_LOGIN is registered, so onBroadcast sees no other action; onDestroy
        // unregisters the receiver.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);

        // 获取容器list
        rlLoginContainer = findViewById(R.id.rl_login_container);
        rlSplashContainer = findViewById(R.id.rl_splash_container);
        ivSplashLogo = findViewById(R.id.ivSplashLogo);

        animSplashLogoShow = AnimationUtils.loadAnimation(this, R.anim.anim_s_logo_alpha_show);
        ivSplashLogo.startAnimation(animSplashLogoShow);
        tvSplashTitle = findViewById(R.id.tvSplashTitle);
        tvSplashStatus = findViewById(R.id.tvSplashStatus);
        ivSplashLoading = findViewById(R.id.ivSplashLoading);

        rlSplashContainer = findViewById(R.id.rl_splash_container);
        rlMain = findViewById(R.id.rl_main_container);
        tvPrivacyLink = findViewById(R.id.tv_privacy_link);
        ivWeixinLogin = findViewById(R.id.iv_weixin_login);
        ivPhoneLogin = findViewById(R.id.iv_phone_login);

        // 登录提示文案
        SpannableBuilder s = new SpannableBuilder();
        // The second part is tinted with the link color; the view also gets a click listener
        // below, which opens the user agreement.
        s.append(getString(R.string.waiyutu_auth_hint_reg_login));
        s.append(getString(R.string.waiyutu_auth_hint_consent), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_link)));
        tvPrivacyLink.setText(s);

        // 获取协议相关view
        waiyutuAgreement = findViewById(R.id.waiyutuAgreement);
        cbWaiyutuAgreement = findViewById(R.id.cbWaiyutuAgreement);
        // Looked up by a literal id; the click switch in onClick matches the same literal, so both
        // must change together.
        btnCheckAgreement = findViewById(2131230939);
        tvHintNewAgreementWeixinLogin = findViewById(R.id.tv_hint_new_agreement_weixin_login);

        tvAgreementLink = findViewById(R.id.tv_weixin_link);

        // 协议链接文案
        SpannableBuilder sp = new SpannableBuilder();
        sp.append(getString(R.string.hint_waiyutu_agreement));
        // The two clickable ranges are fixed character offsets (7–13 and 14–20) into the
        // hint_waiyutu_agreement string, so editing that text means moving these offsets too, or
        // the links cover the wrong words.
        sp.setSpan(new MainUserAgreementSpan(this, this), 7, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp.setSpan(new MainPolicyClickableSpan(this, this), 14, 20, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what forwards taps to the clickable spans; without it the spans
        // render but do nothing.
        tvAgreementLink.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops a colored selection block from being drawn over a tapped
        // link.
        tvAgreementLink.setHighlightColor(getResources().getColor(android.R.color.transparent));
        tvAgreementLink.setText(sp);

        // All four go to the one onClick switch, which dispatches on the view id.
        btnCheckAgreement.setOnClickListener(this);
        tvPrivacyLink.setOnClickListener(this);
        ivWeixinLogin.setOnClickListener(this);
        ivPhoneLogin.setOnClickListener(this);
        // 首次启动APP时的延迟动画
        if (intentLaunchFlag == 0) {
            // The hide step runs only on a fresh launch (flag 0); the other three steps run every
            // time, 1100, 1500 and 2000 ms after onCreate.
            new android.os.Handler().postDelayed(new MainActivityHideRunnable(this), 800);
        }
        new android.os.Handler().postDelayed(new MainActivityAnimateRunnable(this), 1100);
        new android.os.Handler().postDelayed(new MainActivityDViewRunnable(this), 1500);

        new android.os.Handler().postDelayed(new MainActivityBViewRunnable(this), 2000);

        // 取本地登录保存的user session信息
        customPreferencesObj = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // An empty id means no saved session; both the launch branch below and checkLogin test for
        // "".
        currentUserId = customPreferencesObj.getString("user_id", "");
        currentUserToken = customPreferencesObj.getString("access_token", "");
        // Copied into the AppConfig2 globals so code that reads them, such as the notification
        // download in syncUserData, has the credentials before any login completes.
        AppConfig2.userId = currentUserId;
        AppConfig2.userToken = currentUserToken;

        // 取隐私协议配置信息
        agreementPreferences = getSharedPreferences("agreement", Context.MODE_PRIVATE);
        // The key is spelled "showed_argeement" here and in the tvSubmit handler; both spellings
        // must stay identical or acceptance is never seen.
        showedAgreement = agreementPreferences.getBoolean("showed_argeement", false);
        savedAgreementVersion = agreementPreferences.getInt("agreement_version", 0);

        // 取用户全局实例
        user = User.getCurrentUser();

        // The online check runs only when a saved id exists: with no id the login flow starts even
        // without a network. With a saved id and no network, the else branch restores the user
        // from the cached fields and skips the server session check.
        if (AppUtils.isNetworkAvailable(this) || currentUserId.equals("")) {
            startLoginFlow();
        } else {
            // 从本地缓存取出用户信息
            user.setNickname(customPreferencesObj.getString("nickname", ""));
            // Defaults (empty strings, zeros) come back when the cached field was never written,
            // for example before the first successful login.
            user.setAvatar(customPreferencesObj.getString("avatar", ""));
            user.setExpires_in(customPreferencesObj.getString("expires_in", ""));
            user.setFullname(customPreferencesObj.getString("fullname", ""));
            user.setGems(customPreferencesObj.getInt("gems", 0));
            user.setGm(customPreferencesObj.getInt("gm", 0));
            user.setGender(customPreferencesObj.getString("gender", ""));
            user.setIs_vip(customPreferencesObj.getInt("is_vip", 0));
            user.setMsg_count(customPreferencesObj.getInt("msg_count", 0));
            user.setNoti_count(customPreferencesObj.getInt("noti_count", 0));
            user.setScore(customPreferencesObj.getString("score", ""));
            user.setLevel(customPreferencesObj.getInt("level", 0));
            // user的 user_id 和 access_token 是保证服务端交互的标识
            user.setUser_id(currentUserId);
            // Without these two fields later server calls would post empty credentials, because
            // every request in this class reads them.
            user.setAccess_token(currentUserToken);
            // Waits 3500 ms, the same delay startLoginFlow uses on a fresh launch, so the splash
            // shows for the same time either way; the database is opened before HomeActivity
            // starts.
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 打开本地用户数据库
                            openUserDatabase(currentUserId);
                            goHome(MainActivity.this); // 跳转主页面
                            finish(); // 关闭本页面
                        }
                    }, 3500);
        }
    }

    /**
     * Runs on each resume, not just at launch. With no active network it only shows a dialog;
     * otherwise it fetches the app config, so the agreement version can change while the popup is
     * open.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // 验证是否联网
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is connected, which is what triggers
        // the no-internet dialog.
        if (connMgr.getActiveNetworkInfo() == null) {
            int versionTAG = AppUtils.appVersion;
            new AlertDialog.Builder(this).
                    setMessage(R.string.dialog_no_internet_message).show();
        } else {
            // 取APP配置信息
            Request.Builder requestBuilder = new Request.Builder();
            // The app_config request goes through the shared async client from
            // OKHttpClientFactory, not the client with custom timeouts built in checkLogin.
            requestBuilder.url(ApiUrls.apiUrl("app_config"));
            request = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            call.enqueue(new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqSuccess(Object result) {
                    String toastMessage = (String) result;
                    if (!AppUtils.isEmpty(toastMessage)) {
                        try {
                            // Parsed with the AppConfigTypeToken type, so jsonResult.data is
                            // expected to be an AppConfig that can be cast below.
                            JSONResult jsonResult = new Gson().fromJson(toastMessage,
                                    new AppConfigTypeToken().getType());
                            // Each of the three checks is needed: fromJson can yield null, a
                            // nonzero code means the server refused, and data may be missing.
                            if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                // fillData updates the shared AppConfig singleton, which
                                // showAgreementDialog reads; if the popup was built before this
                                // response came back, it used the earlier agreement_version.
                                AppConfig.getAppConfig().fillData((AppConfig) jsonResult.data);
                                // 取服务器最新的协议版本
                                newAgreementVersion = AppConfig.getAppConfig().agreement_version;
                                // 如果保存的协议版本落后于最新的协议版本，显示提示文案
                                if (newAgreementVersion > savedAgreementVersion &&
                                        mPopupWindow != null && mPopupWindow.isShowing()) {
                                    // Reached only while the popup is showing, so tvNewVersionHint
                                    // has already been set by showAgreementDialog.
                                    showNewVersionHint();
                                }
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A failed config request is ignored; the agreement version stays whatever
                // AppConfig already held.
                @Override
                public void onReqFailed(Object errorMsg) {
                    String toastMessage = (String) errorMsg;
                }
            }));
        }
    }

    // 点击事件处理
    @Override
    public void onClick(View v) {
        // Handles both the login screen and the agreement popup, since btnAgree, tvCancel and
        // tvSubmit also register this activity as their listener.
        switch (v.getId()) {
            case R.id.iv_weixin_login:
                // 未勾选协议时提示
                if (!cbWaiyutuAgreement.isChecked()) {
                    // WeChat login is refused until the agreement box is checked; the shake is
                    // posted to the UI thread.
                    runOnUiThread(new MainShakeRunnable(this));
                    return;
                }
                // wxApi stays null until the agreement is accepted (tvSubmit) or was accepted
                // earlier (showAgreementDialog), so taps before that do nothing.
                IWXAPI api = WytApplication.wxApi;
                if (api != null) {
                    // 未安装微信客户端进行提示
                    if (api.isWXAppInstalled()) {
                        // 发送微信授权Req
                        SendAuth.Req req = new SendAuth.Req();
                        // snsapi_userinfo asks WeChat for an authorization that covers the user's
                        // profile, not just the openid.
                        req.scope = "snsapi_userinfo";
                        // The state value is sent with the request and comes back in the WeChat
                        // response, where it can be matched.
                        req.state = "wechat_sdk_demo_test";
                        WytApplication.wxApi.sendReq(req);
                        // The old toast reference is replaced so onPause cancels the newest one.
                        toast = null;
                        toast = Toast.makeText(this, "微信登录中...", Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        AppUtils.showToast(this, "请安装微信客户端", 0);
                    }
                }
                break;
            case R.id.iv_phone_login:
                // Also stored in the intent field, which the logout branch later overwrites.
                Intent phonIntent = new Intent(MainActivity.this, LoginActivity.class);
                intent = phonIntent;
                startActivity(phonIntent);
                break;
            // Toggles the login-screen agreement button by hand because it is a RadioButton, which
            // the framework does not uncheck on a second tap.
            case 2131230939:
                cbWaiyutuAgreement.setChecked(!cbWaiyutuAgreement.isChecked());
                if (cbWaiyutuAgreement.isChecked()) {
                    // The new-version hint is hidden on checking but not shown again on
                    // unchecking.
                    tvHintNewAgreementWeixinLogin.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_privacy_link:
                Intent intent1 = new Intent(MainActivity.this, DocumentActivity.class);
                intent = intent1;
                intent1.putExtra("type", "user_agreement");
                startActivity(intent1);
                break;
            case R.id.btnAgree:
                // Same manual toggle for the popup's own agreement button; updateSubmitLinkAbility
                // then enables or disables Submit to match.
                cbPopupAgreement.setChecked(!cbPopupAgreement.isChecked());
                updateSubmitLinkAbility();
                break;
            // Declining always unchecks the login agreement. On one manufacturer it only shows a
            // toast and stays on screen; elsewhere it logs out any current user and closes the
            // activity.
            case R.id.tvCancel:
                cbWaiyutuAgreement.setChecked(false);
                // 小米手机上不直接退出，只提示
                if (Build.MANUFACTURER.toLowerCase().equals("xiaomi")) {
                    // Shows the toast at most once per 3500 ms. mStartTime starts at 0, so the
                    // first tap always shows it; a second tap 2000 ms later gives 2000 ≤ 3500 and
                    // stays silent, while one 4000 ms later shows it again.
                    mEndTime = System.currentTimeMillis();
                    if (mEndTime - mStartTime > 3500) {
                        mStartTime = mEndTime;
                        AppUtils.showToast(this, "若您不同意本隐私政策，很遗憾我们将无法为您提供完整的产品和服务。", 1);
                    }
                } else {
                    // Re-read here because the singleton may have logged in since onCreate stored
                    // its reference.
                    user = User.getCurrentUser();
                    if (user != null && user.logined()) {
                        // The logout runs only for a logged-in user; the popup is dismissed and
                        // the activity finished either way.
                        user.logout();
                        // 清空user_id字段，在登录时涉及读取条件，必要项
                        SharedPreferences mySharedPreferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        // An empty user_id is what onCreate and checkLogin treat as no saved
                        // session on the next start.
                        SharedPreferences.Editor editor = mySharedPreferences.edit();
                        editor.putString("user_id", "");
                        editor.apply();
                        // 清除缓存的用户凭证和数据库名
                        AppConfig2.userToken = "";
                        // Clearing userDbName also stops the contact read in syncUserData, which
                        // checks for it.
                        AppConfig2.userId = "";
                        AppConfig2.userDbName = "";
                        String tag = AppConfig2.appTag;
                        // Reset to 0 so the next sync is not limited by the previous user's time.
                        AppConfig2.lastSyncTime = 0L;
                        // ContactManager is a singleton, so it has to be closed explicitly when
                        // the user changes.
                        ContactManager.getInstance().close();

                        // 通知退出登录
                        intent = new Intent();
                        // Sent through LocalBroadcastManager, so it reaches only receivers inside
                        // this app process.
                        intent.setAction("com.zalnera.waiyutu.USER_LOGOUT");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    // Dismissed before finish() so the popup window does not outlive the activity.
                    AppUtils.dismissPopup(mPopupWindow);
                    finish();
                }
                break;
            // Only reachable once the popup box is checked, since updateSubmitLinkAbility removes
            // this listener otherwise.
            case R.id.tvSubmit:
                // Records acceptance together with the server version now known, so
                // showAgreementDialog skips the popup until the server reports a higher version.
                SharedPreferences.Editor editor = agreementPreferences.edit();
                editor.putBoolean("showed_argeement", true);
                // newAgreementVersion was set in showAgreementDialog and may have been raised by
                // the config response in onPostResume.
                editor.putInt("agreement_version", newAgreementVersion);
                editor.apply();
                // Accepting in the popup also checks the login-screen box, so WeChat login can
                // start at once.
                cbWaiyutuAgreement.setChecked(true);
                tvHintNewAgreementWeixinLogin.setVisibility(View.GONE);
                // 注册微信
                if (WytApplication.wxApi == null) {
                    // Created only once per process through the shared WytApplication field; the
                    // null check keeps a second accept from registering again.
                    WytApplication.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
                    WytApplication.wxApi.registerApp("YOUR_WECHAT_APP_ID");
                }
                AppUtils.dismissPopup(mPopupWindow);
                break;
        }
    }

    /**
     * Only delegates to the superclass; no request codes are handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The receiver is unregistered only when it was created, that is, when onCreate got past the
     * duplicate check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localBroadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
        }
        AppUtils.dismissPopup(mPopupWindow);
    }

    // 监听手机back键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back press sends the user to the home screen through an ACTION_MAIN/CATEGORY_HOME intent
        // instead of finishing, so this activity stays in the task.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {// 拦截返回键
            // 主动回到Launcher
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);
            // Returning true consumes the event so the default back handling does not run.
            startActivity(mHomeIntent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * While the agreement popup shows, touches on the activity window are dropped; the popup is a
     * separate window and still gets its own touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 协议弹窗显示时，页面不响应触摸事件
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Pausing, for example when the WeChat app opens for authorization, cancels the login toast so
     * it does not stay on screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (toast != null) {
            // 关闭微信登录提示
            toast.cancel();
        }
    }

    /**
     * Decides the launch outcome. With a saved user id it posts the id and token to user_session
     * and, on a code 0 reply, refreshes the user, database and cached preferences. Success and
     * failure both post a closing task, after 1000 ms when intentLaunchFlag is 1 and at once
     * otherwise. Without an id it switches to the login container, showing the agreement popup on
     * a fresh launch or scheduling a refresh 200 ms later.
     */
    private void checkLogin() {
        if (!currentUserId.equals("")) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", currentUserId);
            builder.add("access_token", currentUserToken);
            // Kept in the shared requestBody field, which later requests overwrite; the call below
            // has already been built from it.
            requestBody = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("user_session"));
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
            // A separate client is built for this one call, with a 10 s connect and 20 s read
            // timeout, rather than the shared factory client.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            clientBuilder.connectTimeout(10L, unit);
            clientBuilder.readTimeout(20L, unit);
            Call call = clientBuilder.build().newCall(request);
            // LaunchCallback keeps a reference to this activity, so objects given the callback as
            // `this` below stay linked to it.
            call.enqueue(new CallbackWrapper<>(new LaunchCallback() {
                @Override
                public void onReqSuccess(Object result) {
                    String toastMessage = (String) result;
                    // An empty body skips the update, but the exit task below is still scheduled,
                    // so the splash always closes.
                    if (!AppUtils.isEmpty(toastMessage)) {
                        try {
                            // `this` here is the anonymous callback, not the activity.
                            JSONResult jsonResult = new Gson().fromJson(toastMessage,
                                    new ObjectMapResultType(this).getType());
                            // login success
                            if (jsonResult.code == 0 && jsonResult.data != null) {
                                // 用返回的数据填充用户信息
                                user.fillWithMap((Map) jsonResult.data);
                                // The database is migrated before syncUserData, which builds its
                                // own helpers on the same file and expects the newer columns.
                                openUserDatabase(currentUserId);
                                // Starts the background downloads; they finish on their own
                                // callbacks, possibly after this activity has moved on.
                                syncUserData();
                                // 保存用户信息
                                SharedPreferences.Editor editor = getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                                // Everything is written back, including the unchanged id and
                                // token, so the cache matches the fields fillWithMap just set.
                                editor.putString("user_id", currentUserId);
                                editor.putString("access_token", currentUserToken);
                                editor.putInt("level", user.getLevel());
                                editor.putString("nickname", user.getNickname());
                                editor.putString("fullname", user.getFullname());
                                editor.putString("gender", user.getGender());
                                editor.putString("avatar", user.getAvatar());
                                editor.putString("score", user.getScore());
                                editor.putInt("msg_count", user.getMsg_count());
                                editor.putInt("noti_count", user.getNoti_count());
                                editor.putInt("gm", user.getGm());
                                editor.putString("expires_in", user.getExpires_in());
                                editor.putInt("is_vip", user.getIs_vip());
                                editor.putInt("gems", user.getGems());
                                editor.apply();
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // 延迟后离开启动页
                    new android.os.Handler().postDelayed(new MainExitTask(this), intentLaunchFlag == 1 ? 1000 : 0);
                }

                @Override
                public void onReqFailed(Object errorMsg) {
                    String toastMessage = (String) errorMsg;
                    // Opens the local database even though the server could not confirm the
                    // session, so the cached user can still work offline.
                    openUserDatabase(currentUserId);
                    // 请求失败时同样延迟后离开
                    new android.os.Handler().postDelayed(new MainCloseTask(this), intentLaunchFlag == 1 ? 1000 : 0);
                }
            }));
        } else {
            // 组合控件隐藏和显示
            rlLoginContainer.setVisibility(View.GONE);
            // Hiding both the login and splash containers leaves only rlMain, the anchor the
            // agreement popup is shown over.
            rlSplashContainer.setVisibility(View.GONE);
            rlMain.setVisibility(View.VISIBLE);

            // 首次进入APP弹出隐私政策对话框
            if (intentLaunchFlag == 0) {
                // Only a fresh launch (flag 0) may show the agreement popup here.
                showAgreementDialog();
            } else {
                // Later entries skip the popup and run the refresh task after 200 ms.
                new android.os.Handler().postDelayed(new MainRefreshTask(this), 200);

            }
        }
    }

    // 用户协议和隐私政策的弹窗
    final void showAgreementDialog() {
        // 取出当前的协议版本
        newAgreementVersion = AppConfig.getAppConfig().agreement_version;
        // 已同意过当前版本的协议时只注册微信
        if (showedAgreement && savedAgreementVersion >= newAgreementVersion) {
            // Already accepted at the current version: no popup, only a one-time WeChat API setup.
            // For example, saved version 2 with server version 2 lands here, while server version
            // 3 shows the popup again.
            if (WytApplication.wxApi == null) {
                // 通过WXAPIFactory工厂，获取IWXAPI的实例
                WytApplication.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
                // 将appID注册到微信
                WytApplication.wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        } else {
            // Built once and reused; later calls just show the same window again.
            if (mPopupWindow == null) {
                View wView = getLayoutInflater().inflate(R.layout.popupwindow_agreement, null, false);
                mPopupWindow = new PopupWindow(wView);
                // Width is the screen width minus 40 dp and height is 1.2 times that. If the
                // screen is 1080 px and 40 dp comes to 120 px, the popup is 960 × (int)(960 × 1.2)
                // = 1152 px.
                int popupWidth = WytApplication.screenWidth - AppUtils.dpToPx(this, 40.0F);
                mPopupWindow.setWidth(popupWidth);
                mPopupWindow.setHeight((int) (popupWidth * 1.2));
                // Not focusable and not closed by outside touches, so only Submit or Cancel ends
                // it; dispatchTouchEvent blocks the activity underneath meanwhile.
                mPopupWindow.setOutsideTouchable(false);
                mPopupWindow.setFocusable(false);
                mPopupWindow.setOnDismissListener(new MainActivityPopupDismissListener(this));
                tvNewVersionHint = wView.findViewById(R.id.tvNewVersionHint);
                tvNewVersionHint.getPaint().setFakeBoldText(true);
                // Must come after tvNewVersionHint is assigned on the line above, because
                // showNewVersionHint writes to it.
                showNewVersionHint();
                btnAgree = wView.findViewById(R.id.btnAgree);
                // Looked up by a literal id; it must match the checkable button in the popup
                // layout that btnAgree toggles.
                cbPopupAgreement = wView.findViewById(2131230936);
                // 初始化Click监听
                btnAgree.setOnClickListener(this);
                w_content = wView.findViewById(R.id.w_content);
                SpannableBuilder sp = new SpannableBuilder();
                // The span offsets below are fixed character positions in this text, so any edit
                // before or inside the three titled documents must move them too.
                sp.append("欢迎使用外语兔！外语兔的产品及服务由某某示例软件服务提供单位为您提供。在您使用外语兔之前，我们想向您说明《外语兔软件许可及服务协议》、《外语兔隐私政策》及《外语兔儿童个人信息保护规则及监护人须知》的内容，请您仔细阅读并作出适当的选择：\n\n1.《外语兔软件许可及服务协议》的主要内容包括:\n\n协议适用范围、服务内容及形式、软件使用及许可、终端责任安全、用户权利与义务、用户行为规范、知识产权声明、用户信息保护等。\n\n2. 关于《外语兔隐私政策》，我们特别向您说明:\n\n(1) 根据合法、正当、必要的原则，我们会收集实现产品功能所必要的信息，包括：您在注册账户时所填写的信息(昵称、手机号码等)；您的网络日志及设备信息设备型号，当您选择使用部分服务时，我们将在征求您的同意后获取相关提供服务所需的信息，如当您使用与位置有关的服务时，我们可能会获取您设备所在的位置信息。\n\n(2) 外语兔运营方内有严格的数据保护及管理措施，我们会采取安全保障措施努力保护您的个人信息不丢失，不被未经授权地访问、使用、披露、修改或损坏以及其它形式的非法处理。\n\n(3) 您可以在应用内或您的设备中查询、更正、删除您的信息并对相关授权进行管理。\n\n3. 为了更具体地向您说明我们针对未满14周岁儿童的个人信息的保护措施，特制定了《外语兔儿童个人信息保护规则及监护人须知》。主要内容包括:\n\n我已阅读并同意《用户协议》，《隐私政策》，《儿童个人信息保护规则及监护人须知》主要内容包括:我们收集和使用儿童个人信息的方式；我们对所收集儿童个人信息的管理、存储及保护方式；对于COOKIES和同类技术的使用；与外语兔运营方合作的第三方及对所涉及儿童个人信息的处理等。\n\n如您对本公告及相关协议的相关内容有任何意见、建议或疑问，您可以通过support@mail.example联系我们。如您同意以上内容，您可点击“同意”开始使用。");
                // The three spans cover ranges 52–66, 67–76 and 77–98 of the text above, one
                // clickable span per document, all built with the same color resource id.
                sp.setSpan(new UserAgreementSpan(this, this, 2131034223), 52, 66, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(new PolicyAgreementSpan(this, this, 2131034223), 67, 76, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(new ChildrenAgreementSpan(this, this, 2131034223), 77, 98, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                w_content.setMovementMethod(LinkMovementMethod.getInstance());
                w_content.setHighlightColor(getResources().getColor(android.R.color.transparent));
                w_content.setText(sp);
                tvSubmit = wView.findViewById(R.id.tvSubmit);
                tvCancel = wView.findViewById(R.id.tvCancel);
                // tvSubmit gets no listener here; updateSubmitLinkAbility attaches it only while
                // the popup box is checked.
                tvCancel.setOnClickListener(this);

                // Called last because it needs both cbPopupAgreement and tvSubmit assigned; the
                // popup starts with Submit disabled unless the box is already checked.
                updateSubmitLinkAbility();
            }
            if (mPopupWindow != null) {
                // 界面变暗
                AppUtils.setWindowAlpha(0.1f, getWindow());
                // The activity window is dimmed to alpha 0.1 just before the popup shows over
                // rlMain.
                mPopupWindow.showAtLocation(rlMain, Gravity.CENTER, 0, 0);
            }
        }
    }

    // 未勾选协议时“同意”按钮不可点击
    private void updateSubmitLinkAbility() {
        // Enables Submit by attaching the listener and full opacity, or disables it by removing
        // the listener and fading it to 0.3.
        if (cbPopupAgreement.isChecked()) {
            tvSubmit.setAlpha(1.0f);
            tvSubmit.setOnClickListener(this);
        } else {
            tvSubmit.setAlpha(0.3f);
            tvSubmit.setOnClickListener(null);
        }
    }

    // 打开用户数据库，并为旧版本的表补齐缺失的列
    private void openUserDatabase(String userId) {
        // For user id "42" the file is "user_42.db"; the same name is built again in syncUserData.
        String name = "user_" + userId + ".db";
        // 保存当前用户数据库名到全局变量
        AppConfig2.userDbName = name;
        // The helper is not kept; it only exists for the create-and-migrate steps below.
        StudyDatabaseHelper sdb = new StudyDatabaseHelper(this, name, null, 1);
        // createTables runs first so the column checks below find the tables in place even on a
        // new file.
        sdb.createTables();

        // Each missing column is added with a default, so the checks can run on every open: a
        // database that already has a column skips it.
        if (!sdb.tableContains("Course", "editor")) {
            sdb.addColumn("Course", "editor", "INTEGER", "", "default 0");
        }

        if (!sdb.tableContains("Course", "is_vip")) {
            sdb.addColumn("Course", "is_vip", "INTEGER", "", "default 0");
        }

        // NOT NULL with default '' keeps existing Lesson rows valid when the column is added.
        if (!sdb.tableContains("Lesson", "guide_audio")) {
            sdb.addColumn("Lesson", "guide_audio", "text", "NOT NULL", "default ''");
        }

        if (!sdb.tableContains("Lesson", "guide_text")) {
            sdb.addColumn("Lesson", "guide_text", "text", "NOT NULL", "default ''");
        }

        // Sentence表缺少trans_cn列时，通过临时表重建
        if (!sdb.tableContains("Sentence", "trans_cn")) {
            // Sentence without trans_cn is rebuilt by creating SentenceTmp and merging the old
            // table into it, instead of adding the column in place.
            sdb.createTable("SentenceTmp");
            sdb.mergeTable("Sentence", "SentenceTmp");
        }
    }

    /**
     * Marks the popup heading as a new version only for users who accepted an earlier version.
     * Saved 2 and new 3 shows the suffix; saved 0, meaning never accepted, shows none whatever the
     * server reports.
     */
    private void showNewVersionHint() {
        if (savedAgreementVersion > 0 && newAgreementVersion > savedAgreementVersion) {
            tvNewVersionHint.setText(getString(2131624058) + "（新版）");
        }
    }

    /**
     * Prepares the per-user helpers and sends three independent async requests: added courses,
     * words updated since the newest local word, and notifications newer than the newest local
     * one. Each response writes into the local database and two of them broadcast a refresh.
     * Contact info is then read if a database name is set.
     */
    private void syncUserData() {
        User currentUser = User.getCurrentUser();
        // With an empty user id no helpers are built here, so the two checks below depend on
        // values from an earlier call.
        if (!AppUtils.isEmpty(currentUser.getUser_id())) {
            StringBuilder sb = new StringBuilder("user_");
            sb.append(currentUser.getUser_id());
            sb.append(".db");
            // Same naming rule as openUserDatabase, for example "user_42.db" for id "42".
            dbName = sb.toString();
            // 保存当前用户数据库名到全局变量
            AppConfig2.userDbName = dbName;
            // 当前用户课程、单词、通知3个表的数据库操作者
            userDb = new StudyDatabaseHelper(this, this.dbName, null, 1, AppConfig2.courseSchema());
            // Each helper creates its own schema's tables on the shared file; all three are needed
            // before the queries below.
            userDb.createTables();
            wordDb = new StudyDatabaseHelper(this, this.dbName, null, 1, AppConfig2.wordSchema());
            wordDb.createTables();
            notificationDb = new StudyDatabaseHelper(this, this.dbName, null, 1, AppConfig2.notificationSchema());
            notificationDb.createTables();
        }

        // Rows are read sorted by sort descending; an empty where map adds no filter.
        if (!AppUtils.isEmpty(dbName) && userDb != null) {
            HashMap<String, Object> whereValues = new HashMap<>();
            courseRows = userDb.queryOrdered(whereValues, null, null, "sort DESC ", 0);
        }

        // 准备post表单参数
        FormBody.Builder builder = new FormBody.Builder();
        // Credentials come from the User singleton; the notification request further down reads
        // the AppConfig2 globals instead.
        builder.add("user_id", currentUser.getUser_id());
        builder.add("access_token", currentUser.getAccess_token());
        requestBody = builder.build();
        // 组织POST请求的request要素
        Request.Builder requestBuilder = new Request.Builder();
        // Added-courses list; its callback merges the list into the local Course table.
        requestBuilder.url(ApiUrls.apiUrl("course_added_list"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        // 与服务器建立连接
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        call.enqueue(new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String toastMessage = (String) result;
                // An empty body skips the merge and the sort broadcast.
                if (!AppUtils.isEmpty(toastMessage)) {
                    try {
                        JSONResult jsonResult = new Gson().fromJson(toastMessage,
                                new CourseDetailsListToken(this).getType());
                        // 拿到获得的课程列表
                        if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                            // Assigned only on code 0; otherwise the field keeps whatever list it
                            // held before.
                            courses = (List) jsonResult.data;
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }

                    // Merge rule: a server course found locally by course_id gets its editor and
                    // sort updated when they differ, and a course not found is inserted. With
                    // local rows [A, B] and server course C, neither row matches, and at j = 1
                    // (the last index) C is saved.
                    if (courses != null && courses.size() > 0) {
                        // 把课程数据插入本地数据(未添加过则插入，已有的更新editor和sort)
                        for (int i = 0; i < courses.size(); i++) {
                            // Read from the server list; each course is compared against the
                            // courseRows snapshot.
                            CourseDetails couse = courses.get(i);
                            // 本地课程表为空时直接保存
                            if (courseRows != null && courseRows.size() > 0) {
                                // Linear scan over the local rows for each server course, so the
                                // work grows with the product of the two list sizes.
                                for (int j = 0; j < courseRows.size(); j++) {
                                    // infoValue is overwritten on each row; saveCourse later
                                    // replaces it with a new map.
                                    infoValue = courseRows.get(j);
                                    // 找到本课程条目
                                    if (couse.course_id.equals(infoValue.get("course_id"))) {
                                        // 旧版本课程不存在编辑字段
                                        if (infoValue.get("editor") == null || (infoValue.get("editor") != null && !(couse.editor.equals(infoValue.get("editor"))))) {
                                            // Only course_id and editor go into the update;
                                            // updateRow uses course_id as the key, so other
                                            // columns are left alone.
                                            infoValue2 = new HashMap<>();
                                            infoValue2.put("course_id", couse.course_id);
                                            infoValue2.put("editor", couse.editor);
                                            // The editor update runs whether or not the sort
                                            // update below also runs.
                                            userDb.updateRow(infoValue2, "course_id");
                                        }

                                        // 课程排序不同
                                        if (!(couse.sort).equals(infoValue.get("sort"))) {
                                            // The sort comparison uses equals against the stored
                                            // value, so a local value of a different Java type
                                            // counts as different and is rewritten.
                                            if (!AppUtils.isEmpty(dbName) && userDb != null) {
                                                infoValue2 = new HashMap<>();
                                                infoValue2.put("course_id", couse.course_id);
                                                infoValue2.put("sort", couse.sort);
                                                userDb.updateRow(infoValue2, "course_id");
                                            }
                                        }
                                        // A matched course stops the scan, so the last-index check
                                        // below never inserts a course already present.
                                        break;
                                    }
                                    // Reaching the last index without a match means the course is
                                    // new locally.
                                    if (j == (courseRows.size() - 1)) {
                                        saveCourse(MainActivity.this, couse);
                                    }
                                }
                            } else {
                                // With no local rows every server course is inserted as new.
                                saveCourse(MainActivity.this, couse);
                            }
                        }

                        // Sent after the merge loop, only when the server returned at least one
                        // course.
                        Intent intent = new Intent("com.zalnera.waiyutu.UPDATE_COURSE_SORT");
                        localBroadcastManager.sendBroadcast(intent);

                    }
                }
            }

            @Override
            public void onReqFailed(Object errorMsg) {
                String toastMessage = (String) errorMsg;
            }
        }));

        // 下载当前用户的单词列表
        infoValue = new HashMap<>();
        // Gets the newest local word by update_time; the first row is its result.
        cursor = wordDb.queryLatest(infoValue, null, null, "update_time");
        // 0 when there are no local words or the field is null, so the request then starts from
        // time 0.
        int updateTime = 0;
        if (cursor != null && cursor.size() > 0) {
            Object updateTimeObj = cursor.get(0).get("update_time");
            if (updateTimeObj != null) {
                // Integer.parseInt throws NumberFormatException if the stored value is not an
                // integer.
                updateTime = Integer.parseInt(updateTimeObj.toString());
            }
        }

        // 准备下载表单参数
        builder = new FormBody.Builder();
        builder.add("user_id", currentUser.getUser_id());
        builder.add("access_token", currentUser.getAccess_token());
        // "w" selects word data from the data_download endpoint.
        builder.add("t", "w");
        // For example, a newest local word at 1500 sends time=1500.
        builder.add("time", String.valueOf(updateTime));
        requestBody = builder.build();

        requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("data_download"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        // 与服务器建立连接
        call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        // Each word response rewrites matching local rows.
        call.enqueue(new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String toastMessage = (String) result;
                if (!AppUtils.isEmpty(toastMessage)) {
                    try {
                        JSONResult jsonResult = new Gson().fromJson(toastMessage, new WordBookListToken(this).getType());
                        if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                            // The list is cast from jsonResult.data on each loop pass; elements
                            // are cast to WordBook.
                            for (int i = 0; i < ((List) jsonResult.data).size(); i++) {
                                WordBook wordBook = (WordBook) ((List) jsonResult.data).get(i);
                                infoValue = new HashMap<>();
                                infoValue.put("text", wordBook.text);
                                // Deleting by text before inserting makes text act as the key: a
                                // word downloaded again replaces the old row instead of adding a
                                // second one.
                                wordDb.deleteRow(infoValue, "text");
                                infoValue = new HashMap<>();
                                infoValue.put("text", wordBook.text);
                                infoValue.put("lang", wordBook.lang);
                                infoValue.put("type", wordBook.type);
                                infoValue.put("another", wordBook.another);
                                // upload is set to 1 for downloaded words.
                                infoValue.put("upload", 1);
                                infoValue.put("update_time", wordBook.update_time);
                                wordDb.insertRow(infoValue);
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReqFailed(Object errorMsg) {
                String toastMessage = (String) errorMsg;
            }
        }));

        // 下载当前用户的通知
        infoValue = new HashMap<>();
        // Finds the newest local notification by nid.
        cursor = notificationDb.queryLatest(infoValue, null, null, "nid");
        // "0" when the table is empty, so the server is asked from nid 0.
        String lastNid = "0";
        if (cursor != null && cursor.size() > 0 && cursor.get(0).get("nid") != null) {
            lastNid = cursor.get(0).get("nid").toString();
        }
        // 准备下载表单参数
        builder = new FormBody.Builder();
        // Uses the AppConfig2 globals, which onCreate and updateProfile copy from the same user.
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        builder.add("nid", lastNid);
        requestBody = builder.build();
        requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("notification_list"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        // 与服务器建立连接
        call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        // Notifications are only inserted, never deleted first, unlike the word download.
        call.enqueue(new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String toastMessage = (String) result;
                if (!AppUtils.isEmpty(toastMessage)) {
                    try {
                        JSONResult jsonResult = new Gson().fromJson(toastMessage,
                                new NotiListType(this).getType());
                        // jsonResult is used here without a null check.
                        if (jsonResult.code == 0 && jsonResult.data != null) {
                            List notis = (List) jsonResult.data;
                            for (int i = 0; i < notis.size(); i++) {
                                NotiData noti = (NotiData) notis.get(i);
                                infoValue = new HashMap<>();
                                infoValue.put("nid", noti.nid);
                                infoValue.put("content", noti.content);
                                infoValue.put("obj_id", noti.obj_id);
                                infoValue.put("obj_type", noti.obj_type);
                                infoValue.put("obj_title", noti.obj_title);
                                infoValue.put("obj_desc", noti.obj_desc);
                                // Every downloaded notification starts as unread.
                                infoValue.put("isread", 0);
                                infoValue.put("timeline", noti.timeline);
                                notificationDb.insertRow(infoValue);
                            }

                            // The refresh broadcast goes out on any code 0 reply with data, even
                            // when the list is empty.
                            Intent intent = new Intent();
                            intent.setAction("com.zalnera.waiyutu.NOTIFICATION_REFRESH");
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onReqFailed(Object errorMsg) {
                String toastMessage = (String) errorMsg;
            }
        }));

        // 获取通讯录
        if (!AppUtils.isEmpty(AppConfig2.userDbName)) {
            // Runs only once a user database name is set, which is after this method built it or
            // after openUserDatabase.
            ContactManager.getInstance().getContactInfo(this);
        }
    }

    /**
     * On a fresh launch (flag 0) waits 3500 ms so the splash animations scheduled in onCreate can
     * play before the session check; later entries check at once.
     */
    void startLoginFlow() {
        if (intentLaunchFlag == 0) {
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            checkLogin();
                        }
                    }, 3500);
        } else {
            checkLogin();
        }
    }

    /**
     * Inserts one server course as a new Course row; it does nothing when the activity has no
     * database name or course helper yet.
     */
    static void saveCourse(MainActivity activity, CourseDetails couse) {
        // 课程表
        if (!AppUtils.isEmpty(activity.dbName) && activity.userDb != null) {
            // Writes through the activity's shared infoValue, replacing whatever the merge loop
            // last put there.
            activity.infoValue = new HashMap<>();
            activity.infoValue.put("course_id", couse.course_id);
            activity.infoValue.put("category_id", couse.category_id);
            activity.infoValue.put("lang", couse.lang);
            activity.infoValue.put("level", couse.level);
            activity.infoValue.put("name", couse.name);
            activity.infoValue.put("name_alias", couse.name_alias);
            activity.infoValue.put("cover", couse.cover);
            activity.infoValue.put("cname", couse.cname);
            // Server seconds are stored as milliseconds: "120" becomes 120000.
            activity.infoValue.put("start_time", Long.valueOf(couse.start_time) * 1000L);
            activity.infoValue.put("sort", couse.sort);
            activity.infoValue.put("total", couse.total);
            activity.infoValue.put("nickname", couse.nickname);
            activity.infoValue.put("remark", couse.remark);
            activity.infoValue.put("paid", couse.paid);
            activity.infoValue.put("editor", couse.editor);
            activity.userDb.insertRow(activity.infoValue);
        }
    }

    /**
     * Starts HomeActivity only; the caller decides whether this activity finishes.
     */
    static void goHome(MainActivity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
    }

    /**
     * Completes a login that left the User singleton logged in: stores the credentials in
     * AppConfig2, then, when both nickname and image url are given, uploads them and calls
     * finishLogin once the server replies with code 0. A null nickname or url skips the upload and
     * finishes at once; a not-logged-in user gets no action.
     */
    public void updateProfile(String nickName, String imageUrl) {
        if (User.getCurrentUser().logined()) {
            User currentUser = User.getCurrentUser();
            // 缓存用户凭证
            AppConfig2.userId = currentUser.getUser_id();
            // Set before any network call so the sync started by finishLogin reads the new
            // credentials.
            AppConfig2.userToken = currentUser.getAccess_token();
            // 昵称或头像为空时不上传，直接完成登录
            if (nickName == null || imageUrl == null) {
                // The id check guards the finish step; with a null id nothing happens.
                if (User.getCurrentUser() != null && User.getCurrentUser().getUser_id() != null) {
                    // Goes through mainHandler so finishLogin runs on the thread the handler was
                    // bound to.
                    mainHandler.sendEmptyMessage(1);
                }
                return;
            }


            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", currentUser.getUser_id());
            builder.add("access_token", currentUser.getAccess_token());
            builder.add("nickname", nickName);
            builder.add("url", imageUrl.replace("http:", "https:"));
            requestBody = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("user_update_profile"));
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
            // Upload failures are not reported, and finishLogin then never runs for this attempt.
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            call.enqueue(new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqSuccess(Object result) {
                    String toastMessage = (String) result;
                    if (!AppUtils.isEmpty(toastMessage)) {
                        // Only the code is checked; the reply body is otherwise ignored.
                        JSONResult accountInfo = JSONCommonResult.fromJsonString(toastMessage);
                        if (accountInfo != null && accountInfo.code == 0) {
                            // Posting message 1 is the only way this path reaches finishLogin.
                            mainHandler.sendEmptyMessage(1);
                        }
                    }
                }

                @Override
                public void onReqFailed(Object errorMsg) {
                    String toastMessage = (String) errorMsg;
                }
            }));
        }
    }

    //通过Handler更新UI
    private Handler mainHandler = new Handler() {
        // Created as an instance field, so the handler is bound to the thread that constructs the
        // activity, and the callback below runs there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1 is acted on; other codes are ignored.
            if (msg.what == 1) {
                finishLogin(MainActivity.this);
            }
        }
    };

    /**
     * Final login step: prepares and syncs the user's database, announces the login, caches the
     * user in the "user_info" preferences, restarts the session and opens HomeActivity. The
     * database is opened first so the migrations run before syncUserData builds its helpers.
     */
    static void finishLogin(MainActivity activity) {

        User user = User.getCurrentUser();
        // 打开或者创建当前用户的数据库
        activity.openUserDatabase(user.getUser_id());
        // syncUserData sends its requests and returns; they finish after this activity has moved
        // on.
        activity.syncUserData();

        // This activity's own receiver also gets this broadcast, and onBroadcast does nothing with
        // it.
        Intent intent = new Intent("com.zalnera.waiyutu.USER_LOGIN");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // Written to the same "user_info" file onCreate reads, so the next launch finds this user
        // id and token.
        activity.customPreferencesUser = activity.getSharedPreferences("user_info", Context.MODE_APPEND);
        SharedPreferences.Editor editor = activity.customPreferencesUser.edit();
        editor.putString("user_id", user.getUser_id());
        editor.putInt("level", user.getLevel());
        editor.putString("nickname", user.getNickname());
        editor.putString("fullname", user.getFullname());
        editor.putString("gender", user.getGender());
        editor.putString("avatar", user.getAvatar());
        editor.putString("score", user.getScore());
        editor.putInt("msg_count", user.getMsg_count());
        editor.putInt("noti_count", user.getNoti_count());
        editor.putInt("gm", user.getGm());
        editor.putString("expires_in", user.getExpires_in());
        editor.putInt("is_vip", user.getIs_vip());
        editor.putInt("gems", user.getGems());
        // A null token is stored as "", which the launch code treats as no token.
        editor.putString("access_token", user.getAccess_token() == null ? "" : user.getAccess_token());
        editor.apply();
        // Session restart comes after the preferences are written and before HomeActivity starts.
        user.restartSession(activity);

        // Home starts before this activity is finished, so the user returns to it, not to this
        // screen.
        activity.startActivity(new Intent(activity, HomeActivity.class));
        // 跳转主页面
        activity.finish();
    }

    // The session check's callback; its tasks reach the activity through it.
    abstract class LaunchCallback implements RequestCallback {
        /**
         * Initialized when the callback object is created, that is, when checkLogin sends the
         * request.
         */
        final MainActivity activity = MainActivity.this;
    }

    /**
     * Receives local broadcasts for the USER_LOGIN action registered in onCreate.
     */
    @Override
    public void onBroadcast(Context context, Intent intent) {
        // The one case does no work, so a login broadcast leaves this activity unchanged.
        switch (intent.getAction()) {
            case "com.zalnera.waiyutu.USER_LOGIN":
                break;
        }
    }
}
