/*
 * Forwards a pull on the course list to the activity's loadCourses with arguments 0 and 1, the
 * reverse of the pair that CourseListRefreshListener sends.
 */
package com.zalnera.waiyutu.activity;

import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

class CourseListLoadMoreListener implements PullToRefreshBase.OnRefreshListener<ListView> {

    final CourseListActivity activity;

    CourseListLoadMoreListener(CourseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        activity.loadCourses(0, 1);
    }

}
