/*
 * Dismiss listener for the pay screen popup that stops its loading animation.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

class PayDismissListener implements PopupWindow.OnDismissListener {
    final PayActivity activity;

    PayDismissListener(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        //关闭动画
        if (activity.loadingAnimation != null) {
            activity.loadingAnimation.stop();
        }
    }
}
