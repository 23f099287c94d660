/*
 * Closes the activity's popup on any touch of the view this listener is set on.
 */
package com.zalnera.waiyutu.activity;

import android.view.MotionEvent;
import android.view.View;

class CourseDetailPopupDismissTouchListener implements View.OnTouchListener {
    final CourseDetailActivity activity;

    CourseDetailPopupDismissTouchListener(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true to consume the touch only when a showing popup was dismissed. Otherwise it
        // returns false, so the view handles the touch normally.
        if (activity.popupWindow != null && activity.popupWindow.isShowing()) {
            activity.popupWindow.dismiss();
            return true;
        }
        return false;
    }
}
