/*
 * Lets a user sign in with a phone number and password once they have ticked the user agreement.
 * onCreate wires the views to helper listener objects and registers a local broadcast receiver
 * whose events arrive in onBroadcast: a finished registration fills the form and presses login,
 * and a password reset shows a notice. Tapping login validates both fields, then posts them to the
 * user_login API asynchronously. On result code 0 the callback fills the current User, copies its
 * fields into the "user_info" preferences, broadcasts USER_LOGIN, creates a per-user database and
 * restarts MainActivity. onDestroy unregisters the receiver.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.irozon.sneaker.Sneaker;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.JsonResponseCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;

import text.span.builder.SpannableBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

public class LoginActivity extends AppCompatActivity
        implements View.OnClickListener, WytBroadcastReceiver.OnReceiveListener {

    private ImageButton backButton;
    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;
    private TextView titleText;
    private TextView registerText;
    private TextView forgotPwdText;

    EditText phoneEdit;
    EditText passwordEdit;
    Button loginButton;
    TextView phoneError;
    TextView passwordError;
    RelativeLayout rootLayout;

    /**
     * Filled from the edit fields on each login tap, before validation, so they can hold values
     * that fail the checks.
     */
    String phone = "", password = "";

    int attemptCount = 0;
    int errorCount = 0;

    private RadioButton agreeCheck;
    private Button agreeButton;
    private TextView agreementText;
    TextView hintText;

    /**
     * Reused for both the USER_LOGIN broadcast and the MainActivity launch inside the response
     * callback.
     */
    private Intent intent;
    private Request request;
    private RequestBody formBody;

    /**
     * Taken from User.getCurrentUser() just before each request; the success branch fills this
     * object from the response data.
     */
    private User user;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 注册广播接收器
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver hands each matching intent back through OnReceiveListener to onBroadcast
        // below. Registering with LocalBroadcastManager means only broadcasts sent inside this app
        // process reach it.
        receiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.REGISTER_OK");
        intentFilter.addAction("com.zalnera.waiyutu.RESET_PWD_SUCCESS");
        broadcastManager.registerReceiver(receiver, intentFilter);

        backButton = findViewById(R.id.common_top_bar_back);
        // The shared top bar's action button serves as the login button here, so its click id is
        // common_top_bar_action in onClick.
        loginButton = findViewById(R.id.common_top_bar_action);
        loginButton.setText(R.string.login);
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        phoneEdit = findViewById(R.id.activity_login_phone);
        passwordEdit = findViewById(R.id.activity_login_password);
        phoneError = findViewById(R.id.activity_login_phone_error_text);
        passwordError = findViewById(R.id.activity_login_password_error_text);

        // 设置输入框的事件
        phoneEdit.addTextChangedListener(new LoginPhoneTextWatcher(this));
        // Each listener object receives this activity so it can reach the fields and error labels.
        phoneEdit.setOnFocusChangeListener(new LoginPhoneFocusListener(this));
        passwordEdit.addTextChangedListener(new LoginPasswordTextWatcher(this));
        passwordEdit.setOnFocusChangeListener(new LoginUsernameFocusListener(this));
        passwordEdit.setOnEditorActionListener(new LoginEditorActionListener(this));

        // 注册账户文字
        registerText = findViewById(R.id.activity_login_register_text);
        SpannableBuilder builder = new SpannableBuilder();
        builder.append("没有账号? ", new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorGrey)));
        builder.append("立即注册",
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorTitle)));
        registerText.setText(builder);
        registerText.setOnClickListener(this);

        titleText = findViewById(R.id.activity_login_title);
        titleText.setText(R.string.activity_login_title);
        titleText.getPaint().setFakeBoldText(true);

        forgotPwdText = findViewById(R.id.activity_login_forgot_pwd);
        forgotPwdText.setOnClickListener(this);

        rootLayout = findViewById(R.id.activity_login_root);

        agreeCheck = findViewById(R.id.activity_login_agreement_check);
        agreeButton = findViewById(R.id.activity_login_checkbtn); // 点击切换同意状态
        agreementText = findViewById(R.id.activity_login_agreement);
        hintText = findViewById(R.id.activity_login_agree_hint);

        // 用户协议文字
        SpannableBuilder builder2 = new SpannableBuilder();
        builder2.append(getString(R.string.activity_login_agreement));
        // 协议文字中的点击区域
        builder2.setSpan(new LoginUserAgreementSpan(this, this), 7, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder2.setSpan(new LoginPolicySpan(this, this), 14, 20, Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        // 开启超链接点击
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        //去掉点击后出现的背景色
        agreementText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        agreementText.setText(builder2);

        agreeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_top_bar_back:
                finish();
                break;
            case R.id.common_top_bar_action: {
                // Login is refused until the agreement is ticked; the shake runnable signals this
                // instead of sending anything.
                if (!agreeCheck.isChecked()) {
                    // 没勾选同意选项
                    runOnUiThread(new LoginShakeRunnable(this));
                    return;
                }
                phone = phoneEdit.getText().toString();
                password = passwordEdit.getText().toString();
                // Both checks run before returning, so one tap updates both error labels and
                // clears a label whose field is now valid.
                boolean flag = true, flag2 = true;
                if (!AppUtils.isPhoneNumber(phone)) {
                    flag = false;
                    phoneError.setText(R.string.phone_invalid);
                } else {
                    phoneError.setText("");
                }
                if (AppUtils.isBlank(password)) {
                    flag2 = false;
                    passwordError.setText(R.string.password_blank);
                } else {
                    passwordError.setText("");
                }
                if (!(flag & flag2)) {
                    return;
                }

                // The callback later writes into this object, so it must be fetched before the
                // request is enqueued.
                user = User.getCurrentUser(); // 获取当前用户

                FormBody.Builder builder = new FormBody.Builder();
                builder.add("mobile_phone", phone);
                builder.add("password", password);
                builder.add("t", "phone");
                formBody = builder.build();
                Request.Builder builder1 = new Request.Builder();
                builder1.url(ApiUrls.apiUrl("user_login"));
                builder1.post(formBody);
                request = builder1.build();

                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

                // The inner Callback handles the outcome; JsonResponseCallback wraps it and is
                // what gets enqueued.
                JsonResponseCallback callback = new JsonResponseCallback(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        showSneaker(LoginActivity.this, R.string.bad_network);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Non-2xx HTTP responses end here with no message shown.
                        if (!response.isSuccessful()) return;

                        try {
                            // The anonymous TypeToken subclass keeps the full generic type at
                            // runtime, so Gson can build a JSONResult whose data is a Map.
                            Type type = new TypeToken<JSONResult<Map<String, Object>>>() {}.getType(); // 需要在代码中保留泛型
                            JSONResult<Map<String, Object>> json = new Gson().fromJson(response.body().string(), type);
                            if (json != null) {
                                //完整的JSON数据到达并转换成对象,现在可以进行处理了
                                switch (json.code) {
                                    case 0:
                                        // 登录成功
                                        Map<String, Object> hash = (Map<String, Object>) json.data;
                                        if (json.data != null) {
                                            user.fillWithMap(hash);
                                            // 恢复会话
                                            user.restartSession(LoginActivity.this);
                                            // apply() writes the preferences in the background, so
                                            // the broadcast below can be sent before the write
                                            // reaches disk.
                                            SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
                                            editor.putString("user_id", user.getUser_id());
                                            editor.putString("access_token", user.getAccess_token());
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
                                            // 发广播通知用户已登录
                                            intent = new Intent();
                                            intent.setAction("com.zalnera.waiyutu.USER_LOGIN");
                                            LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);

                                            // 创建数据库并建表
                                            String tableName = "user_" + User.getCurrentUser().getUser_id() + ".db";
                                            StudyDatabaseHelper dbHelper = new StudyDatabaseHelper(LoginActivity.this, tableName, null, 1);
                                            dbHelper.createTables();

                                            // 关闭主界面
                                            MainActivity.activeInstance.finish();
                                            intent = new Intent(LoginActivity.this, MainActivity.class);
                                            intent.putExtra("f", 1);
                                            startActivity(intent);
                                            finish();

                                        }
                                        break;
                                    case 20000:
                                        // 登录失败
                                        showSneaker(LoginActivity.this, R.string.login_failure);
                                        break;
                                    case 20003:
                                        showSneaker(LoginActivity.this, R.string.user_not_exist);
                                        break;
                                    case 2:
                                        showSneaker(LoginActivity.this, R.string.account_disabled);
                                        break;
                                }
                            } else {
                                //发生错误
                                showSneaker(LoginActivity.this, R.string.login_failure);
                            }
                        } catch (JsonParseException e) {
                            // Malformed JSON is logged and reported as a login failure instead of
                            // escaping the callback.
                            e.printStackTrace();
                            showSneaker(LoginActivity.this, R.string.login_failure);
                        }

                    }
                });

                //异步执行请求
                call.enqueue(callback);
            }
            break;
            case R.id.activity_login_register_text:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.activity_login_forgot_pwd:
                startActivity(new Intent(this, ForgotPwdActivity.class));
                break;
            case R.id.activity_login_checkbtn: // 用户协议
                // The separate button toggles the radio button both ways. The hint is hidden once
                // the box is ticked and is not shown again when it is unticked.
                agreeCheck.setChecked(!agreeCheck.isChecked());
                if (agreeCheck.isChecked()) {
                    hintText.setVisibility(View.GONE);
                }
                break;
        }

    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) return;
        if (action.equals("com.zalnera.waiyutu.REGISTER_OK")) {
            // A registration broadcast must carry mobile_phone and password extras. These fill the
            // fields, and performClick runs the same onClick path, so with the agreement unticked
            // the user sees only the shake.
            String mobilePhone = intent.getExtras().getString("mobile_phone");
            String password = intent.getExtras().getString("password");
            // 自动登录
            phoneEdit.setText(mobilePhone);
            passwordEdit.setText(password);
            loginButton.performClick(); // 模拟登录按钮点击
        } else if (action.equals("com.zalnera.waiyutu.RESET_PWD_SUCCESS")) {
            AppUtils.showSneaker(this, "密码已重设！",
                    R.color.colorTextBlack2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are set in onCreate; the check covers an activity destroyed before they were
        // assigned.
        if (receiver != null && broadcastManager != null)
            broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Shows an auto-hiding banner with the string resource as its title, an empty message, the
     * cross icon and the theme colour.
     */
    static void showSneaker(LoginActivity context, int resId) {
        Sneaker.with(context)
                .setTitle(context.getString(resId), R.color.colorWhite)
                .setMessage("")
                .autoHide(true)
                .setIcon(R.drawable.cross_ok, R.color.colorWhite, false)
                .sneak(R.color.colorTheme);
    }
}
