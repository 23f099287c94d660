/*
 * On every scroll change, calls AppUtils.hideKeyboard for both the content and source edit fields
 * of VoiceCardActivity, ignoring the x and y offsets.
 */
package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.views.OnScrollChangedListener;

import cn.zalnera.AppUtils;

class VoiceCardScrollListener implements OnScrollChangedListener {
    final VoiceCardActivity activity;

    VoiceCardScrollListener(VoiceCardActivity activity1) {
        activity = activity1;
    }

    @Override
    public void onScrollChanged(int x, int y) {
        AppUtils.hideKeyboard(activity, activity.contentEdit);
        AppUtils.hideKeyboard(activity, activity.sourceEdit);
    }
}
