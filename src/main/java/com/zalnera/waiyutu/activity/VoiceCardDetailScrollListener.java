/*
 * Loads the next translation page, page + 1, when the last row of the voice-card detail list is
 * visible.
 */
package com.zalnera.waiyutu.activity;

import android.widget.AbsListView;

class VoiceCardDetailScrollListener implements AbsListView.OnScrollListener {
    final VoiceCardDetailActivity activity;

    VoiceCardDetailScrollListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        // For example, 5 + 5 >= 10 fires. hasMore and loading stop repeat requests while the
        // bottom stays in view.
        if (this.activity.hasMore && !this.activity.loading && (firstVisibleItem + visibleItemCount >=
                totalItemCount)) {
            this.activity.loadTranslations(this.activity.page + 1);
        }
    }
}
