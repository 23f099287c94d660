/*
 * Handles the server reply to a card-creation request from the course detail screen. The reply is
 * parsed as JSONResult<VoiceCard>, and only code 0 with a non-empty card_id goes on. In that case
 * the activity's draft count goes up by one, a local creation broadcast is sent at most once per
 * day for the current user, and CardAlbumActivity opens for the new card with request code 2.
 * Parse errors are printed and dropped, and failed requests change nothing.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.VoiceCard;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

class CourseCardCreateCallback implements RequestCallback {
    final CourseDetailActivity activity;

    CourseCardCreateCallback(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        String resultStr = (String) result;
        try {
            // The token subclass gives Gson the full generic type, so data is built as a VoiceCard
            // instead of a generic map.
            final Type type = new VoiceCardResultToken(this).getType();
            final JSONResult<VoiceCard> response = new Gson().fromJson(resultStr, type);
            if (response != null && response.code == 0) {
                if (response.data != null) {
                    // A reply without a card id stops here, before any counter, preference or
                    // navigation change.
                    if (AppUtils.isEmpty(response.data.card_id)) {
                        return;
                    }

                    final String cardId = response.data.card_id;

                    // draftCounter may be null, and then the count is left alone.
                    if (activity.draftCounter != null) {
                        int count = activity.draftCounter.getDrafts();
                        activity.draftCounter.setDrafts(count + 1);
                    }

                    //判断上次是否创建过
                    SharedPreferences lastCreateSp = activity.getSharedPreferences(AppConfig2.userId + "_user_info", Context.MODE_PRIVATE);
                    // The preference file is keyed by user id, so each user has a separate
                    // last-creation day; an empty value means none was saved yet.
                    String lastCreate = lastCreateSp.getString("last_create_card_time", "");
                    String currTime = CommonUtils.formatCurrentTime(new SimpleDateFormat("yyyy-MM-dd"));
                    // The broadcast fires when the saved day string differs from today's in the
                    // same yyyy-MM-dd form.
                    if (AppUtils.isEmpty(lastCreate) || !lastCreate.equals(currTime)) {
                        // Saving today before broadcasting makes later creations on the same day
                        // skip this block.
                        SharedPreferences.Editor editor = lastCreateSp.edit();
                        editor.putString("last_create_card_time", currTime);
                        editor.apply();
                        //发送创建声卡广播
                        Intent intent = new Intent();
                        intent.setAction("com.zalnera.waiyutu.CREATE_CARD_OK");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                    // The album screen opens whether or not the broadcast fired.
                    Intent intent = new Intent(activity, CardAlbumActivity.class);
                    intent.putExtra("card_id", cardId);
                    intent.putExtra("type", 4);
                    activity.startActivityForResult(intent, 2);
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailed(Object errorString) {
        // The failure text is cast but not used, so a failed request leaves the screen unchanged.
        String errString = (String) errorString;
    }
}
