/*
 * Lets a signed-in user close their account, with an SMS check when the account has a bound phone.
 * onCreate reads the current user. With a bound phone it attaches watchers to the phone and code
 * fields; without one it hides the phone section and shows the header action at once. Requesting a
 * code posts to user_sms_code and starts a 60-second countdown on the send-code text, and the
 * response's sms_token and timestamp are kept for the final call. The header action asks for
 * confirmation and then calls unregister, which sends those values when a phone is bound.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.alertview.AlertView;
import com.zalnera.waiyutu.views.alertview.OnItemClickListener;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CloseAccountActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private TextView hintView;
    private Button actionButton;
    private LinearLayout phoneLayout;
    /**
     * The code field is bound to layout id fui_et_phone_number and the phone field to
     * fui_et_email; FieldWatcher switches on those same ids.
     */
    private EditText phoneInput, codeInput;
    /**
     * Each flag is true while its field is non-empty; the action button shows only when both are.
     */
    private boolean phoneValid = false, codeValid = false;
    TextView sendCodeView;
    Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Static, so the remaining seconds are shared by every instance of this activity; each reset
     * path sets it back to 60.
     */
    static int countdown = 60;
    /**
     * sms_token and timestamp come from a successful code request and go out with the unregister
     * call; phone holds the last number a code was requested for.
     */
    private String smsToken = "", phone = "", timestamp = "";
    private User user;
    private RequestBody formBody;
    private Request request;
    Intent intent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_account);
        backButton = (ImageButton) findViewById(R.id.header_back_button);
        backButton.setOnClickListener(this);
        titleView = findViewById(R.id.header_title);
        titleView.setText(R.string.close_account_title);
        actionButton = (Button) findViewById(R.id.header_right_button);
        actionButton.setText("注销");
        // Stays hidden until either no code is needed or both fields are filled.
        actionButton.setVisibility(View.GONE);
        actionButton.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
        actionButton.setOnClickListener(this);
        phoneLayout = (LinearLayout) findViewById(R.id.close_account_phone_layout);
        codeInput = (EditText) findViewById(R.id.fui_et_phone_number);
        phoneInput = (EditText) findViewById(R.id.fui_et_email);
        phoneInput.setHint(R.string.close_account_hint1);
        sendCodeView = findViewById(R.id.send_code);
        hintView = (TextView) findViewById(R.id.close_account_hint);
        hintView.setText(R.string.close_account_hint2);
        user = User.getCurrentUser();
        // A null or signed-out user matches neither branch, so the action button stays hidden.
        if (user != null && user.logined()) {
            // With a bound phone the watchers enable the send-code text and the action button;
            // without one the user can confirm straight away.
            if (user.getBind_phone() > 0) {
                codeInput.addTextChangedListener(new FieldWatcher(R.id.fui_et_phone_number));
                phoneInput.addTextChangedListener(new FieldWatcher(R.id.fui_et_email));
            } else {
                phoneLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A java.util.Timer thread keeps running until cancelled; the static countdown is reset so
        // a later instance starts from 60.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdown = 60;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back_button:
                finish();
                break;
            case R.id.header_right_button: {
                // Closes the keyboard opened for the phone field before the dialog appears.
                AppUtils.hideKeyboard(this, phoneInput);
                new AlertView.Builder()
                    .setContext(this)
                    .setStyle(AlertView.Style.Alert)
                    .setTitle(getString(R.string.close_account_confirm_title))
                    .setMessage(getString(R.string.close_account_hint2))
                    .setDestructive(getString(R.string.action_btn_yes), getString(R.string.action_btn_no))
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            // Position 0 is the yes button and 1 the no button, following the
                            // setDestructive order; choosing no also leaves the screen.
                            if (position == 0) {
                                // With a bound phone, both fields must be non-empty before
                                // unregister runs with action 1; otherwise action 0 sends only the
                                // user id.
                                if (user != null && user.getBind_phone() > 0) {
                                    String phoneNumber = phoneInput.getText().toString();
                                    String code = codeInput.getText().toString();
                                    if (AppUtils.isEmpty(phoneNumber)) {
                                        AppUtils.showSneaker(CloseAccountActivity.this, getString(R.string.phone_invalid), R.color.colorLightRed);
                                    } else if (AppUtils.isEmpty(code)) {
                                        AppUtils.showSneaker(CloseAccountActivity.this, getString(R.string.bind_phone_hint_check_code_wrong), R.color.colorLightRed);
                                    } else {
                                        unregister(CloseAccountActivity.this, 1, phoneNumber, code, smsToken);
                                    }
                                } else {
                                    unregister(CloseAccountActivity.this, 0, null, null, null);
                                }
                            } else if (position == 1) {
                                finish();
                            }
                        }
                    })
                    .build().show();
            }
            break;
            case R.id.send_code:
                // The send-code text gets this activity as its click listener only after the phone
                // field reaches 11 characters.
                phone = phoneInput.getText().toString().trim();
                if (AppUtils.isEmpty(phone)) {
                    AppUtils.showSneaker(this, getString(R.string.phone_empty), R.color.colorLightRed);
                } else if (!AppUtils.isPhoneNumber(phone)) {
                    AppUtils.showSneaker(this, getString(R.string.phone_invalid), R.color.colorLightRed);
                } else {
                    // Without a stored user id nothing is sent and the countdown does not start.
                    if (!AppUtils.isEmpty(AppConfig2.userId)) {
                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add("phone", phone);
                        builder.add("action", "unreg");
                        builder.add("user_id", AppConfig2.userId);
                        builder.add("access_token", AppConfig2.userToken);
                        formBody = builder.build();
                        Request.Builder builder2 = new Request.Builder();
                        builder2.url(ApiUrls.apiUrl("user_sms_code"));
                        builder2.post(formBody);
                        request = builder2.build();
                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                        RequestCallback callback = new RequestCallback() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String response = (String) result;
                                if (!AppUtils.isEmpty(response)) {
                                    try {
                                        Type type = new TypeToken<JSONResult<Map<String, Object>>>() {
                                        }.getType();
                                        JSONResult<Map<String, Object>> r = new Gson().fromJson(response, type);
                                        if (r != null) {
                                            if (r.code == 0) {
                                                AppUtils.showSneaker(CloseAccountActivity.this, getString(R.string.bind_phone_hint_code_sent), R.color.colorGreen);
                                                // Kept for unregister; a later successful request
                                                // overwrites both values.
                                                smsToken = (String) (r.data.get("sms_token"));
                                                timestamp = (String) (r.data.get("timestamp"));
                                            } else if (r.code == 5 || r.code == 10002 || r.code == 20007) {
                                                if (countdownTimer != null) {
                                                    countdownTimer.cancel();
                                                }
                                                countdown = 60;
                                                sendCodeView.setText(R.string.fetch_code_again);
                                                sendCodeView.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.colorLightGrey));
                                                sendCodeView.setOnClickListener(null);
                                                AppUtils.showSneaker(CloseAccountActivity.this, r.code == 5 ? getString(R.string.phone_not_bind) : r.code == 20007 ? getString(R.string.bind_phone_hint_code_too_fast) : getString(R.string.bind_phone_hint_code_wrong), R.color.colorLightRed);
                                            }
                                        }
                                    } catch (JsonParseException e) {
                                        // A malformed body is reported with the wrong-code
                                        // message, and the countdown keeps running.
                                        e.printStackTrace();
                                        AppUtils.showSneaker(CloseAccountActivity.this, getString(R.string.bind_phone_hint_code_wrong), R.color.colorLightRed);
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object errorString) {
                                String error = (String) errorString;
                                // A network failure stops the countdown and restores the green
                                // resend label, leaving the click listener in place so the user
                                // can retry.
                                if (countdownTimer != null) {
                                    countdownTimer.cancel();
                                }
                                countdown = 60;
                                sendCodeView.setText(R.string.send_code_again);
                                sendCodeView.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.colorGreen));
                                AppUtils.showSneaker(CloseAccountActivity.this, getString(R.string.bind_phone_hint_code_wrong), R.color.colorLightRed);
                            }
                        };
                        call.enqueue(new CallbackWrapper<>(callback));
                        // The countdown starts as soon as the request is queued, not when it
                        // succeeds; any earlier timer is cancelled first so that only one ticks.
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                        }
                        countdownTimer = new Timer();
                        countdownTask = new CountdownTask();
                        // The first tick comes after one second and then one every second, so 60
                        // ticks take the label from 59s down to 0s.
                        countdownTimer.schedule(countdownTask, 1000, 1000);
                    }
                }
                break;
        }
    }

    /**
     * Timer runs its tasks on its own thread, so each tick is posted to the UI thread before it
     * touches the view and the static counter.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            CloseAccountActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdown--;
                    sendCodeView.setText(new StringBuilder("").append(countdown).append("s").toString());
                    sendCodeView.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.colorLightGrey));
                    // At zero the timer is cancelled and the label is replaced: the sixtieth tick
                    // sets 0s and then at once shows send_code_again in green.
                    if (countdown <= 0) {
                        countdownTimer.cancel();
                        countdown = 60;
                        sendCodeView.setText(R.string.send_code_again);
                        sendCodeView.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.colorGreen));
                    }
                }
            });
        }
    }

    /**
     * Static and given the activity explicitly, it builds the user_unregister form. Action 0 sends
     * only user_id; any other action adds the phone, the code, the SMS token, the stored timestamp
     * and the access token. The body and the request are stored on the activity, and the result
     * goes to CloseAccountCallback. Nothing is sent when no user id is stored.
     */
    static void unregister(CloseAccountActivity self, int action, String phone, String code, String smsToken) {
        if (!AppUtils.isEmpty(AppConfig2.userId)) {
            FormBody.Builder builder = new FormBody.Builder();
            if (action == 0) {
                builder.add("user_id", AppConfig2.userId);
            } else {
                builder.add("user_id", AppConfig2.userId);
                builder.add("phone", phone);
                builder.add("code", code);
                builder.add("sms_token", smsToken);
                builder.add("timestamp", self.timestamp);
                builder.add("access_token", AppConfig2.userToken);
            }
            self.formBody = builder.build();
            Request.Builder b = new Request.Builder();
            b.url(ApiUrls.apiUrl("user_unregister"));
            b.post(self.formBody);
            self.request = b.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(self.request);
            RequestCallback callback = new CloseAccountCallback(self);
            call.enqueue(new CallbackWrapper<>(callback));
        }
    }

    /**
     * One watcher type for both fields; the id given at construction picks which validity flag it
     * maintains.
     */
    private class FieldWatcher implements TextWatcher {
        private int fieldId;

        public FieldWatcher(int id) {
            this.fieldId = id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty code text marks the code valid. For the phone, non-empty text marks it
            // valid, and 11 or more characters also make the send-code text green and clickable;
            // for example, 10 digits leave it grey.
            switch (fieldId) {
                case R.id.fui_et_phone_number:
                    if (!AppUtils.isEmpty(s.toString())) {
                        codeValid = true;
                    } else {
                        codeValid = false;
                    }
                    break;
                case R.id.fui_et_email:
                    if (!AppUtils.isEmpty(s.toString())) {
                        phoneValid = true;
                        if (s.toString().length() >= 11) {
                            sendCodeView.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.colorGreen));
                            sendCodeView.setOnClickListener(CloseAccountActivity.this);
                        } else {
                            sendCodeView.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.colorLightGrey));
                        }
                    } else {
                        phoneValid = false;
                        sendCodeView.setTextColor(ContextCompat.getColor(CloseAccountActivity.this, R.color.colorLightGrey));
                    }
                    break;
            }
            // Re-evaluated after every edit of either field, so clearing one of them hides the
            // action button again.
            if (phoneValid && codeValid) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(CloseAccountActivity.this);
            } else {
                actionButton.setVisibility(View.GONE);
            }
        }
    }
}
