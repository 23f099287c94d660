/*
 * Serves two flows, chosen by the "type" extra. With TYPE_REGISTER, the register-step extras are
 * kept, the avatar stays hidden, and submit posts user_register, broadcasting REGISTER_OK on
 * success. With any other type, the current user's nickname and avatar are shown, submit posts
 * user_update_profile, and a local receiver for USER_RESTART_SESSION redraws the avatar. Both
 * requests go through CallbackWrapper with anonymous callbacks that re-enable the submit button
 * and write failures into errorView. The receiver is registered only in the profile flow and is
 * unregistered in onDestroy.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The user's profile. Opened by RegisterActivity with "type" 1 (and "phone", "password", "code",
 * "sms_token", "timestamp") it is the last step of registering: the nickname is asked for and the
 * account is created (user_register); then the local REGISTER_OK broadcast, carrying
 * "mobile_phone" and "password", closes RegisterActivity and signs in on LoginActivity.
 * Opened with type 0 (MyFragment, AlbumHomeFragment) it shows the signed-in user's avatar and
 * nickname: a new nickname is saved with user_update_profile, and the avatar opens the user's
 * photos (UserPhotoActivity), where a photo is set as the avatar. Either change restarts the
 * session, whose USER_RESTART_SESSION broadcast redraws this screen and the "my" tab.
 */
public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.OnReceiveListener {

    /**
     * Any other value, including the default 0, gives the profile flow.
     */
    public static final int TYPE_REGISTER = 1;

    private ImageButton backButton;
    private TextView titleView;
    private Button submitButton;
    private EditText nicknameInput;
    private TextView errorView;
    private ImageView avatarView;
    /**
     * Null in the register flow, which is why onDestroy checks it before unregistering.
     */
    private WytBroadcastReceiver sessionReceiver;

    private int type;
    /**
     * Register-step extras, each null when absent. register sends a null one as an empty string.
     */
    private String phone, password, code, smsToken, timestamp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        phone = intent.getStringExtra("phone");
        password = intent.getStringExtra("password");
        code = intent.getStringExtra("code");
        smsToken = intent.getStringExtra("sms_token");
        timestamp = intent.getStringExtra("timestamp");

        backButton = findViewById(R.id.user_profile_back);
        titleView = findViewById(R.id.user_profile_title);
        submitButton = findViewById(R.id.user_profile_submit);
        nicknameInput = findViewById(R.id.user_profile_nickname);
        errorView = findViewById(R.id.user_profile_error);
        titleView.setText(type == TYPE_REGISTER ? R.string.register : R.string.user_profile_title);
        submitButton.setText(R.string.finish);
        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        avatarView = findViewById(R.id.user_profile_avatar);
        // Only the profile flow reads User.getCurrentUser; the register flow never calls it, since
        // no one is signed in yet.
        if (type != TYPE_REGISTER) {
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setOnClickListener(this);
            User user = User.getCurrentUser();
            nicknameInput.setText(user.getNickname());
            showAvatar(user);
            sessionReceiver = new WytBroadcastReceiver(this);
            // Registered with LocalBroadcastManager, so it hears only broadcasts sent within this
            // app. onDestroy pairs with this registration.
            LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver,
                    new IntentFilter("com.zalnera.waiyutu.USER_RESTART_SESSION"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sessionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
        }
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        // Every matching broadcast redraws the avatar from the current user. The nickname field
        // keeps whatever is typed.
        showAvatar(User.getCurrentUser());
    }

    private void showAvatar(User user) {
        // An empty avatar URL falls back to the bundled head picture.
        if (AppUtils.isEmpty(user.getAvatar())) {
            avatarView.setImageResource(R.drawable.user_headpic);
        } else {
            ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_profile_back:
                finish();
                break;
            case R.id.user_profile_submit:
                // The same button runs register or saveNickname depending on the type read in
                // onCreate.
                if (type == TYPE_REGISTER) register();
                else saveNickname();
                break;
            case R.id.user_profile_avatar:
                startActivity(new Intent(this, UserPhotoActivity.class));
                break;
        }
    }

    private void saveNickname() {
        // The keyboard is hidden before validation, so it closes even when the nickname is
        // rejected.
        AppUtils.hideKeyboard(this, nicknameInput);
        String nickname = nicknameInput.getText().toString().trim();
        // Checked after trimming, so input of only spaces is rejected before any request.
        if (AppUtils.isBlank(nickname)) {
            errorView.setText(R.string.user_profile_nickname_empty);
            return;
        }
        errorView.setText("");
        // Starts from the current user's form builder and adds only the nickname.
        FormBody body = User.getCurrentUser().getFormBodyBuilder().add("nickname", nickname).build();
        Request request = new Request.Builder().url(ApiUrls.apiUrl("user_update_profile")).post(body).build();
        // Disabled until a reply or failure arrives, so a burst of taps sends one request. Both
        // callback branches enable it again.
        submitButton.setEnabled(false);
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback<String>() {
            @Override
            public void onReqSuccess(String resp) {
                submitButton.setEnabled(true);
                JSONResult<Object> result = JSONCommonResult.fromJsonString(resp);
                if (result != null && result.code == 0) {
                    // The activity is passed as the context while it is still alive, and only then
                    // does the screen close.
                    User.getCurrentUser().restartSession(UserProfileActivity.this);
                    finish();
                } else {
                    // A reply that failed to parse, or one without a message, shows the network
                    // error text instead.
                    errorView.setText(result == null || AppUtils.isEmpty(result.msg) ? getString(R.string.bad_network) : result.msg);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                submitButton.setEnabled(true);
                errorView.setText(R.string.bad_network);
            }
        }));
    }

    private void register() {
        AppUtils.hideKeyboard(this, nicknameInput);
        String nickname = nicknameInput.getText().toString().trim();
        if (AppUtils.isBlank(nickname)) {
            errorView.setText(R.string.user_profile_nickname_empty);
            return;
        }
        errorView.setText("");
        FormBody.Builder builder = new FormBody.Builder();
        // A null extra is sent as an empty string instead of being left out of the form.
        builder.add("mobile_phone", phone == null ? "" : phone);
        builder.add("password", password == null ? "" : password);
        builder.add("code", code == null ? "" : code);
        builder.add("sms_token", smsToken == null ? "" : smsToken);
        builder.add("timestamp", timestamp == null ? "" : timestamp);
        builder.add("nickname", nickname);
        Request request = new Request.Builder().url(ApiUrls.apiUrl("user_register")).post(builder.build()).build();
        submitButton.setEnabled(false);
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback<String>() {
            @Override
            public void onReqSuccess(String resp) {
                submitButton.setEnabled(true);
                // An empty body returns with the button enabled and no message shown.
                if (AppUtils.isEmpty(resp)) return;
                try {
                    // This local variable shadows the type field; it is only the parse type for
                    // JSONResult<Map<String, String>>.
                    Type type = new ResultTypeToken().getType();
                    JSONResult<Map<String, String>> result = new Gson().fromJson(resp, type);
                    if (result == null) return;
                    // Code 0 broadcasts the phone and password and then closes. Code 10002 shows
                    // the phone-taken text, 10003 the code-error text, and every other code the
                    // general failure text.
                    if (result.code == 0) {
                        Intent intent = new Intent();
                        intent.setAction("com.zalnera.waiyutu.REGISTER_OK");
                        intent.putExtra("mobile_phone", phone);
                        intent.putExtra("password", password);
                        LocalBroadcastManager.getInstance(UserProfileActivity.this).sendBroadcast(intent);
                        finish();
                    } else if (result.code == 10002) {
                        errorView.setText(R.string.phone_already);
                    } else if (result.code == 10003) {
                        errorView.setText(R.string.code_error);
                    } else {
                        errorView.setText(R.string.register_failed);
                    }
                } catch (JsonParseException e) {
                    // A malformed body is only logged, and errorView keeps the empty text set
                    // before the request.
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                submitButton.setEnabled(true);
                errorView.setText(R.string.bad_network);
            }
        }));
    }
}
