/*
 * Runnable that, when run, finishes the activity held by a
 * VoiceCardDetailActivity.CardDetailCallback.
 */
package com.zalnera.waiyutu.activity;

class FinishActivityRunnable2 implements Runnable {
    final VoiceCardDetailActivity.CardDetailCallback holder;

    FinishActivityRunnable2(VoiceCardDetailActivity.CardDetailCallback callback) {//初始化，传入所有者
        holder = callback;
    }

    @Override
    public void run() {
        holder.activity.finish();
    }
}
