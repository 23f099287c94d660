/*
 * Colored clickable text span for a follow-read sentence row that sends taps to the row's content
 * view.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.view.View;

import com.zalnera.waiyutu.views.ClickableColorSpan;

class FollowReadClickableSpan extends ClickableColorSpan {
    final FollowReadActivity.SentenceAdapter.SentenceViewHolder holder;

    FollowReadClickableSpan(FollowReadActivity.SentenceAdapter adapter, int color, Context context, FollowReadActivity.SentenceAdapter.SentenceViewHolder holder) {
        super(color, context);
        this.holder = holder;
    }

    @Override
    public void onClick(View widget) {
        // performClick runs the content view's own click listener, so tapping the colored text
        // acts like tapping the row content; the adapter argument is not stored.
        holder.contentView.performClick();
    }
}
