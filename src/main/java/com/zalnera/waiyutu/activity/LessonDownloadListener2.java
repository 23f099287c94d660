/*
 * Tracks FileDownloader progress for lesson downloads in CourseDetailActivity and completes each
 * lesson's caching. Each task's tag is the lesson's index, which selects both the progress bar in
 * progressViews and the Lesson in lessons. On completion the lesson row is marked cached, and then
 * the lesson's sentence list is requested with an OkHttp POST. A good reply inserts each sentence
 * into sentenceDb, replaces the activity's sentences and sets the lesson's cached flag. A failed
 * request resets the row's cached value and shows a network toast. Activity state is reached
 * through the LessonDownloader's outer field.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.zalnera.waiyutu.R;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Lesson;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.Sentence;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import java.util.HashMap;
import java.util.List;

class LessonDownloadListener2 extends FileDownloadListener {
    final CourseDetailActivity.LessonDownloader holder;
    @Override
    protected void started(BaseDownloadTask task) {
    }

    @Override
    protected void completed(BaseDownloadTask item) {
        // The tag must be an Integer index valid for both progressViews and lessons; a null or
        // non-Integer tag throws at this cast.
        int idx = (int)item.getTag();
        // Fills the bar to its max, whatever the last progress value was.
        holder.outer.progressViews.get(idx).setProgress(holder.outer.progressViews.get(idx).getMax());
        Lesson lesson = holder.outer.lessons.get(idx);
        holder.outer.params = new HashMap<>();
        holder.outer.params.put("cached", "1");
        holder.outer.params.put("lesson_id", lesson.lesson_id);
        // The database row is marked cached before the sentence request runs; a failed request
        // marks it back.
        holder.outer.lessonDb.updateRow(holder.outer.params, "lesson_id");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("lesson_id", lesson.lesson_id);
        // lessonParams and lessonRequest are activity fields, overwritten by each completed
        // download.
        holder.outer.lessonParams = builder.build();
        holder.outer.lessonRequest = new Request.Builder()
                .url(ApiUrls.apiUrl("sentence_list"))
                .post(holder.outer.lessonParams)
                .build();
        // enqueue runs the call asynchronously, and the wrapped RequestCallback receives the reply
        // body or an error.
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(holder.outer.lessonRequest);
        CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqSuccess(Object data) {
                String jsonString = (String) data;
                if (!AppUtils.isEmpty(jsonString)) {
                    try {
                        // Here this is the anonymous RequestCallback; SentenceBatchToken supplies
                        // the generic list type to Gson.
                        Type type = new SentenceBatchToken(this).getType();
                        JSONResult<List<Sentence>> temp = new Gson().fromJson(jsonString, type);
                        if (temp != null && temp.code == 0) {
                            if (temp.data != null) {
                                // The old list is cleared before the field is replaced, so any
                                // other holder of that same list object sees it empty.
                                holder.outer.sentences.clear();
                                holder.outer.sentences = temp.data;
                                for (int i = 0; i < temp.data.size(); i++) {
                                    holder.outer.currentSentence = temp.data.get(i);
                                    holder.outer.params = new HashMap<>();
                                    holder.outer.params.put("sentence_id", holder.outer.currentSentence.sentence_id);
                                    holder.outer.params.put("lesson_id", holder.outer.currentSentence.lesson_id);
                                    holder.outer.params.put("content", holder.outer.currentSentence.content);
                                    holder.outer.params.put("start", holder.outer.currentSentence.start);
                                    holder.outer.params.put("end", holder.outer.currentSentence.end);
                                    holder.outer.params.put("visible_words", holder.outer.currentSentence.visible_words);
                                    holder.outer.params.put("one_words", holder.outer.currentSentence.one_words);
                                    // Sentences saved from the server are stored with upload set
                                    // to 1.
                                    holder.outer.params.put("upload", 1);
                                    holder.outer.params.put("trans_cn", holder.outer.currentSentence.trans_cn);
                                    holder.outer.sentenceDb.insertRow(holder.outer.params);
                                }
                            }
                            // Set for any zero-code reply, including one whose data is null.
                            lesson.cached = "1";
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                    // The adapter refresh runs for any non-empty reply, including error codes and
                    // logged parse failures.
                    holder.outer.sentenceAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReqFailed(Object errString) {
                String msg = (String) errString;
                // Without its sentences the lesson is not cached: the row is marked back.
                holder.outer.params = new HashMap<>();
                holder.outer.params.put("cached", "0");
                holder.outer.params.put("lesson_id", lesson.lesson_id);
                holder.outer.lessonDb.updateRow(holder.outer.params, "lesson_id");
                AppUtils.showToastById(holder.outer, R.string.bad_network);
            }
        });
        call.enqueue(callback);
    }

    @Override
    protected void connected(BaseDownloadTask item, String url, boolean isRunning, int offset, int current) {
        int idx = (int) item.getTag();
        // On connect the bar jumps to the resume offset; the max is set later by progress
        // callbacks.
        holder.outer.progressViews.get(idx).setProgress(offset);
    }

    @Override
    protected void error(BaseDownloadTask item, Throwable e) {
    }

    @Override
    protected boolean isInvalid() {
        // Once the activity is finishing, the listener reports itself invalid, so FileDownloader
        // stops delivering callbacks that would touch its views.
        return holder.outer.isFinishing();
    }

    @Override
    protected void paused(BaseDownloadTask item, int blockIndex, int contentLength) {
    }

    @Override
    protected void pending(BaseDownloadTask item, int blockIndex, int contentLength) {
        int idx = (int)item.getTag();
        // A pending task makes its bar visible before any bytes arrive.
        holder.outer.progressViews.get(idx).setVisibility(View.VISIBLE);
    }

    @Override
    protected void progress(BaseDownloadTask item, int downloadedLength, int contentLength) {
        int idx = (int)item.getTag();
        // Example: 300 of 1200 bytes sets max 1200 and progress 300, showing a quarter filled.
        holder.outer.progressViews.get(idx).setMax(contentLength);
        holder.outer.progressViews.get(idx).setProgress(downloadedLength);
    }

    @Override
    protected void retry(BaseDownloadTask item, Throwable e, int status, int realOffset) {
    }

    @Override
    protected void warn(BaseDownloadTask task) {
    }

    LessonDownloadListener2(CourseDetailActivity.LessonDownloader out) {
        holder = out;
    }
}
