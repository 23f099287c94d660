/*
 * Receives a page of voice cards for the album screen and adds it to activity.voiceCards. The last
 * card's edit_time (status "waiting") or post_time goes into placeholderText. initialized records
 * whether a full page arrived, and that value decides whether the footer is shown.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.List;

class VoiceWallLoadCallback implements RequestCallback {
    final AlbumActivity activity;
    final String requestKey;

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqSuccess(Object obj) {
        String recordFeed = (String) obj;
        // The page has come back, so scrolling may ask for the next one.
        this.activity.loadingMore = false;
        if (!AppUtils.isEmpty(recordFeed)) {
            try {
                JSONResult<List<UserVoiceCard>> jsonResult = (JSONResult) new Gson().fromJson(recordFeed, new UserVoiceCardListType(this).getType());
                if (jsonResult != null && jsonResult.code == 0) {
                    // An empty requestKey clears the list before adding, so the page replaces
                    // earlier cards; otherwise it is appended.
                    if (AppUtils.isEmpty(this.requestKey)) {
                        this.activity.voiceCards.clear();
                    }
                    // A missing or empty page sets initialized to false, which hides the footer.
                    if (jsonResult.data == null || ((List) jsonResult.data).size() <= 0) {
                        this.activity.initialized = false;
                    } else {
                        List<UserVoiceCard> voiceCards = (List) jsonResult.data;
                        this.activity.voiceCards.addAll(voiceCards);
                        int lastPos = voiceCards.size() - 1;
                        if (lastPos > -1) {
                            if (voiceCards.get(lastPos).status.equals("waiting")) {
                                this.activity.placeholderText = voiceCards.get(lastPos).edit_time;
                            } else {
                                this.activity.placeholderText = voiceCards.get(lastPos).post_time;
                            }
                        }
                        // A page of at least pageSize cards counts as full; with pageSize 20, 20
                        // cards give true and 12 give false.
                        this.activity.initialized = voiceCards.size() >= this.activity.pageSize;
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            // These run even after a parse error, but an empty reply skips them.
            AppUtils.setLayoutVisible(this.activity.initialized, this.activity.footerLayout, this.activity);
            this.activity.adapter.notifyDataSetChanged();
        }
    }

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqFailed(Object obj) {
        // Clearing the flag on failure lets a later scroll try again.
        this.activity.loadingMore = false;
    }

    VoiceWallLoadCallback(AlbumActivity activity, String str) {
        this.activity = activity;
        this.requestKey = str;
    }
}
