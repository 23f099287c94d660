/*
 * Opens PosterActivity for a tapped achievement when the app config enables share cards, passing
 * the achievement under "data" and type 1.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import com.zalnera.waiyutu.model.AppConfig;

class MyAchievementItemClickListener implements AdapterView.OnItemClickListener {
    final MyAchievementActivity activity;

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The row id indexes activity.achievements; a negative id or a share_card value other than
        // 1 opens nothing.
        int i = (int) id;
        if (i > -1 && AppConfig.getAppConfig().getShare_card() == 1) {
            Intent intent = new Intent(this.activity, PosterActivity.class);
            // The list entry is cast to Parcelable so it can travel in the intent.
            intent.putExtra("data", (Parcelable) this.activity.achievements.get(i));
            intent.putExtra("type", 1);
            this.activity.startActivity(intent);
        }
    }

    MyAchievementItemClickListener(MyAchievementActivity activity) {
        this.activity = activity;
    }
}
