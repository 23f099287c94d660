package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.utils.ViewTouchHelper;

import cn.zalnera.UiUtils;

/**
 * Touch-helper callbacks for FollowReadActivity. Only onConfirm acts.
 */
class FollowReadActionListener implements ViewTouchHelper.ActionListener {
    final FollowReadActivity activity;

    FollowReadActionListener(FollowReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIndexChanged(int currentIndex) {

    }

    @Override
    public void onConfirm() {
        UiUtils.dismissPopup(null);
    }
}
