package com.zalnera.waiyutu.views;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.zalnera.AppConfig2;

/**
 * Records the microphone as raw PCM (16 kHz, mono, 16 bit), the input AudioEncoder turns into MP3.
 * The file is NAME.pcm under the user's folder in the app's files, NAME as setAudioFileName gave it.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 16000;

    private String audioFileName = "audio";
    private String audioFilePath;
    private AudioRecord audioRecord;
    private Thread writer;
    private volatile boolean recording;
    private long startTime;

    public void setAudioFileName(String name) {
        audioFileName = name;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void startRecording(Context context) {
        if (recording) {
            return;
        }
        final File file = new File(context.getFilesDir(), AppConfig2.userNickname + "/" + audioFileName + ".pcm");
        file.getParentFile().mkdirs();
        audioFilePath = file.getAbsolutePath();
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final byte[] buffer = new byte[bufferSize];
        audioRecord = record;
        record.startRecording();
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    while (recording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        writer.start();
    }

    /**
     * Stops and returns the recording's length in whole seconds; 0 when nothing was recording.
     */
    public int stopRecoding() {
        if (!recording) {
            return 0;
        }
        recording = false;
        try {
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }
}
