/*
 * Hides the backup-record activity's player layout on every scroll-state change of the list,
 * whether a drag starts, a fling settles or scrolling stops.
 */
package com.zalnera.waiyutu.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class BackupRecordScrollListener extends RecyclerView.OnScrollListener {
    final BackupRecordActivity activity;

    BackupRecordScrollListener(BackupRecordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        this.activity.playerLayout.setVisibility(View.GONE);
    }
}
