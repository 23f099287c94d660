/*
 * On dismissal of a ChoicestAlbumActivity popup, sets the activity window's alpha back to 1
 * through AppUtils.setWindowAlpha.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class ChoicestDismissListener implements PopupWindow.OnDismissListener {
    final ChoicestAlbumActivity activity;

    ChoicestDismissListener(ChoicestAlbumActivity a) {//初始化，传入所有者
        activity = a;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1f, activity.getWindow());//恢复不透明度
    }
}
