package com.zalnera.waiyutu.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a chat message view that closes the holder's popup on the first touch while
 * it is showing.
 */
class PopupTouchDismissListener implements View.OnTouchListener {
    final PrivateChatActivity.ChatAdapter.MessageHolder owner;

    PopupTouchDismissListener(PrivateChatActivity.ChatAdapter.MessageHolder holder) {//初始化，传入所有者
        owner = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touch is consumed only when it closes a showing popup. Otherwise it returns false so
        // the view handles it as usual.
        if (owner.popupWindow != null && owner.popupWindow.isShowing()) {
            owner.popupWindow.dismiss();
            return true;
        }
        return false;
    }
}
