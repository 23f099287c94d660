/*
 * Dismiss listener for a WordBookFragment popup: on close it stops the fragment's dictAnimation if
 * one exists and sets the activity window's alpha back to fully opaque.
 */
package com.zalnera.waiyutu.course;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class PopupDismissListener implements PopupWindow.OnDismissListener{

    final WordBookFragment fragment;

    PopupDismissListener(final WordBookFragment wordBookFragment) {
        fragment = wordBookFragment;
    }

    @Override
    public void onDismiss() {
        if (fragment.dictAnimation != null) {
            fragment.dictAnimation.stop();
        }
        AppUtils.setWindowAlpha(1.0f, fragment.getActivity().getWindow());
    }
}
