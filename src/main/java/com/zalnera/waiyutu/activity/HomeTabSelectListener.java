/*
 * Tab listener for the home screen that keeps the activity's tab indexes in step, refreshes the
 * header, switches the fragment and sets the status bar color. Selecting tab 0 also broadcasts an
 * animation cue to the course fragment. Reselecting the last-selected tab broadcasts a refresh
 * carrying that tab index.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.flyco.tablayout.listener.OnTabSelectListener;

import com.zalnera.waiyutu.utils.CommonUtils;
import helper.CommonHelper;

class HomeTabSelectListener implements OnTabSelectListener {
    final HomeActivity activity;

    HomeTabSelectListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelect(int position) {
        activity.currentTab = position;
        activity.selectedIndex = position;
        // After this block, lastTab always equals the tab just selected, so the next reselect of
        // it takes the refresh branch.
        if (activity.lastTab != activity.currentTab) {
            activity.lastTab = activity.currentTab;
        }

        if (activity.currentTab == 0) {
            Intent intent = CommonHelper.newActionIntent("com.zalnera.waiyutu.COURSE_FRAGMENT_ANIM");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }

        //头部显示信息
        activity.refreshHeader();

        activity.switchFragment(position);
        // Tabs 0 and 1 share one status bar color, and every other tab gets opaque white.
        if (activity.currentTab == 0 || activity.currentTab == 1) {
            CommonUtils.setStatusBarColor2(activity, 0xFFF1F2F3, 0);
        } else {
            CommonUtils.setStatusBarColor2(activity, 0xFFFFFFFF, 0);
        }
    }

    @Override
    public void onTabReselect(int position) {
        // lastTab is sent as the "type" extra so listeners can tell which fragment should refresh.
        if (position == activity.lastTab) {
            Intent intent = CommonHelper.newActionIntent("com.zalnera.waiyutu.FRAGMENT_REFRESH");
            intent.putExtra("type", activity.lastTab);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        } else {
            activity.lastTab = position;
        }
    }
}
