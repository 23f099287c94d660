package com.zalnera.waiyutu.activity;

import com.zalnera.waiyutu.views.AudioWaveView;

/**
 * Redraws the current card's waveform at the player's position, then posts the activity's progress
 * runnable again.
 */
final class WaveformRefreshTask
    implements Runnable {

    final PlayerStateListener this$1;

    @Override
    public final void run() {
        // The old view is removed first so that each redraw shows only one waveform.
        VoiceWallActivity.CardListAdapter.CardHolder.waveContainer(VoiceWallActivity.CardListAdapter.getHolder(this$1.clickListener.adapter)).removeAllViews();
        AudioWaveView audiowaveview = new AudioWaveView(VoiceWallActivity.CardListAdapter.getContext(this$1.clickListener.adapter));
        VoiceWallActivity.CardListAdapter cardlistadapter = this$1.clickListener.adapter;
        VoiceWallActivity.CardListAdapter.setWaveform(cardlistadapter, VoiceWallActivity.CardListAdapter.getCurrentCard(cardlistadapter).waveform_arr);
        // Progress is the position in ms over the duration in seconds times 1000. For example,
        // 1500 ms into a card of "3" seconds gives 0.5.
        audiowaveview.addData(VoiceWallActivity.CardListAdapter.getWaveData(this$1.clickListener.adapter), (float)VoiceWallActivity.getPlayer(this$1.clickListener.adapter.activity).getCurrentPosition() / (Float.valueOf(VoiceWallActivity.CardListAdapter.getCurrentCard(this$1.clickListener.adapter).duration).floatValue() * 1000F));
        VoiceWallActivity.CardListAdapter.CardHolder.waveContainer(VoiceWallActivity.CardListAdapter.CardClickListener.getHolder(this$1.clickListener)).addView(audiowaveview);
        // Redraw again shortly to follow the playback position
        VoiceWallActivity.getHandler(this$1.clickListener.adapter.activity).postDelayed(VoiceWallActivity.getProgressRunnable(this$1.clickListener.adapter.activity), 10L);
    }

    WaveformRefreshTask(PlayerStateListener listener) {
        this$1 = listener;
    }
}
