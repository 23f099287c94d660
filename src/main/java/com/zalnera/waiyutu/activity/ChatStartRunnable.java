package com.zalnera.waiyutu.activity;

class ChatStartRunnable implements Runnable {
    final PrivateChatActivity.ChatAdapter.MessageHolder holder;

    ChatStartRunnable(PrivateChatActivity.ChatAdapter.MessageHolder messageHolder) {//初始化，传入所有者
        holder = messageHolder;
    }

    public void run() {
        // The run is skipped when the holder has no animation.
        if (holder.animation != null) {
            holder.animation.start();
        }
    }
}
