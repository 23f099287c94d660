/*
 * Redraws the playing card's waveform at the current playback fraction, then re-posts the
 * activity's progressRunnable 10 ms later. This forms a loop that lasts until the runnable is
 * removed from the handler, which PlayerStateListener does when playback ends. Each pass replaces
 * the row's wave view with a new one.
 */
package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.views.AudioWaveView;

final class WaveformRefreshTask
    implements Runnable {

    final PlayerStateListener this$1;

    @Override
    public final void run() {
        VoiceWallActivity.CardListAdapter.CardClickListener clickListener = this$1.clickListener;
        clickListener.holder.waveLayout.removeAllViews();
        AudioWaveView audiowaveview = new AudioWaveView(clickListener.getParentAdapter().context);
        VoiceWallActivity.CardListAdapter cardlistadapter = clickListener.getParentAdapter();
        cardlistadapter.waveformList = clickListener.card.waveform_arr;
        // Fraction = position in ms / (duration × 1000). For example, 15000 ms into a card with
        // duration "30" gives 0.5.
        audiowaveview.addData(cardlistadapter.waveformList, (float) cardlistadapter.activity.player.getCurrentPosition() / (Float.valueOf(clickListener.card.duration).floatValue() * 1000F));
        clickListener.holder.waveLayout.addView(audiowaveview);
        // Redraw again shortly to follow the playback position
        cardlistadapter.activity.handler.postDelayed(cardlistadapter.activity.progressRunnable, 10L);
    }

    WaveformRefreshTask(PlayerStateListener listener) {
        this$1 = listener;
    }
}
