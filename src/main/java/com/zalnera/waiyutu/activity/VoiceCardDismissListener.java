package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils2;

import com.zalnera.waiyutu.model.UserVoiceCard;

/**
 * On closing a voice card popup, resets all comment paging state.
 */
class VoiceCardDismissListener implements PopupWindow.OnDismissListener {
    final VoiceCardDetailActivity activity;

    @Override // android.widget.PopupWindow.OnDismissListener
    public void onDismiss() {
        AppUtils2.setWindowAlpha(1.0f, this.activity.getWindow());
        VoiceCardDetailActivity.setReplyCard(this.activity, (UserVoiceCard) null);
        // Paging restarts at offset 0 and page 1, so the next card does not continue the previous
        // card's comments.
        this.activity.commentOffset = 0;
        this.activity.commentPage = 1;
        this.activity.commentsLoading = false;
        this.activity.commentsEnd = false;
        this.activity.comments.clear();
        // Notifying after the clear keeps the adapter in step with the emptied list.
        this.activity.commentAdapter.notifyDataSetChanged();
    }

    VoiceCardDismissListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }
}
