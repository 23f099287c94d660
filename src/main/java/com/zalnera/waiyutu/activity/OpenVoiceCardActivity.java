package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalnera.waiyutu.R;

import cn.zalnera.AppConfig2;

/**
 * 开启声卡: while the app asks for a first voice card (post_first) and the user has none, the
 * course tab's guide opens this page. Going on keeps post_first in the user's prefs, so the guide
 * turns to its daily form, and opens the voice card maker.
 */
public class OpenVoiceCardActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_voice_card);
        findViewById(R.id.open_card_close).setOnClickListener(this);
        findViewById(R.id.open_card_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_card_start:
                SharedPreferences pref = getSharedPreferences(AppConfig2.userId + "_user_info", MODE_PRIVATE);
                pref.edit().putInt("post_first", 1).apply();
                startActivity(new Intent(this, VoiceCardActivity.class));
                finish();
                break;
            case R.id.open_card_close:
                finish();
                break;
        }
    }
}
