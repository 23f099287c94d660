package com.zalnera.waiyutu.adapter;

import android.widget.AbsListView;

/**
 * Loads the next page of translations once the list's last row shows, while more are expected
 * and no load is running.
 */
class ListScrollListener implements AbsListView.OnScrollListener {
    final CardAdapter adapter;

    ListScrollListener(CardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter.hasMore && !adapter.loadingTranslations && firstVisibleItem + visibleItemCount >= totalItemCount) {
            adapter.loadTranslations(adapter.loadedPage + 1);
        }
    }
}
