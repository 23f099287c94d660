package com.zalnera.waiyutu.activity;

import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull-to-refresh handler; b does nothing.
 */
class VoiceWallRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
    final VoiceWallActivity activity;

    VoiceWallRefreshListener(VoiceWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void b(PullToRefreshBase<ListView> refreshView) {
    }

    /**
     * Reloads from card "0" instead of lastCardId. Otherwise it stops the refresh indicator.
     * onListRefreshed runs in both cases.
     */
    @Override
    public void a(PullToRefreshBase<ListView> refreshView) {
        if (!activity.isLoading && activity.hasMore) {
            activity.loadVoiceCards(activity.cardType, "0");
        } else {
            VoiceWallActivity.stopRefresh(activity);
        }
        activity.onListRefreshed();
    }
}
