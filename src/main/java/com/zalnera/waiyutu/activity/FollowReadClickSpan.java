/*
 * Clickable span for a follow-read sentence row that forwards a tap to the row's contentView
 * through performClick, so a tap on the span runs contentView's click handling.
 */
package com.zalnera.waiyutu.activity;

import android.text.style.ClickableSpan;
import android.view.View;

class FollowReadClickSpan extends ClickableSpan {
    final FollowReadActivity.SentenceAdapter.SentenceViewHolder holder;

    FollowReadClickSpan(FollowReadActivity.SentenceAdapter sentenceAdapter, FollowReadActivity.SentenceAdapter.SentenceViewHolder sentenceViewHolder) {//初始化，传入所有者
        holder = sentenceViewHolder;
    }

    public void onClick(View v) {
        holder.contentView.performClick();
    }
}
