package com.zalnera.waiyutu.activity;

import android.os.Handler;

import com.google.android.exoplayer2.Player;
import com.zalnera.waiyutu.views.AudioWaveView;

import util.StringUtils;

/**
 * Listens to the player for one card click. It updates that card's play button, timer, time text
 * and waveform as the playback state changes.
 */
final class PlayerStateListener implements Player.EventListener {

    final VoiceWallActivity.CardListAdapter.CardClickListener clickListener;

    @Override
    public final void onPlayerStateChanged(boolean flag, int i) {
        switch (i) {
            case 3: // STATE_READY
                // An empty playing card id, or a different one, restarts play time at 0. The same
                // card keeps its stored time.
                if (StringUtils.isEmpty(VoiceWallActivity.CardListAdapter.getPlayingCardId(clickListener.adapter)) || !VoiceWallActivity.CardListAdapter.getPlayingCardId(clickListener.adapter).equals(VoiceWallActivity.CardListAdapter.CardClickListener.getCard(clickListener).card_id)) {
                    VoiceWallActivity.CardListAdapter.setPlayTime(clickListener.adapter, 0L);
                } else {
                    VoiceWallActivity.CardListAdapter.setPlayTime(clickListener.adapter, VoiceWallActivity.CardListAdapter.getPlayTime(clickListener.adapter));
                }
                // The flag is playWhenReady, so the one-second timer starts only when playback
                // will run.
                if (flag) {
                    VoiceWallActivity.CardListAdapter.startTimer(clickListener.adapter);
                    // The first tick comes after 1000 ms and then every 1000 ms, and only if both
                    // the task and the scheduler exist.
                    if (VoiceWallActivity.CardListAdapter.getTimerTask(clickListener.adapter) != null && VoiceWallActivity.CardListAdapter.getScheduler(clickListener.adapter) != null)
                        VoiceWallActivity.CardListAdapter.getScheduler(clickListener.adapter).schedule(VoiceWallActivity.CardListAdapter.getTimerTask(clickListener.adapter), 1000L, 1000L);
                }
                // The handler is made on first need and binds to the current thread's looper.
                if (VoiceWallActivity.getHandler(clickListener.adapter.activity) == null)
                    VoiceWallActivity.setHandler(clickListener.adapter.activity, new Handler());
                // While the waveform isn't ready, the task is stored as the progress runnable so
                // STATE_ENDED can remove it. It is then posted at once.
                if (!VoiceWallActivity.CardListAdapter.isWaveReady(clickListener.adapter)) {
                    Handler handler = VoiceWallActivity.getHandler(clickListener.adapter.activity);
                    VoiceWallActivity activity = clickListener.adapter.activity;
                    WaveformRefreshTask task = new WaveformRefreshTask(this);
                    VoiceWallActivity.setProgressRunnable(activity, task);
                    handler.post(task);
                    break;
                } else {
                    // Otherwise only the play button image is reset.
                    VoiceWallActivity.CardListAdapter.CardHolder.playButton(VoiceWallActivity.CardListAdapter.CardClickListener.getHolder(clickListener)).setImageResource(0x7f0700a0);
                    break;
                }

            case 1: // STATE_IDLE
                // "-1" replaces the playing card id, so a later STATE_READY for a card with a
                // different id restarts play time at 0.
                VoiceWallActivity.CardListAdapter.setPlayingCardId(clickListener.adapter, "-1");
                VoiceWallActivity.CardListAdapter.CardHolder.playButton(VoiceWallActivity.CardListAdapter.CardClickListener.getHolder(clickListener)).setImageResource(0x7f0700a0);
                break;

            case 4: // STATE_ENDED
                // End of playback resets the time, stops the progress redraws, shows zero time,
                // pauses, and draws the waveform at position 0.
                VoiceWallActivity.CardListAdapter.setPlayTime(clickListener.adapter, 0L);
                if (VoiceWallActivity.getProgressRunnable(clickListener.adapter.activity) != null && VoiceWallActivity.getHandler(clickListener.adapter.activity) != null)
                    VoiceWallActivity.getHandler(clickListener.adapter.activity).removeCallbacks(VoiceWallActivity.getProgressRunnable(clickListener.adapter.activity));
                VoiceWallActivity.CardListAdapter.CardHolder.timeText(VoiceWallActivity.CardListAdapter.CardClickListener.getHolder(clickListener)).setText((new StringBuilder()).append(androidx.core.view.v_2.b0(Long.valueOf(0L))).append("/").toString());
                VoiceWallActivity.CardListAdapter.CardHolder.playButton(VoiceWallActivity.CardListAdapter.CardClickListener.getHolder(clickListener)).setImageResource(0x7f0700a0);
                // Clearing playWhenReady leaves the player paused at the end.
                VoiceWallActivity.getPlayer(clickListener.adapter.activity).setPlayWhenReady(false);
                VoiceWallActivity.CardListAdapter.CardClickListener.getCard(clickListener).play_time = 0L;
                VoiceWallActivity.CardListAdapter.CardHolder.waveContainer(VoiceWallActivity.CardListAdapter.CardClickListener.getHolder(clickListener)).removeAllViews();
                AudioWaveView audiowaveview = new AudioWaveView(VoiceWallActivity.CardListAdapter.getContext(clickListener.adapter));
                VoiceWallActivity.CardListAdapter cardlistadapter = clickListener.adapter;
                VoiceWallActivity.CardListAdapter.setWaveform(cardlistadapter, VoiceWallActivity.CardListAdapter.getCurrentCard(cardlistadapter).waveform_arr);
                audiowaveview.addData(VoiceWallActivity.CardListAdapter.getWaveData(clickListener.adapter), 0.0F);
                VoiceWallActivity.CardListAdapter.CardHolder.waveContainer(VoiceWallActivity.CardListAdapter.CardClickListener.getHolder(clickListener)).addView(audiowaveview);
                break;
        }
    }

    @Override
    public final void onSeekProcessed() {
    }

    PlayerStateListener(VoiceWallActivity.CardListAdapter.CardClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
