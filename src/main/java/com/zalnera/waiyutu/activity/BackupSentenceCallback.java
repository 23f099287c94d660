/*
 * Handles the server reply to uploading one sentence's recording during a backup run in
 * BackupRecordActivity. On code 0 it counts the success, marks the sentence as backed in the local
 * backedCache table, sets the sentence's backed field to "0" and switches that row's icon to state
 * 1. Once backedUpCount equals successfulBackupCount it asks the activity to check whether the
 * whole backup has finished. A non-zero code, a reply that fails to parse or a failed request sets
 * the row's icon to state 2 instead.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Sentence;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BackupSentenceCallback implements RequestCallback {
    final BackupRecordActivity activity;
    final Sentence sentence;
    final int position;

    @Override
    public void onReqSuccess(Object response) {
        String result = (String) response;
        // 模型转换
        JSONResult appCallMessage = JSONCommonResult.fromJsonString(result);
        // 模型转换失败时返回null
        if (appCallMessage != null) {
            if (appCallMessage.code == 0) {
                ++activity.backedUpCount;
                activity.rowData = new HashMap<>();
                activity.rowData.put("sentence_id", sentence.sentence_id);
                // Looks up an existing cache row for this sentence so that a sentence already
                // cached is updated rather than inserted a second time.
                List<Map<String, Object>> lm = activity.backedCache.queryByFields(activity.rowData, "sentence_id", null);
                if (lm != null && lm.size() > 0) {
                    activity.rowData = new HashMap<>();
                    activity.rowData.put("sentence_id", sentence.sentence_id);
                    activity.rowData.put("backed", 0);
                    // btime is stored in whole seconds by integer division; for example
                    // 1700000123456 ms becomes 1700000123.
                    activity.rowData.put("btime", (System.currentTimeMillis() / 1000));
                    activity.backedCache.updateRow(activity.rowData, "sentence_id");
                } else {
                    // Only a new row records lesson_id; the update branch leaves the stored lesson
                    // untouched.
                    activity.rowData = new HashMap<>();
                    activity.rowData.put("sentence_id", sentence.sentence_id);
                    activity.rowData.put("lesson_id", activity.lessonId);
                    activity.rowData.put("backed", 0);
                    activity.rowData.put("btime", (System.currentTimeMillis() / 1000));
                    activity.backedCache.insertRow(activity.rowData);
                }
                sentence.backed = "0";
                activity.adapter.updatePlayIcon(position, 1);
                // Equality rather than >= triggers the check, so with successfulBackupCount 3 it
                // runs on the third successful reply only.
                if (activity.backedUpCount == activity.successfulBackupCount) {
                    BackupRecordActivity.checkBackupFinished(activity);
                }
            } else {
                activity.adapter.updatePlayIcon(position, 2);
            }
        } else {
            activity.adapter.updatePlayIcon(position, 2);
        }
    }

    BackupSentenceCallback(BackupRecordActivity backupRecordActivity, Sentence sentence, int pos) {//传入所有者
        activity = backupRecordActivity;
        this.sentence = sentence;
        position = pos;
    }

    @Override
    public void onReqFailed(Object response) {
        String result = (String) response;
        activity.adapter.updatePlayIcon(position, 2);
    }
}
