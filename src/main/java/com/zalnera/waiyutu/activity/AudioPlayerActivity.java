/*
 * Plays one audio file from the app's data directory and pauses it at lesson end points read from
 * a local study database. onCreate loads the rows for lesson_id 2, takes the first row's "end" as
 * the stop point, and prepares the player asynchronously, after which preparedListener starts
 * playback. PlaybackThread keeps comparing the player position with endTime and pauses once it is
 * reached, while the next button moves endTime to the following row's end. endTime is written on
 * the UI thread and read on PlaybackThread.
 */
package com.zalnera.waiyutu.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;

public class AudioPlayerActivity extends AppCompatActivity implements View.OnClickListener {

    private Button nextButton;
    private Button pauseButton;
    private Button playButton;
    private MediaPlayer player;
    private List<Map<String, Object>> lessons = new ArrayList<>();
    private StudyDatabaseHelper lessonDatabase;
    private String audioPath;
    /**
     * Index into lessons of the row whose end is the current stop point, starting at 0.
     */
    private int lessonIndex;
    /**
     * Compared as is with getCurrentPosition, which MediaPlayer reports in milliseconds.
     */
    private long endTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        audioPath = "data/data/com.zalnera.waiyutu/audio/2/1/201810_1539573189_70764.mp3";
        nextButton =  findViewById(R.id.next_button);
        playButton =  findViewById(R.id.play_button);
        pauseButton =  findViewById(R.id.pause_button);
        TextView overviewView = findViewById(R.id.overview_view);

        nextButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        if (lessonDatabase == null) {
            lessonDatabase = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
            // The tables are created before queryByFields reads from them.
            lessonDatabase.createTables();
        }
        HashMap<String, Object> values = new HashMap<>();
        values.put("lesson_id", 2);
        lessons = lessonDatabase.queryByFields(values, "lesson_id", null);
        // This needs at least one row for lesson 2, because an empty result makes get(0) throw.
        endTime = CommonUtils.parseDuration(lessons.get(0).get("end").toString());

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnInfoListener(infoListener);
            // A partial wake lock keeps the CPU running while audio plays, and it needs the
            // WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }
        try {
            // On IOException, prepareAsync is skipped and the error is only printed, so the player
            // is never prepared and playback never starts.
            player.setDataSource(audioPath);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        new PlaybackThread().start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_button:
                // Moves the stop point to the next lesson's end (the last one stays). When already
                // playing, playback simply continues; otherwise the case falls through to
                // play_button to start it.
                lessonIndex = Math.min(lessonIndex + 1, lessons.size() - 1);
                // Example: with 3 rows and lessonIndex 2, min(3, 2) keeps index 2, so pressing
                // next again reuses the last end.
                endTime = CommonUtils.parseDuration(lessons.get(lessonIndex).get("end").toString());
                if (player.isPlaying()) {
                    break;
                }
            case R.id.play_button:
                // Playback resumes from the current position, so if that is already at or past
                // endTime the polling thread pauses it again at once.
                player.start();
                break;
            case R.id.pause_button:
                player.pause();
                break;
            default:;
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer iMediaPlayer) {
            // Starts playback as soon as preparation finishes, with endTime already taken from the
            // first row.
            if (player != null) {
                player.start();
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer iMediaPlayer) {
            Log.d("zhy", "onCompletion: " + iMediaPlayer.getCurrentPosition());
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer iMediaPlayer, int i, int i1) {
            Log.d("zhy", "onInfo: " + i + "/" + iMediaPlayer.getCurrentPosition());
            // Returning false reports the info event as not handled.
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Pauses playback once the current lesson's end position is reached
    class PlaybackThread extends Thread {
        @Override
        public void run() {
            Log.d("zhy", "run: ");
            // Polls with no delay and calls pause on every pass once the end is reached, until the
            // activity is destroyed; then it releases the player and its wake lock.
            while (!isDestroyed()) {
                // This position is compared with endTime, which stays at the first row's end until
                // next changes it.
                int timeElapsed = player.getCurrentPosition();
                Log.d("zhy", "run: " + timeElapsed + "/" + endTime);
                if (timeElapsed >= endTime) {
                    player.pause();
                }
            }
            player.release();
        }
    }

}
