/*
 * Handles the reply to one sentence's recording upload in the backup list. It reaches the
 * activity, the sentence and the list position through the UploadPermissionCallback that sent the
 * upload. A reply with code 0 records the sentence in backedCache: it updates backed and btime
 * when a row with that sentence_id exists, and otherwise inserts one that also holds the lesson
 * id. It then sets the sentence's backed to "0", switches the row icon to state 1 and calls
 * BackupRecordActivity.checkBackupFinished. A failed request switches the icon to state 2.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UploadCallback implements RequestCallback {
    final UploadPermissionCallback owner;

    @Override
    public void onReqSuccess(Object o) {
        String result = (String) o;
        JSONResult<Object> responseResult;
        responseResult = JSONCommonResult.fromJsonString(result);
        // An unreadable reply returns here, leaving the row icon as it was.
        if (responseResult == null) {
            return;
        }

        if (responseResult.code == 0) {
            owner.owner.activity.rowData = new HashMap<>();
            owner.owner.activity.rowData.put("sentence_id", owner.sentence.sentence_id);
            // rowData first serves as a lookup key holding only sentence_id; whether any rows come
            // back decides between update and insert.
            List<Map<String, Object>> rows = owner.owner.activity.backedCache.queryByFields(owner.owner.activity.rowData, "sentence_id", null);

            if (rows != null && rows.size() > 0) {
                owner.owner.activity.rowData = new HashMap<>();
                owner.owner.activity.rowData.put("sentence_id", owner.sentence.sentence_id);
                owner.owner.activity.rowData.put("backed", 0);
                // btime is in whole seconds because of integer division, so 5250 ms becomes 5.
                owner.owner.activity.rowData.put("btime", System.currentTimeMillis() / 1000);

                owner.owner.activity.backedCache.updateRow(owner.owner.activity.rowData, "sentence_id");
            } else {
                owner.owner.activity.rowData = new HashMap<>();
                owner.owner.activity.rowData.put("sentence_id", owner.sentence.sentence_id);
                owner.owner.activity.rowData.put("lesson_id", owner.owner.activity.lessonId);
                owner.owner.activity.rowData.put("backed", 0);
                owner.owner.activity.rowData.put("btime", System.currentTimeMillis() / 1000);

                owner.owner.activity.backedCache.insertRow(owner.owner.activity.rowData);
            }

            owner.sentence.backed = "0";

            owner.owner.activity.adapter.updatePlayIcon(owner.position, 1);

            BackupRecordActivity.checkBackupFinished(owner.owner.activity);
        }
    }

    @Override
    public void onReqFailed(Object o) {
        String error = (String) o;
        owner.owner.activity.adapter.updatePlayIcon(owner.position, 2);
    }

    UploadCallback(UploadPermissionCallback uploadPermissionCallback) {
        owner = uploadPermissionCallback;
    }
}
