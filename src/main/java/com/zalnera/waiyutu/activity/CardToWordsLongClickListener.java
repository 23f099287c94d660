/*
 * Long-press handler on the voice card detail screen that opens CardToWordsActivity, passing the
 * card's content and card_id as extras.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.view.View;

class CardToWordsLongClickListener implements View.OnLongClickListener {
    final VoiceCardDetailActivity activity;

    CardToWordsLongClickListener(VoiceCardDetailActivity a) {//初始化，传入所有者
        activity = a;
    }

    @Override
    public boolean onLongClick(View v) {
        Intent intent = new Intent(activity, CardToWordsActivity.class);
        intent.putExtra("content", activity.voiceCard.content);
        intent.putExtra("card_id", activity.voiceCard.card_id);
        activity.startActivity(intent);
        // Returning false reports the long press as not consumed.
        return false;
    }

}
