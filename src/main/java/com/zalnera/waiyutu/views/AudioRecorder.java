/*
 * Captures microphone audio on a background thread. startRecording opens and starts an
 * AudioRecord, then starts a writer thread that copies PCM into the file for as long as the
 * volatile recording flag stays set. stopRecoding clears the flag, waits for the writer, then
 * stops and releases the recorder. startRecording must come first; a second stopRecoding finds
 * audioRecord null and returns 0.
 */
package com.zalnera.waiyutu.views;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as 16-bit mono PCM at 16 kHz into the cache's audio/NAME.pcm, the input
 * of the MP3 encoder (AudioEncoder). stopRecoding() ends the take and gives its length in seconds.
 */
public class AudioRecorder {
    private static final int SAMPLE_RATE = 16000;
    private String audioFileName = "record";
    private String audioFilePath;
    private AudioRecord audioRecord;
    private Thread writer;
    private volatile boolean recording;
    private long startTime;

    public void setAudioFileName(String audioFileName) {
        this.audioFileName = audioFileName;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    public void startRecording(Context context) {
        File dir = new File(context.getCacheDir(), "audio");
        dir.mkdirs();
        File file = new File(dir, audioFileName + ".pcm");
        // The name may hold folders ("voice_card/voice_card").
        file.getParentFile().mkdirs();
        audioFilePath = file.getPath();
        // getMinBufferSize returns a negative error code for an unsupported format, so the max
        // with 2048 always keeps the size positive.
        final int size = Math.max(2048, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // A snapshot of the path, so the writer keeps writing to this take's file even if the
        // field changes later.
        final String path = audioFilePath;
        audioRecord = record;
        record.startRecording();
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        writer = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[size];
                try (FileOutputStream out = new FileOutputStream(path)) {
                    // recording is volatile, so the writer sees stopRecoding's write and leaves
                    // the loop after its current read.
                    while (recording) {
                        int n = record.read(buffer, 0, buffer.length);
                        if (n > 0) {
                            out.write(buffer, 0, n);
                        } else {
                            // A read of zero or an error code sleeps briefly instead of spinning
                            // on the CPU.
                            Thread.sleep(10);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        writer.start();
    }

    /** Stops the take (the file is complete on return); its length in whole seconds. */
    public int stopRecoding() {
        if (audioRecord == null) {
            return 0;
        }
        recording = false;
        try {
            // Joining first means the writer has finished reading and closed the file before the
            // recorder is stopped and released under it.
            writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        // Integer division truncates, so a 2.9 s take reports 2.
        return (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
    }
}
