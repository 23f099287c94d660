/*
 * Coloured clickable span for a follow-read sentence row. The colour resource and context go to
 * ClickableColorSpan, and a tap is forwarded to the row's contentView through performClick.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.view.View;

import com.zalnera.waiyutu.views.ClickableColorSpan;

class FollowReadColorSpan extends ClickableColorSpan {
    final FollowReadActivity.SentenceAdapter.SentenceViewHolder holder;

    FollowReadColorSpan(FollowReadActivity.SentenceAdapter sentenceAdapter, int resColor, Context context, FollowReadActivity.SentenceAdapter.SentenceViewHolder sentenceViewHolder) {//初始化，传入所有者
        super(resColor, context);
        holder = sentenceViewHolder;
    }

    public void onClick(View v) {
        holder.contentView.performClick();
    }
}
