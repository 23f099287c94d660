/*
 * Touch listener that setupPopup attaches to the gem popup's content view. A touch while the popup
 * is showing dismisses it and consumes the event; otherwise the touch passes on.
 */
package com.zalnera.waiyutu.course;

import android.view.MotionEvent;
import android.view.View;

class PopupTouchDismisser implements View.OnTouchListener{
    final AlbumHomeFragment host;

    PopupTouchDismisser(final AlbumHomeFragment album) {
        host = album;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (host.popupWindow != null && host.popupWindow.isShowing()) {
            host.popupWindow.dismiss();
            return true;
        }
        return false;
    }
}
