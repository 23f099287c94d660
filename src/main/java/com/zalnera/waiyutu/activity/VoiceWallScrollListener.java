package com.zalnera.waiyutu.activity;

import android.widget.AbsListView;

class VoiceWallScrollListener implements AbsListView.OnScrollListener {
    final VoiceWallActivity.CardListAdapter wall;

    VoiceWallScrollListener(VoiceWallActivity.CardListAdapter wall) {
        this.wall = wall;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        // Loads the next translation page when the bottom row is visible, e.g. 8+6>=14. The
        // loadingTranslations (more may follow) and loadingMore flags gate repeated callbacks.
        if (this.wall.loadingTranslations && !this.wall.loadingMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
            this.wall.loadTranslations(this.wall.loadedPage + 1, 0);
        }
    }
}
