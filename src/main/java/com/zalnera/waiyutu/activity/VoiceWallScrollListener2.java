/*
 * On every scroll of the voice wall list, does three things in order. First it passes the playing
 * card's position to cardAdapter.setPauseForScroll. Next it shows or hides the fixed top bar by
 * scroll offset. Last it loads more cards for the selected tab from lastId once the end of the
 * list is visible. Loading happens only while refreshing is true and loading is false.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.widget.AbsListView;

import com.zalnera.waiyutu.model.UserVoiceCard;

import cn.zalnera.AppUtils;

class VoiceWallScrollListener2 implements AbsListView.OnScrollListener {
    final VoiceWallActivity activity;

    VoiceWallScrollListener2(VoiceWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!AppUtils.isEmpty(activity.cardAdapter.playingCardId)
                && (activity.cards != null && activity.cards.size() > 0)) {
            // Scans the cards for the one whose card_id equals playingCardId. The position passed
            // is its index plus 3, and the first match ends the search.
            for (int i = 0; i < activity.cards.size(); i++) {
                if (((UserVoiceCard) activity.cards.get(i)).card_id
                        .equals(activity.cardAdapter.playingCardId)) {
                    activity.cardAdapter.setPauseForScroll(activity.listView, i + 3);
                    break;
                }
            }
        }

        // The fixed top bar appears once getListViewScrollY reports 550 or more, and hides below
        // that, where the list's own header shows the same title and counts.
        if (AppUtils.getListViewScrollY(activity.listView) >= 550) {
            activity.rootLayout.setVisibility(View.VISIBLE);
            activity.rootLayout.setAlpha(1);
        } else {
            activity.rootLayout.setVisibility(View.GONE);
            activity.rootLayout.setAlpha(0);
        }

        if (activity.refreshing && !activity.loading) {
            // True once the visible range reaches the end. For example, first item 7 plus 5
            // visible is 12, which meets a total of 12.
            if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                activity.loadCards(activity.selectedTab, activity.lastId);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
