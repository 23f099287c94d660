/*
 * On every touch, dismisses WordDetailActivity's input popup through AppUtils. It returns false,
 * so the event is not consumed and normal touch handling continues.
 */
package com.zalnera.waiyutu.activity;

import android.view.MotionEvent;
import android.view.View;

import cn.zalnera.AppUtils;

class WordTouchListener implements View.OnTouchListener {
    final WordDetailActivity activity;

    WordTouchListener(WordDetailActivity activity1) {
        activity = activity1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        AppUtils.dismissPopup(activity.inputPopup);
        return false;
    }
}
