/*
 * Lets the user make or edit a voice card: a text content and source pair plus an audio clip of up
 * to 60 seconds, sent together to the server. onCreate reads the intent's type, card_id and flag
 * to choose between editing a card fetched through card_detail and making a new one from a
 * card_seed suggestion, and it refreshes the cached Baidu AI token when that token is missing or
 * expired. The record button starts a Timer whose ticks go to PlaybackHandler, which shows the
 * elapsed time and, at 60 seconds, clicks the button again to stop; stopping starts ConvertTask,
 * whose finishing message shows the play, re-record and upload toolbar. Recording and playback
 * share elapsedMs, timer, timerTask and the message codes, and playPath must be set by a finished
 * conversion before play or a file upload can use it.
 */
package com.zalnera.waiyutu.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.AudioEncoder;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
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
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.model.VoiceCard;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.AudioRecorder;
import com.zalnera.waiyutu.views.MyScrollView;
import com.zalnera.waiyutu.views.SoftKeyBoardListener;

import helper.CommonHelper;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceCardActivity extends AppCompatActivity implements
        View.OnClickListener,
        WytBroadcastReceiver.OnReceiveListener
{
    /**
     * Filled with the current seed card's content and source when the edit button shows tipLayout.
     */
    private EditText previewContent;
    private EditText previewSource;
    /**
     * Hold the most recently built request; each network call in this class overwrites both, so
     * they never describe more than one call.
     */
    private RequestBody requestBody;
    private Request request;
    /**
     * True from starting a recording until the next record press or the 60-second auto stop;
     * onClick uses it to pick between the start and stop branches.
     */
    private boolean recording = false;
    /**
     * Set to true when RECORD_AUDIO is granted, at click time or in onRequestPermissionsResult,
     * and never set back to false.
     */
    private boolean permissionGranted = false;
    /**
     * Counted up by the timer task in 1000 ms steps, shared by recording and playback, and reset
     * to 0 by stopTimer.
     */
    private long elapsedMs = 0;
    /**
     * Length of the finished recording in whole seconds, sent as the upload's duration; an
     * elapsedMs of 12000 gives 12.
     */
    private int recordSeconds;
    /**
     * Made by startTimer but scheduled by its callers; stopTimer cancels and nulls both, so they
     * are rebuilt as a pair.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Created on the first play press and reused for later plays; stopped on back and in
     * onDestroy.
     */
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private DataSource.Factory dataSourceFactory;
    /**
     * Receives message 1 (timer tick), 2 (conversion done) and 3 (60-second limit) and applies
     * them on the thread that created it.
     */
    private PlaybackHandler playbackHandler;
    /**
     * Last seed card from card_seed; the upload compares the edited text with it to decide whether
     * to send origin_id.
     */
    private VoiceCard voiceCard;
    /**
     * Compared with the edited text in the upload when editing a card with flag 1, to send its
     * card_id as origin_id.
     */
    UserVoiceCard userCard;
    /**
     * Category sent to card_seed: 0 at start, then the chosen dialog item's id plus 1.
     */
    private int level = 0;
    /**
     * 1 selects the edit flow, any other value the new-card flow built on a seed.
     */
    private int cardType;
    private Intent intent;
    private Button extraButton;
    private AudioRecorder recorder;
    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Card being edited, from the intent; replaced by the server's card_id after an upload that
     * returns one.
     */
    private String cardId = "";
    private ImageButton backButton;
    private TextView titleView;
    // 将录下的PCM文件保存的路径
    private String tempPcmPath = "";
    // 转换后的MP3文件的路径
    private String finalAudioPath;
    /**
     * Preview overlay shown briefly by the edit button.
     */
    private RelativeLayout tipLayout;
    /**
     * Grows and shrinks by animation when recording starts and when the user re-records.
     */
    private RelativeLayout waveLayout;
    private TextView editButton;
    private TextView deleteButton;
    private TextView saveButton;
    private TextView hintView;
    EditText contentEdit;
    EditText sourceEdit;
    TextView timeView;
    private CheckBox checkBox;
    /**
     * Set to finalAudioPath when conversion finishes; play needs it non-empty and the upload
     * attaches a file only when it is non-empty and does not start with http.
     */
    String playPath;
    /**
     * Cached Baidu AI token, read from the preferences named by AppConfig2.baiduAiPrefName.
     */
    String baiduToken = "";
    SharedPreferences prefs;
    /**
     * Stored expiry time in milliseconds; a value below the current time triggers a new token
     * request.
     */
    private long lastTokenTime;
    ImageView recordButton;
    ImageView pauseButton;
    ImageView stopButton;
    ImageView playButton;
    LinearLayout toolbar;
    private ImageView recordingIcon;
    private AnimationDrawable recordAnim;
    private View footer;
    /**
     * Labels of the category dialog; the item at index n asks for seed level n + 1.
     */
    private String[] dialogItems;
    private View cardPanel;
    private View panel;
    private View recordPanel;
    private MyScrollView scrollView;
    /**
     * Card id as passed in the intent; unlike cardId it is not replaced after upload, so the
     * upload callback uses it to tell an edit from a new card.
     */
    private String originalCardId = "";
    /**
     * Also decides the upload fields: flag 0 with a card id sends card_id, flag 1 may send
     * origin_id instead.
     */
    int flag = 0;      // 0: 私有自制卡    1: 转作者卡
    // The system property "waiyutu.baidu.api" points the Baidu AI token request at another server (the stand-in of stubs/).
    static final String BAIDU_API = System.getProperty("waiyutu.baidu.api", "https://openapi.baidu.com/");

    /**
     * Reads the launch extras, builds file paths and layout sizes, sets the screen for the chosen
     * flow, starts the card_detail or card_seed request and a token request when needed.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_card);

        Intent i = getIntent();
        // Defaults when extras are absent: type 0 (new card), flag 0; card_id may be null, which
        // AppUtils.isEmpty is asked to treat as empty.
        cardType = i.getIntExtra("type", 0);
        cardId = i.getStringExtra("card_id");
        flag = i.getIntExtra("flag", 0);
        // Kept apart from cardId because cardId changes after a successful upload.
        originalCardId = cardId;

        // Index order matters: the category dialog turns the tapped item's id into level = id + 1.
        dialogItems = new String[] {getString(R.string.all), getString(R.string.life), getString(R.string.age), getString(R.string.others)};


        // With filesDir "F/" and userId "42" the path becomes "F/42/voice_card.mp3"; with an empty
        // userId it is "F/voice_card.mp3".
        finalAudioPath = AppConfig2.filesDir;
        if (!AppUtils.isEmpty(AppConfig2.userId)) {
            finalAudioPath += AppConfig2.userId + "/";
        }
        finalAudioPath = finalAudioPath + "voice_card.mp3";
        // The encoder writes the MP3 there, so the user's folder must exist.
        new File(finalAudioPath).getParentFile().mkdirs();
        // Unlike the MP3 path, this one always inserts userId, with no check for an empty id.
        tempPcmPath = AppConfig2.filesDir + AppConfig2.userId + "/voice_card/temp_voice_card.pcm";
        tempPcmPath.replace(".pcm", ".wav");

        // Used by the play button to build an ExtractorMediaSource for the local MP3.
        dataSourceFactory = new DefaultDataSourceFactory(this, getString(R.string.user_agent));
        // Created on the main thread, so messages sent from the Timer thread and from ConvertTask
        // run there and may touch views.
        playbackHandler = new PlaybackHandler(VoiceCardActivity.this);

        prefs = getSharedPreferences(AppConfig2.baiduAiPrefName, MODE_PRIVATE);
        // An empty token or a zero expiry, as returned when nothing is stored, makes the check
        // after the recorder is built request a new token.
        baiduToken = prefs.getString(AppConfig2.baiduAiTokenKey, "");
        lastTokenTime = prefs.getLong(AppConfig2.baiduAiExpiresKey, 0);



        // 注册广播接收接口和意图
        receiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.ADDTO_ALBUM");
        intentFilter.addAction("com.zalnera.waiyutu.RESAMPLER_CARD_AUDIO");
        broadcastManager.registerReceiver(receiver, intentFilter);

        backButton = (ImageButton) findViewById(R.id.btn_toorlbar_back);
        backButton.setImageResource(R.drawable.icon_quit);
        backButton.setOnClickListener(this);

        extraButton = (Button) findViewById(R.id.btn_toorlbar_preview);
        // The toolbar's extra button and the footer are not used on this screen.
        extraButton.setVisibility(View.GONE);

        footer = findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        titleView.getPaint().setFakeBoldText(true);


        // 设置导入卡片预览框的大小
        cardPanel = findViewById(R.id.card_panel);
        panel = findViewById(R.id.panel);
        recordPanel = findViewById(R.id.record_panel);

        tipLayout = (RelativeLayout) findViewById(R.id.tip_layout);
        // Worked sizes for a 1080 by 2000 screen at density 3: tipLayout and recordPanel are 1080
        // - 120 = 960 wide and 2000 * 56 / 100 = 1120 tall.
        ViewGroup.LayoutParams params = tipLayout.getLayoutParams();
        params.width = WytApplication.screenWidth - AppUtils.dpToPx(VoiceCardActivity.this, 40);
        params.height = (int) (WytApplication.screenHeight * 56 / 100);
        tipLayout.setLayoutParams(params);

        ViewGroup.LayoutParams params2 = recordPanel.getLayoutParams();
        params2.width = WytApplication.screenWidth - AppUtils.dpToPx(VoiceCardActivity.this, 40);
        params2.height = (int) (WytApplication.screenHeight * 56 / 100);
        recordPanel.setLayoutParams(params2);

        // Each of panel and cardPanel is 22 dp narrower than the layer before it, while all keep
        // the same 56 percent height.
        ViewGroup.LayoutParams params1 = panel.getLayoutParams();
        params1.width = WytApplication.screenWidth - AppUtils.dpToPx(VoiceCardActivity.this, 62);
        params1.height = (int) (WytApplication.screenHeight * 56 / 100);
        panel.setLayoutParams(params1);

        ViewGroup.LayoutParams params0 = cardPanel.getLayoutParams();
        params0.width = WytApplication.screenWidth - AppUtils.dpToPx(VoiceCardActivity.this, 84);
        params0.height = (int) (WytApplication.screenHeight * 56 / 100);
        cardPanel.setLayoutParams(params0);


        waveLayout = (RelativeLayout) findViewById(R.id.waveLayout);
        ViewGroup.LayoutParams params3 = waveLayout.getLayoutParams();
        // 10 dp taller than the panels; for the 1120 example this is 1150, the base the record
        // animations grow from and return to.
        params3.height = (int) (WytApplication.screenHeight * 56 / 100 + AppUtils.dpToPx(this, 10));
        waveLayout.setLayoutParams(params3);
        editButton = (TextView) findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);
        deleteButton = (TextView) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);

        hintView = (TextView) findViewById(R.id.voice_hint_tv);

        contentEdit = (EditText) findViewById(R.id.content_edit);
        // Scrolls inside the field and takes 70 percent of the card panel height, 784 pixels for a
        // 1120-pixel panel.
        contentEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentEdit.setHeight(params0.height * 7 / 10);
        sourceEdit = (EditText) findViewById(R.id.source_edit);
        previewContent = (EditText) findViewById(R.id.preview_content);
        previewContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        previewContent.setHeight(params0.height * 7 / 10);
        previewSource = (EditText) findViewById(R.id.preview_source);
        timeView = (TextView) findViewById(R.id.tv_time);
        recordButton = (ImageView) findViewById(R.id.btn_record);
        recordButton.setOnClickListener(this);
        pauseButton = (ImageView) findViewById(R.id.btn_toolbar_pause);
        pauseButton.setOnClickListener(this);
        stopButton = (ImageView) findViewById(R.id.btn_toolbar_stop);
        stopButton.setOnClickListener(this);
        scrollView = (MyScrollView) findViewById(R.id.record_scrollview);

        playButton = (ImageView) findViewById(R.id.btn_toolbar_play);
        playButton.setOnClickListener(this);

        toolbar = (LinearLayout) findViewById(R.id.record_toolbar);

        recordingIcon = (ImageView) findViewById(R.id.recording_icon);

        // Keeps the keyboard hidden when the screen opens and pans rather than resizes when it
        // shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        scrollView.setOnScrollChangedListener(new VoiceCardScrollListener(this));

        // Edit flow: the text fields stay editable and the seed controls are hidden.
        if (cardType == 1) {
            // 修改card
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
            contentEdit.setFocusable(true);
            contentEdit.setFocusableInTouchMode(true);
            sourceEdit.setFocusable(true);
            sourceEdit.setFocusableInTouchMode(true);

            // 如果传入了一个CARD_ID，按照修改卡的流程走，否则按照录制卡的流程走
            if (!AppUtils.isEmpty(cardId)) {
                // Editing an existing card: no preview panels, and the wave area starts already
                // grown, since this flow goes straight to recording.
                saveButton.setVisibility(View.GONE);
                cardPanel.setVisibility(View.GONE);
                panel.setVisibility(View.GONE);
                if (flag == 0) {
                    // 修改的是自制卡
                    titleView.setText(R.string.title_activity_edit_card);
                } else {
                    titleView.setText(R.string.title_activity_edit_card2);
                }
                ViewGroup.LayoutParams params5 = waveLayout.getLayoutParams();
                int height = (int) (WytApplication.screenHeight * 56 / 100 + AppUtils.dpToPx(this, 10));
                // Same grown size the record animation reaches: 1150 * 1.05 = 1207.5, cast to
                // 1207.
                params5.height = (int) (height * 1.05);
                ((RelativeLayout.LayoutParams)params5).setMargins(AppUtils.dpToPx(this, 20), 0, AppUtils.dpToPx(this, 20), 0);
                waveLayout.setLayoutParams(params5);
                // Gives the record panel the same 5 percent growth over the 56 percent height.
                ViewGroup.LayoutParams params6 = recordPanel.getLayoutParams();
                params2.height = (int) (WytApplication.screenHeight * 56 / 100 * 1.05);
                recordPanel.setLayoutParams(params6);
            } else {
                // Recording without a card id keeps the preview panels and offers the save button,
                // which switches to the seed flow.
                saveButton.setVisibility(View.VISIBLE);
                cardPanel.setVisibility(View.VISIBLE);
                panel.setVisibility(View.VISIBLE);
                titleView.setText(R.string.title_activity_edit_card2);
            }
        } else {
            // New-card flow: seed preview, edit and category buttons visible, and the hint shown.
            cardPanel.setVisibility(View.VISIBLE);
            panel.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            contentEdit.setFocusable(true);
            contentEdit.setFocusableInTouchMode(true);
            sourceEdit.setFocusable(true);
            sourceEdit.setFocusableInTouchMode(true);
            // 制作一张新记忆卡
            hintView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.create_card);
        }
        contentEdit.setOnClickListener(this);
        sourceEdit.setOnClickListener(this);

        // The record button starts disabled (no listener, 30 percent alpha) while the content is
        // empty; the checkbox handler restores it.
        if (AppUtils.isEmpty(contentEdit.getText().toString())) {
            recordButton.setOnClickListener(null);
            recordButton.setAlpha(0.3F);
            timeView.setAlpha(0.3F);
        }
        // Attached after the initial text checks, so only later edits reach the watcher.
        contentEdit.addTextChangedListener(new VoiceCardTextWatcher(this));

        if (cardType == 1) {
            if (!AppUtils.isEmpty(cardId)) {
                // 从服务器获取卡片的信息
                FormBody.Builder builder5 = new FormBody.Builder();
                builder5.add("user_id", AppConfig2.userId);
                builder5.add("access_token", AppConfig2.userToken);
                builder5.add("card_id", cardId);
                requestBody = builder5.build();
                request = CommonHelper.buildRequest(new Request.Builder(), requestBody, "card_detail");
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                RequestCallback cb = new VoiceCardCallback(this);
                CallbackWrapper cb2 = new CallbackWrapper(cb);
                call.enqueue(cb2);
            }
        } else {
            // First seed request uses level 0, the initial value of level.
            loadCardSeed();
        }

        recorder = new AudioRecorder();
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.setOnClickListener(this);
        // Runs when the stored expiry has passed or no token is cached; a first launch with
        // nothing stored always sends it.
        if (lastTokenTime < System.currentTimeMillis() || AppUtils.isEmpty(baiduToken)) {
            Request.Builder request5 = new Request.Builder();
            // Client-credentials grant with the app's key and secret in the query string; the
            // reply is handled by VoiceCardTokenCallback.
            request5.url(BAIDU_API + "oauth/2.0/token?grant_type=client_credentials&client_id=" + AppConfig2.baiduApiKey+ "&client_secret=" + AppConfig2.baiduSecretKey);
            request = request5.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            RequestCallback cb = new VoiceCardTokenCallback(this);
            CallbackWrapper cb2 = new CallbackWrapper(cb);
            call.enqueue(cb2);
        }


        // Idle colours; the record branch switches to a darker status bar and the gray_suit
        // colour, and the stop paths restore these.
        CommonUtils.setStatusBarColor2(this, 0xFF5CBC7D, 0);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.main_color));

        // The text cursors are shown only while the soft keyboard is open.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                contentEdit.setCursorVisible(true);
                sourceEdit.setCursorVisible(true);
            }
            @Override
            public void keyBoardHide(int height) {
                contentEdit.setCursorVisible(false);
                sourceEdit.setCursorVisible(false);
            }
        });
    }


    /**
     * The checkbox picks the second recording mode: when checked, AudioRecorder is not started or
     * stopped by the record button, the content is cleared, the temp PCM path is used and
     * conversion calls convertPCMtoMP3V2.
     */
    final boolean isBoxChecked() {
        return checkBox.isChecked();
    }


    // 按级别从服务器获取一张卡片
    private void loadCardSeed() {
        // Sends user_id, access_token and the current level to card_seed; each call replaces the
        // shared request and body fields.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        builder.add("level", String.valueOf(level));

        requestBody = builder.build();
        request = CommonHelper.buildRequest(new Request.Builder(), requestBody, "card_seed");

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback cb = new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String json = (String) result;
                try {
                    Gson gson = new Gson();
                    // The Type tells Gson to build a JSONResult whose data is a VoiceCard,
                    // matching the variable it is assigned to.
                    Type type = new VoiceCardToken(this).getType();
                    JSONResult<VoiceCard> token = gson.fromJson(json, type);
                    // 填充卡片内容
                    if (token != null && token.code == 0 && token.data != null) {
                        contentEdit.setText(token.data.content);
                        sourceEdit.setText(token.data.source);
                        voiceCard = token.data;
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(Object result) {
                String json = (String) result;
            }
        };
        CallbackWrapper cb2 = new CallbackWrapper(cb);
        call.enqueue(cb2);
    }


    // 计时器
    private void startTimer() {
        // Only builds the timer and task; callers must call timer.schedule themselves. The task is
        // made only together with a new timer, so the two are always created as a pair.
        if (timer == null) {
            timer = new Timer();
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread, so it only counts and posts; the handler
                        // does the view work.
                        elapsedMs += 1000L;
                        Message msg = new Message();
                        // 满60秒时发送消息3
                        if (elapsedMs >= 60000L) {
                            msg.what = 3;
                        } else {
                            msg.what = 1;
                            Bundle bundle = new Bundle();
                            bundle.putLong("time", elapsedMs);
                            msg.setData(bundle);
                        }
                        playbackHandler.sendMessage(msg);
                    }
                };
            }
        }
    }

    /**
     * Cancels both and zeroes elapsedMs, so any caller that needs the count must read it before
     * calling this.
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
        elapsedMs = 0;
    }


    @Override
    public void onBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            case "com.zalnera.waiyutu.ADDTO_ALBUM":
                VoiceCardActivity.this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the album screen opened after a successful upload; on RESULT_OK a
        // success notice shows for 1000 ms.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            AppUtils.showSneakerWithDuration(this, getString(R.string.success_msg), R.color.main_color, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_record:
                // Applied on both start and stop presses, before the branch; the too-short branch
                // then puts the idle colours back.
                scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_suit));
                CommonUtils.setStatusBarColor2(this, 0xFF50A36D, 0);
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.gray_suit));
                cardPanel.setVisibility(View.GONE);
                panel.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                hintView.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                // Second press: stop the recording.
                if (recording) {
                    titleView.setText(R.string.create_card);
                    // Ticks come every 1000 ms, so under 1000 means no tick has happened yet; the
                    // clip is dropped and the idle screen restored with no conversion.
                    if (elapsedMs < 1000) {
                        AppUtils.showSneaker(VoiceCardActivity.this, getString(R.string.record_length_too_short), R.color.input_error);
                        stopTimer();
                        // In checkbox mode AudioRecorder was never started, so there is nothing to
                        // stop.
                        if (!isBoxChecked()) {
                            recorder.stopRecoding();
                        }
                        recording = false;
                        recordButton.setImageResource(R.drawable.ic_record);
                        timeView.setText(R.string.record_time);
                        scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.main_color));
                        CommonUtils.setStatusBarColor2(VoiceCardActivity.this, 0xFF5CBC7D, 0);
                        getWindow().setNavigationBarColor(ContextCompat.getColor(VoiceCardActivity.this, R.color.main_color));
                    } else {
                        // 停止录音
                        recordSeconds = (int) (elapsedMs / 1000);
                        stopTimer();
                        recording = false;
                        recordButton.setVisibility(View.GONE);

                        // The icon's drawable must be an AnimationDrawable for this cast; it runs
                        // until message 2 stops it.
                        recordingIcon.setVisibility(View.VISIBLE);
                        recordAnim = (AnimationDrawable) recordingIcon.getDrawable();
                        recordAnim.start();

                        if (isBoxChecked()) {
                            // The third argument reaches the handler as the "time" extra of
                            // message 2: the seconds counted by the timer here, the value
                            // returned by stopRecoding in the other branch.
                            new ConvertTask().execute(tempPcmPath, finalAudioPath, "" + recordSeconds);
                        } else {
                            // In this mode the length returned by the recorder replaces the
                            // timer's count, and its file is the source for conversion.
                            recordSeconds = recorder.stopRecoding();
                            String path = recorder.getAudioFilePath();
                            new ConvertTask().execute(path, finalAudioPath, "" + recordSeconds);
                        }
                    }
                } else {
                    // On Android 6 and later the permission is requested at run time with code 3;
                    // the reply is asynchronous, so when the request is made here recording starts
                    // only on a later press after the grant.
                    if (AppUtils.isAtLeastMarshmallow()) {
                        if (AppUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, VoiceCardActivity.this)) {
                            ActivityCompat.requestPermissions(VoiceCardActivity.this, new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.ACCESS_NETWORK_STATE,
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 3);
                        } else {
                            permissionGranted = true;
                        }
                    } else {
                        // Before Android 6, permissions are granted at install time.
                        permissionGranted = true;
                    }

                    // In checkbox mode the content is cleared and the save button hidden, even
                    // when recording cannot start yet.
                    if (isBoxChecked()) {
                        contentEdit.setText("");
                        saveButton.setVisibility(View.GONE);
                    }

                    if (permissionGranted) {
                        // Grows the wave area by 5 percent while its top margin shrinks from 12 dp
                        // to 0; for 1150 that is 1150 to 1207.
                        int height = (int) (WytApplication.screenHeight * 56 / 100 + AppUtils.dpToPx(this, 10));
                        ValueAnimator va = ValueAnimator.ofInt(height, (int) (height * 1.05));
                        ValueAnimator va2 = ValueAnimator.ofInt(AppUtils.dpToPx(VoiceCardActivity.this, 12), 0);
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // va2 has no listener of its own; its value is read here, and both
                                // animators start together with the same 800 ms duration.
                                int height = (int) va.getAnimatedValue();
                                int margin = (int) va2.getAnimatedValue();
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                        waveLayout.getLayoutParams();//拿到LayoutParams
                                // Margins are rewritten only while the animated margin is above
                                // zero.
                                if (margin > 0) {
                                    params.setMargins(AppUtils.dpToPx(VoiceCardActivity.this, 20), margin, AppUtils.dpToPx(VoiceCardActivity.this, 20), 0);
                                }
                                waveLayout.getLayoutParams().height = height;
                                waveLayout.requestLayout();
                                // The record panel follows the wave area less 10 dp times 1.05:
                                // 1207 - 30 * 1.05 = 1175.5, cast to 1175.
                                recordPanel.getLayoutParams().height =
                                        (int) (height - AppUtils.dpToPx(VoiceCardActivity.this, 10) * 1.05);
                                recordPanel.requestLayout();
                            }
                        });
                        va.setDuration(800);
                        va.start();
                        va2.setDuration(800);
                        va2.start();
                        titleView.setText(R.string.stop_record);
                        // Playback is paused so it does not run during a recording.
                        if (player != null && player.getPlayWhenReady()) {
                            player.setPlayWhenReady(false);
                        }
                        recordButton.setImageResource(R.drawable.ic_stop);
                        recording = true;
                        // The counter restarts at 0 and the first tick arrives one second after
                        // scheduling.
                        elapsedMs = 0;
                        timeView.setText(CommonUtils.formatMediaTime(0L));
                        startTimer();
                        timer.schedule(timerTask, 1000, 1000);
                        // 开始录音
                        if (isBoxChecked()) {
                            File file = new File(tempPcmPath);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            if (new File(tempPcmPath).exists()) {
                                new File(tempPcmPath).delete();
                            }
                        } else {
                            // AudioRecorder writes under this name; getAudioFilePath later returns
                            // the file that is converted.
                            recorder.setAudioFileName("voice_card/voice_card");
                            recorder.startRecording(this);
                        }
                    }
                }
                break;

            // The cursor turns on when a field is tapped; the keyboard listener hides it again
            // when the keyboard closes.
            case R.id.content_edit:
                contentEdit.setCursorVisible(true);
                break;
            case R.id.source_edit:
                sourceEdit.setCursorVisible(true);
                break;

            // 工具栏按钮
            case R.id.btn_toolbar_play:
                // Play toggles: while playing it pauses and stops the timer, otherwise it starts
                // playing the converted file when playPath is set.
                if (player != null && player.getPlayWhenReady()) {
                    stopTimer();
                    playButton.setImageResource(R.drawable.ic_play);
                    player.setPlayWhenReady(false);
                } else if (!AppUtils.isEmpty(playPath)) {
                    if (player == null) {
                        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
                        player.addListener(new Player.EventListener() {
                            @Override
                            public void onLoadingChanged(boolean isLoading) {

                            }

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                switch (playbackState){
                                    case Player.STATE_BUFFERING:
                                        break;
                                    case Player.STATE_ENDED://播放结束
                                        // At the end the timer stops and zeroes, the label clears
                                        // and playWhenReady is dropped so the next press starts
                                        // again.
                                        stopTimer();
                                        timeView.setText("");
                                        playButton.setImageResource(R.drawable.ic_play);
                                        // 自动停止
                                        player.setPlayWhenReady(false);
                                        break;
                                    case Player.STATE_IDLE:
                                        break;
                                    case Player.STATE_READY:
                                        // Ready and playing: show the current count and schedule
                                        // ticks, only when both the timer and its task exist.
                                        if (playWhenReady) {
                                            timeView.setText(CommonUtils.formatMediaTime(elapsedMs));
                                            startTimer();
                                            if (timerTask != null && timer != null) {
                                                timer.schedule(timerTask, 1000, 1000);
                                            }
                                            playButton.setImageResource(R.drawable.ic_stop);
                                        } else {
                                            playButton.setImageResource(R.drawable.ic_play);
                                        }
                                        break;
                                }
                            }

                            @Override
                            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                            }

                            @Override
                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                            }

                            @Override
                            public void onPlayerError(ExoPlaybackException error) {

                            }

                            @Override
                            public void onPositionDiscontinuity(int reason) {

                            }

                            @Override
                            public void onRepeatModeChanged(int repeatMode) {

                            }

                            @Override
                            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                            }

                            @Override
                            public void onSeekProcessed() {

                            }

                            @Override
                            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                            }
                        });
                    }

                    // A new source is built on every press, and prepare starts playback from the
                    // beginning.
                    mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(playPath));
                    player.prepare(mediaSource);
                    player.setPlayWhenReady(true);
                }
                break;
            case R.id.btn_toolbar_pause:
                // Re-record is refused while audio is playing.
                if (player != null && player.getPlayWhenReady()) {
                    AppUtils.showSneaker(VoiceCardActivity.this, getString(R.string.invalid_op), R.color.input_error);
                    break;
                }

                // 重新录制
                recording = false;
                recordButton.setVisibility(View.VISIBLE);
                recordButton.setImageResource(R.drawable.ic_record);
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(R.string.record_time);
                cardPanel.setVisibility(View.VISIBLE);
                panel.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);

                int height4 = (int) (WytApplication.screenHeight * 56 / 100 + AppUtils.dpToPx(this, 10));
                // Reverse of the record animation: the wave area shrinks from 1.05 times back to
                // the base while the margin grows from 0 to 12 dp.
                ValueAnimator va4 = ValueAnimator.ofInt((int) (height4 * 1.05), height4);
                ValueAnimator va6 = ValueAnimator.ofInt(0, AppUtils.dpToPx(VoiceCardActivity.this, 12));
                va4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int height = (int) va4.getAnimatedValue();
                        int margin = (int) va6.getAnimatedValue();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                                waveLayout.getLayoutParams();//拿到LayoutParams
                        if (margin > 0) {
                            params.setMargins(AppUtils.dpToPx(VoiceCardActivity.this, 20), margin, AppUtils.dpToPx(VoiceCardActivity.this, 20), 0);
                        }
                        waveLayout.getLayoutParams().height = height;
                        waveLayout.requestLayout();
                        recordPanel.getLayoutParams().height =
                                (int) (height - AppUtils.dpToPx(VoiceCardActivity.this, 10) * 1.05);
                        recordPanel.requestLayout();
                    }
                });
                va4.setDuration(800);
                va4.start();
                va6.setDuration(800);
                va6.start();

                // The toolbar is hidden until the next conversion finishes and message 2 shows it
                // again.
                stopButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                toolbar.setVisibility(View.INVISIBLE);

                scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.main_color));
                CommonUtils.setStatusBarColor2(VoiceCardActivity.this, 0xFF5CBC7D, 0);
                getWindow().setNavigationBarColor(ContextCompat.getColor(VoiceCardActivity.this, R.color.main_color));
                break;
            case R.id.btn_toolbar_stop:
                // Upload: builds a multipart card_upload request from the current text, plus the
                // audio when a local file exists.
                String content1 = contentEdit.getText().toString();
                String source1 = sourceEdit.getText().toString();

                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);

                builder.addFormDataPart("user_id", AppConfig2.userId);
                builder.addFormDataPart("access_token", AppConfig2.userToken);
                builder.addFormDataPart("content", content1);
                builder.addFormDataPart("source", source1);

                // Duration and file are sent only for a path that does not start with http; the
                // part uses the file's own name.
                if (!AppUtils.isEmpty(playPath) && !playPath.startsWith("http")) {
                    builder.addFormDataPart("duration", String.valueOf(recordSeconds));
                    File file = new File(playPath);
                    if (file.exists()) {
                        RequestBody body = RequestBody.create(
                                AppConfig2.mediaTypePng, file);
                        builder.addFormDataPart("file", file.getName(), body);
                    }
                }

                // 添加original_id字段
                if (AppUtils.isEmpty(cardId) && voiceCard != null && content1.equals(voiceCard.content) &&
                        source1.equals(voiceCard.source)) {
                    builder.addFormDataPart("origin_id", voiceCard.card_id);
                } else if (!AppUtils.isEmpty(cardId) && flag == 1 && userCard != null &&
                        content1.equals(userCard.content) && source1.equals(userCard.source)) {
                    builder.addFormDataPart("origin_id", userCard.card_id);
                }

                // Only an own card edit (flag 0) sends card_id; flag 1 uploads without it.
                if (!AppUtils.isEmpty(cardId) && flag == 0) {
                    builder.addFormDataPart("card_id", cardId);
                }

                requestBody = builder.build();
                request = CommonHelper.buildRequest(new Request.Builder(), requestBody, "card_upload");
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                RequestCallback cb = new RequestCallback() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String json = (String) result;
                        Log.d("VoiceCard", "onReqSuccess: " + json);
                        try {
                            Gson gson = new Gson();
                            Type type = new VoiceCardResultType(this).getType();
                            JSONResult<VoiceCard> data = gson.fromJson(json, type);
                            if (data != null && data.code == 0) {
                                if (data.data != null && !AppUtils.isEmpty(data.data.card_id)) {
                                    // Later uploads from this screen then send this id when flag
                                    // is 0.
                                    cardId = data.data.card_id;

                                    // 将草稿数和记忆卡总数各加1
                                    User user = User.getCurrentUser();
                                    if (user != null) {
                                        user.setDrafts(user.getDrafts() + 1);
                                        user.setCard_count(user.getCard_count() + 1);
                                    }

                                    // 如果是今天第一次保存卡片，保存日期并发送广播
                                    SharedPreferences prefs = getSharedPreferences(AppConfig2.userId+"_user_info", MODE_PRIVATE);
                                    String lastTime = prefs.getString("last_create_card_time", "");
                                    String today = CommonUtils.formatCurrentTime(new SimpleDateFormat("yyyy-MM-dd"));
                                    if (AppUtils.isEmpty(lastTime) || !lastTime.equals(today)) {
                                        // sp 保存日期
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("last_create_card_time", today);
                                        editor.apply();
                                        // 发送卡片创建成功的广播
                                        intent = new Intent();
                                        intent.setAction("com.zalnera.waiyutu.CREATE_CARD_OK");
                                        LocalBroadcastManager.getInstance(VoiceCardActivity.this).sendBroadcast(intent);
                                    }

                                    // 跳转到专辑
                                    intent = new Intent(VoiceCardActivity.this, CardAlbumActivity.class);
                                    intent.putExtra("card_id", cardId);
                                    intent.putExtra("type", 1);
                                    startActivityForResult(intent, 0);
                                } else {
                                    // 发送卡片已修改的广播
                                    Intent intent = new Intent();
                                    intent.setAction("com.zalnera.waiyutu.EDIT_CARD");
                                    intent.putExtra("card_id", cardId);
                                    LocalBroadcastManager.getInstance(VoiceCardActivity.this).sendBroadcast(intent);
                                    // A screen started with a card id closes here; a new card
                                    // opens the album instead.
                                    if (!AppUtils.isEmpty(originalCardId)) {
                                        // 此时表示是修改记忆卡，到此结束。
                                        finish();
                                    } else {
                                        // 打开专辑界面
                                        Intent j = new Intent(VoiceCardActivity.this, CardAlbumActivity.class);
                                        j.putExtra("card_id", cardId);
                                        j.putExtra("type", 1);
                                        startActivityForResult(j, 0);
                                    }
                                }
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReqFailed(Object result) {
                        String json = (String) result;
                    }
                };
                CallbackWrapper cb2 = new CallbackWrapper(cb);
                call.enqueue(cb2);
                break;
            case R.id.btn_edit:
                // Shows the current seed for 300 ms in the overlay, then hides it while a new seed
                // at the same level is loaded.
                tipLayout.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.tip_in);
                tipLayout.startAnimation(animation);
                // The current card, once a seed has loaded, flashes in the preview for 300 ms while
                // the next seed is fetched.
                if (voiceCard != null) {
                    previewContent.setText(voiceCard.content);
                    previewSource.setText(voiceCard.source);
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tipLayout.setVisibility(View.GONE);
                    }
                }, 300);
                loadCardSeed();
                break;
            case R.id.btn_save:
                // Switches a recording screen without a card id to the seed flow and loads a seed.
                saveButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.VISIBLE);
                loadCardSeed();
                break;
            case R.id.btn_delete:
                // 弹出卡片类型选择弹窗
                new CircleDialog.Builder()
                        .setTitle(getString(R.string.choose_card_type))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = getResources().getColor(R.color.black80);
                                params.textSize = AppUtils.spToPx(VoiceCardActivity.this, 14);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                // The empty subtitle, 1 pixel high with a light background, draws
                                // a thin line under the title.
                                params.height = 1;
                                params.backgroundColor = getResources().getColor(R.color.black10);
                            }
                        })
                        .setItems(dialogItems, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // Item id 1 (the second label) gives level 2.
                                level = (int) id+1;
                                loadCardSeed();
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = getResources().getColor(R.color.main_color);
                                params.textSize = AppUtils.spToPx(VoiceCardActivity.this, 18);
                            }
                        })
                        .setNegative(getString(R.string.cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = getResources().getColor(R.color.main_color);
                                params.textSize = AppUtils.spToPx(VoiceCardActivity.this, 18);
                            }
                        })
                        .show(getSupportFragmentManager());
                break;

            case R.id.checkBox:
                // Checked always enables recording; unchecked enables it only when the content
                // field has text, otherwise it dims and disables the button.
                String content = contentEdit.getText().toString();
                if (checkBox.isChecked()) {
                    recordButton.setAlpha(1.0F);
                    timeView.setAlpha(1.0F);
                    recordButton.setOnClickListener(this);
                    contentEdit.setHint(R.string.create_card_hint2);
                } else {
                    contentEdit.setHint(R.string.create_card_hint1);
                    if (!AppUtils.isEmpty(content)) {
                        recordButton.setAlpha(1.0F);
                        timeView.setAlpha(1.0F);
                        recordButton.setOnClickListener(this);
                        break;
                    }
                    recordButton.setAlpha(0.3F);
                    timeView.setAlpha(0.3F);
                    recordButton.setOnClickListener(null);
                }
                break;
            case R.id.btn_toorlbar_back:
                // The toolbar back button stops the recorder, timer, animation and player before
                // closing; it is the way out, since onKeyDown swallows the hardware back key.
                if (recorder != null) recorder.stopRecoding();

                stopTimer();
                if (recordAnim != null) {
                    recordAnim.stop();
                }
                if (player != null) {
                    player.stop(true);
                }
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Encodes the recording to MP3 off the main thread, then tells the handler with message 2;
     * parameters are source path, MP3 path and seconds as text.
     */
    private class ConvertTask extends AsyncTask<String, Integer, Object> {

        @Override
        protected Object doInBackground(String... params) {
            // Runs only with exactly three parameters, and the checkbox state read here picks the
            // V2 encoder for checkbox mode.
            if (params.length == 3) {
                if (isBoxChecked()) {
                    AudioEncoder.convertPCMtoMP3V2(params[0], params[1]);
                } else {
                    AudioEncoder.convertPCMtoMP3(params[0], params[1]);
                }
                // The task returns no result; completion reaches the screen only through this
                // message.
                Message msg = new Message();
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("time", params[2]);
                msg.setData(bundle);
                playbackHandler.sendMessage(msg);
            }
            return null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        if (recordAnim != null) {
            recordAnim.stop();
        }
        if (player != null) {
            player.stop(true);
        }
        // Unregister the LocalBroadcastReceiver
        if (receiver != null) {
            if (broadcastManager != null) {
                broadcastManager.unregisterReceiver(receiver);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the hardware back key, leaving the toolbar back button as the way to leave.
        if(keyCode == android.view.KeyEvent.KEYCODE_BACK){
            // 屏蔽back键返回
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class PlaybackHandler extends Handler {

        /**
         * The handler stops work when the activity behind this reference is gone.
         */
        private WeakReference<Activity> activityRef;

        public PlaybackHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // Timer tick: 65000 ms is passed to formatMediaTime for the label.
                case 1:
                    Bundle data = msg.getData();
                    long time = data.getLong("time");
                    timeView.setText(CommonUtils.formatMediaTime(time));
                    break;
                // 转换完成后的消息
                case 2:
                    if (recordAnim != null) {
                    recordAnim.stop();
                }
                    recordingIcon.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);

                    playButton.setVisibility(View.VISIBLE);

                    toolbar.setVisibility(View.VISIBLE);
                    recordButton.setVisibility(View.GONE);
                    timeView.setText("");
                    playPath = finalAudioPath;
                    break;
                // 满60秒，模拟点击录音按钮
                case 3:
                    recordButton.performClick();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
            }
        }
    }
}
