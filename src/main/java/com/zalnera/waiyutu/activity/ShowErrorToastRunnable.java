/*
 * Runnable that shows the str_save_picture_fail message in a red sneaker on the activity held by
 * an OriginalPhotoActivity.SaveCallback.
 */
package com.zalnera.waiyutu.activity;

import android.app.Activity;

import com.zalnera.waiyutu.R;

import cn.zalnera.AppUtils;

class ShowErrorToastRunnable implements Runnable {
    final OriginalPhotoActivity.SaveCallback holder;

    ShowErrorToastRunnable(OriginalPhotoActivity.SaveCallback callback) {//初始化，传入所有者
        holder = callback;
    }

    public void run() {
        // The activity is read from the callback when the runnable runs, not when it is created.
        final Activity activity = holder.activity;
        AppUtils.showSneaker(activity, activity.getString(R.string.str_save_picture_fail), R.color.colorRed);
    }
}
