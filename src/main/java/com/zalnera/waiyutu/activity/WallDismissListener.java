package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class WallDismissListener implements PopupWindow.OnDismissListener {
    final VoiceWallActivity.CardListAdapter wall;

    WallDismissListener(VoiceWallActivity.CardListAdapter wall) {
        this.wall = wall;
    }

    /**
     * Restores full window opacity and drops the popup reference. It also resets paging and
     * empties the translation list, so the next open starts fresh.
     */
    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1f, this.wall.getActivity().getWindow());
        this.wall.getActivity().translationPopup = null;

        this.wall.loadedPage = 0;
        this.wall.nextPage = 1;
        this.wall.loadingMore = false;
        this.wall.loadingTranslations = false;
        this.wall.translations.clear();
        this.wall.translationAdapter.notifyDataSetChanged();
    }
}
