package com.zalnera.waiyutu.activity;

import android.os.Handler;
import android.widget.ListView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;

class NotificationRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
    final NotificationActivity activity;

    NotificationRefreshListener(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // new Handler() binds to the calling thread's looper. The reload, notify and onRefreshComplete() call
        // therefore run on that thread 300 ms later, in that order.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.loadData();
                activity.adapter.notifyDataSetChanged();
                activity.refreshListView.onRefreshComplete();
            }
        }, 300);
    }
}
