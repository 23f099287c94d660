/*
 * Drives the per-lesson download UI and local caching for the lesson download screen. Each task's
 * tag is the lesson's position, which indexes progressViews, statusIcons and the static
 * CourseDetailActivity.lessons. pending swaps the status icon for a progress bar, and connected
 * and progress move the bar. completed marks the lesson cached in audioLoader, posts its lesson_id
 * to the sentence_list API, writes each returned sentence through coverLoader and broadcasts
 * UPDATE_LESSON_DOWNLOAD. The activity fields params, fileRequest, fileCall and currentSentence
 * are shared scratch state, overwritten on every use.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Lesson;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.Sentence;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import java.util.HashMap;
import java.util.List;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;

class LessonDownloadListener extends FileDownloadListener {
    final LessonDownLoadActivity lessonActivity;

    LessonDownloadListener(LessonDownLoadActivity activity) {
        this.lessonActivity = activity;
    }

    @Override
    protected void started(BaseDownloadTask task) {
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        // pendingCount counts finished tasks. For example, with 3 queued tasks the third
        // completion makes 3 == 3, so the download button gets the pressed drawable and its click
        // listener is removed.
        lessonActivity.pendingCount ++;
        if (lessonActivity.pendingCount == lessonActivity.pendingTasks.size()) {
            lessonActivity.downloadButton.setBackgroundResource(R.drawable.pressed);
            lessonActivity.downloadButton.setOnClickListener(null);
        }

        // The tag must be the Integer position set when the task was created; a null tag throws
        // when unboxed.
        int position = (int) task.getTag();
        // Filling the bar to its max shows the lesson as fully downloaded, whatever the last
        // progress callback reported.
        lessonActivity.progressViews.get(position).setProgress(lessonActivity.progressViews.get(position).getMax());
        Lesson currentLesson = CourseDetailActivity.lessons.get(position);

        // mark the lesson as cached
        lessonActivity.params = new HashMap<>();
        // The row is set to cached before the sentence list arrives. A failed sentence request
        // writes "0" back through the same updateRow call.
        lessonActivity.params.put("cached", "1");
        lessonActivity.params.put("lesson_id", currentLesson.lesson_id);
        lessonActivity.audioLoader.updateRow(lessonActivity.params, "lesson_id");

        // 下载完成后获取句子列表
        lessonActivity.fileRequest = new FormBody.Builder().add("lesson_id", currentLesson.lesson_id).build();
        // The request is stored in the activity's fileCall field and sent with
        // OKHttpClientFactory's async client, so the sentence list is handled in the callback
        // below.
        lessonActivity.fileCall = new Request.Builder().url(ApiUrls.apiUrl("sentence_list"))
                .post(lessonActivity.fileRequest).build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(lessonActivity.fileCall);
        CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqSuccess(Object response) {
                String json = (String) response;
                if (!AppUtils.isEmpty(json)) {
                    try {
                        Type listType = new SentenceListType(this).getType();
                        JSONResult<List<Sentence>> result = new Gson().fromJson(json, listType);
                        // Only code 0 stores sentences, sets cached on the in-memory lesson and
                        // broadcasts; any other code does nothing further here.
                        if (result != null && result.code == 0) {

                            if (result.data != null) {
                                // After the old list is cleared, sentences refers to result.data
                                // itself.
                                lessonActivity.sentences.clear();
                                lessonActivity.sentences = result.data;

                                // Each sentence becomes one coverLoader row with seven columns
                                // copied from its fields. params is rebuilt for every row, so no
                                // value carries over from the previous sentence.
                                for (int i = 0; i < result.data.size(); i++) {
                                    lessonActivity.currentSentence = (result.data.get(i));
                                    lessonActivity.params = new HashMap<>();
                                    lessonActivity.params.put("sentence_id", lessonActivity.currentSentence.sentence_id);
                                    lessonActivity.params.put("lesson_id", lessonActivity.currentSentence.lesson_id);
                                    lessonActivity.params.put("content", lessonActivity.currentSentence.content);
                                    lessonActivity.params.put("start", lessonActivity.currentSentence.start);
                                    lessonActivity.params.put("end", lessonActivity.currentSentence.end);
                                    lessonActivity.params.put("visible_words", lessonActivity.currentSentence.visible_words);
                                    lessonActivity.params.put("one_words", lessonActivity.currentSentence.one_words);
                                    lessonActivity.coverLoader.insertRow(lessonActivity.params);
                                }
                            }

                            // The lesson object in the static lessons list is updated in memory,
                            // alongside the database row.
                            currentLesson.cached = "1";
                            Intent intent = new Intent();
                            // A local receiver must match this action string and read the position
                            // extra to refresh that lesson's row.
                            intent.setAction("com.zalnera.waiyutu.UPDATE_LESSON_DOWNLOAD");
                            intent.putExtra("position", position);
                            LocalBroadcastManager.getInstance(lessonActivity).sendBroadcast(intent);

                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                    // The adapter is notified for any non-empty body, even when parsing threw or
                    // the code was not 0.
                    lessonActivity.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReqFailed(Object response) {
                String json = (String) response;
                // Without its sentences the lesson is not cached: the row is marked back.
                lessonActivity.params = new HashMap<>();
                lessonActivity.params.put("cached", "0");
                lessonActivity.params.put("lesson_id", currentLesson.lesson_id);
                lessonActivity.audioLoader.updateRow(lessonActivity.params, "lesson_id");
                AppUtils.showToastById(lessonActivity, R.string.bad_network);
            }
        });
        // enqueue returns at once, so completed() returns before the sentence list is handled.
        call.enqueue(callback);
    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        int position = (int) task.getTag();
        // Values at or below 1000 are raised to 1000, so a just-connected download shows some
        // progress. For example, 0 shows 1000 and 5000 shows 5000.
        if (soFarBytes <= 1000) {
            soFarBytes = 1000;
        }
        lessonActivity.progressViews.get(position).setProgress(soFarBytes);
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
    }

    @Override
    protected void paused(BaseDownloadTask task, int currentOffset, int totalLength) {
    }

    @Override
    protected boolean isInvalid() {
        // Once the activity is finishing, the download library is told this listener is invalid.
        return lessonActivity.isFinishing();
    }

    @Override
    protected void pending(BaseDownloadTask task, int currentOffset, int totalLength) {
        // Before any progress is reported, the lesson row's status icon is hidden and its progress
        // bar shown.
        int position = (int) task.getTag();
        lessonActivity.statusIcons.get(position).setVisibility(View.GONE);
        lessonActivity.progressViews.get(position).setVisibility(View.VISIBLE);
    }

    @Override
    protected void progress(BaseDownloadTask task, int completedBlockCount, int totalBlockCount) {
        int position = (int) task.getTag();
        // The bar's max and value are replaced by the two counts passed here, overriding what
        // connected() set, and the same counts are stored on the lesson object.
        lessonActivity.progressViews.get(position).setMax(totalBlockCount);
        lessonActivity.progressViews.get(position).setProgress(completedBlockCount);
        CourseDetailActivity.lessons.get(position).maxprogress = totalBlockCount;
        CourseDetailActivity.lessons.get(position).progress = completedBlockCount;

        // resultCode 1 records that at least one progress callback has run.
        lessonActivity.resultCode = 1;
    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable e, int retryingTimes, int currentRetryTime) {
    }

    @Override
    protected void warn(BaseDownloadTask task) {
    }
}
