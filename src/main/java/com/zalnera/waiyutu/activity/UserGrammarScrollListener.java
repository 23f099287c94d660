/*
 * Pages in more grammar entries. Once the list's last row is visible, more data exists and no load
 * is running, it requests page loadedPage + 1.
 */
package com.zalnera.waiyutu.activity;

import android.widget.AbsListView;

class UserGrammarScrollListener implements AbsListView.OnScrollListener {
    final UserGrammarActivity activity;

    UserGrammarScrollListener(UserGrammarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        // For example, with 12 + 8 >= 20 the request fires; the loading flag blocks repeats while
        // scroll events keep arriving.
        if (this.activity.hasMore && !this.activity.loading && firstVisibleItem + visibleItemCount
                >= totalItemCount) {
            this.activity.loadGrammarPage(this.activity.loadedPage + 1);
        }
    }
}
