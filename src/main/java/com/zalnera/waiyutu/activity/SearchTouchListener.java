/*
 * Closes the search activity's popup on any touch of the watched view.
 */
package com.zalnera.waiyutu.activity;

import android.view.MotionEvent;
import android.view.View;

import cn.zalnera.AppUtils;

class SearchTouchListener implements View.OnTouchListener {

    final SearchWordActivity activity;

    SearchTouchListener(SearchWordActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppUtils.dismissPopup(activity.popupWindow);
        // Returning false leaves the touch unconsumed, so the view's normal touch handling still
        // runs.
        return false;
    }
}
