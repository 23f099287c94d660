/*
 * Bridges FollowReadActivity's touch helper to AppUtils, calling dismissPopup with a null argument
 * on every touch event.
 */
package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.utils.ViewTouchHelper;

import cn.zalnera.AppUtils;

/**
 * Touch-helper callbacks for FollowReadActivity. Only onTouched acts.
 */
class FollowReadActionListener implements ViewTouchHelper.ActionListener {
    final FollowReadActivity activity;

    FollowReadActionListener(FollowReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(int action) {

    }

    @Override
    public void onTouched() {
        AppUtils.dismissPopup(null);
    }
}
