/*
 * Handles a tap on a teacher row. If the teacher's valid value is above zero, it opens the private
 * chat with that teacher, passing the recorded audio, duration, sentence content and data, and
 * closes this screen. Otherwise it opens the payment screen for a teacher renewal.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import cn.zalnera.AppUtils;

class SendToTeacherItemClickListener implements AdapterView.OnItemClickListener {
    final SendToTeacherActivity activity;

    SendToTeacherItemClickListener(SendToTeacherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id picks the teacher and must lie in 0 to teachers.size()-1; any other id does
        // nothing.
        int positionLong = (int) id;
        if (positionLong > -1 && positionLong < activity.teachers.size()) {
            activity.selectedTeacher = activity.teachers.get(positionLong);
            // An empty valid value goes to payment, "0" also goes to payment, and non-numeric text
            // throws NumberFormatException.
            if (!AppUtils.isEmpty(activity.selectedTeacher.valid) && Integer.parseInt(activity.selectedTeacher.valid) > 0) {
                Intent intent = new Intent(activity, PrivateChatActivity.class);
                // NEW_TASK together with CLEAR_TOP brings an existing chat screen forward and
                // clears the activities above it in its task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("user_id", activity.selectedTeacher.tid);
                intent.putExtra("nickname", activity.selectedTeacher.nickname);
                intent.putExtra("avatar", activity.selectedTeacher.avatar);
                intent.putExtra("record_audio", activity.recordAudio);
                intent.putExtra("duration", activity.duration);
                intent.putExtra("sentence_content", activity.sentenceContent);
                intent.putExtra("data", activity.data);
                intent.putExtra("from", 1);
                activity.startActivity(intent);
                // Only the chat route finishes this screen; the payment route leaves it in the
                // back stack.
                activity.finish();
            } else {
                Intent intent = new Intent(activity, PayActivity.class);
                int index = PayActivity.DEFAULT_VALUE;
                intent.putExtra("pay_step", 6);
                intent.putExtra("pay_type", "teacher_renew");
                intent.putExtra("data", activity.selectedTeacher);
                activity.startActivity(intent);
            }
        }
    }
}
