package com.zalnera.waiyutu.activity;

import android.view.View;
import android.widget.AbsListView;

import cn.zalnera.AppUtils;
import cn.zalnera.AppUtils2;

class VoiceWallScrollListener2 implements AbsListView.OnScrollListener {
    final VoiceWallActivity activity;

    VoiceWallScrollListener2(VoiceWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // While scrolling, the row of the playing card is redrawn. The row is matched by card_id.
        if (!AppUtils.isEmpty(activity.voiceAdapter.playingCardId)
                && (activity.voiceCards != null && activity.voiceCards.size() > 0)) {
            for (int i = 0; i < activity.voiceCards.size(); i++) {
                if (activity.voiceCards.get(i).card_id
                        .equals(activity.voiceAdapter.playingCardId)) {
                    // Only the first matching card is refreshed; the position passed is the list
                    // index plus 3.
                    activity.voiceAdapter.refreshItem(activity.listView, i + 3);
                    break;
                }
            }
        }

        // Back-to-top appears once getListViewScrollY reports 550 or more, and hides below that.
        if (AppUtils2.getListViewScrollY(activity.listView) >= 550) {
            activity.backTopLayout.setVisibility(View.VISIBLE);
            activity.backTopLayout.setAlpha(1);
        } else {
            activity.backTopLayout.setVisibility(View.GONE);
            activity.backTopLayout.setAlpha(0);
        }

        // onScroll fires often. The isLoading check keeps the next page from being requested again
        // while a load is in progress.
        if (activity.hasMore && !activity.isLoading) {
            if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                activity.loadVoiceCards(activity.cardType, activity.lastCardId);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
