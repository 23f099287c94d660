/*
 * Wraps the activity's refreshData in a Runnable, so a course-detail refresh can be posted or
 * scheduled as a task.
 */
package com.zalnera.waiyutu.activity;

class CourseDetailRunnable implements Runnable {
    final CourseDetailActivity activity;

    CourseDetailRunnable(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.refreshData();
    }
}
