/*
 * Drives a phone-number sign-up screen: live input checks gate two buttons, a send-code tap posts
 * an SMS request and starts a 60-second countdown, and a valid submit hands the entered data to
 * UserProfileActivity. The four InputWatcher instances share the four validity flags and together
 * decide whether the submit button gets a click listener. The send-code button's listener is
 * attached and detached by the phone watcher, the SMS response callbacks and SmsCountdownTask. The
 * countdown lives in a static field shared by all instances, so every exit path resets it to 60. A
 * local broadcast with the REGISTER_OK action closes the screen.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.irozon.sneaker.Sneaker;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.MyScrollView;
import com.zalnera.waiyutu.views.OnScrollChangedListener;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener,
        WytBroadcastReceiver.OnReceiveListener, OnScrollChangedListener {


    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or the
     * receiver outlives the activity.
     */
    private LocalBroadcastManager broadcastManager;

    private WytBroadcastReceiver receiver;

    private ImageButton backbutton;
    private TextView titleview;
    Button submitButton;
    EditText phoneInput;
    EditText passwordInput;
    EditText confirmInput;
    EditText smsCodeInput;
    private TextView sendCodeButton;

    TextView phoneError;
    TextView passwordError;
    TextView confirmError;
    private TextView smsError;

    private RadioButton agreeCheckBox;
    private Button agreeButton;
    private TextView agreementText;
    TextView agreementHint;
    RelativeLayout rootLayout;

    /**
     * One field is reused for all four watchers, so after onCreate it only refers to the last one
     * (index 4); the earlier ones stay reachable through their EditText views.
     */
    private InputWatcher watcher;
    /**
     * Live flags set by InputWatcher as the user types, used only to enable or disable the submit
     * button; the submit handler re-validates from the field text itself.
     */
    boolean phoneValid = false;
    boolean passwordValid = false;
    boolean confirmValid = false;
    boolean smsValid = false;
    /**
     * Filled from a code-0 response to the SMS request and forwarded to UserProfileActivity; they
     * stay empty if no code was requested or the request failed.
     */
    private String smsToken = "";
    String phone = "";
    String password = "";
    String confirmPassword = "";
    String smsInput = "";
    private String timestamp = "";

    public static final int ZERO  = 0;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Static, so it is shared by every RegisterActivity instance and survives finish(); back,
     * onDestroy, the SMS callbacks and the timer itself all put it back to 60 before or after use.
     */
    private static int countdown = 60;

    private RequestBody formBody;
    private Request request;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Keeps the soft keyboard closed when the screen opens, even though an EditText may take
        // focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.receiver = new WytBroadcastReceiver(this);
        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.zalnera.waiyutu.REGISTER_OK");

        broadcastManager.registerReceiver(receiver, iFilter);
        MyScrollView scrollView = (MyScrollView) findViewById(R.id.scroll_view);
        backbutton      = (ImageButton)   findViewById(R.id.back_button);
        submitButton    = (Button)   findViewById(R.id.submit_button);
        submitButton.setText(R.string.finish);
        titleview       = (TextView) findViewById(R.id.titlebar_view);
        titleview.setText(R.string.register);
        titleview.getPaint().setFakeBoldText(true);
        phoneInput      = (EditText) findViewById(R.id.phone_input);
        passwordInput   = (EditText) findViewById(R.id.password_input);
        confirmInput    = (EditText) findViewById(R.id.confirm_input);
        smsCodeInput    = (EditText) findViewById(R.id.code_input);
        sendCodeButton  = (TextView) findViewById(R.id.send_code_button);
        TextView authCodeView = (TextView) findViewById(R.id.auth_code_view);
        backbutton.setOnClickListener(this);
        // The index passed to each watcher picks its branch in afterTextChanged: 1 phone, 2
        // password, 3 confirm, 4 SMS code.
        watcher = new InputWatcher(1);
        phoneInput.addTextChangedListener(watcher);
        phoneInput.setOnFocusChangeListener(new AccountFocusListener(this));
        watcher = new InputWatcher(2);
        passwordInput.addTextChangedListener(watcher);
        passwordInput.setOnFocusChangeListener(new PasswordFocusListener(this));
        watcher = new InputWatcher(3);
        confirmInput.addTextChangedListener(watcher);
        confirmInput.setOnFocusChangeListener(new RegisterFocusListener(this));
        watcher = new InputWatcher(4);
        smsCodeInput.addTextChangedListener(watcher);
        smsCodeInput.setOnFocusChangeListener(new RegisterSmsCodeFocusListener(this));

        // The submit and send-code buttons get no listener here, so both start inert until the
        // watchers enable them.
        smsCodeInput.setOnEditorActionListener(new RegisterEditorActionListener(this));
        phoneError      = (TextView) findViewById(R.id.phone_error_view);
        passwordError   = (TextView) findViewById(R.id.password_error_view);
        confirmError    = (TextView) findViewById(R.id.confirm_error_view);
        smsError        = (TextView) findViewById(R.id.code_error_view);
        rootLayout      = (RelativeLayout) findViewById(R.id.root_layout);
        agreeCheckBox   = (RadioButton) findViewById(R.id.agree_checkbox);
        agreeButton = (Button) findViewById(R.id.agree_button);

        agreementText   = (TextView) findViewById(R.id.agreement_text);
        agreementHint   = (TextView) findViewById(R.id.agreement_error_hint);

        SpannableBuilder mBuilder = new SpannableBuilder();
        String agreeStr = getString(R.string.agree_tips);
        mBuilder.append(agreeStr);
        RegisterUserAgreementSpan agreementSpan = new RegisterUserAgreementSpan(this, this);

        // Span offsets are fixed character positions in the agree_tips string (11 to 17, then 18
        // to 24), so any change to that string's wording must move these numbers with it.
        mBuilder.setSpan(agreementSpan, 11, 17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        RegisterPolicyClickableSpan privacySpan = new RegisterPolicyClickableSpan(this, this);
        mBuilder.setSpan(privacySpan, 18, 24, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is needed for the clickable spans to receive taps; the transparent
        // highlight hides the default colour flash on press.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        agreementText.setText(mBuilder);
        agreeButton.setOnClickListener(this);

    }

    /**
     * Shows an auto-hiding top banner with only a title from the string resource msgId, drawn on
     * the background colour colorId.
     */
    private void showSneaker(int msgId, int colorId) {
        Sneaker.with(this)
                .setTitle(getString(msgId), R.color.white)
                .setMessage("")
                .autoHide(true)
                .setIcon(R.drawable.ic_close_white, R.color.white, false)
                .sneak(colorId);
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) return;
        if (action.equals("com.zalnera.waiyutu.REGISTER_OK")) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Stops any running countdown and resets the static counter before leaving, so a later
            // RegisterActivity starts its countdown at 60.
            case R.id.back_button:
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
                countdown = 60;
                finish();
                break;
            // Reads the phone fresh from the field; an empty number and a malformed one get
            // different banners, and only a number that passes AppUtils.isPhoneNumber sends the
            // request.
            case R.id.send_code_button:
                phone = phoneInput.getText().toString();
                if (AppUtils.isEmpty(phone)) {
                    showSneaker(R.string.phone_empty, R.color.color_fccfcf);
                } else if (!AppUtils.isPhoneNumber(phone)){
                    showSneaker(R.string.phone_invalid, R.color.color_fccfcf);
                } else {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("phone", phone);
                    // The action value "reg" goes to the user_sms_code endpoint together with the
                    // phone number.
                    builder.add("action", "reg");
                    formBody = builder.build();

                    Request.Builder reqBuilder = new Request.Builder();
                    reqBuilder.url(ApiUrls.apiUrl("user_sms_code"));
                    reqBuilder.post(formBody);
                    request = reqBuilder.build();

                    // The request runs asynchronously through CallbackWrapper; both callbacks
                    // touch views, so they rely on the wrapper to call them on the UI thread.
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    call.enqueue(new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object args) {
                            // An empty response is ignored silently, and malformed JSON is only
                            // logged, so in both cases the countdown keeps running.
                            String resp = (String) args;
                            // 解析
                            if (!AppUtils.isEmpty(resp)) {
                                try {
                                    final Type type = new ResultTypeToken().getType();
                                    final Gson gson = new Gson();
                                    JSONResult result = gson.fromJson(resp, type);
                                    if (result != null) {
                                        switch (result.code) {
                                            case 0:
                                                AppUtils.showSneaker(RegisterActivity.this, getString(R.string.code_ok), R.color.color_478dd4);
                                                // result.data is cast to a Map without a check; the
                                                // token and timestamp saved here are later put into
                                                // the intent for UserProfileActivity.
                                                smsToken = (String) ((Map) result.data).get("sms_token");
                                                timestamp = (String) ((Map) result.data).get("timestamp");
                                                break;

                                            // These three codes stop the countdown, grey out the
                                            // button and remove its listener, so another code can
                                            // only be requested after the phone field is edited
                                            // again and the phone watcher re-enables the button.
                                            case 5:
                                            case 20006:
                                            case 10002:
                                                if (timer != null) timer.cancel();
                                                countdown = 60;
                                                sendCodeButton.setText(R.string.send_code);
                                                sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_cccccc));
                                                sendCodeButton.setOnClickListener(null);
                                                if (result.code == 5) showSneaker(R.string.code_fail, R.color.color_fccfcf);
                                                else if (result.code == 20006) showSneaker(R.string.code_limited, R.color.color_fccfcf);
                                                else showSneaker(R.string.phone_already, R.color.color_fccfcf);
                                                break;
                                        }
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object args) {
                            // On transport failure the button goes back to blue and clickable
                            // right away, unlike the error-code branch, so the user can retry
                            // without editing the phone number.
                            String msg = (String) args;
                            if (timer != null) timer.cancel();
                            countdown = 60;
                            sendCodeButton.setText(R.string.send_code);
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_478dd4));
                            sendCodeButton.setOnClickListener(RegisterActivity.this);
                            showSneaker(R.string.code_fail, R.color.color_fccfcf);
                        }
                    }));
                    // 倒计时1分钟
                    if (timer != null) timer.cancel();
                    // The countdown starts as soon as the request is queued, before any reply, and
                    // the click listener is removed so a second tap cannot start another request
                    // during the wait.
                    countdown = 60;
                    sendCodeButton.setOnClickListener(null);
                    timer = new Timer();
                    timerTask = new SmsCountdownTask();
                    // First tick after one second, then one tick per second; SmsCountdownTask
                    // stops the timer itself when the counter reaches zero.
                    timer.schedule(timerTask, 1000, 1000);
                }
                break;
            case R.id.agree_button:
                // agree_button toggles the radio button by hand, because a RadioButton does not
                // uncheck itself when tapped again.
                agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
                if (agreeCheckBox.isChecked()) {
                    agreementHint.setVisibility(View.GONE);
                }
                break;
            // Reached only while the watchers have attached a listener, that is when all four live
            // flags are true; the checks below repeat the validation against the current text.
            case R.id.submit_button:
                AppUtils.hideKeyboard(this, backbutton);
                if (agreeCheckBox.isChecked()) {

                    phone = phoneInput.getText().toString();
                    password = passwordInput.getText().toString();
                    confirmPassword = confirmInput.getText().toString();
                    smsInput = smsCodeInput.getText().toString();

                    boolean phoneSub = false;
                    boolean passSub = false;
                    boolean confirmSub = false;
                    boolean smsSub = false;

                    if (!AppUtils.isPhoneNumber(phone)) {
                        phoneError.setText(R.string.phone_invalid);
                    } else {
                        phoneError.setText("");
                        phoneSub = true;
                    }
                    // Length check example: "abc12" (5 chars) fails and "abc123" (6) passes; the
                    // upper limit is 20 characters.
                    if (password.length() >= 6 && password.length() <= 20) {
                        passwordError.setText("");
                        passSub = true;
                    } else {
                        passwordError.setText(R.string.password_length);
                    }
                    if (AppUtils.isEmpty(confirmPassword) || !password.equals(confirmPassword)) {
                        confirmError.setText(R.string.password_incompatible);
                    } else {
                        confirmError.setText("");
                        confirmSub = true;
                    }

                    // The SMS code is checked only once the other three fields pass; otherwise
                    // smsSub is set true so no code error shows over the other errors, and the
                    // final check still fails on the false flags.
                    if (phoneSub && passSub && confirmSub) {
                        if (smsInput.equals("")) {
                            smsError.setText(R.string.code_error);
                            // An empty code while the other fields are valid hides the send-code
                            // button; typing in any field makes it visible again through
                            // InputWatcher.
                            sendCodeButton.setVisibility(View.GONE);
                        } else {
                            smsError.setText("");
                            smsSub = true;
                        }
                    } else {
                        smsSub = true;
                    }

                    // smsToken and timestamp may still be empty here if no code-0 reply has
                    // arrived; they are forwarded as they are, along with the type value 1.
                    if (phoneSub && passSub && confirmSub && smsSub) {
                        Intent intent = new Intent(RegisterActivity.this, UserProfileActivity.class);
                        intent.putExtra("phone", phone);
                        intent.putExtra("password", password);
                        intent.putExtra("code", smsInput);
                        intent.putExtra("sms_token", smsToken);
                        intent.putExtra("timestamp", timestamp);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                } else {
                    // With the agreement unchecked, nothing is validated; after a 100 ms delay
                    // RegisterShakeRunnable is run on the UI thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new RegisterShakeRunnable(RegisterActivity.this));
                        }
                    }, 100);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleans up the same way as the back button, so leaving by system back or rotation also
        // stops the timer and resets the shared counter.
        broadcastManager.unregisterReceiver(receiver);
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

    @Override
    public void onScrollChanged(int t, int oldt) {

    }

    /**
     * Shared text watcher; index picks which validity flag a field updates, and after each change
     * the submit button is recoloured and its listener attached or removed from the combined
     * flags.
     */
    private class InputWatcher implements TextWatcher {

        private int index;

        public InputWatcher(int i) {
            index = i;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Non-empty text: each field sets its flag from its length and forces the send-code
            // button visible again, which undoes the hiding done by the submit handler.
            if (s != null && !s.toString().equals("")) {
                switch (index) {
                    case 1: // phone
                        sendCodeButton.setVisibility(View.VISIBLE);
                        smsError.setText("");
                        // Only length is checked live: "13800000000" (11 digits) enables the
                        // send-code button, while 10 or 12 characters grey it out and remove its
                        // listener, even during a countdown.
                        phoneValid = s.toString().length() == 11;
                        if (phoneValid && s.length() == 11) {
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_478dd4));
                            sendCodeButton.setOnClickListener(RegisterActivity.this);
                        } else {
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_cccccc));
                            sendCodeButton.setOnClickListener(null);
                        }
                        break;

                    case 2: // password
                        sendCodeButton.setVisibility(View.VISIBLE);
                        passwordValid = s.toString().length() >= 6 && s.toString().length() <= 20;
                        break;

                    case 3: // confirm
                        sendCodeButton.setVisibility(View.VISIBLE);
                        confirmValid = s.toString().length() >= 6 && s.toString().length() <= 20;
                        break;

                    case 4: // sms code
                        sendCodeButton.setVisibility(View.VISIBLE);
                        smsError.setText("");
                        // The SMS code counts as valid at exactly 6 characters, so "12345" keeps
                        // submit disabled and "123456" can enable it.
                        smsValid = s.toString().length() == 6;
                        break;
                }
                // Submit turns blue and clickable only when all four flags are true; any other
                // combination greys it and detaches the listener.
                if (phoneValid && smsValid && passwordValid && confirmValid) {
                    submitButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_478dd4));
                    submitButton.setOnClickListener(RegisterActivity.this);
                } else {
                    submitButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_cccccc));
                    submitButton.setOnClickListener(null);
                }
            } else {
                // Cleared text resets that field's flag to false, which always leaves submit
                // disabled by the check that follows.
                switch (index) {
                    case 1: // phone
                        phoneValid = false;
                        sendCodeButton.setVisibility(View.VISIBLE);
                        if (phoneValid && s.length() == 11) {
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_478dd4));
                            sendCodeButton.setOnClickListener(RegisterActivity.this);
                        } else {
                            sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_cccccc));
                            sendCodeButton.setOnClickListener(null);
                        }
                        break;

                    case 2: // password
                        sendCodeButton.setVisibility(View.VISIBLE);
                        passwordValid = false;
                        break;

                    case 3: // confirm
                        sendCodeButton.setVisibility(View.VISIBLE);
                        confirmValid = false;
                        break;

                    case 4: // sms code
                        sendCodeButton.setVisibility(View.VISIBLE);
                        smsError.setText("");
                        smsValid = false;
                        break;
                }
                if (phoneValid && smsValid && passwordValid && confirmValid) {
                    submitButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_478dd4));
                    submitButton.setOnClickListener(RegisterActivity.this);
                } else {
                    submitButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_cccccc));
                    submitButton.setOnClickListener(null);
                }
            }
        }
    }

    // 短信倒计时定时器
    private class SmsCountdownTask extends TimerTask {

        /**
         * Runs on the Timer's background thread and moves each tick onto the UI thread, since it
         * changes the button's views.
         */
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countdown --;
                    // Shows the remaining seconds, for example 59s after the first tick and 1s
                    // after the 59th.
                    sendCodeButton.setText(new StringBuilder("").append(countdown).append("s").toString());
                    sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_cccccc));
                    // On the 60th tick the counter reaches 0: the timer is cancelled, the counter
                    // reset to 60, and the button shows send_code_ok in blue with its click
                    // listener restored.
                    if (countdown <= ZERO) {
                        timer.cancel();
                        countdown = 60;
                        sendCodeButton.setText(R.string.send_code_ok);
                        sendCodeButton.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.color_478dd4));
                        sendCodeButton.setOnClickListener(RegisterActivity.this);
                    }
                }
            });
        }
    }

}
