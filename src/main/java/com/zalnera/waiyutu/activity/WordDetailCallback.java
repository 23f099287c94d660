/*
 * Handles the achievement reply in WordDetailActivity and decides whether to show a reward popup.
 * The comma-separated flags string in the reply's info map lists rewards already shown, such as W3
 * or L2. The first W achievement that has stars above zero and is not in flags triggers a W popup.
 * Only if none does can the level from info trigger an L popup, when the level is above zero and
 * not flagged.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.model.Achievement;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

class WordDetailCallback implements RequestCallback {
    final WordDetailActivity activity;
    @Override
    public void onReqSuccess(Object data) {
        String jsonString = (String) data;
        if (!AppUtils.isEmpty(jsonString)) {
            try {
                Type type = new AchievementListToken(this).getType();
                JSONResult<List<Achievement>> responseData = new Gson().fromJson(jsonString, type);
                if (responseData != null && responseData.code == 0) {
                    String flags = "";
                    // Stays empty when info or flags is missing, so no reward counts as already
                    // shown.
                    String[] flagStrings = new String[]{};
                    if (responseData.info != null) {
                        activity.extras = responseData.info;
                        if (activity.extras.get("flags") == null) {
                            flags = "";
                        } else {
                            flags = activity.extras.get("flags").toString();
                        }
                        if (!AppUtils.isEmpty(flags)) {
                            // Example: flags "W1,L2" gives {"W1","L2"}; matches must be exact, so
                            // " L2" with a leading space would not match.
                            flagStrings = flags.split(",");
                        }
                    }
                    if (responseData.data != null) {
                        activity.achievements = responseData.data;
                        Achievement achievement;
                        int i;
                        for (i = 0; i < activity.achievements.size(); i++) {
                            achievement = activity.achievements.get(i);
                            // Example: prefix W with 3 stars builds W3, which shows a popup only
                            // if W3 is absent from flags.
                            if (achievement.prefix.equals("W") && (!Arrays.asList(flagStrings).contains(achievement.prefix + achievement.stars) && achievement.stars > 0)) {
                                WordDetailActivity.showRewardPopup(activity, "W", achievement.stars);
                                // The break leaves i below the size, which tells the level check
                                // that a popup was already shown.
                                break;
                            }
                        }
                        // i reaches the size only when the loop ran to the end without a popup, so
                        // at most one popup is shown per reply.
                        if (i >= activity.achievements.size() && responseData.info != null) {
                            activity.extras = responseData.info;
                            int level = 0;
                            if (activity.extras.get("level") != null) {
                                // The level may arrive as a decimal such as 2.0; it is parsed as a
                                // float and truncated, so 2.7 becomes 2 and the flag checked is
                                // L2.
                                level = (int) Float.parseFloat(activity.extras.get("level").toString());
                            }
                            if (!Arrays.asList(flagStrings).contains("L" + level)) {
                                if (level > 0) {
                                    WordDetailActivity.showRewardPopup(activity, "L", level);
                                }
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                // Malformed JSON is only logged, and no popup is shown.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object errString) {
        String msg = (String) errString;
    }

    WordDetailCallback(WordDetailActivity act) {
        activity = act;
    }
}
