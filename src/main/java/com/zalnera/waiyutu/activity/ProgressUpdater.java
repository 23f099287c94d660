/*
 * Runs as a self-reposting 10 ms loop for CourseDetailActivity. While the player is playing, it
 * syncs the progress bar with the player, saves the position, and stops playback at stopPosition.
 */
package com.zalnera.waiyutu.activity;

class ProgressUpdater implements Runnable {
    final CourseDetailActivity activity;

    ProgressUpdater(CourseDetailActivity activity1) {
        activity = activity1;
    }

    @Override
    public void run() {
        if (activity.player != null && activity.player.getPlayWhenReady()) {
            activity.progressBar.setMax((int) activity.player.getDuration());
            activity.progress = (int) activity.player.getCurrentPosition();
            activity.savedProgress = activity.progress;
            activity.progressBar.setProgress(activity.progress);

            // 到片段末结束播放
            if (activity.stopPosition > 0 && activity.progress >= activity.stopPosition && activity.player.getDuration() - activity.progress > 400) {
                // This runs only when stopPosition is above 0 and more than 400 ms of media
                // remain. With duration 10000 and stopPosition 9800, at most 10000 - 9800 = 200 ms
                // remain, so it never fires.
                activity.player.setPlayWhenReady(false);
                activity.resumePosition = activity.stopPosition;
                activity.isPlaying = false;

                CourseDetailActivity.onSegmentEnd(activity);
                activity.progressHandler.removeCallbacks(activity.segmentRunnable);
            }

            // Once playWhenReady is false, the next pass does nothing and the loop ends.
            activity.progressHandler.postDelayed(this, 10L);
        }
    }
}
