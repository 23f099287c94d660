/*
 * Handles the reply to a voice-wall card list request: on success it parses the JSON string with
 * Gson, merges the returned cards into the activity's list and moves the paging cursor. After the
 * parse attempt it tells the activity the refresh is over and redraws the adapter. The activity,
 * the requested page and a data mode are fixed at construction. Page "0" replaces the list and
 * other pages append to it. Mode 0 also saves the newest rtime to shared preferences, and mode 4
 * pages by edit_time instead of post_time.
 */
package com.zalnera.waiyutu.activity;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;

import java.util.List;

import com.zalnera.waiyutu.utils.RequestCallback;

import util.StringUtils;

final class CardListCallback implements RequestCallback {
    /**
     * Chooses the paging behaviour: 0 also tracks rtime, 4 takes the cursor from edit_time, and
     * any other value takes it from post_time.
     */
    final int dataMode;
    final VoiceWallActivity this$0;
    /**
     * Page token sent with the request; "0" marks the first page.
     */
    final String page;

    CardListCallback(int i, VoiceWallActivity voicewallactivity, String s) {
        this$0 = voicewallactivity;
        page = s;
        dataMode = i;
    }

    @Override
    public final void onReqFailed(Object o) {
    }

    @Override
    public final void onReqSuccess(Object o) {
        String s = (String) o;
        // Reset before parsing, so the flag clears whatever the reply contains.
        this$0.loading = false;
        try {
            // Gson parses the reply with the type from VoiceWallCardListTypeToken. A null string gives
            // null, which the check below skips.
            JSONResult result = (JSONResult)(new Gson()).fromJson(s, (new VoiceWallCardListTypeToken()).getType());
            // A nonzero code leaves the list unchanged, but the refresh is still ended below.
            if (result != null && result.code == 0) {
                // Page "0" is a fresh load, so the old cards are dropped
                if (page.equals("0"))
                    this$0.cards.clear();
                if (result.data != null && ((List)result.data).size() > 0) {
                    List cards = (List)result.data;
                    this$0.cards.addAll(cards);
                    // Remember the newest rtime seen so far
                    if (dataMode == 0 && !StringUtils.isEmpty(((UserVoiceCard)cards.get(0)).rtime) && Integer.parseInt(((UserVoiceCard)cards.get(0)).rtime) > Integer.parseInt(this$0.rtime)) {
                        // Only the first card is compared: a first card of "120" against a stored
                        // "100" replaces it, while a stored "130" is kept.
                        this$0.rtime = ((UserVoiceCard)cards.get(0)).rtime;
                        SharedPreferences.Editor editor = this$0.prefs.edit();
                        editor.putString("rtime", this$0.rtime);
                        editor.apply();
                    }
                    // The last card's timestamp becomes the cursor for the next page.
                    if (dataMode == 4)
                        this$0.lastId = ((UserVoiceCard)cards.get(cards.size() - 1)).edit_time;
                    else
                        this$0.lastId = ((UserVoiceCard)cards.get(cards.size() - 1)).post_time;
                    // Set true when this page returned cards, and false when the data is null or
                    // empty.
                    this$0.refreshing = true;
                } else {
                    this$0.refreshing = false;
                }
            }
        }
        catch (JsonParseException e) {
            e.printStackTrace();
        }
        this$0.postRefreshComplete();
        this$0.cardAdapter.notifyDataSetChanged();
    }
}
