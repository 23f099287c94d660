/*
 * Handles the reply after a comment is posted on the voice card detail screen. On code 0 with
 * data, it raises the card's stored trans_count and its label when a count exists, then shows a
 * success message. Code 0 without data shows another message, and the comment input is then
 * cleared and unfocused. Code 20011 shows a third message.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.Map;

class VoiceCardDetailCallback implements RequestCallback {
    final VoiceCardDetailActivity activity;

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqSuccess(Object obj) {
        String voiceCard = (String) obj;
        try {
            // Malformed JSON raises JsonParseException, which is caught and only printed, with no
            // UI change.
            JSONResult<Map<String, Object>> jsonResult = (JSONResult) new Gson().fromJson(voiceCard, new SettingsMapResultType(this).getType());
            if (jsonResult != null) {
                int i = jsonResult.code;
                if (i == 0) {
                    if (jsonResult.data != null) {
                        // An empty trans_count is left as it is and the label is not touched.
                        if (!AppUtils.isEmpty(this.activity.voiceCard.trans_count)) {
                            // The stored trans_count is raised by one and shown, so "4" becomes
                            // 5.
                            this.activity.voiceCard.trans_count = String.valueOf(Integer.parseInt(this.activity.voiceCard.trans_count) + 1);
                            this.activity.transCountText.setText(String.format(this.activity.getString(2131624516), this.activity.voiceCard.trans_count));
                        }
                        AppUtils.showSneaker(this.activity, this.activity.getString(2131624611), 2131034223);
                    } else {
                        AppUtils.showSneaker(this.activity, this.activity.getString(2131624613), 2131034223);
                    }
                    // The input is reset on code 0 whether or not data came back.
                    this.activity.commentInput.setText("");
                    this.activity.commentInput.clearFocus();
                    this.activity.transCountText.performClick();
                } else if (i == 20011) {
                    AppUtils.showSneaker(this.activity, this.activity.getString(2131624607), 2131034271);
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqFailed(Object obj) {
    }

    VoiceCardDetailCallback(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }
}
