/*
 * Touch listener for WordDetailActivity that dismisses an open reward popup and consumes that
 * touch. When no popup is showing it returns false, so the view handles the touch normally.
 */
package com.zalnera.waiyutu.activity;

import android.view.MotionEvent;
import android.view.View;

class WordDetailTouchListener implements View.OnTouchListener {
    final WordDetailActivity activity;
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (activity.rewardPopup != null && activity.rewardPopup.isShowing()) {
            activity.rewardPopup.dismiss();
            return true;
        } else {
            return false;
        }
    }

    WordDetailTouchListener(WordDetailActivity act) {
        activity = act;
    }
}
