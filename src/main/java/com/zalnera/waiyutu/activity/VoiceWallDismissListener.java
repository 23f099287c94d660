/*
 * When a popup window is dismissed, rotates both VoiceWallActivity arrows from -180 back to 0
 * degrees over 500 ms around their own centers. Each arrow keeps its final angle once the
 * animation ends.
 */
package com.zalnera.waiyutu.activity;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;

class VoiceWallDismissListener implements PopupWindow.OnDismissListener {
    final VoiceWallActivity activity;
    @Override
    public void onDismiss() {
        Animation anim = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF,
                (float)0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        anim.setFillAfter(true);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setFillAfter(true);
        activity.arrowTop.startAnimation(anim);
        // One Animation object drives both views, so they turn in step.
        activity.arrowHeader.startAnimation(anim);
    }

    VoiceWallDismissListener(VoiceWallActivity act) {
        activity = act;
    }
}
