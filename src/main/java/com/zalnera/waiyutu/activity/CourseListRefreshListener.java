/*
 * Forwards a pull on the course list to the activity's loadCourses with arguments 1 and 0, the
 * reverse of the pair that CourseListLoadMoreListener sends.
 */
package com.zalnera.waiyutu.activity;

import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

class CourseListRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

    final CourseListActivity activity;

    CourseListRefreshListener(CourseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.loadCourses(1, 0);
    }
}
