package com.zalnera.waiyutu.activity;

import android.widget.AbsListView;

class VoiceWallScrollListener implements AbsListView.OnScrollListener {
    final VoiceWallActivity.VoiceCardAdapter wall;

    VoiceWallScrollListener(VoiceWallActivity.VoiceCardAdapter wall) {
        this.wall = wall;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        // Loads the next comment page when the bottom row is visible, e.g. 8+6>=14. The hasMore
        // and loading flags gate repeated callbacks.
        if (this.wall.hasMore && !this.wall.loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
            this.wall.loadComments(this.wall.page + 1, 0);
        }
    }
}
