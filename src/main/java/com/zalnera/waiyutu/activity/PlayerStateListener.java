/*
 * Reacts to ExoPlayer state changes for one voice card and drives that card's row in the
 * voice-wall list. When ready, it sets the adapter's playPosition to the card's saved play_time if
 * that card is the one marked as playing. It starts the progress timer while playback is requested
 * and starts a repeating waveform redraw unless playback was auto-paused. Idle clears the playing
 * card id. Ended resets the position, time text, play icon and waveform to zero. Shared state
 * lives on the adapter (playing id, position, timer) and on the activity (handler, progress
 * runnable, player).
 */
package com.zalnera.waiyutu.activity;

import android.os.Handler;

import com.google.android.exoplayer2.Player;
import com.zalnera.waiyutu.views.AudioWaveView;

import com.zalnera.waiyutu.utils.CommonUtils;

import util.StringUtils;

final class PlayerStateListener implements Player.EventListener {

    /**
     * Row click listener that gives access to the card, its view holder and the owning adapter.
     */
    final VoiceWallActivity.CardListAdapter.CardClickListener clickListener;

    @Override
    public final void onPlayerStateChanged(boolean flag, int i) {
        // Other player states, such as buffering, do nothing.
        switch (i) {
            case 3: // STATE_READY
                // The saved position is kept only when this same card is still marked as playing.
                // For example, a playingCardId of "12" with card "12" keeps play_time, while card
                // "13" or an empty id gives 0.
                if (StringUtils.isEmpty(clickListener.getParentAdapter().playingCardId) || !clickListener.getParentAdapter().playingCardId.equals(clickListener.card.card_id)) {
                    clickListener.getParentAdapter().playPosition = 0L;
                } else {
                    clickListener.getParentAdapter().playPosition = clickListener.card.play_time;
                }
                // flag is playWhenReady, so the progress timer starts only when playback is
                // actually requested.
                if (flag) {
                    clickListener.getParentAdapter().startProgressTimer();
                    // The task first runs after one second and then every second, and it is
                    // scheduled only if both the task and the timer exist.
                    if (clickListener.getParentAdapter().progressTask != null && clickListener.getParentAdapter().progressTimer != null)
                        clickListener.getParentAdapter().progressTimer.schedule(clickListener.getParentAdapter().progressTask, 1000L, 1000L);
                }
                // Created lazily; a new Handler binds to the looper of the thread that delivers
                // this callback.
                if (clickListener.getParentAdapter().activity.handler == null)
                    clickListener.getParentAdapter().activity.handler = new Handler();
                if (!clickListener.getParentAdapter().autoPaused) {
                    Handler handler = clickListener.getParentAdapter().activity.handler;
                    VoiceWallActivity activity = clickListener.getParentAdapter().activity;
                    WaveformRefreshTask task = new WaveformRefreshTask(this);
                    // Kept on the activity so the task can re-post itself and the ended state can
                    // remove it.
                    activity.progressRunnable = task;
                    handler.post(task);
                    break;
                } else {
                    // When auto-paused, no redraw loop is started and the icon is set to the same
                    // image used on idle and on end.
                    clickListener.holder.playIcon.setImageResource(0x7f0700a0);
                    break;
                }

            case 1: // STATE_IDLE
                // Resets the playing card id to "-1", which the ready branch then compares with
                // the card id.
                clickListener.getParentAdapter().playingCardId = "-1";
                clickListener.holder.playIcon.setImageResource(0x7f0700a0);
                break;

            case 4: // STATE_ENDED
                clickListener.getParentAdapter().playPosition = 0L;
                // Stops the waveform redraw loop before a still waveform is drawn at zero.
                if (clickListener.getParentAdapter().activity.progressRunnable != null && clickListener.getParentAdapter().activity.handler != null)
                    clickListener.getParentAdapter().activity.handler.removeCallbacks(clickListener.getParentAdapter().activity.progressRunnable);
                // Writes only the elapsed part, 0 followed by a slash.
                clickListener.holder.playTimeView.setText((new StringBuilder()).append(CommonUtils.formatMediaTime(Long.valueOf(0L))).append("/").toString());
                clickListener.holder.playIcon.setImageResource(0x7f0700a0);
                // Stops playback from resuming and clears the card's saved position so the next
                // play starts at 0.
                clickListener.getParentAdapter().activity.player.setPlayWhenReady(false);
                clickListener.card.play_time = 0L;
                // Rebuilds the wave view with a progress of 0.0.
                clickListener.holder.waveLayout.removeAllViews();
                AudioWaveView audiowaveview = new AudioWaveView(clickListener.getParentAdapter().context);
                VoiceWallActivity.CardListAdapter cardlistadapter = clickListener.getParentAdapter();
                cardlistadapter.waveformList = clickListener.card.waveform_arr;
                audiowaveview.addData(clickListener.getParentAdapter().waveformList, 0.0F);
                clickListener.holder.waveLayout.addView(audiowaveview);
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
