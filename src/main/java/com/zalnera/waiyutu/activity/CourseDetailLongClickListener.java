/*
 * Long-press handler for the course detail screen that hides the keyboard and shows a CircleDialog
 * with two actions and a cancel button. The first action starts practice, but only once the
 * current sentence has a positive finished count. If the activity's cached count is not yet
 * positive, it runs prepareAction(1), reloads the count from the matching entry in sentenceList,
 * and checks again. If the count is still not positive, a hint is shown. The second action passes
 * the activity's data, recording, duration and sentence text to SendToTeacherActivity.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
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
import com.zalnera.waiyutu.model.Sentence;

import cn.zalnera.AppUtils;

class CourseDetailLongClickListener implements View.OnLongClickListener {
    final CourseDetailActivity activity;

    CourseDetailLongClickListener(CourseDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        //收起键盘
        activity.hideInput();

        // Items appear in this order, and the click handler below branches on ids 0 and 1.
        final String[] stringItems = {activity.getString(R.string.course_detail_dialog_practice),
                activity.getString(2131624526)};
        // The empty subtitle, styled with a height of 1 and the divider color, draws as a thin
        // line under the title.
        new CircleDialog
                .Builder()
                .setTitle(activity.getString(R.string.course_detail_dialog_title))
                .configTitle(new ConfigTitle() {
                                 @Override
                                 public void onConfig(TitleParams params) {
                                     params.textColor = activity.getResources().getColor(R.color.colorTextMain);
                                     // Text sizes are given in sp and converted to pixels with the
                                     // activity's display metrics.
                                     params.textSize = AppUtils.spToPx(activity, 14f);
                                 }
                             }
                )
                .setSubTitle("")
                .configSubTitle(new ConfigSubTitle() {
                                    @Override
                                    public void onConfig(SubTitleParams params) {
                                        params.height = 1;
                                        params.backgroundColor = activity.getResources().getColor(R.color.colorDividerLine);
                                    }
                                }
                )
                .setItems(stringItems, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Id 0 runs practice and id 1 opens the question screen; any other id does
                        // nothing.
                        switch ((int) id) {
                            case 0:
                                //练习
                                if (!AppUtils.isEmpty(activity.finishedCount) && Integer.parseInt(activity.finishedCount) > 0) {
                                    CourseDetailActivity.startPractice(activity);
                                    return;
                                } else {
                                    activity.prepareAction(1);
                                }

                                // Only the first sentence whose id equals currentSentenceId is
                                // used; if none matches, finishedCount keeps its old value.
                                for (int i = 0; i < activity.sentenceList.size(); i++) {
                                    Sentence sentence = (Sentence) activity.sentenceList.get(i);
                                    if (sentence.sentence_id.equals(activity.currentSentenceId)) {
                                        activity.loadFinishedState();
                                        // sentence.finished replaces the cached count, so the
                                        // check below uses the latest value for this sentence.
                                        activity.finishedCount = sentence.finished;
                                        break;
                                    }
                                }

                                // Second check after the refresh: if the matched sentence reported
                                // "2", practice starts; if it reported "0", the hint below is
                                // shown.
                                if (!AppUtils.isEmpty(activity.finishedCount) && Integer.parseInt(activity.finishedCount) > 0) {
                                    CourseDetailActivity.startPractice(activity);
                                    return;
                                }
                                AppUtils.showSneaker(activity, activity.getString(R.string.course_detail_hint_no_practice), R.color.colorHint);
                                break;
                            case 1:
                                //向老师提问
                                activity.sendIntent = new Intent(activity, SendToTeacherActivity.class);
                                activity.sendIntent.putExtra("data", activity.dataJson);
                                activity.sendIntent.putExtra("record_audio", activity.recordAudio);
                                activity.sendIntent.putExtra("duration", activity.duration);
                                activity.sendIntent.putExtra("sentence_content", activity.sentenceContent);
                                activity.startActivity(activity.sendIntent);

                                break;
                        }
                    }
                })
                .configItems(new ConfigItems() {
                                 @Override
                                 public void onConfig(ItemsParams params) {
                                     params.textColor = activity.getResources().getColor(R.color.colorTextDark);
                                     params.textSize = AppUtils.spToPx(activity, 18f);
                                 }
                             }
                )
                .setNegative(activity.getString(R.string.action_cancel), null)
                .configNegative(new ConfigButton() {
                                    @Override
                                    public void onConfig(ButtonParams params) {
                                        params.textColor = activity.getResources().getColor(R.color.colorTextDark);
                                        params.textSize = AppUtils.spToPx(activity, 18f);
                                    }
                                }
                )
                .show(activity.getSupportFragmentManager());
        // Returning false leaves the long press unconsumed, so the view's normal click can still
        // run when the touch is released.
        return false;
    }
}
