/*
 * Stand-in for the voice recorder view (a device: the microphone can't be had here). It shows
 * "recording" while the talk button is held; on release it writes what a recorder of this app
 * delivers, raw 16-bit little-endian mono PCM at 44100 Hz (silence, one second per second held,
 * at least one), to <files dir>/<naming file>.pcm and hands path and seconds to the callback.
 */
package com.zalnera.waiyutu.views.voicerecorder;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceRecorderView extends RelativeLayout {

    public interface EaseVoiceRecorderCallback {
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);
    }

    private String fileName = "voice";
    private String directory;
    private long startedAt = -1;

    public VoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    /** Names the recording (relative to the app's files dir) instead of a generated name. */
    public void setCustomNamingFile(boolean custom, String name) {
        fileName = custom ? name : "voice";
    }

    /** Names the recording and the folder it goes to (the files dir when null). */
    public void setAudioRecorderNamingFile(boolean custom, String dir, String name) {
        setCustomNamingFile(custom, name);
        directory = dir;
    }

    /** Handles the talk button's touch: down starts, up ends the recording. */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback callback) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startedAt = SystemClock.uptimeMillis();
            setVisibility(VISIBLE);
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && startedAt >= 0) {
            setVisibility(INVISIBLE);
            int seconds = (int) Math.max(1, (SystemClock.uptimeMillis() - startedAt) / 1000);
            startedAt = -1;
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getY() < 0) return true;
            File pcm = new File(directory != null ? new File(directory) : getContext().getFilesDir(), fileName + ".pcm");
            pcm.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(pcm)) {
                out.write(new byte[44100 * 2 * seconds]);
            } catch (IOException e) {
                e.printStackTrace();
                return true;
            }
            callback.onVoiceRecordComplete(pcm.getPath(), seconds);
        }
        return true;
    }
}
