package com.zalnera.waiyutu.activity;

import android.view.View;

import cn.zalnera.AppUtils;

class VoiceWallClickListener implements View.OnClickListener {

    final VoiceWallActivity activity;

    VoiceWallClickListener(VoiceWallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Any click on this view closes the activity's type picker popup.
        AppUtils.dismissPopup(activity.typePopup);
    }
}
