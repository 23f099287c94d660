/*
 * When run, reaches the course list activity through the callback's outer field and calls
 * refreshData on its course adapter.
 */
package com.zalnera.waiyutu.activity;

class CourseListAdapterRefreshRunnable implements Runnable {
    final CourseListActivity.CourseListCallback adapterHolder;

    CourseListAdapterRefreshRunnable(CourseListActivity.CourseListCallback adapterHolder) {
        this.adapterHolder = adapterHolder;
    }

    @Override
    public void run() {
        adapterHolder.outer.courseAdapter.refreshData();
    }
}
