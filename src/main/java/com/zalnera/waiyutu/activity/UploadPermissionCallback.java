/*
 * Handles the server reply to a can-upload check for one sentence of the backup list, held
 * together with its adapter and list position. When the reply parses with code 0 and "can_upload"
 * is "1", the mode button is enabled. If the sentence's recording file also exists, the row icon
 * is set to state 0 and an asynchronous multipart POST goes to the record_upload endpoint, with
 * the reply routed to UploadCallback. Any other can_upload value switches the mode button to the
 * list_item_title color, removes its click listener and opens PayActivity. Empty replies and parse
 * errors change nothing.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.Sentence;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

class UploadPermissionCallback implements RequestCallback {
    final BackupRecordActivity.SentenceAdapter owner;
    final Sentence sentence;
    final int position;

    @Override
    public void onReqSuccess(Object o) {
        String result = (String) o;
        JSONResult<Map<String, String>> responseResult;

        // An empty result skips parsing entirely.
        if (!AppUtils.isEmpty(result)) {
            try {
                responseResult = new Gson().fromJson(result, new StringMapResultType(this).getType());
                if (responseResult != null && responseResult.code == 0 && responseResult.data != null) {
                    // Only the exact string "1" grants upload; any other value, including "0",
                    // takes the payment branch.
                    if (responseResult.data.get("can_upload").equals("1")) {
                        owner.activity.modeButton.setTextColor(ContextCompat.getColor(owner.context, R.color.list_item_simple_title));
                        // The activity itself becomes the click listener, so it must implement
                        // View.OnClickListener.
                        owner.activity.modeButton.setOnClickListener(owner.activity);

                        // Builds the path from filesDir, the user id, courseId and sentence_id.
                        // For example, courseId 12 and sentence_id 34 end the path with
                        // "/12/Sentence_34.mp3".
                        owner.activity.audioFilePath = AppConfig2.filesDir + AppConfig2.userId + "/" + owner.activity.courseId + "/Sentence_" + sentence.sentence_id + ".mp3";
                        owner.activity.audioFile = new File(owner.activity.audioFilePath);
                        // When no local file exists, no upload is sent and the row icon keeps its
                        // current state.
                        if (owner.activity.audioFile.exists()) {
                            owner.activity.adapter.updatePlayIcon(position, 0);

                            // Multipart form. user_id carries userId, the same value used in
                            // the file path.
                            owner.activity.requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("user_id", AppConfig2.userId)
                                    .addFormDataPart("access_token", AppConfig2.userToken)
                                    .addFormDataPart("lesson_id", owner.activity.lessonId)
                                    .addFormDataPart("sentence_id", sentence.sentence_id)
                                    .addFormDataPart("file", owner.activity.audioFile.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, owner.activity.audioFile))
                                    .addFormDataPart("recorder", sentence.record_audio)
                                    .build();
                            // The request and its body are both stored on the activity; the URL
                            // comes from ApiUrls.apiUrl("record_upload").
                            owner.activity.request = new Request.Builder().url(ApiUrls.apiUrl("record_upload")).post(owner.activity.requestBody).build();
                            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(owner.activity.request);
                            // UploadCallback receives this object so that, when the reply arrives,
                            // it can reach the adapter, the sentence and the position.
                            CallbackWrapper<String> callbackWrapper = new CallbackWrapper<>(new UploadCallback(UploadPermissionCallback.this));
                            call.enqueue(callbackWrapper); // 自动在后台进行
                        }

                    } else {
                        owner.activity.modeButton.setTextColor(ContextCompat.getColor(owner.context, R.color.list_item_title));
                        owner.activity.modeButton.setOnClickListener(null);

                        // PayActivity is started with pay_step 1, pay_type "vip" and pay_action
                        // "backup".
                        owner.activity.broadcastIntent = new Intent(owner.activity, PayActivity.class);
                        owner.activity.broadcastIntent.putExtra("pay_step", 1);
                        owner.activity.broadcastIntent.putExtra("pay_type", "vip");
                        owner.activity.broadcastIntent.putExtra("pay_action", "backup");
                        owner.activity.startActivity(owner.activity.broadcastIntent);
                    }
                }

            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object o) {
        String error = (String) o;
    }

    /**
     * Each instance is tied to one sentence and its adapter position, which both upload callbacks
     * use for icon updates.
     */
    UploadPermissionCallback(BackupRecordActivity.SentenceAdapter sentenceAdapter, Sentence sentence, int position) {
        owner = sentenceAdapter;
        this.sentence = sentence;
        this.position = position;
    }
}
