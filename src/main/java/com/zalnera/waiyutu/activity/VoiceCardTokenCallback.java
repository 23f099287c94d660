/*
 * Parses an access-token reply as a String-to-String map and keeps access_token in the activity.
 * It then saves the token to private shared preferences along with an absolute expiry time. A
 * reply without access_token returns before anything is changed or saved.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.Map;

import cn.zalnera.AppConfig2;

class VoiceCardTokenCallback implements RequestCallback {
    final VoiceCardActivity activity;

    @Override
    public void onReqSuccess(Object response) {
        String rs = (String) response;
        try {
            Type jsonType = new StringMapToken(this).getType();
            Gson gson = new Gson();
            Map<String, String> res = gson.fromJson(rs, jsonType);
            if (res.get("access_token") == null)
                return;
            activity.baiduToken = res.get("access_token").toString();
            // expires_in is read as seconds and scaled to milliseconds. For example, "3600"
            // becomes 3600000, so the stored expiry is now plus one hour. When the field is
            // absent, the expiry is the current time.
            long expires_in = 0;
            if (res.get("expires_in") != null)
                expires_in = Long.parseLong(res.get("expires_in").toString()) * 1000;
            activity.prefs = activity.getSharedPreferences(AppConfig2.baiduAiPrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = activity.prefs.edit();
            editor.putString(AppConfig2.baiduAiTokenKey, activity.baiduToken);
            editor.putLong(AppConfig2.baiduAiExpiresKey, System.currentTimeMillis() + expires_in);
            // apply writes to disk asynchronously, but later reads through prefs see the new
            // values at once.
            editor.apply();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailed(Object response) {
        String res = (String) response;
    }

    VoiceCardTokenCallback(VoiceCardActivity activity) {
        this.activity = activity;
    }
}
