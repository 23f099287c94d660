package com.zalnera.waiyutu.activity;

import android.view.View;

import cn.zalnera.ViewUtils;

class VoiceWallClickListener implements View.OnClickListener {

    final VoiceWallActivity activity;

    VoiceWallClickListener(VoiceWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Any click on this view closes the activity's popup window.
        ViewUtils.dismissPopup(activity.popupWindow);
    }
}
