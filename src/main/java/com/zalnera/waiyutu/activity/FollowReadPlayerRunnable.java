/*
 * Polls the follow-read player every 10 ms while it is set to play and copies its position into
 * the activity. When the sentence end time is reached, play mode 2 pauses; any other mode scrolls
 * toward the next sentence. Once the player is null or paused, the runnable stops reposting
 * itself.
 */
package com.zalnera.waiyutu.activity;

class FollowReadPlayerRunnable implements Runnable {
    final FollowReadActivity activity;

    FollowReadPlayerRunnable(FollowReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.player != null && this.activity.player.getPlayWhenReady()) {
            this.activity.playPosition = (int) this.activity.player.getCurrentPosition();
            if (this.activity.playMode == 2) {
                if (this.activity.playPosition >= this.activity.sentenceEndTime) {
                    this.activity.player.setPlayWhenReady(false);
                    // The stored position is kept inside the sentence. For example, an end time of
                    // 5000 stores 4999.
                    this.activity.seekPosition = this.activity.sentenceEndTime - 1L;
                    this.activity.playPosition = (int) this.activity.seekPosition;
                }
            } else {
                if (this.activity.playPosition >= this.activity.sentenceEndTime) {
                    if (this.activity.currentIndex < this.activity.adapter.getItemCount() - 1) {
                        this.activity.recyclerView.smoothScrollToPosition(this.activity.currentIndex + 1);
                    } else {
                        // On the last item the list scrolls to the current position, so it never
                        // targets an index past the end.
                        this.activity.recyclerView.smoothScrollToPosition(this.activity.currentIndex);
                    }
                    this.activity.adapter.notifyDataSetChanged();
                }
            }
            this.activity.handler.postDelayed(this, 10);
        }
    }
}
