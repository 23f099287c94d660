/*
 * Closes the achievement screen's popup when a touch arrives while it is showing, and consumes
 * that touch; otherwise it does nothing.
 */
package com.zalnera.waiyutu.activity;

import android.view.MotionEvent;
import android.view.View;

class AchievementTouchListener implements View.OnTouchListener {
    final MyAchievementActivity activity;

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.activity.popupWindow == null || !this.activity.popupWindow.isShowing()) {
            return false;
        }
        // Returning true marks this touch as handled, so it only closes the popup.
        this.activity.popupWindow.dismiss();
        return true;
    }

    AchievementTouchListener(MyAchievementActivity activity) {
        this.activity = activity;
    }
}
