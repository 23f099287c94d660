package com.zalnera.waiyutu.adapter;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

/**
 * Runs once a second while a card plays: adds 1000 ms to the played time and hands it to the
 * adapter's timeHandler (what = 1, "time"), which shows it on the playing row.
 */
class PlayTimerTask extends TimerTask {
    final CardAdapter adapter;

    PlayTimerTask(CardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.playPosition += 1000;
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putLong("time", adapter.playPosition);
        message.setData(bundle);
        adapter.timeHandler.sendMessage(message);
    }
}
