/*
 * When the popup this listener is attached to is dismissed, sets the course detail activity's
 * window alpha back to 1.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class CourseDetailPopupDismissListener implements PopupWindow.OnDismissListener {
    final CourseDetailActivity activity;

    CourseDetailPopupDismissListener(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1f, activity.getWindow());
    }
}
