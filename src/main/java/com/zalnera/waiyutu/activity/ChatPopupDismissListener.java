/*
 * On dismissal of a PrivateChatActivity popup, sets the activity window's alpha back to 1 through
 * AppUtils.setWindowAlpha.
 */
package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

class ChatPopupDismissListener implements PopupWindow.OnDismissListener {
    final PrivateChatActivity activity;

    ChatPopupDismissListener(PrivateChatActivity chatActivity) {//初始化，传入所有者
        activity = chatActivity;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1f, activity.getWindow());//恢复不透明度
    }
}
