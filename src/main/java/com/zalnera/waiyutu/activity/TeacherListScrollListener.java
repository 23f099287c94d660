/*
 * Loads the next page of teachers when the list is scrolled to its end.
 */
package com.zalnera.waiyutu.activity;

import android.widget.AbsListView;

class TeacherListScrollListener implements AbsListView.OnScrollListener {
    final TeacherListActivity activity;

    @Override // android.widget.AbsListView.OnScrollListener
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    TeacherListScrollListener(TeacherListActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The end is on screen when firstVisibleItem + visibleItemCount reaches totalItemCount,
        // for example 10 + 10 >= 20. hasMore and loading stop repeat requests while one is pending
        // or after the last page.
        if (this.activity.hasMore && !this.activity.loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
            this.activity.loadTeachers(this.activity.loadedPage + 1);
        }
    }
}
