/*
 * Handles the reply after a translation is posted for a card in the voice wall list. On code 0 it
 * updates the matching card's count label and shows one of two messages, depending on whether data
 * came back. It then clears and unfocuses the input and clicks the count view. Code 20011 shows
 * another message; other codes do nothing.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.Map;

class VoiceCardCommentCallback implements RequestCallback {
    final VoiceWallActivity.CardListAdapter wallRef;

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqSuccess(Object obj) {
        String voiceCard = (String) obj;
        try {
            // Malformed JSON raises JsonParseException, which is caught and only printed, so the
            // UI stays unchanged.
            JSONResult<Map<String, Object>> jsonResult = (JSONResult) new Gson().fromJson(voiceCard, new VoiceWallMapResultType(this).getType());
            if (jsonResult != null) {
                int i = jsonResult.code;
                if (i == 0) {
                    if (jsonResult.data != null) {
                        if (this.wallRef.activity.cards != null) {
                            // Cards are scanned for the adapter's cardId, and the loop stops at
                            // the first match whether or not it has a count.
                            for (int i2 = 0; i2 < this.wallRef.activity.cards.size(); i2++) {
                                UserVoiceCard voiceCard2 = (UserVoiceCard) this.wallRef.activity.cards.get(i2);
                                if (voiceCard2.card_id.equals(this.wallRef.cardId)) {
                                    if (!AppUtils.isEmpty(voiceCard2.trans_count)) {
                                        // Only the label changes: a stored trans_count of "4"
                                        // shows 5 while the card keeps "4". A non-numeric count
                                        // throws NumberFormatException, which the catch below does
                                        // not handle.
                                        this.wallRef.countView.setText(String.format(this.wallRef.activity.getString(2131624516), String.valueOf(Integer.parseInt(voiceCard2.trans_count) + 1)));
                                        break;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                        AppUtils.showSneaker(this.wallRef.activity, this.wallRef.activity.getString(2131624611), 2131034223);
                    } else {
                        AppUtils.showSneaker(this.wallRef.activity, this.wallRef.activity.getString(2131624613), 2131034223);
                    }
                    // The input is reset on code 0 whether or not data came back.
                    this.wallRef.translationInput.setText("");
                    this.wallRef.translationInput.clearFocus();
                    this.wallRef.countView.performClick();
                } else if (i == 20011) {
                    AppUtils.showSneaker(this.wallRef.activity, this.wallRef.activity.getString(2131624607), 2131034271);
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @Override // com.zalnera.waiyutu.utils.RequestCallback
    public void onReqFailed(Object obj) {
    }

    VoiceCardCommentCallback(VoiceWallActivity.CardListAdapter wallRef) {
        this.wallRef = wallRef;
    }
}
