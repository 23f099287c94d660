/*
 * Scroll listener that fades in the course detail title as the list scrolls and shows the vertical
 * scrollbar only past the same threshold.
 */
package com.zalnera.waiyutu.activity;

import android.widget.AbsListView;

import cn.zalnera.AppUtils;

class CourseDetailScrollListener implements AbsListView.OnScrollListener {
    final CourseDetailActivity activity;

    CourseDetailScrollListener(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // Alpha rises in steps, and each range includes its upper bound. For example, scrollY 180
        // gives 0.3, 200 gives 0.5, 300 gives 1, and 130 or less gives 0.
        final int scrollY = AppUtils.getListViewScrollY(activity.listView);
        if (scrollY > 130 && scrollY <= 180) {
            activity.titleView.setAlpha(0.3f);
        } else if (scrollY > 180 && scrollY <= 230) {
            activity.titleView.setAlpha(0.5f);
        } else if (scrollY > 230 && scrollY <= 280) {
            activity.titleView.setAlpha(0.8f);
        } else if (scrollY > 280) {
            activity.titleView.setAlpha(1f);
        } else {
            activity.titleView.setAlpha(0f);
        }

        // The scrollbar appears from the same point where the title starts to show.
        activity.listView.setVerticalScrollBarEnabled(scrollY > 130);
    }
}
