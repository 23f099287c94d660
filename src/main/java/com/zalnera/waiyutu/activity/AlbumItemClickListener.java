/*
 * Opens the voice card detail screen for a tapped album row, passing the card_id of the matching
 * entry in activity.voiceCards.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class AlbumItemClickListener implements AdapterView.OnItemClickListener {
    final AlbumActivity activity;

    AlbumItemClickListener(AlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id, not the position, indexes voiceCards, and a negative id skips the launch.
        int postitionLong = (int) id;
        if (postitionLong > -1) {
            Intent intent = new Intent(activity, VoiceCardDetailActivity.class);
            intent.putExtra("card_id", activity.voiceCards.get(postitionLong).card_id);
            activity.startActivity(intent);
        }
    }
}
