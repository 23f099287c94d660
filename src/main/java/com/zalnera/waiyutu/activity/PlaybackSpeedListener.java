/*
 * Shows a dialog when the course detail's speed control is long-pressed, listing four labelled
 * speeds. Picking one converts its value to milliseconds for the activity's backMillis and shows
 * its label in backSecondsText. It also saves the raw value string in a preferences file named
 * after the current user id.
 */
package com.zalnera.waiyutu.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.zalnera.waiyutu.R;

import cn.zalnera.AppUtils;
import cn.zalnera.AppConfig2;

class PlaybackSpeedListener implements View.OnLongClickListener {

    final CourseDetailActivity activity;

    PlaybackSpeedListener(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        // Labels and values are parallel arrays: index 1 pairs playback_speed_15x with "1.5", so
        // reordering one array without the other mismatches them.
        final String[] itemsFlag = {
                activity.getString(R.string.playback_speed_1x),
                activity.getString(R.string.playback_speed_15x),
                activity.getString(R.string.playback_speed_2x),
                activity.getString(R.string.playback_speed_25x)
        };
        final String[] values = {"1", "1.5", "2", "2.5"};
        new CircleDialog.Builder()
                .setTitle("修改")
                .configTitle(new ConfigTitle() {
                    @Override
                    public void onConfig(TitleParams params) {
                        params.textColor = activity.getResources().getColor(R.color.deep_gray);
                        // Text sizes go through spToPx, so they scale with the user's font size
                        // setting.
                        params.textSize = AppUtils.spToPx(activity, 14);
                    }
                })
                .setSubTitle("")
                .configSubTitle(new ConfigSubTitle() {
                    @Override
                    public void onConfig(SubTitleParams params) {
                        params.height = 1;
                        params.backgroundColor = activity.getResources().getColor(R.color.divider_color);
                    }
                })
                .configItems(new ConfigItems() {
                    @Override
                    public void onConfig(ItemsParams params) {
                        params.textColor = activity.getResources().getColor(R.color.text_color);
                        params.textSize = AppUtils.spToPx(activity, 18);
                    }
                })
                .setItems(itemsFlag, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item id takes the place of the position when indexing both arrays.
                        position = (int) id;
                        float value = Float.parseFloat(values[position]);
                        // Converts seconds to milliseconds, so "2.5" gives 2500.
                        activity.backMillis = (int) (value * 1000);
                        activity.backSecondsText.setText(itemsFlag[position]);

                        // The file name carries the user id, so each account keeps its own choice.
                        SharedPreferences spSpeed =
                                activity.getSharedPreferences(AppConfig2.userId + "_chose_back_seconds", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = spSpeed.edit();
                        editor.putString("back_seconds", values[position]);
                        // apply() updates the in-memory preferences at once and writes to disk
                        // asynchronously.
                        editor.apply();
                    }
                })
                .setNegative(activity.getString(R.string.cancel), null)
                .configNegative(new ConfigButton() {
                    @Override
                    public void onConfig(ButtonParams params) {
                        params.textColor = activity.getResources().getColor(R.color.text_color);
                        params.textSize = AppUtils.spToPx(activity, 18);
                    }
                })
                .show(activity.getSupportFragmentManager());
        // Returning false tells the view the long press was not consumed, so a click listener on
        // it can still run when the finger lifts.
        return false;
    }

}
