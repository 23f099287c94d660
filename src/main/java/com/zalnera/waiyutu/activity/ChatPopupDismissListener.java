package com.zalnera.waiyutu.activity;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils2;

/**
 * Restores the chat window when a message popup closes.
 */
class ChatPopupDismissListener implements PopupWindow.OnDismissListener {
    final PrivateChatActivity.ChatAdapter.MessageHolder holder;

    ChatPopupDismissListener(PrivateChatActivity.ChatAdapter.MessageHolder messageHolder) {//初始化，传入所有者
        holder = messageHolder;
    }

    @Override
    public void onDismiss() {
        // The chat activity's window is reached through the holder's owner.
        AppUtils2.setWindowAlpha(1f, holder.owner.activity.getWindow());//恢复不透明度
    }
}
