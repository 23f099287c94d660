/*
 * Handles the server reply for a user's voice card in VoiceCardActivity. A zero-code reply with
 * data stores the card and fills the content and source fields. When the activity's flag is 0, it
 * also switches the screen to playback mode: play, pause, stop and the toolbar are shown,
 * recording is hidden, the time is cleared and playPath is set to the card's audio.
 */
package com.zalnera.waiyutu.activity;

import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;

class VoiceCardCallback implements RequestCallback {
    final VoiceCardActivity activity;

    @Override
    public void onReqSuccess(Object data) {
        String jsonString = (String) data;
        Log.d("zhy", "onReqSuccess: " + jsonString);
        // Empty replies, nonzero codes and null data leave the screen unchanged.
        if (!AppUtils.isEmpty(jsonString)) {
            JSONResult<UserVoiceCard> json = new Gson().fromJson(jsonString,
                    new UserVoiceCardTypeToken2().getType());
            if (json != null && json.code == 0) {
                if (json.data != null) {
                    activity.userCard = json.data;

                    // 更新文字内容
                    activity.contentEdit.setText(activity.userCard.content);
                    activity.sourceEdit.setText(activity.userCard.source);

                    // 更新播放控件状态
                    if (activity.flag == 0) {
                        activity.pauseButton.setVisibility(View.VISIBLE);
                        activity.stopButton.setVisibility(View.VISIBLE);
                        activity.playButton.setVisibility(View.VISIBLE);
                        activity.toolbar.setVisibility(View.VISIBLE);
                        // GONE rather than INVISIBLE, so the record button takes no space in the
                        // layout.
                        activity.recordButton.setVisibility(View.GONE);
                        activity.timeView.setText("");
                        activity.playPath = activity.userCard.audio;
                    }
                }
            }
        }
    }

    @Override
    public void onReqFailed(Object errString) {
        String msg = (String) errString;
    }

    VoiceCardCallback(VoiceCardActivity act) {
        activity = act;
    }
}
