/*
 * Writes incoming PCM bytes into numbered files under the user's voice_card folder, rolling over
 * to a new file once the current one reaches a byte limit. Each write method lazily opens the
 * stream for the current segmentIndex. On rollover it closes the file, broadcasts the finished
 * file's index through LocalBroadcastManager, and opens the next one. close ends the last file,
 * broadcasts its index and resets segmentIndex to 0 for the next recording.
 */
package com.zalnera.waiyutu.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AppConfig2;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//用来把音频分片储存的模块
public class SplitAiAudio {
    private byte[] data;
    //当前分片文件的输出流
    private DataOutputStream outputStream = null;
    private File file;
    private int segmentIndex = 0;
    private String audio_path;
    private String audio_path_pre;
    private Context mContext;

    public SplitAiAudio(Context context, int savePaIndex) {
        this.mContext = context;
        audio_path_pre = AppConfig2.filesDir + AppConfig2.userId;
        file = new File(audio_path_pre);
        if (!file.exists())
            file.mkdirs();
    }

    /**
     * Does nothing while a stream is open, so calling it before every write is cheap. Any existing
     * file at the path is deleted first. If opening fails, the exception is only printed and
     * outputStream stays null.
     */
    private void initOutputStream(int savePaIndex) {
        if (outputStream == null) {
            try {
                audio_path = audio_path_pre + "/voice_card/voice_card_ai" + savePaIndex + ".pcm";
                file = new File(audio_path);
                if (file.exists())
                    file.delete();
                outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(audio_path)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If closing throws, the stream is not cleared and no broadcast is sent.
     */
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();

                // 通知该分片已写完
                Intent intent = new Intent();
                intent.setAction("com.zalnera.waiyutu.RESAMPLER_CARD_AUDIO");
                intent.putExtra("position", segmentIndex);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                
                outputStream = null;
                segmentIndex = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
/*
保存声音的片段，达到大小上限后切换到下一个文件
         */
    public void sendBuffer(byte offset) {
        initOutputStream(segmentIndex);
        try {
            // size() counts bytes written through this stream, so it starts again with each new
            // file. The byte that triggers rollover goes into the new file, and the broadcast
            // carries the old index before it is incremented.
            if (outputStream.size() >= 352800) {
                // 从下个文件开始记录剩下的数据
                outputStream.close();
                outputStream = null;
                initOutputStream(segmentIndex+1);

                 //新建文件
                outputStream.write(offset);

                Intent intent = new Intent();
                intent.setAction("com.zalnera.waiyutu.RESAMPLER_CARD_AUDIO");
                intent.putExtra("position", segmentIndex);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                segmentIndex++;
            } else {
                outputStream.write(offset);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public void sendBufferArr(byte[] offset) {
        initOutputStream(segmentIndex);
        try {
            // The size is checked before writing, so a file can pass 882000 bytes by up to one
            // array. At 881000 bytes a 4096-byte array is still written, leaving 885096, and the
            // next call rolls over.
            if (outputStream != null && outputStream.size() >= (176400 * 5)) {
                // 从下个文件开始记录剩下的数据
                outputStream.close();

                Intent intent = new Intent();
                intent.setAction("com.zalnera.waiyutu.RESAMPLER_CARD_AUDIO");
                intent.putExtra("position", this.segmentIndex);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                this.segmentIndex++;

                //新建文件
                outputStream = null;
                initOutputStream(this.segmentIndex);
            }
            //新文件打开失败时outputStream为空
            if(outputStream != null)
            outputStream.write(offset);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }
}
