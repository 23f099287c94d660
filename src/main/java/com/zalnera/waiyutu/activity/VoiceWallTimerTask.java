/*
 * On each run, advances the adapter's playPosition by 1000 and sends it as the long "time" in a
 * what=1 message to the adapter's timeHandler.
 */
package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

class VoiceWallTimerTask extends TimerTask {
    final VoiceWallActivity.CardListAdapter owner;

    VoiceWallTimerTask(VoiceWallActivity.CardListAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The step is fixed at 1000 per run. For example, three runs starting from 0 send 3000.
        owner.playPosition += 1000;
        // A new Message and Bundle are built each run, because a Message that has been sent must
        // not be sent again.
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putLong("time", owner.playPosition);
        message.setData(bundle);
        owner.timeHandler.sendMessage(message);
    }
}
