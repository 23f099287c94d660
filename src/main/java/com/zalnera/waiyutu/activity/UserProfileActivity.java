package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import cn.zalnera.AppUtils2;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * The user's profile. Opened by RegisterActivity with "type" 1 (and "phone", "password",
 * "sms_token", "timestamp") it is the last step of registering: the nickname is asked for and the
 * account is created (user_register); then the local REGISTER_OK broadcast, carrying
 * "mobile_phone" and "password", closes RegisterActivity and signs in on LoginActivity.
 * Editing the profile of a signed-in user (type 0, MyFragment, AlbumHomeFragment) is not written
 * yet.
 */
public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int TYPE_REGISTER = 1;

    private ImageButton backButton;
    private TextView titleView;
    private Button submitButton;
    private EditText nicknameInput;
    private TextView errorView;

    private int type;
    private String phone, password, smsToken, timestamp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        phone = intent.getStringExtra("phone");
        password = intent.getStringExtra("password");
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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_profile_back:
                finish();
                break;
            case R.id.user_profile_submit:
                if (type == TYPE_REGISTER) register();
                break;
        }
    }

    private void register() {
        AppUtils2.hideKeyboard(this, nicknameInput);
        String nickname = nicknameInput.getText().toString().trim();
        if (AppUtils.isBlank(nickname)) {
            errorView.setText(R.string.user_profile_nickname_empty);
            return;
        }
        errorView.setText("");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobile_phone", phone == null ? "" : phone);
        builder.add("password", password == null ? "" : password);
        builder.add("sms_token", smsToken == null ? "" : smsToken);
        builder.add("timestamp", timestamp == null ? "" : timestamp);
        builder.add("nickname", nickname);
        Request request = new Request.Builder().url(ApiUrls.apiUrl("user_register")).post(builder.build()).build();
        submitButton.setEnabled(false);
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback<String>() {
            @Override
            public void onReqSuccess(String resp) {
                submitButton.setEnabled(true);
                if (AppUtils.isEmpty(resp)) return;
                try {
                    Type type = new ResultTypeToken().getType();
                    JSONResult<Map<String, String>> result = new Gson().fromJson(resp, type);
                    if (result == null) return;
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
