/*
 * Timer task that adds 1000 to the activity's elapsed counter on each run and passes the new total
 * to the activity's timerHandler.
 */
package com.zalnera.waiyutu.activity;

import android.os.Bundle;
import android.os.Message;

import java.util.TimerTask;

class VoiceCardTimerTask extends TimerTask {
    final VoiceCardDetailActivity activity;

    VoiceCardTimerTask(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.elapsed += 1000;
        // A message with what 1 and the total under "time" lets the handler update on its own
        // thread instead of the timer thread.
        final Message msg = new Message();
        msg.what = 1;
        final Bundle bundle = new Bundle();
        bundle.putLong("time", activity.elapsed);
        msg.setData(bundle);
        activity.timerHandler.sendMessage(msg);
    }
}
