/*
 * Runnable that shows a Sneaker banner on PrivateChatActivity saying private chat is blocked until
 * the current user's block end time. The banner hides itself and uses the text color for its
 * title, message and icon.
 */
package com.zalnera.waiyutu.activity;

import com.irozon.sneaker.Sneaker;
import com.zalnera.waiyutu.R;

class PrivateChatBannedNotice implements Runnable {
    final PrivateChatActivity activity;
    @Override
    public void run() {
        Sneaker.with(activity)
                .setTitle(activity.getString(R.string.privateChat), R.color.colorText)
                .setMessage("你的私聊功能被禁止到" + activity.currentUser.getBlock_end(), R.color.colorText)
                .autoHide(true)
                .setIcon(R.drawable.minus_write, R.color.colorText, false)
                .sneak(2131034192);
    }

    PrivateChatBannedNotice(PrivateChatActivity act) {
        activity = act;
    }
}
