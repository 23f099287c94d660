package com.zalnera.waiyutu.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Touch listener for a chat message view that closes its popup on the first touch while
 * it is showing.
 */
class PopupTouchDismissListener implements View.OnTouchListener {
    final PopupWindow popupWindow;

    PopupTouchDismissListener(PopupWindow popup) {//初始化，传入所有者
        popupWindow = popup;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touch is consumed only when it closes a showing popup. Otherwise it returns false so
        // the view handles it as usual.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }
}
