/*
 * Adjusts the poster background according to the activity's currentType. Type 0 shows the
 * background and sizes it from the content text height, type 1 hides it, and other values change
 * nothing.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.ViewGroup;

import cn.zalnera.AppUtils;

class PosterLayoutRunnable implements Runnable {
    final PosterActivity activity;

    PosterLayoutRunnable(PosterActivity activity1) {
        activity = activity1;
    }

    @Override
    public void run() {
        if (activity.currentType == 0) {
            activity.backgroundView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = activity.backgroundView.getLayoutParams();
            // The background is 30 dp shorter than the content text, so this must run after the
            // text has been laid out and has a height.
            layoutParams.height = activity.contentText.getHeight() - AppUtils.dpToPx(activity, 30F);
            activity.backgroundView.setLayoutParams(layoutParams);
        } else if (activity.currentType == 1) {
            activity.backgroundView.setVisibility(View.GONE);
        }
    }
}
