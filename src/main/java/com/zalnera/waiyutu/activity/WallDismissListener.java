package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.UiUtils;

class WallDismissListener implements PopupWindow.OnDismissListener {
    final VoiceWallActivity.VoiceCardAdapter wall;

    WallDismissListener(VoiceWallActivity.VoiceCardAdapter wall) {
        this.wall = wall;
    }

    /**
     * Restores full window opacity and drops the popup reference. It also resets paging and
     * empties the comment list, so the next open starts fresh.
     */
    @Override
    public void onDismiss() {
        UiUtils.setWindowAlpha(1f, this.wall.outer.getWindow());
        this.wall.outer.popupWindow = null;

        this.wall.page = 0;
        this.wall.loadState = 1;
        this.wall.loading = false;
        this.wall.hasMore = false;
        this.wall.comments.clear();
        this.wall.commentAdapter.notifyDataSetChanged();
    }
}
