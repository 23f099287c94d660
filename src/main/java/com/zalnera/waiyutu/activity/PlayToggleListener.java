/*
 * Handles clicks on the play button of VoiceCardDetailActivity, driving an ExoPlayer kept on the
 * activity. The first click creates the data source factory and the player and registers a
 * listener; later clicks reuse them. A click pauses a playing player. Otherwise it shows the pause
 * icon and duration, prepares a new source from the card's audio URL when the player is idle or
 * ended, and starts playback. The listener answers READY by starting the progress timers and a 10
 * ms loop that redraws the waveform with the played fraction, and ENDED by stopping them and
 * redrawing at zero progress.
 */
package com.zalnera.waiyutu.activity;

import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.views.AudioWaveView;

import java.util.List;
import java.util.Map;

class PlayToggleListener implements View.OnClickListener {
    final VoiceCardDetailActivity activity;

    PlayToggleListener(VoiceCardDetailActivity activity1) {
        activity = activity1;
    }

    @Override
    public void onClick(View arg0) {
        // The player is built once and kept on the activity, so the listener is registered only
        // once. dataSourceFactory is set in the same step because the prepare call below needs it.
        if (activity.player == null) {
            // The app name string is passed as the HTTP user agent.
            activity.dataSourceFactory = new DefaultDataSourceFactory(activity, activity.getString(R.string.app_name));
            activity.player = ExoPlayerFactory.newSimpleInstance(activity, new DefaultTrackSelector());
            // Only onPlayerStateChanged does any work; the other overrides are empty.
            activity.player.addListener(new Player.EventListener() {

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_ENDED:
                            // On ENDED, the periodic timers stop before the label, the play flag
                            // and the icon are reset.
                            VoiceCardDetailActivity.stopProgressTimers(activity);
                            activity.durationText.setText(CommonUtils.formatMediaTime(activity.durationMs)+"/");
                            // playWhenReady stays true after playback ends, so it is cleared here.
                            // Otherwise the next click would take the pause branch instead of
                            // preparing a fresh source.
                            if (activity.player != null && activity.player.getPlayWhenReady()) {
                                activity.player.setPlayWhenReady(false);
                            }
                            activity.playButton.setImageResource(R.drawable.play_button_big);

                            // Removing the pending runnable stops the 10 ms waveform loop started
                            // in the READY branch.
                            if (activity.progressHandler != null && activity.progressRunnable != null) {
                                activity.progressHandler.removeCallbacks(activity.progressRunnable);
                            }

                            // Rebuilds the waveform view from the card's waveform JSON, taking the
                            // "left" sample list, with a progress value of 0F.
                            activity.waveType = new TypeToken<Map<String, Object>>() {}.getType();
                            activity.waveData = (Map) new Gson().fromJson(activity.voiceCard.waveform, activity.waveType);
                            activity.waveLayout.removeAllViews();
                            AudioWaveView audioWaveView = new AudioWaveView(activity);
                            activity.leftWave = (List) activity.waveData.get("left");
                            audioWaveView.addData(activity.leftWave, 0F);
                            activity.waveLayout.addView(audioWaveView);

                            break;

                        case Player.STATE_READY:
                            // This callback also fires when only playWhenReady changes, so a pause
                            // arrives as READY with playWhenReady false. In that case the timers
                            // are stopped and not started again.
                            VoiceCardDetailActivity.stopProgressTimers(activity);
                            if (playWhenReady) {
                                VoiceCardDetailActivity.startProgressTimer(activity);

                                if (activity.progressTask != null && activity.scheduler != null) { //启动线程定时器
                                    // Both arguments are 1000 ms, given in the order delay, then
                                    // period.
                                    activity.scheduler.schedule(activity.progressTask, 1000L, 1000L); // 更新进度条
                                }
                            }

                            // Created on the first READY and bound to the looper of the thread
                            // running this callback.
                            if (activity.progressHandler == null) {
                                activity.progressHandler = new Handler();
                            }

                            // A new runnable replaces progressRunnable on every READY. It reposts
                            // itself every 10 ms only while playWhenReady is true, so a pause ends
                            // the loop.
                            activity.progressRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // 刷新波纹
                                    if (activity.player != null && activity.player.getPlayWhenReady()) {
                                        activity.waveType = new TypeToken<Map<String, Object>>() {}.getType();
                                        activity.waveData = (Map) new Gson().fromJson(activity.voiceCard.waveform, activity.waveType);
                                        activity.waveLayout.removeAllViews();
                                        AudioWaveView audioWaveView = new AudioWaveView(activity);
                                        activity.leftWave = (List) activity.waveData.get("left");
                                        // percent is the played fraction: the position in ms
                                        // divided by the waveform's "duration" times 1000, so that
                                        // value is read as seconds. For example, 3000 ms into a
                                        // 12-second clip gives 3000 / 12000 = 0.25.
                                        float percent = Float.valueOf(activity.player.getCurrentPosition()) / (Float.valueOf(activity.waveData.get("duration").toString()) * 1000F);
                                        audioWaveView.addData(activity.leftWave, percent);
                                        activity.waveLayout.addView(audioWaveView);

                                        activity.progressHandler.postDelayed(this, 10L);
                                    }
                                }
                            };

                            // Queues the first pass; after that the runnable keeps itself going.
                            activity.progressHandler.post(activity.progressRunnable);
                            break;
                    }
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }
            });
        }

        // If playing, pause and show the play icon. Otherwise, when idle or ended, build a fresh
        // source from card.audio, which starts from the beginning; a paused player resumes.
        if (activity.player.getPlayWhenReady()) {
            activity.player.setPlayWhenReady(false);
            activity.playButton.setImageResource(R.drawable.play_button_big);
        } else {
            activity.playButton.setImageResource(R.drawable.pause_button_big);
            activity.durationText.setText(CommonUtils.formatMediaTime(activity.durationMs)+ "/");
            if (activity.player.getPlaybackState() == Player.STATE_IDLE
                    || activity.player.getPlaybackState() == Player.STATE_ENDED) {
                activity.mediaSource = new ExtractorMediaSource.Factory(activity.dataSourceFactory)
                        .createMediaSource(Uri.parse(activity.voiceCard.audio));
                activity.player.prepare(activity.mediaSource);
            }
            // This change triggers onPlayerStateChanged, which starts the timers and the waveform
            // loop once the player is READY.
            activity.player.setPlayWhenReady(true);
        }

    }
}
