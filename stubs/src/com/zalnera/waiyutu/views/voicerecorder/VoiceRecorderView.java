/*
 * Stand-in for the voice recorder view (a device: the microphone). It shows "recording" while the
 * talk button is held and records the microphone through the app's AudioRecorder (AudioRecord,
 * 16-bit mono PCM at 16 kHz, the input of AudioEncoder); on release it hands the PCM file's path
 * and the seconds held (at least one) to the callback.
 */
package com.zalnera.waiyutu.views.voicerecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalnera.waiyutu.views.AudioRecorder;

public class VoiceRecorderView extends RelativeLayout {

    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }

    private String fileName = "voice";
    private AudioRecorder recorder;

    public VoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    /** Names the recording (under the app's cache) instead of a generated name. */
    public void setCustomNamingFile(boolean custom, String name) {
        fileName = custom ? name : "voice";
    }

    /** Names the recording; the PCM is only the encoder's input, so it stays in the cache whatever the folder. */
    public void setAudioRecorderNamingFile(boolean custom, String dir, String name) {
        setCustomNamingFile(custom, name);
    }

    /** Handles the talk button's touch: down starts, up ends the recording. */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            recorder = new AudioRecorder();
            recorder.setAudioFileName(fileName);
            recorder.startRecording(getContext());
            setVisibility(VISIBLE);
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && recorder != null) {
            setVisibility(INVISIBLE);
            int seconds = Math.max(1, recorder.stopRecoding());
            String pcm = recorder.getAudioFilePath();
            recorder = null;
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getY() < 0) return true;
            callback.onVoiceRecordComplete(pcm, seconds);
        }
        return true;
    }
}
