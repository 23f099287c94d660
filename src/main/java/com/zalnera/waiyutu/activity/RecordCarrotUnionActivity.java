/*
 * Records spoken audio, encodes it to MP3, lets the user replay it, and sends its path back to the
 * caller. onCreate reads the Attach passed in and queues a "union_read" form request. If the
 * attach already has audio and a positive duration, onCreate shows it for playback. A record tap
 * starts the recorder and a one-second Timer, whose ticks reach the main thread through the
 * Handler. A second tap stops both and hands the PCM file to EncodeAudioTask, whose finishing
 * message enables the send button, which broadcasts the position, duration, rid and audio path
 * locally and closes the screen.
 */
package com.zalnera.waiyutu.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.AudioEncoder;

import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.Attach;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.UnionRead;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.views.AudioRecorder;
import com.zalnera.waiyutu.views.alertview.AlertView;
import com.zalnera.waiyutu.views.alertview.OnItemClickListener;

import helper.CommonHelper;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener itself, so one onClick switch serves record, cancel, send and the
 * play row. Send and the play row get the listener only once there is audio to use.
 */
public class RecordCarrotUnionActivity extends AppCompatActivity implements View.OnClickListener {
    private ScrollView scrollView;
    private ImageButton backButton;
    private Button cancelButton;
    private TextView titleText;
    private Button sendButton;
    private ImageView recordButton;
    private ImageView playImage;
    private ImageView encodingImage;
    private RelativeLayout playLayout;
    private TextView durationText, timeText;
    /**
     * True from the record tap that starts the recorder until the tap, ten-minute stop or
     * onDestroy that ends it.
     */
    private boolean isRecording = false;
    /**
     * Set once RECORD_AUDIO is known to be granted, and nothing sets it back to false.
     */
    private boolean hasPermission = false;
    /**
     * Milliseconds recorded so far. Each timer tick adds 1000, and stopTimer and each new start
     * reset it to 0.
     */
    private long recordTime = 0;
    /**
     * Becomes true only after an MP3 has been encoded, and decides whether cancel asks for
     * confirmation.
     */
    private boolean hasRecorded = false;
    private Timer timer;
    private TimerTask timerTask;
    private AnimationDrawable playAnimation;
    private AnimationDrawable encodingAnimation;
    private AudioRecorder audioRecorder;
    /**
     * The file that playback and send use: the existing attach from the intent, then mp3Path after
     * each encode.
     */
    private String audioPath;
    private String mp3Path;
    /**
     * Comes from the intent's Attach and is replaced by the value stopRecoding returns. It is
     * shown followed by a double apostrophe and sent as "time".
     */
    private int duration;
    private Attach content;
    /**
     * Index passed in as "position", or -1 when absent, and returned unchanged in the broadcast.
     */
    private int position;
    private PLMediaPlayer mediaPlayer;
    private Message encodeMessage;
    private Bundle encodeData;
    private Request request;
    private RequestBody requestBody;
    private String langId;
    String rid;

    /**
     * Resets the play icon when a clip ends. The null check covers a completion that arrives
     * before any play tap has set the animation.
     */
    private PLOnCompletionListener completionListener = new PLOnCompletionListener() {
        @Override
        public void onCompletion() {
            if (playAnimation != null) {
                playAnimation.stop();
                playImage.setImageResource(R.drawable.ic_play_normal);
            }
        }
    };
    /**
     * The play handler uses prepareAsync, so playback starts here once the player reports it is
     * ready.
     */
    private PLOnPreparedListener preparedListener = new PLOnPreparedListener() {
        @Override
        public void onPrepared(int preparedTime) {
            mediaPlayer.start();
        }
    };
    /**
     * Created on the main thread, so it runs the timer's and the encoder's messages there, where
     * views may be touched. A what of 1 is a tick, 2 is a finished encode, and 3 is the ten-minute
     * limit.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Bundle data = msg.getData();
                    long time = data.getLong("time");
                    // Shows recordTime, for example 5000 ms after five ticks.
                    timeText.setText(CommonUtils.formatMediaTime(recordTime));
                    break;
                case 2:
                    if (encodingAnimation != null) {
                        encodingAnimation.stop();
                    }
                    // From here audioPath points at the new MP3, so the play row and send both use
                    // the fresh recording.
                    audioPath = mp3Path;
                    encodingImage.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    playLayout.setOnClickListener(RecordCarrotUnionActivity.this);
                    durationText.setText(duration + "''");
                    sendButton.setAlpha(1f);
                    sendButton.setOnClickListener(RecordCarrotUnionActivity.this);
                    break;
                case 3:
                    // Goes through onClick while isRecording is true, so recording stops and
                    // encoding starts as if the user had tapped.
                    recordButton.performClick();
                    break;
            }
        }
    };

    /**
     * Builds the Timer and its task only when no Timer exists. The task is not scheduled here; the
     * record tap schedules it.
     */
    private void initTimer() {
        if (timer == null) {
            timer = new Timer();
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, so it posts to handler instead of
                        // touching views.
                        recordTime += 1000;
                        Message msg = new Message();
                        // stop automatically after ten minutes
                        if (recordTime >= 600000L) {
                            // After the 600th tick recordTime reaches 600000, so a what of 3 is
                            // sent in place of a tick.
                            msg.what = 3;
                        } else {
                            msg.what = 1;
                            Bundle data = new Bundle();
                            data.putLong("time", recordTime);
                            msg.setData(data);
                        }
                        handler.sendMessage(msg);
                    }
                };
            }
        }
    }

    /**
     * A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped and set to
     * null. initTimer then builds fresh ones for the next recording.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        recordTime = 0;
    }

    UnionRead unionRead;
    TextView hintText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_carrot_union);
        // The activity needs a "content" Attach extra, from which lang_id, rid, duration and
        // attach are all read.
        content = getIntent().getParcelableExtra("content");
        langId = content.lang_id;
        rid = content.rid;
        // rid goes into the form body and the broadcast, so a null rid becomes an empty string
        // first.
        if (rid == null) {
            rid = "";
        }
        duration = content.duration;
        position = getIntent().getIntExtra("position", -1);
        String cacheDir = AppConfig2.filesDir;
        if (!AppUtils.isEmpty(AppConfig2.userId)) {
            cacheDir += AppConfig2.userId + "/";
        }
        // For user id "u1" and lang "en", the MP3 path ends in "u1/carror_union_en.mp3". Without
        // a user id, the name follows filesDir directly.
        cacheDir += "carror_union_";
        mp3Path = cacheDir + langId + ".mp3";
        // The encoder writes into the user's folder, which a new user doesn't have yet.
        new File(mp3Path).getParentFile().mkdirs();
        backButton = findViewById(R.id.btn_back);
        backButton.setVisibility(View.GONE);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);
        titleText = findViewById(R.id.tv_title);
        titleText.setText(R.string.union);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setText(R.string.send);
        sendButton.setTextColor(ContextCompat.getColor(this, R.color.white));
        sendButton.setAlpha(0.5f);
        hintText = findViewById(R.id.tv_hint);
        recordButton = findViewById(R.id.btn_record);
        recordButton.setOnClickListener(this);
        playImage = findViewById(R.id.iv_play);
        encodingImage = findViewById(R.id.iv_record);
        playLayout = findViewById(R.id.layout_play);
        durationText = findViewById(R.id.tv_duration);
        timeText = findViewById(R.id.tv_time);
        scrollView = findViewById(R.id.scrollView);
        ViewGroup.LayoutParams params = scrollView.getLayoutParams();
        // For example, a screenHeight of 1920 gives the scroll view a height of 1056.
        params.height = (int) ((float) WytApplication.screenHeight * 0.55f);
        scrollView.setLayoutParams(params);
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("user_id", AppConfig2.userId);
        bodyBuilder.add("access_token", AppConfig2.userToken);
        bodyBuilder.add("lang", langId);
        bodyBuilder.add("rid", rid);
        requestBody = bodyBuilder.build();
        // The request is sent as soon as the screen opens, on the async client, and its reply goes
        // to RecordCarrotUnionCallback, which is given this activity.
        request = CommonHelper.buildRequest(new Request.Builder(), requestBody, "union_read");
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        CallbackWrapper callbackWapper = new CallbackWrapper<>(new RecordCarrotUnionCallback(this));
        call.enqueue(callbackWapper);

        // Prepares a Timer before the first recording. The record tap calls initTimer again, which
        // does nothing while this Timer is still present.
        initTimer();
        audioRecorder = new AudioRecorder();
        // Existing audio is shown for replay only. Send stays dimmed and has no listener until a
        // new recording is encoded.
        if (!AppUtils.isEmpty(content.attach) && duration > 0) {
            audioPath = content.attach;
            encodingImage.setVisibility(View.GONE);
            playLayout.setVisibility(View.VISIBLE);
            playLayout.setOnClickListener(RecordCarrotUnionActivity.this);
            durationText.setText(duration + "''");
        }

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_record:
                if (isRecording) {
                    // A stop before the first tick leaves recordTime below 1000, for example at 0,
                    // so the take is dropped. The recorder stops, nothing is encoded, and send is
                    // disabled again.
                    if (recordTime < 1000) {
                        hasRecorded = false;
                        AppUtils.showSneaker(this, getString(R.string.sorry_too_short), R.color.colorAccent);
                        stopTimer();
                        audioRecorder.stopRecoding();
                        sendButton.setAlpha(0.5f);
                        sendButton.setOnClickListener(null);
                        recordButton.setImageResource(R.drawable.ic_record_normal);
                        isRecording = false;
                    } else {
                        //停止录音
                        stopTimer();
                        recordButton.setImageResource(R.drawable.ic_record_normal);
                        isRecording = false;
                        timeText.setVisibility(View.GONE);
                        encodingImage.setVisibility(View.VISIBLE);
                        encodingAnimation = (AnimationDrawable) encodingImage.getDrawable();
                        encodingAnimation.start();
                        // stopRecoding runs before the task starts. Its return value becomes the
                        // duration that is shown and sent.
                        duration = audioRecorder.stopRecoding();
                        EncodeAudioTask task = new EncodeAudioTask();
                        // The arguments are the PCM path, the MP3 target and the duration as text.
                        // doInBackground acts only when all three arrive.
                        task.execute(audioRecorder.getAudioFilePath(), mp3Path, duration + "");
                    }

                } else {
                    // Below Marshmallow, or with RECORD_AUDIO already granted, recording may start
                    // at once. Otherwise the permission request is asynchronous, so this tap does
                    // not record and the user must tap again after granting.
                    if (AppUtils.isAtLeastMarshmallow() && AppUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
                        ActivityCompat
                                .requestPermissions(this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                                        3);
                    } else {
                        hasPermission = true;
                    }

                    if (hasPermission) {
                        //录音前停掉播放
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                        playImage.setImageResource(R.drawable.ic_play_normal);
                        timeText.setVisibility(View.VISIBLE);
                        playLayout.setVisibility(View.GONE);
                        playLayout.setOnClickListener(null);
                        recordButton.setImageResource(R.drawable.ic_recording);
                        isRecording = true;
                        // Counting restarts at zero. initTimer is needed because stopTimer
                        // discarded the previous Timer, and the first tick arrives after one
                        // second.
                        recordTime = 0;
                        timeText.setText(CommonUtils.formatMediaTime(recordTime));
                        initTimer();
                        timer.schedule(timerTask, 1000, 1000);

                        // The recorder's file is named per language, for example "carrot_union_en"
                        // for lang "en".
                        audioRecorder.setAudioFileName(CommonHelper.toStringBuilder("carrot_union_").append(langId).toString());
                        audioRecorder.startRecording(this);
                    }
                }
                break;
            case R.id.btn_cancel:
                // Only an encoded take triggers the confirmation. Otherwise playback stops and the
                // screen closes at once.
                if (hasRecorded) {
                    final AlertView alertView = new AlertView.Builder().setContext(this)
                            .setStyle(AlertView.Style.Alert)
                            .setTitle(getString(R.string.tip_title))
                            .setMessage(getString(R.string.quit_record_audio))
                            .setCancelText(getString(R.string.dialog_cancel))
                            .setDestructive(getString(R.string.sure))
                            .setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // Position 0 stops playback and closes the screen, while any
                                    // other position leaves it open.
                                    if (position == 0) {
                                        // 停止播放
                                        if (mediaPlayer != null) {
                                            mediaPlayer.stop();
                                        }
                                        finish();
                                    }
                                }
                            }).build();
                    alertView.show();
                } else {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    finish();
                }
                break;
            case R.id.btn_send:
                // Send gets its listener only in handler case 2, which has just set audioPath to
                // mp3Path, so "attach" carries the encoded MP3.
                intent = CommonHelper.newIntent("com.zalnera.waiyutu.RECORD_CARROT_UNION");
                intent.putExtra("position", position);
                intent.putExtra("time", duration);
                intent.putExtra("rid", rid);
                intent.putExtra("attach", audioPath);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
                break;
            case R.id.layout_play:
                // An empty audioPath means there is nothing to play, and the tap is ignored.
                if (!AppUtils.isEmpty(audioPath)) {
                    playImage.setImageResource(R.drawable.ic_play_animation);
                    playAnimation = (AnimationDrawable) playImage.getDrawable();
                    playAnimation.start();
                    // Each tap releases the previous player and creates a new one. Its completion
                    // listener resets the play icon, and onDestroy releases it.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new PLMediaPlayer(getApplicationContext());
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.setOnPreparedListener(preparedListener);
                    mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    try {
                        mediaPlayer.setDataSource(audioPath);
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                        playAnimation.stop();
                        playImage.setImageResource(R.drawable.ic_play_normal);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer and any unfinished recording so that neither outlives the screen. After
        // that the player is released and both animations are stopped.
        stopTimer();
        if (isRecording) {
            audioRecorder.stopRecoding();
            isRecording = false;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (playAnimation != null) {
            playAnimation.stop();
        }

        if (encodingAnimation != null) {
            encodingAnimation.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed, so the screen can be left only through cancel or send.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 音频编码耗时不能在主线程进行
     */
    private class EncodeAudioTask extends AsyncTask<String, Integer, Object> {

        /**
         * Runs on AsyncTask's background thread, and completion reaches the UI through handler
         * message 2.
         */
        @Override
        protected Object doInBackground(String... params) {
            if (params.length == 3) {
                AudioEncoder.convertPCMtoMP3(params[0], params[1]);
                // hasRecorded is set once conversion returns, before the message is posted.
                hasRecorded = true;

                encodeMessage = new Message();
                encodeMessage.what = 2;
                encodeData = new Bundle();
                encodeData.putString("time", params[2]);
                encodeMessage.setData(encodeData);
                handler.sendMessage(encodeMessage);
            }
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 3 matches the request in onClick. grantResults[1] is RECORD_AUDIO because
        // it is second in that array. Recording still waits for another tap.
        if (requestCode == 3) {
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            }
        }
    }
}
