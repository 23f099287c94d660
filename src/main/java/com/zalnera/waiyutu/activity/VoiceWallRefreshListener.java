package com.zalnera.waiyutu.activity;

import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh handler; a pull-up does nothing.
 */
class VoiceWallRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
    final VoiceWallActivity activity;

    VoiceWallRefreshListener(VoiceWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    /**
     * Reloads from card "0" instead of lastId. Otherwise it stops the refresh indicator.
     * The draft counts are redrawn in both cases.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (!activity.loading && activity.refreshing) {
            activity.loadCards(activity.selectedTab, "0");
        } else {
            activity.postRefreshComplete();
        }
        activity.refreshDraftCounts();
    }
}
