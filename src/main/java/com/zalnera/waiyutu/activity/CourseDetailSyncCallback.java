/*
 * Handles the server reply to a recording sync request for CourseDetailActivity, whose state is
 * reached through the RecordSyncTask's outer field. The JSON is parsed with Gson into a list of
 * Record. A non-empty list puts the sync bar into its in-progress look, sets syncState to
 * SYNC_IN_PROGRESS and resets syncedCount. Each record's recorded value is then written to the
 * sentence database, and its audio file is downloaded or reported complete through a
 * CourseDetailSaveListener. An error code or an empty list resets syncAttempts and shows the sync
 * error; a failed request only shows the error.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Record;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.SentenceDownloader;

import cn.zalnera.AppUtils;
import text.span.builder.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

class CourseDetailSyncCallback implements RequestCallback {
    final CourseDetailActivity.RecordSyncTask activity;
    @Override
    public void onReqSuccess(Object data) {
        String jsonString = (String) data;
        // An empty reply is ignored entirely: no UI change and no error shown.
        if (!AppUtils.isEmpty(jsonString)) {
            try {
                // RecordListToken supplies the full generic type JSONResult<List<Record>>, which a
                // plain class literal would lose.
                Type type = new RecordListToken(this).getType();
                JSONResult<List<Record>> responseData = new Gson().fromJson(jsonString, type);
                if (responseData != null && responseData.code == 0) {
                    if (responseData.data != null && responseData.data.size() > 0) {
                        activity.outer.records = responseData.data;
                        // The bar is shown in the primary color with an in-progress label, a minus
                        // icon bounded to a 24 dp square, and the sync action text underlined in
                        // the text color.
                        activity.outer.syncBar.setVisibility(View.VISIBLE);
                        activity.outer.syncBar.setBackgroundColor(ContextCompat.getColor(activity.outer, R.color.colorPrimary));
                        activity.outer.spannable = new SpannableBuilder();
                        activity.outer.spannable.append("同步中...", new ForegroundColorSpan(ContextCompat.getColor(activity.outer, R.color.colorText)));
                        activity.outer.syncText.setText(activity.outer.spannable);
                        activity.outer.syncIcon = ContextCompat.getDrawable(activity.outer, R.drawable.minus_write);
                        activity.outer.syncIcon.setBounds(0, 0, AppUtils.dpToPx(activity.outer, 24), AppUtils.dpToPx(activity.outer, 24));
                        activity.outer.syncText.setCompoundDrawables(activity.outer.syncIcon, null, null, null);
                        activity.outer.spannable = new SpannableBuilder();
                        activity.outer.spannable.append(activity.outer.getString(R.string.sync), new ForegroundColorSpan(ContextCompat.getColor(activity.outer, R.color.colorText)));
                        activity.outer.actionText.setText(activity.outer.spannable);
                        activity.outer.actionText.setUnderLineColor(ContextCompat.getColor(activity.outer,R.color.colorText));
                        activity.outer.syncState = CourseDetailActivity.SYNC_IN_PROGRESS;
                        // Reset before the loop because records without a file report completion
                        // synchronously inside it.
                        activity.outer.syncedCount = 0;
                        // currentRecord and params are shared activity fields overwritten on each
                        // pass, so after the loop they hold only the last record.
                        for (int i = 0; i < activity.outer.records.size(); i++) {
                            activity.outer.currentRecord = activity.outer.records.get(i);
                            activity.outer.params = new HashMap<>();
                            activity.outer.params.put("sentence_id", activity.outer.currentRecord.sentence_id);
                            activity.outer.params.put("record_audio", activity.outer.currentRecord.recorded);
                            // The row is matched on sentence_id, and its record_audio column is
                            // set to the record's recorded value.
                            activity.outer.sentenceDb.updateRow(activity.outer.params, "sentence_id");
                            String audioUrl = activity.outer.currentRecord.file;
                            // Records without a file URL only get the database update and no
                            // download, and count as done at once.
                            if (!AppUtils.isEmpty(audioUrl)) {
                                // Example: sentence_id 42 is saved as Sentence_42.mp3 under
                                // audioDir.
                                String filename = "Sentence_" + activity.outer.currentRecord.sentence_id + ".mp3";
                                // The sentence_id travels with the download request together with
                                // a new listener built from this callback.
                                SentenceDownloader.getInstance().download(audioUrl, activity.outer.audioDir + "/", filename, activity.outer.currentRecord.sentence_id, new CourseDetailSaveListener(this));
                            } else {
                                new CourseDetailSaveListener(this).onComplete(activity.outer.currentRecord.sentence_id);
                            }
                        }
                    } else {
                        // A zero code with a missing or empty list is treated like a server error;
                        // syncAttempts goes back to 0 first.
                        activity.outer.syncAttempts = 0;
                        activity.outer.showSyncError();
                    }
                } else {
                    activity.outer.syncAttempts = 0;
                    activity.outer.showSyncError();
                }
            } catch (JsonParseException e) {
                // Malformed JSON is only logged; the sync bar and state stay unchanged and no
                // error is shown.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object errString) {
        String msg = (String) errString;
        // A failed request shows the error without resetting syncAttempts, unlike the error-code
        // paths above.
        activity.outer.showSyncError();
    }

    CourseDetailSyncCallback(CourseDetailActivity.RecordSyncTask act) {
        activity = act;
    }
}
