/*
 * On every scroll of the choicest-album list, finds the row whose card the adapter is playing and
 * hands its index to the adapter's off-screen pause check. It then requests the next page from
 * lastTime once the last row is visible.
 */
package com.zalnera.waiyutu.activity;

import android.widget.AbsListView;

import com.zalnera.waiyutu.model.UserVoiceCard;

import cn.zalnera.AppUtils;

class ChoicestAlbumScrollListener implements AbsListView.OnScrollListener {
    final ChoicestAlbumActivity activity;

    ChoicestAlbumScrollListener(ChoicestAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        // pause the playing card once its row has scrolled off screen
        if (!AppUtils.isEmpty(this.activity.adapter.playingCardId)) {
            if (null != this.activity.items && this.activity.items.size() > 0) {
                // This is a linear search by card_id that stops at the first match; a playing id
                // missing from items triggers nothing.
                for (int i = 0; i < this.activity.items.size(); i++) {
                    if (((UserVoiceCard) this.activity.items.get(i)).card_id.equals(this.activity.adapter
                            .playingCardId)) {
                        this.activity.adapter.pauseIfOffscreen(this.activity.listView, i, 0);
                        break;
                    }
                }
            }
        }
        // The hasMore and loading flags gate repeated calls while the bottom stays visible. For
        // example, 10 + 5 >= 15 triggers loadCards.
        if (this.activity.hasMore && !this.activity.loading && firstVisibleItem + visibleItemCount
                >= totalItemCount) {
            this.activity.loadCards(this.activity.lastTime);
        }
    }
}
