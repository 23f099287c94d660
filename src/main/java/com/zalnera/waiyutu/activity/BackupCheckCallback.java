/*
 * Handles the server reply to a backup-permission check for BackupRecordActivity. Gson parses the
 * reply into a JSONResult whose data is a string-to-string map. When code is 0 and can_upload is
 * "1", the mode button turns red, becomes clickable with the activity as listener, and the
 * backed-up recordings are uploaded. Any other can_upload value greys the button, removes its
 * listener and opens PayActivity for a VIP purchase tied to backup. Failed requests, empty
 * replies, non-zero codes and JsonParseException leave the screen unchanged.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.Map;

import cn.zalnera.AppUtils;

class BackupCheckCallback implements RequestCallback {
    final BackupRecordActivity activity;

    @Override
    public void onReqSuccess(Object response) {
        String result = (String) response;
        // Replies that AppUtils reports as empty are skipped, so nothing on screen changes.
        if (!AppUtils.isEmpty(result)) {
            try {
                // 模型转换
                Type modelType = new MapResultTypeToken(this).getType();
                JSONResult appCallMessage = new Gson().fromJson(result, modelType);
                // 模型转换失败时返回null
                if (appCallMessage != null) {
                    if (appCallMessage.code == 0) {
                        if (appCallMessage.data != null) {
                            Map map = (Map) appCallMessage.data;
                            // Only the exact string "1" enables upload; any other value, such as
                            // "0", takes the pay branch.
                            if (((String) map.get("can_upload")).equals("1")) {
                                activity.modeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorRed));
                                // The activity itself handles the button click once upload is
                                // allowed.
                                activity.modeButton.setOnClickListener(activity);
                                BackupRecordActivity.uploadBackedRecords(activity);
                            } else {
                                activity.modeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorText2));
                                activity.modeButton.setOnClickListener(null);
                                // The intent is also stored in the activity's broadcastIntent
                                // field before being started.
                                activity.broadcastIntent = new Intent(activity, PayActivity.class);
                                int step = PayActivity.payStep;
                                // These extras ask PayActivity to begin at step 1 of a VIP payment
                                // whose action is backup.
                                activity.broadcastIntent.putExtra("pay_step", 1);
                                activity.broadcastIntent.putExtra("pay_type", "vip");
                                activity.broadcastIntent.putExtra("pay_action", "backup");
                                activity.startActivity(activity.broadcastIntent);
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    BackupCheckCallback(BackupRecordActivity backupRecordActivity) {//传入所有者
        activity = backupRecordActivity;
    }

    @Override
    public void onReqFailed(Object response) {
        String result = (String) response;
    }
}
