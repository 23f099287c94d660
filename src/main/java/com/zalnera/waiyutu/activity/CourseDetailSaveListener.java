/*
 * Counts finished sentence downloads for the course detail and reports each one to downloadHandler
 * as a Message whose Bundle carries the sentence_id. The Message and Bundle live in courseDetail
 * fields and are replaced on every completion. Start and progress events do nothing.
 */
package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.os.Message;

import com.zalnera.waiyutu.utils.SentenceDownloader;

class CourseDetailSaveListener implements SentenceDownloader.Listener {
    final CourseDetailSyncCallback owner;

    CourseDetailSaveListener(CourseDetailSyncCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onComplete(String sentenceId) {
        owner.activity.courseDetail.downloadedCount++;
        // The count is raised before the test. With 5 sentences, completions one to four send what
        // 4 and the fifth sends what 3; any completion after the count passes the size sends 4
        // again.
        if (owner.activity.courseDetail.downloadedCount == owner.activity.courseDetail.downloadSentences.size()) {
            owner.activity.courseDetail.downloadMessage = new Message();
            owner.activity.courseDetail.downloadMessage.what = 3;
            owner.activity.courseDetail.downloadBundle = new Bundle();
        } else {
            owner.activity.courseDetail.downloadMessage = new Message();
            owner.activity.courseDetail.downloadMessage.what = 4;
            owner.activity.courseDetail.downloadBundle = new Bundle();
        }
        owner.activity.courseDetail.downloadBundle.putString("sentence_id", sentenceId);
        owner.activity.courseDetail.downloadMessage.setData(owner.activity.courseDetail.downloadBundle);
        owner.activity.courseDetail.downloadHandler.sendMessage(owner.activity.courseDetail.downloadMessage);
    }

    @Override
    public void onProgress(int progress) {
    }
}
