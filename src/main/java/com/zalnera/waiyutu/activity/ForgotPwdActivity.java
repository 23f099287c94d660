/*
 * Lets a user reset a forgotten password with two requests. Tapping the send-code button checks
 * the phone number, stores it, posts user_sms_code, disables the button and starts a one-second
 * countdown. The SMS reply either keeps the sms_token and timestamp or restores the button. Submit
 * checks that the field still holds the same number, checks the code and the password length, then
 * posts everything to user_reset_password. One ResultCallback class, tagged with an action,
 * handles both replies. The click handler, callback and countdown task share the phone, token,
 * timestamp and timer fields, and onDestroy stops the timer.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import cn.zalnera.StringUtil;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * 找回密码: the phone number gets an SMS code (user_sms_code, action "reset"), then the code and a
 * new password reset the account's password (user_reset_password). On success LoginActivity is told
 * through the local RESET_PWD_SUCCESS broadcast and this screen closes.
 */
public class ForgotPwdActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Tags passed to ResultCallback so one callback class can tell the SMS-code reply from the
     * reset reply.
     */
    static final int ACTION_SMS_CODE = 1;
    static final int ACTION_RESET = 2;

    private ImageButton backButton;
    private TextView titleView;
    private Button submitButton;
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    TextView sendCodeButton;
    TextView errorView;

    /**
     * Set only when a code is requested. Submit sends this value, not the field's current text,
     * and refuses to continue if the two differ.
     */
    private String phone = "";
    /**
     * Both values come from a successful SMS-code reply and are sent back with the reset; until
     * then they stay empty strings.
     */
    private String smsToken = "";
    private String timestamp = "";

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Seconds left before another code may be requested; stopCountdown puts it back to 60.
     */
    private int countdown = 60;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        backButton = findViewById(R.id.forgot_pwd_back);
        titleView = findViewById(R.id.forgot_pwd_title);
        titleView.setText(R.string.forgot_pwd_title);
        submitButton = findViewById(R.id.forgot_pwd_submit);
        submitButton.setText(R.string.finish);
        phoneInput = findViewById(R.id.forgot_pwd_phone);
        codeInput = findViewById(R.id.forgot_pwd_code);
        passwordInput = findViewById(R.id.forgot_pwd_password);
        sendCodeButton = findViewById(R.id.forgot_pwd_send_code);
        errorView = findViewById(R.id.forgot_pwd_error);
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_pwd_back:
                finish();
                break;
            case R.id.forgot_pwd_send_code: {
                // The number is captured here so the later submit can check that the field was not
                // edited after the code was sent.
                phone = phoneInput.getText().toString().trim();
                if (AppUtils.isEmpty(phone)) {
                    errorView.setText(R.string.phone_empty);
                    return;
                }
                if (!StringUtil.isPhoneNumber(phone)) {
                    errorView.setText(R.string.phone_invalid);
                    return;
                }
                errorView.setText("");
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("phone", phone);
                builder.add("action", "reset");
                Request request = new Request.Builder().url(ApiUrls.apiUrl("user_sms_code")).post(builder.build()).build();
                // The request runs asynchronously; the countdown below starts at once, without
                // waiting for the reply.
                OKHttpClientFactory.getAsyncHttpClient().newCall(request)
                        .enqueue(new CallbackWrapper<>(new ResultCallback(ACTION_SMS_CODE)));
                // 倒计时1分钟
                sendCodeButton.setOnClickListener(null);
                // The click listener was just removed so repeated taps cannot queue more SMS
                // requests; it is set again when the countdown ends or the SMS reply reports an
                // error. The first tick comes after 1000 ms, then one per second, so 60 ticks take
                // about a minute.
                timer = new Timer();
                timerTask = new CountdownTask();
                timer.schedule(timerTask, 1000, 1000);
            }
            break;
            case R.id.forgot_pwd_submit: {
                AppUtils.hideKeyboard(this, backButton);
                String code = codeInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                // The phone is read from the field again, and the next check compares it with the
                // number the code was sent to. A changed number shows code_error, since the code
                // belongs to the stored number.
                if (!StringUtil.isPhoneNumber(phoneInput.getText().toString().trim())) {
                    errorView.setText(R.string.phone_invalid);
                    return;
                }
                if (AppUtils.isEmpty(code)
                        || !phone.equals(phoneInput.getText().toString().trim())) {
                    errorView.setText(R.string.code_error);
                    return;
                }
                // Length is counted in chars and the password is not trimmed, so spaces count: 6
                // to 20 pass, while a 5-char or 21-char password is refused.
                if (password.length() < 6 || password.length() > 20) {
                    errorView.setText(R.string.password_length);
                    return;
                }
                errorView.setText("");
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("mobile_phone", phone);
                builder.add("password", password);
                builder.add("code", code);
                // If no successful SMS reply has arrived yet, these go out as empty strings.
                builder.add("sms_token", smsToken);
                builder.add("timestamp", timestamp);
                Request request = new Request.Builder().url(ApiUrls.apiUrl("user_reset_password")).post(builder.build()).build();
                OKHttpClientFactory.getAsyncHttpClient().newCall(request)
                        .enqueue(new CallbackWrapper<>(new ResultCallback(ACTION_RESET)));
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no tick touches the views after the activity is gone.
        stopCountdown();
    }

    /**
     * Cancels and nulls both timer and task. With nothing running it only resets countdown. The
     * null timer is what makes ticks already posted return early.
     */
    void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        countdown = 60;
    }

    /**
     * The reply of user_sms_code or user_reset_password, read as JSONResult<Map<String, String>>.
     */
    class ResultCallback implements RequestCallback<String> {
        private final int action;

        ResultCallback(int action) {
            this.action = action;
        }

        @Override
        public void onReqSuccess(String resp) {
            // An empty body is ignored and no message is shown.
            if (AppUtils.isEmpty(resp)) return;
            try {
                // ForgotPwdMapToken supplies the generic type so Gson can fill
                // JSONResult<Map<String, String>>.
                Type type = new ForgotPwdMapToken(this).getType();
                JSONResult<Map<String, String>> result = new Gson().fromJson(resp, type);
                if (result == null) return;
                if (action == ACTION_SMS_CODE) {
                    // On success the countdown keeps running, and the token and timestamp are kept
                    // for the reset request.
                    if (result.code == 0 && result.data != null) {
                        AppUtils.showSneaker(ForgotPwdActivity.this, getString(R.string.code_ok), R.color.color_478dd4);
                        smsToken = result.data.get("sms_token");
                        timestamp = result.data.get("timestamp");
                    } else {
                        // On an error code the countdown is cancelled and the button restored at
                        // once so the user can retry. 20003 shows forgot_pwd_phone_not_exist,
                        // 20006 and 20007 show code_limited, and any other code shows code_fail.
                        stopCountdown();
                        sendCodeButton.setText(R.string.send_code);
                        sendCodeButton.setOnClickListener(ForgotPwdActivity.this);
                        if (result.code == 20003) errorView.setText(R.string.forgot_pwd_phone_not_exist);
                        else if (result.code == 20006 || result.code == 20007) errorView.setText(R.string.code_limited);
                        else errorView.setText(R.string.code_fail);
                    }
                } else {
                    if (result.code == 0) {
                        // Sent through LocalBroadcastManager, so only receivers registered in this
                        // app's process get it.
                        Intent intent = new Intent();
                        intent.setAction("com.zalnera.waiyutu.RESET_PWD_SUCCESS");
                        LocalBroadcastManager.getInstance(ForgotPwdActivity.this).sendBroadcast(intent);
                        finish();
                    } else if (result.code == 20003) {
                        errorView.setText(R.string.forgot_pwd_phone_not_exist);
                    } else if (result.code == 10003) {
                        errorView.setText(R.string.code_error);
                    } else {
                        errorView.setText(R.string.forgot_pwd_failed);
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(String errorMsg) {
            // A failed request, for either action, shows bad_network.
            errorView.setText(R.string.bad_network);
        }
    }

    // 短信倒计时定时器
    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            // A TimerTask runs on the Timer's own thread, so the view changes are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A tick posted before stopCountdown ran finds timer null and does nothing.
                    if (timer == null) return;
                    // Example: the first tick takes 60 to 59 and shows "59s". At the 60th tick it
                    // reaches 0, stops the timer and re-enables the button with send_code_ok in
                    // blue.
                    countdown--;
                    sendCodeButton.setText(countdown + "s");
                    sendCodeButton.setTextColor(ContextCompat.getColor(ForgotPwdActivity.this, R.color.color_cccccc));
                    if (countdown <= 0) {
                        stopCountdown();
                        sendCodeButton.setText(R.string.send_code_ok);
                        sendCodeButton.setTextColor(ContextCompat.getColor(ForgotPwdActivity.this, R.color.color_478dd4));
                        sendCodeButton.setOnClickListener(ForgotPwdActivity.this);
                    }
                }
            });
        }
    }
}
