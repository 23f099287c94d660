/*
 * Shows one album's audios from the local database and plays the chosen one with ExoPlayer inside
 * a sliding panel. When a lyric file sits beside the audio, the panel becomes a
 * sentence-by-sentence practice view. loadAudioList fills audioList, and one second later
 * selectLatestAudio passes the audio with the newest pause_time to prepareAudio. prepareAudio
 * parses its lyrics into sentenceList, prepares the player and expands the panel.
 * onPanelStateChanged then finds the sentence around the resume position and sets sentenceStart,
 * sentenceEnd and playEnd, which the playback buttons and ProgressRunnable use to keep playback
 * inside one sentence. Holding the record button records the learner, and AudioConvertTask turns
 * that PCM into an MP3 named after the sentence, while local broadcasts keep the list in step with
 * edits, deletions and backups made on other screens.
 */
package com.zalnera.waiyutu.activity;

import cn.zalnera.AppConfig2;
import cn.zalnera.ApiUrls;
import com.zalnera.waiyutu.utils.CommonUtils;
import android.support.v4.app.ActivityCompat;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;

import android.support.v4.content.LocalBroadcastManager;

import cn.zalnera.AudioEncoder;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.mylhyl.circledialog.CircleDialog;
import com.zhy.view.flowlayout.FlowLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.AudioSentence;
import com.zalnera.waiyutu.model.AudioWord;
import com.zalnera.waiyutu.model.DBSqliteManager;
import com.zalnera.waiyutu.model.LrcParser;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.model.PlayAlbumManager;
import com.zalnera.waiyutu.model.PlayAudio;
import com.zalnera.waiyutu.model.PlayAudioManager;
import com.zalnera.waiyutu.model.PlayListRecord;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.WordBook;
import com.zalnera.waiyutu.utils.PlayService;
import com.zalnera.waiyutu.views.CenterAlignImageSpan;
import com.zalnera.waiyutu.views.MarqueeView;
import com.zalnera.waiyutu.views.slidinguppanel.SlidingUpPanelLayout;
import com.zalnera.waiyutu.views.voicerecorder.VoiceRecorderView;

import cn.zalnera.OKHttpClientFactory;
import common.AppConstants;
import cn.zalnera.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import okhttp3.FormBody;
import okhttp3.Request;

import text.span.builder.SpannableBuilder;

import com.zalnera.waiyutu.utils.CallbackWrapper;
import util.SqliteTableOperator;
import util.StringUtils;

public class PlayAudioListActivity extends AppCompatActivity
        implements View.OnClickListener, SlidingUpPanelLayout.PanelSlideListener, View.OnTouchListener, VoiceRecorderView.EaseVoiceRecorderCallback, WytBroadcastReceiver.IntentCallback {

    private ListView listView;
    private ConstraintLayout headerView;
    private ImageView headerCover;
    private TextView albumTitleText, helpText, countText, sortText;
    private Group listGroup;

    /**
     * Root of this user's playlist files, fixed when the activity object is built. An audio lives
     * at playlistDir + album name + "/" + filename, and its lyric file sits beside it: the part
     * from the last extension separator is replaced by AppConstants.LRC_EXTENSION. getUser_id() is
     * called on the current user here, so a user must be current before the activity is created.
     */
    private String playlistDir = AppConstants.USER_DATA_DIR + User.getCurrentUser().getUser_id() + "/playlist/";
    /**
     * PlayAudio rows in display order. loadAudioList assigns a new list rather than clearing this
     * one. The adapter, the click listeners and the broadcast handlers all index into whichever
     * list is current.
     */
    private ArrayList audioList = new ArrayList();
    private PlaylistAdapter adapter;
    private int statusBarHeight;
    private PlayAlbum album;
    private Intent serviceIntent;
    private PlayAudioListActivity.PlayServiceConnection serviceConnection;
    private WytBroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Copied from the "cnt" intent extra and read only by the START_PLAYAUDIO_BACKUP handler.
     * There, a user without VIP may back up only while this count is below
     * AppConstants.backupLimit.
     */
    private int backupCount; //现有备份音频数
    /**
     * Position in milliseconds last pushed to the progress ring by a button handler. The ring's
     * maximum is the track duration in milliseconds, so both use the same unit.
     */
    private float seekProgress = 0.0f;

    private SimpleExoPlayer player;
    private DefaultDataSourceFactory dataSourceFactory;
    /**
     * Mirrors the player: PlayerEventListener sets it true only while playWhenReady is set and the
     * state is STATE_READY. ProgressRunnable reschedules itself only while it is true. The
     * header-hint and record handlers also clear it directly when they pause.
     */
    private boolean isPlaying = false;
    // 每2秒的时间段
    private long seekStepMs = 2 * 1000;
    /**
     * Rewind step as stored text. seekStepMs, above, holds the same step in milliseconds, and
     * onCreate and RewindLongClickListener set the two together, e.g. "1.5" gives 1500 ms. The
     * text is also the rewind button's label.
     */
    private String rewindSeconds = "2";

    private long lastClickTime = 0;
    /**
     * Values stored in PlayAudio.state and passed to updateItemState. 1 marks an upload in
     * progress and shows the animated icon, 2 marks a finished backup and shows the done icon, and
     * any other value shows the refresh icon.
     */
    private int playingState = 1, downloadedState = 2;
    /**
     * PlayAudio.speed is stored as an index into this array, not as a rate, so 0 means 1.0x and 4
     * means 1.5x. A stored speed must stay within 0 to 5, or the lookups in applyPlaybackSpeed and
     * the speed label run out of bounds.
     */
    private float[] playbackSpeeds = {1.0f, 0.5f, 0.8f, 1.2f, 1.5f, 2.0f};

    //音频附属信息
    private ArrayList wordList = new ArrayList();
    /**
     * Sentences of the current audio, built from its lyric file. The navigation buttons treat list
     * order as time order and find the current sentence by its start time. wordList above holds
     * the tokens of one sentence; splitWords only appends, so each caller clears it first.
     */
    private ArrayList sentenceList = new ArrayList();
    /**
     * The audio that prepareAudio loaded into the player. The speed handlers, the recording file
     * name and savePauseState all read it.
     */
    private PlayAudio currentAudio;
    /**
     * Becomes true once RECORD_AUDIO is found granted, either in onTouch or in
     * onRequestPermissionsResult. Nothing sets it back to false.
     */
    private boolean hasRecordPermission = false;

    /**
     * The uploading animation most recently started by updateItemState. Only the latest one is
     * kept, and onDestroy stops it.
     */
    private Animatable recordAnimation;

    /**
     * Target of the last seek in milliseconds. The rewind handler and the panel's sentence lookup
     * fall back to it while the player still reports position 0.
     */
    private long seekPosition;
    /**
     * Position in milliseconds at which ProgressRunnable pauses playback. 0 means there is no stop
     * point, which is how whole-track playback in the collapsed panel is marked.
     */
    private long playEnd;
    /**
     * Position that onPanelStateChanged uses to pick the sentence to show when the panel expands.
     */
    private long resumePosition;
    /**
     * Start of the current sentence in milliseconds. Rewinding never goes below it, and replay and
     * play restart from it. It is reset to 0 when the panel collapses.
     */
    private long sentenceStart;
    /**
     * End of the current sentence: the next sentence's start, or the track duration for the last
     * sentence.
     */
    private long sentenceEnd;

    private SlidingUpPanelLayout slidingPanel;
    private DonutProgress progressRing;
    /**
     * Created on first use in startProgressUpdates. ProgressRunnable posts itself here every 200
     * ms while playing.
     */
    private Handler progressHandler; //进度圆环
    /**
     * The only ProgressRunnable allowed to keep running. Each run checks that it is still the one
     * stored here, so starting a new one makes any earlier one stop at its next tick instead of
     * doubling the updates.
     */
    private Runnable progressRunnable;
    private PlayService playService;
    private View toolbar;
    private ConstraintLayout controlsLayout;
    private ImageView coverImage;
    private ImageButton playPauseButton;
    private MarqueeView titleMarquee;
    private TextView nameText;
    private ImageButton backButton;
    private TextView headerTitle;
    private TextView rewindButton;
    private TextView replayButton;
    private TextView firstSentenceButton;
    private TextView previousSentenceButton;
    private TextView nextSentenceButton;
    private View contentPanel;
    private ConstraintLayout expandedControls;
    private TextView recordHintText;
    private TextView speedButton;

    /**
     * Path of the learner's recording that tapping the recording row plays. It is set when
     * showWordViews finds an existing recording for the sentence, and when timeHandler reports a
     * finished conversion.
     */
    private String currentAudioPath;
    FlowLayout wordContainer;

    /**
     * Cleared in onPause and set in onResume. selectLatestAudio does nothing while it is false, so
     * the delayed auto-selection after a list load is skipped if the activity has gone to the
     * background.
     */
    private Boolean isResumed = true;

    private PopupWindow wordPopup, recordPopup;

    /**
     * recordDirectory is set per user and album when the panel expands. recordBaseName is an MD5
     * of the audio filename plus the sentence text, and recordFilePath joins them with ".mp3".
     * Each sentence of each audio therefore maps to one file, and a new recording of the same
     * sentence reuses that path.
     */
    private String recordFilePath;
    private String recordBaseName;
    private String recordDirectory;

    private ConstraintLayout recordedAudioLayout;
    private TextView recordedDurationText;
    private VoiceRecorderView voiceRecorder;
    private ImageView recordIcon;
    private AudioSentence currentSentence;

    /**
     * Text of the last tapped word, read when the popup's add button is pressed. For a masked word
     * it is still the real word, because the mask is only a span.
     */
    private String selectedWord; //查词
    private ImageButton recordButton;
    private TextView bottomInfoText;
    /**
     * Copy of the sliding panel's state, starting COLLAPSED. The replay and play handlers use it
     * to choose sentence playback or whole-track playback, and while it is EXPANDED the back
     * button collapses the panel first.
     */
    private SlidingUpPanelLayout.PanelState panelState;
    private ScrollView sentenceScroll;

    private SharedPreferences userPrefs;
    /**
     * Loaded from "backup_click" in the user_info preferences and saved as true the first time a
     * row's backup button is tapped. A VIP user backs up straight from the row only once it is
     * set.
     */
    private boolean backupClickDone = false;

    /**
     * Receives message 1 from AudioConvertTask after the MP3 file is written. The Handler is tied
     * to the Looper current when the activity object is built, so the view updates run on that
     * thread even though the message comes from the background task. The "time" value is the
     * recording length in seconds, shown with a '' suffix.
     */
    private Handler timeHandler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Bundle data = msg.getData();
                String duration = data.getString("time");
                // The replay row is pointed at the new recording only here, so it cannot play the
                // file before the conversion has finished writing it.
                currentAudioPath = recordFilePath;
                recordedDurationText.setText(duration + "''");
                recordedAudioLayout.setVisibility(View.VISIBLE);
                // The recording popup shown in onVoiceRecordComplete stays up until this point,
                // covering the time the conversion takes.
                AppUtils.dismissPopup(recordPopup);
            }
        }
    };

    /**
     * Reads the album and backup count, restores the rewind step, binds PlayService and registers
     * the local broadcast receiver. It then wires every view and starts the first list load, which
     * ends in the automatic audio pick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_audio_list);


        // The album must be passed as the "data" extra: loadAudioList, the adapter and most
        // handlers read album.rowid and album.name without a null check.
        album = getIntent().getParcelableExtra("data");
        backupCount = getIntent().getIntExtra("cnt", 0);

        panelState = SlidingUpPanelLayout.PanelState.COLLAPSED;
        userPrefs = getSharedPreferences("user_info", MODE_PRIVATE);
        backupClickDone = userPrefs.getBoolean("backup_click", false);

        String userId = User.getCurrentUser().getUser_id();
        // The rewind step is kept per user, in a preferences file whose name begins with the user
        // id. It defaults to "2", so a user who never changed it rewinds 2000 ms.
        SharedPreferences sp = getSharedPreferences(userId + "_chose_back_seconds", MODE_PRIVATE);
        rewindSeconds = sp.getString("back_seconds", "2");
        float f = Float.parseFloat(rewindSeconds);
        seekStepMs = (int) (f * 1000);

        // Binding with BIND_AUTO_CREATE starts PlayService if needed. playService stays null until
        // onServiceConnected stores it, and the handlers that play or pause recordings check it
        // first. onDestroy unbinds.
        serviceIntent = new Intent();
        serviceIntent.setClass(this, PlayService.class);
        this.serviceConnection = new PlayAudioListActivity.PlayServiceConnection();
        bindService(serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
        // 注册本地广播
        broadcastReceiver = new WytBroadcastReceiver(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Each action added here has a case in onIntentReceived, and an action missing from this
        // filter never reaches it. The receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.PLAYALBUM_NAME_EDIT");
        intentFilter.addAction("com.zalnera.waiyutu.PLAYAUDIO_NAME_EDIT");
        intentFilter.addAction("com.zalnera.waiyutu.PLAYALBUM_DELETE");
        intentFilter.addAction("com.zalnera.waiyutu.PLAYAUDIO_DELETE");
        intentFilter.addAction("com.zalnera.waiyutu.PLAYAUDIO_ADD");
        intentFilter.addAction("com.zalnera.waiyutu.PLAYALBUM_BACKUP");
        intentFilter.addAction("com.zalnera.waiyutu.PLAYAUDIO_BACKUP");
        intentFilter.addAction("com.zalnera.waiyutu.START_PLAYAUDIO_BACKUP");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        headerTitle = findViewById(R.id.header_title);
        toolbar = findViewById(R.id.play_list_header);

        listView = findViewById(R.id.audio_list);
        // The header is inflated without a parent and added to the ListView as a header view. That
        // shifts every row's list position by one, which updateItemState and ListItemClickListener
        // both correct for.
        headerView = (ConstraintLayout) this.getLayoutInflater().inflate(R.layout.play_audiolist_header, null);
        headerCover = headerView.findViewById(R.id.header_cover);
        albumTitleText = headerView.findViewById(R.id.album_title_text);

        helpText = headerView.findViewById(R.id.more_button);
        // The text starts with a space that the CenterAlignImageSpan covers (characters 0 to 1),
        // so the 13 by 13 dp help icon appears in front of the hint.
        SpannableBuilder spanTextBuilder = new SpannableBuilder();
        spanTextBuilder.append(" " + getString(R.string.record_save_hint));
        Drawable drawable = getDrawable(R.drawable.ic_help);
        drawable.setBounds(0, 0, AppUtils.dpToPx(this, 13f), AppUtils.dpToPx(this, 13f));
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spanTextBuilder.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        helpText.setText(spanTextBuilder);
        helpText.setMovementMethod(LinkMovementMethod.getInstance());
        // Clicks on this hint reach onClick as more_button and open the import screen.
        helpText.setOnClickListener(this);

        listGroup = headerView.findViewById(R.id.list_group);
        countText = headerView.findViewById(R.id.audio_num_text);
        sortText = headerView.findViewById(R.id.sort_text);
        sortText.setOnClickListener(this);

        slidingPanel = findViewById(R.id.sliding_layout);

        // currentAudio has not been set yet at this point in onCreate, so dragging the panel
        // starts disabled. prepareAudio turns it on once an audio is chosen.
        if (currentAudio != null) {
            slidingPanel.setTouchEnabled(true);
        } else {
            slidingPanel.setTouchEnabled(false);
        }

        slidingPanel.addPanelSlideListener(this);

        coverImage = findViewById(R.id.cover_image);
        titleMarquee = findViewById(R.id.title_marquee);
        nameText = findViewById(R.id.name_text);
        coverImage = findViewById(R.id.cover_image);

        playPauseButton = findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(this);

        progressRing = findViewById(R.id.progress_ring);
        progressRing.setStartingDegree(270);

        controlsLayout = findViewById(R.id.layout_controls);
        rewindButton = findViewById(R.id.btn_rewind);
        contentPanel = findViewById(R.id.content_panel);
        firstSentenceButton = findViewById(R.id.btn_first_sentence);

        expandedControls = findViewById(R.id.expanded_controls);
        replayButton = findViewById(R.id.btn_replay);
        previousSentenceButton = findViewById(R.id.btn_previous_sentence);
        nextSentenceButton = findViewById(R.id.btn_next_sentence);
        speedButton = findViewById(R.id.btn_speed);
        String speed = getString(R.string.speed);
        // Starts as the 1.0x label. onPanelStateChanged and the speed dialog later replace it with
        // the rate stored for the current audio.
        speedButton.setText(speed + getString(R.string.speed_1_o));
        recordHintText = findViewById(R.id.audio_info_text);

        rewindButton.setOnClickListener(this);
        firstSentenceButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        previousSentenceButton.setOnClickListener(this);
        nextSentenceButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);

        recordButton = findViewById(R.id.record_button);
        bottomInfoText = findViewById(R.id.bottom_info_text);
        wordContainer = findViewById(R.id.wordContainer);
        sentenceScroll = findViewById(R.id.sentence_scroll);
        recordedAudioLayout = findViewById(R.id.layout_recorded_audio);
        recordedDurationText = findViewById(R.id.recorded_duration_text);
        voiceRecorder = findViewById(R.id.voice_recorder);
        recordIcon = findViewById(R.id.recorded_audio_icon);

        recordedAudioLayout.setOnClickListener(this);

        // 添加长按事件监听器
        rewindButton.setOnLongClickListener(new RewindLongClickListener(this));
        rewindButton.setText(rewindSeconds + "秒");

        // The result of AppUtils.getStatusBarHeight goes through dpToPx, so it is treated as dp.
        // The toolbar becomes 48 dp plus the status bar tall, and the back button and the controls
        // are pushed down by matching amounts. The cover image gets 170 dp plus the status bar, at
        // full screen width.
        statusBarHeight = AppUtils.dpToPx(this, AppUtils.getStatusBarHeight(this));
        ConstraintLayout.LayoutParams backParams = (ConstraintLayout.LayoutParams) backButton.getLayoutParams();
        backParams.setMargins(0, statusBarHeight, 0, 0);
        ConstraintLayout.LayoutParams statusBarParams = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
        statusBarParams.height = AppUtils.dpToPx(this, 48f) + statusBarHeight;
        toolbar.setLayoutParams(statusBarParams);

        SlidingUpPanelLayout.LayoutParams toolbarParams = (SlidingUpPanelLayout.LayoutParams) controlsLayout.getLayoutParams();
        toolbarParams.setMargins(0, AppUtils.dpToPx(this, 48f) + statusBarHeight, 0, 0);

        ViewGroup.LayoutParams coverParams = headerCover.getLayoutParams();
        coverParams.height = AppUtils.dpToPx(this, 170f) + statusBarHeight;
        coverParams.width = WytApplication.screenWidth;
        headerCover.setLayoutParams(coverParams);

        if (album != null) {
            if (!StringUtils.isEmpty(album.name)) {
                albumTitleText.setText(album.name);

                // The toolbar title keeps at most the first 10 characters, e.g. a 14-character
                // name shows its first 10 followed by "...". The header shows the full name.
                String name = album.name;
                if (album.name.length() > 10) {
                    name = album.name.substring(0, 10) + "...";
                }
                headerTitle.setText(name);
            }

            if (!StringUtils.isEmpty(album.cover)) {
                // Covers that start with AppConstants.REMOTE_PREFIX go to ImageLoader as they are.
                // Anything else is treated as a local path and given AppConfig2.fileUriPrefix. The
                // same image goes to the header and to the small cover in the player bar.
                if (album.cover.startsWith(AppConstants.REMOTE_PREFIX)) {
                    ImageLoader.getInstance().displayImage(album.cover, headerCover);
                    ImageLoader.getInstance().displayImage(album.cover, coverImage);
                } else {
                    ImageLoader.getInstance().displayImage(AppConfig2.fileUriPrefix + album.cover,
                            headerCover);
                    ImageLoader.getInstance().displayImage(AppConfig2.fileUriPrefix + album.cover,
                            coverImage);
                }
            }
        }

        adapter = new PlaylistAdapter();
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        // Scroll events toggle the toolbar title, and item clicks load the tapped audio into the
        // player.
        listView.setOnScrollListener( new ListScrollListener(this));
        listView.setOnItemClickListener( new ListItemClickListener(this));

        // A sort value of 1 lists files by name descending, and any other value ascending. The
        // load also schedules the automatic pick of the most recently paused audio.
        int sortId = album != null ? album.sort : 0;
        loadAudioList(sortId);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown releases the player, gives up audio focus, unbinds PlayService, stops any
        // running upload animation and unregisters the receiver. The player may already be null if
        // the back button released it.
        if (player != null) {
            player.release();
        }

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(null);
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if (recordAnimation != null) {
            recordAnimation.stop();
        }

        if (localBroadcastManager != null && broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Pausing and resuming only toggle isResumed, which gates the delayed auto-selection in
     * selectLatestAudio.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Only the end states matter to this screen, so intermediate slide offsets are ignored.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        // Stored first so that the button handlers, which read panelState, see the new state.
        panelState = newState;
        // On expanding, the sentence controls, words and record button are hidden, and the hint
        // and speed button are shown. The lyric-file branch below reverses all of that. An audio
        // without a lyric file therefore ends in the plain playback view, and one with a lyric
        // file in the practice view.
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            expandedControls.setVisibility(View.GONE);
            bottomInfoText.setVisibility(View.GONE);
            sentenceScroll.setVisibility(View.GONE);

            recordButton.setVisibility(View.GONE);
            recordHintText.setVisibility(View.VISIBLE);

            speedButton.setVisibility(View.VISIBLE);
            // Shows the stored rate of the current audio, e.g. speed index 4 gives the speed label
            // followed by "1.5x".
            speedButton.setText(getString(R.string.speed) + playbackSpeeds[currentAudio.speed] + "x");

            if (currentAudio != null) {
                String userId = "0";
                if (User.getCurrentUser() != null
                        && User.getCurrentUser().logined()) {
                    userId = User.getCurrentUser().getUser_id();
                }

                // Recordings go to a folder per user and album. A user who is not logged in uses
                // the id "0", so all guests share one folder per album.
                recordDirectory = AppConstants.USER_DATA_DIR + userId + "/" + album.name + "/";
                voiceRecorder.setAudioRecorderNamingFile(true, recordDirectory, "audioRecoder");

                // The lyric path is the audio's path with everything from the last extension
                // separator replaced by AppConstants.LRC_EXTENSION. The practice view is set up
                // only when that file exists.
                String particalPath = AppConstants.USER_DATA_DIR + userId + "/playlist/" + album.name + "/" + currentAudio.filename;
                String lrcFilePath = particalPath.substring(0, particalPath.lastIndexOf(AppConstants.EXT_SEPARATOR)) + AppConstants.LRC_EXTENSION ;
                if (!StringUtils.isEmpty(lrcFilePath)) {
                    File file = new File(lrcFilePath);
                    if (file.exists()) {
                        contentPanel.setVisibility(View.VISIBLE);
                        firstSentenceButton.setVisibility(View.VISIBLE);
                        expandedControls.setVisibility(View.VISIBLE);
                        bottomInfoText.setVisibility(View.VISIBLE);
                        sentenceScroll.setVisibility(View.VISIBLE);

                        recordButton.setVisibility(View.VISIBLE);
                        recordButton.setAlpha(1.0f);
                        recordButton.setOnTouchListener(this);
                        recordHintText.setVisibility(View.GONE);
                        speedButton.setVisibility(View.GONE);

                        wordList.clear();
                        wordContainer.removeAllViews();
                        // Chooses where the sentence lookup starts. Position 0 means nothing has
                        // played since preparing, so the last seek target is used. With a stop
                        // point set, a playEnd at or past the track's end resumes inside the last
                        // sentence, while an earlier playEnd is used as it is. Otherwise the
                        // player's current position is used.
                        if (player != null) {
                            if (player.getCurrentPosition() == 0) {
                                resumePosition = seekPosition;
                            } else if (playEnd > 0) {
                                if (playEnd >= player.getDuration()) {
                                    if (sentenceList != null && sentenceList.size() > 0) {
                                        int ln = sentenceList.size() - 1;
                                        AudioSentence sentence = (AudioSentence) sentenceList.get(ln);
                                        // The extra 10 ms puts the position strictly after the
                                        // last sentence's start, which the lookup's lower bound
                                        // requires.
                                        resumePosition = sentence.start + 10;
                                    }
                                } else {
                                    resumePosition = (int) playEnd;
                                }
                            } else {
                                int resume = (int) player.getCurrentPosition();
                                resumePosition = resume;
                            }

                            // Finds the sentence whose range (start, next start] contains
                            // resumePosition; the last sentence ends at the track duration.
                            // Example: starts of 0, 3000 and 6000 ms in a 9000 ms track with
                            // resumePosition 4500 pick index 1, giving sentenceStart 3000 and
                            // sentenceEnd and playEnd 6000. A resumePosition equal to a sentence's
                            // end picks that same sentence again, because the upper bound is
                            // inclusive. A resumePosition of 0 matches none, because the lower
                            // bound is strict.
                            if (sentenceList != null && sentenceList.size() > 0) {
                                int ln = sentenceList.size();
                                for (int i = 0; i < ln; i++) {
                                    AudioSentence sentence = (AudioSentence) sentenceList.get(i);
                                    long start = (int) sentence.start;
                                    long cursor;
                                    if (i == ln - 1) {
                                        cursor = player.getDuration();
                                    } else {
                                        AudioSentence sentence2 = (AudioSentence) sentenceList.get(i + 1);
                                        cursor = sentence2.start;
                                    }

                                    if (start < resumePosition && cursor >= resumePosition) {
                                        sentenceEnd = cursor;
                                        sentenceStart = start;
                                        if (i == ln - 1) {
                                            playEnd = player.getDuration();
                                        } else {
                                            playEnd = cursor;
                                        }

                                        // Enables or greys out the previous and next buttons for
                                        // index i out of ln, before the sentence's words are
                                        // rebuilt.
                                        updateSentenceNav(i, ln);
                                        currentSentence = sentence;
                                        splitWords(sentence);
                                        break;
                                    }
                                }
                            }

                            // Called even when no sentence matched. wordList was cleared above, so
                            // in that case no words are drawn, but the recording row is still
                            // refreshed for the current sentence.
                            showWordViews();
                        }
                    }
                }
            } else {
                // Without a current audio, the record button is dimmed to half opacity and stops
                // taking touches.
                recordButton.setAlpha(0.5f);
                recordButton.setOnTouchListener(null);
            }

        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            // Collapsing drops the sentence bounds, so rewinding is no longer clamped to a
            // sentence. playEnd is cleared by the play button when it starts whole-track playback.
            sentenceStart = 0;
            sentenceEnd = 0;
        }
    }

    /**
     * Binds each audioList entry to a row showing its name, duration, size, a backup button and an
     * options button. Both buttons carry the row's index in audioList as their tag, and their
     * clicks arrive in this adapter's onClick.
     */
    private final class PlaylistAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * The enclosing activity; updateItemState reads its list view and state constants through
         * this field.
         */
        private PlayAudioListActivity context = PlayAudioListActivity.this;

        /**
         * Holds a row's child views, stored as the row view's tag, so recycled rows skip
         * findViewById.
         */
        private final class ViewHolder {
            private TextView nameText;
            private TextView infoText;
            private TextView localBadge;
            private ImageButton downloadButton;
            private ImageView moreButton;
            private ConstraintLayout blockLayout;

            public ViewHolder(View view) {
                nameText = view.findViewById(R.id.audio_name);
                infoText = view.findViewById(R.id.audio_info);
                localBadge = view.findViewById(R.id.local_badge);
                downloadButton = view.findViewById(R.id.download_button);
                moreButton = view.findViewById(R.id.option_button);
                blockLayout = view.findViewById(R.id.block_layout);
            }
        }

        @Override
        public int getCount() {
            // An empty or missing list gives no rows, leaving only the header.
            return audioList == null ? 0 : audioList.size();
        }

        @Override
        public Object getItem(int i) {
            return audioList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids, so an id is not stable across reloads.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A null view means no recycled row was offered. A new row is then inflated with the
            // parent for its layout params, but not attached.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.play_audiolist_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            PlayAudio audio = (PlayAudio) getItem(i);

            if (!StringUtils.isEmpty(audio.filename)) {
                holder.nameText.setText(audio.filename);
            }

            // The info line is a fixed label, the duration and the size. duration is held in
            // seconds, so it is multiplied by 1000 for formatMediaTime. A zero or negative
            // duration shows "00:00 ", and a zero or negative size shows "0M".
            SpannableBuilder infoTextBuilder = new SpannableBuilder();
            String t1 = "时长 ";
            infoTextBuilder.append(t1);
            if (audio.duration > 0) {
                String duration = CommonUtils.formatMediaTime((long) (audio.duration * 1000)) + " ";
                infoTextBuilder.append(duration);
            } else {
                infoTextBuilder.append("00:00 ");
            }

            if (audio.size > 0) {
                String formattedSize = AppUtils.formatFileSize(audio.size);
                infoTextBuilder.append(formattedSize);
            } else {
                infoTextBuilder.append("0M");
            }
            holder.infoText.setText(infoTextBuilder);
            holder.moreButton.setOnClickListener(this);
            holder.moreButton.setTag(i);

            // 判断是否已备份、上传.
            if (!StringUtils.isEmpty(audio.aid) && Double.parseDouble(audio.aid) > 0) {
                holder.downloadButton.setImageResource(R.drawable.ic_done_gray);
                holder.downloadButton.setOnClickListener(null);
            } else {
                holder.downloadButton.setImageResource(R.drawable.ic_refresh_gray);
                holder.downloadButton.setOnClickListener(this);
            }

            // Set after both branches so that the tag matches this row even on a recycled view.
            holder.downloadButton.setTag(i);

            // The badge and margins are reset on every bind because rows are recycled. A row whose
            // lyric file exists gets the badge and a 6 dp left margin on its info text; any other
            // row gets a 0 left margin.
            holder.localBadge.setVisibility(View.GONE);
            Log.d("PlayAudioList", "getView: " + audio.filename);
            String particalPath = playlistDir + album.name + "/" + audio.filename;
            String lrcFilePath = particalPath.substring(0, particalPath.lastIndexOf(AppConstants.EXT_SEPARATOR)) + AppConstants.LRC_EXTENSION ;
            if (!StringUtils.isEmpty(lrcFilePath) && new File(lrcFilePath).exists()) {
                holder.localBadge.setVisibility(View.VISIBLE);
                audio.speed = 0;
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.infoText.getLayoutParams();
                params.setMargins(AppUtils.dpToPx(context, 6f), AppUtils.dpToPx(context, 6f), 0, 0);
                holder.infoText.setLayoutParams(params);
            } else {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.infoText.getLayoutParams();
                params.setMargins(0, AppUtils.dpToPx(context, 6f), 0, 0);
                holder.infoText.setLayoutParams(params);
            }


            return view;
        }

        @Override
        public void onClick(View view) {
            // The tag is the index in audioList, not the list position, so no header offset
            // applies here.
            int i = (Integer) view.getTag();
            int id = view.getId();
            // Backup is offered only to logged-in users. A VIP user who has tapped backup before
            // starts the upload at once. Anyone else has the "backup_click" flag saved and is sent
            // to InteractionActivity with type 6, step 10 and the audio's rowid. Users who are not
            // logged in get no reaction.
            if (id == R.id.download_button) {
                PlayAudio audio = (PlayAudio) audioList.get(i);

                if (User.getCurrentUser() != null && User.getCurrentUser().logined()) {
                    if (User.getCurrentUser().getIs_vip() > 0 && backupClickDone) {
                        backupAudio(audio.rowid);
                    } else {
                        SharedPreferences.Editor userEditor = userPrefs.edit();
                        userEditor.putBoolean("backup_click", true);
                        userEditor.apply();

                        Intent intent = new Intent(context, InteractionActivity.class);
                        intent.putExtra("type", 6);
                        intent.putExtra("step", 10);
                        intent.putExtra("rowid", audio.rowid);
                        startActivity(intent);
                    }

                }
            } else if (id == R.id.option_button) {
                // The options menu has a single delete item, so its id 0 is the only value the
                // listener acts on.
                String[] items = new String[]{getString(R.string.delete)};
                new CircleDialog.Builder()
                        .setItems(items, (parent, viewt, position, id2) -> {
                            if ((int) id2 == 0) {
                                PlayAudio audioItem = (PlayAudio) audioList.get(i);

                                // Deletion goes ahead only for a positive rowid that still exists
                                // in the audio table. It removes the audio file and its lyric file
                                // and deletes the row. It then stores the remaining count as the
                                // album's total, broadcasts PLAYALBUM_TOTAL_EDIT with that count,
                                // calls PlayAlbumManager.editNoBackupCnt for the album and redraws
                                // the list.
                                if (!StringUtils.isEmpty(audioItem.rowid)
                                        && Double.parseDouble(audioItem.rowid) > 0) {
                                    boolean hasItem = DBSqliteManager.getCurrentSqlite(context)
                                            .exists(AppConstants.playAudioTable(), " rowid=? ",
                                                    new String[]{audioItem.rowid});

                                    if (hasItem) {
                                        String particalPath = playlistDir + album.name + "/" + audioItem.filename;
                                        File file = new File(particalPath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        String lrcFilePath = particalPath.substring(0, particalPath.lastIndexOf(AppConstants.EXT_SEPARATOR)) + AppConstants.LRC_EXTENSION;
                                        File lrcFile = new File(lrcFilePath);
                                        if (lrcFile.exists()) {
                                            lrcFile.delete();
                                        }
                                        DBSqliteManager.getCurrentSqlite(context).delete(AppConstants.playAudioTable(), "rowid=?", new String[]{audioItem.rowid});
                                        // The index was captured when the dialog opened. Removing
                                        // that entry shifts later entries down by one, and
                                        // notifyDataSetChanged rebinds every visible row with
                                        // fresh tags.
                                        audioList.remove(i);
                                        // The new total is the list size after removal, e.g. an
                                        // album listing 5 audios stores and broadcasts 4.
                                        int cnt = audioList.size();
                                        HashMap setParams = new HashMap();
                                        setParams.put("rowid", audioItem.parent_rowid);
                                        setParams.put("total", cnt);
                                        DBSqliteManager.getCurrentSqlite(context).update(setParams, AppConstants.playAlbumTable(), "rowid");

                                        Intent mintent = new Intent();
                                        mintent.setAction("com.zalnera.waiyutu.PLAYALBUM_TOTAL_EDIT");
                                        mintent.putExtra("rowid", audioItem.parent_rowid);
                                        mintent.putExtra("num", cnt);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(mintent);

                                        PlayAlbumManager.getInstance().editNoBackupCnt(context, audioItem.parent_rowid);

                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        })
                        .configItems(params -> {
                            params.textColor = getResources().getColor(R.color.alertRed);
                            params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 18);
                        })
                        .setNegative(getString(R.string.cancel), null)
                        .configNegative(params -> {
                            params.textColor = getResources().getColor(R.color.themeBlue);
                            params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 18);
                        })
                        .show(getSupportFragmentManager());

            }
        }

        /**
         * Updates only the row view currently on screen, without calling notifyDataSetChanged.
         * The header takes list position 0, hence index + 1, counted from the first visible
         * position. When no child sits at that position,
         * nothing is redrawn.
         */
        protected void updateItemState(PlaylistAdapter adapter, int index, int state) {

            PlayAudioListActivity context2 = adapter.context;
            //算需要加这个number 因为Header占用了一个位置
            View view = context2.listView.getChildAt(index + 1 - context2.listView.getFirstVisiblePosition());
            // Example: index 4 with first visible position 2 gives child 4 + 1 - 2 = 3.
            if (view != null) {
                PlaylistAdapter.ViewHolder childHolder = (PlaylistAdapter.ViewHolder) view.getTag();
                if (childHolder != null) {
                    // For an upload, the row gets the animated icon, and its drawable is kept in
                    // recordAnimation and started. A later upload replaces the stored animation.
                    if (state == context2.playingState) {
                        childHolder.downloadButton.setImageResource(R.drawable.anim_record_uploading);
                        context2.recordAnimation = (Animatable) childHolder.downloadButton.getDrawable();
                        context2.recordAnimation.start();
                    } else if (state == context2.downloadedState) {
                        childHolder.downloadButton.setImageResource(R.drawable.ic_done_gray);
                    } else {
                        childHolder.downloadButton.setImageResource(R.drawable.ic_refresh_gray);
                    }
                }
            }

        }
    }


    /**
     * 播放控制
     */
    @Override
    public void onClick(View view) {
        // Handles clicks from the player controls, the recording row, the speed and sort dialogs,
        // the back button, the header hint, the word popup's add button and the translate icon.
        // The sentence buttons work on sentenceList, currentSentence and the sentence bounds set
        // when the panel expanded.
        int id = view.getId();
        if (id == R.id.btn_rewind) {
            throttleClick();

            // Any recording that PlayService is playing is paused and stopped first, so it does
            // not overlap the track. The other playback handlers do the same.
            pauseServicePlayback();

            long rewind_ms = seekStepMs;
            if (player != null) {
                // Rewinds seekStepMs from the player's position, using the last seek target while
                // the player reports 0, and clamps the result at the current sentence's start.
                // Example: position 5300 ms, a 2000 ms step and sentenceStart 4000 give 3300,
                // which is below 4000, so playback restarts at 4000. With the panel collapsed
                // sentenceStart is 0, so a rewind near the beginning lands at 0.
                long cursor = (int) player.getCurrentPosition();
                if (cursor == 0) {
                    cursor = seekPosition;
                }
                cursor -= rewind_ms;

                if (cursor < sentenceStart) {
                    seekPosition = sentenceStart;
                } else {
                    seekPosition = cursor;
                }

                // The ring is moved at once rather than waiting for the next ProgressRunnable
                // tick.
                seekProgress = seekPosition;
                progressRing.setProgress((float) seekProgress);
                player.seekTo(seekPosition);
                player.setPlayWhenReady(true);
            }
        } else if (id == R.id.btn_first_sentence) {
            throttleClick();

            pauseServicePlayback();

            if (sentenceList != null && sentenceList.size() > 0) {
                AudioSentence sentence = (AudioSentence) sentenceList.get(0);
                currentSentence = sentence;
                sentenceStart = sentence.start;
                if (sentenceList.size() > 1) {
                    AudioSentence nsentence = (AudioSentence) sentenceList.get(1);
                    sentenceEnd = nsentence.start;
                } else {
                    sentenceEnd = player.getDuration();
                }

                if (player != null) {
                    updateSentenceNav(0, sentenceList.size());

                    seekPosition = sentenceStart;
                    long seekd = seekPosition;
                    seekProgress = seekPosition;
                    progressRing.setProgress((float) seekProgress);
                    player.seekTo(seekd);
                    player.setPlayWhenReady(true);

                    wordList.clear();
                    wordContainer.removeAllViews();

                    splitWords(sentence);

                    showWordViews();
                }
            } else {
                player.seekTo(0);
                player.setPlayWhenReady(true);
            }
        } else if (id == R.id.btn_replay) {
            throttleClick();
            pauseServicePlayback();

            if (player != null && panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                if (playEnd > 0) {
                    seekPosition = sentenceStart;
                    long seekd = seekPosition;
                    seekProgress = seekPosition;
                    progressRing.setProgress((float) seekProgress);
                    player.seekTo(seekd);
                }

                player.setPlayWhenReady(true);
            }
        } else if (id == R.id.btn_previous_sentence) {
            throttleClick();
            pauseServicePlayback();

            if (currentSentence != null) {
                if (sentenceList != null && sentenceList.size() > 0) {
                    for (int i = 0; i < sentenceList.size(); i++) {
                        AudioSentence sentence = (AudioSentence) sentenceList.get(i);
                        if (sentence.start == currentSentence.start) {
                            if (i > 0) {
                                int p = i - 1;
                                AudioSentence psentence = (AudioSentence) sentenceList.get(p);
                                currentSentence = psentence;
                                sentenceStart = psentence.start;
                                sentenceEnd = sentence.start;

                                if (player != null) {
                                    updateSentenceNav(p, sentenceList.size());

                                    seekPosition = sentenceStart;
                                    long seekd = seekPosition;
                                    seekProgress = seekPosition;
                                    progressRing.setProgress((float) seekProgress);
                                    player.seekTo(seekd);

                                    wordList.clear();
                                    wordContainer.removeAllViews();

                                    splitWords(psentence);

                                    showWordViews();
                                }
                            }

                            break;
                        }
                    }
                }
            }
        } else if (id == R.id.btn_next_sentence) {
            throttleClick();
            pauseServicePlayback();

            if (currentSentence != null) {
                if (sentenceList != null && sentenceList.size() > 0) {
                    for (int i = 0; i < sentenceList.size(); i++) {
                        AudioSentence sentence = (AudioSentence) sentenceList.get(i);
                        if (sentence.start == currentSentence.start) {

                            if (i < sentenceList.size() - 1) {
                                int p = i + 1;
                                AudioSentence nsentence = (AudioSentence) sentenceList.get(p);
                                currentSentence = nsentence;
                                sentenceStart = nsentence.start;
                                if (p >= sentenceList.size() - 1) {
                                    sentenceEnd = player.getDuration();
                                } else {
                                    AudioSentence nsentence2 = (AudioSentence) sentenceList.get(p + 1);
                                    sentenceEnd = nsentence2.start;
                                }

                                if (player != null) {
                                    updateSentenceNav(p, sentenceList.size());

                                    seekPosition = sentenceStart;
                                    long seekd = seekPosition;
                                    seekProgress = seekPosition;
                                    progressRing.setProgress((float) seekProgress);
                                    player.seekTo(seekd);

                                    wordList.clear();
                                    wordContainer.removeAllViews();

                                    splitWords(nsentence);

                                    showWordViews();
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } else if (id == R.id.layout_recorded_audio) {
            if (playService != null) {
                if (new File(currentAudioPath).exists()) {
                    playService.bindIcon(recordIcon);
                    playService.stop();
                    playService.play(currentAudioPath);
                }
            }
        } else if (id == R.id.btn_speed) {
            // The dialog lists the rates from slowest to fastest. The chosen rate is stored in the
            // audio table, shown on the label and applied to the player at once.
            final String[] items = new String[]{
                    getString(R.string.speed_0_5),
                    getString(R.string.speed_0_8),
                    getString(R.string.speed_1_o),
                    getString(R.string.speed_1_2),
                    getString(R.string.speed_1_5),
                    getString(R.string.speed_2_0),
            };

            new CircleDialog.Builder()
                    .setTitle(getString(R.string.speed))
                    .configTitle(params -> {
                        params.backgroundColor = getResources().getColor(R.color.itemWhite);
                        params.height = AppUtils.dpToPx(PlayAudioListActivity.this, 40);
                        params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 16);
                        params.textColor = getResources().getColor(R.color.alertGray);
                    })
                    .setSubTitle("")
                    .configSubTitle(params -> {
                        params.height = AppUtils.dpToPx(PlayAudioListActivity.this, 40);
                        params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 14);
                    })
                    .setItems(items, (parent, viewt, position, id2) -> {
                        // The chosen dialog item (0.5x to 2.0x in order) becomes the index of its
                        // rate in playbackSpeeds, saved to the audio's row; the label reads it back.
                        currentAudio.speed = new int[]{1, 2, 0, 3, 4, 5}[(int) id2];
                        HashMap settingParams = new HashMap();
                        settingParams.put("rowid", currentAudio.rowid);
                        settingParams.put("speed", currentAudio.speed);
                        DBSqliteManager.getCurrentSqlite(PlayAudioListActivity.this)
                                .update(settingParams, AppConstants.playAudioTable(), "rowid");

                        speedButton.setText(getString(R.string.speed) + playbackSpeeds[currentAudio.speed] + "x");

                        // 控制播放速度
                        applyPlaybackSpeed();
                    })
                    .configItems(params -> {
                        params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 18);
                        params.dividerHeight = AppUtils.dpToPx(PlayAudioListActivity.this, 0.5f);
                    })
                    .setNegative(getString(R.string.cancel), null)
                    .configNegative(params -> {
                        params.height = AppUtils.dpToPx(PlayAudioListActivity.this, 50);
                        params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 16);
                        params.backgroundColor = getResources().getColor(R.color.itemGray);
                    })
                    .show(getSupportFragmentManager());

        } else if (id == R.id.play_pause_button) {
            pauseServicePlayback();

            if (isPlaying) {
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
            } else {
                if (player != null) {
                    if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        if (playEnd > 0) {
                            seekPosition = sentenceStart;
                            long seekd = seekPosition;
                            seekProgress = seekPosition;
                            progressRing.setProgress((float) seekProgress);
                            player.seekTo(seekd);
                        }

                        player.setPlayWhenReady(true);
                    } else {
                        sentenceStart = 0;
                        sentenceEnd = 0;
                        playEnd = 0;

                        if (player.getDuration() <= player.getCurrentPosition()) {
                            player.seekTo(0);
                        } else {
                            player.setPlayWhenReady(true);
                        }
                    }
                }
            }
        } else if (id == R.id.back_button) {

            if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return;
            }

            if (player != null) {
                savePauseState();
                if (player != null) {
                    savePauseState();
                    player.stop();
                    player.release();
                    player = null;
                }
            }

            finish();
        } else if (id == R.id.sort_text) {
            final String[] items = new String[]{getString(R.string.sort_item_positive), getString(R.string.sort_item_reverse)};
            new CircleDialog.Builder()
                    .setTitle(getString(R.string.sort_title))
                    .configTitle(params -> {
                        params.backgroundColor = getResources().getColor(R.color.itemWhite);
                        params.height = AppUtils.dpToPx(PlayAudioListActivity.this, 40);
                        params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 16);
                        params.textColor = getResources().getColor(R.color.alertGray);
                    })
                    .setSubTitle("")
                    .configSubTitle(params -> {
                        params.height = AppUtils.dpToPx(PlayAudioListActivity.this, 40);
                        params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 14);
                    })
                    .setItems(items, (parent, viewt, position, id2) -> {
                        int sort = (int) id2;
                        if (album.sort != sort) {
                            album.sort = sort;
                            HashMap settingParams = new HashMap();
                            settingParams.put("rowid", album.rowid);
                            settingParams.put("sort", album.sort);
                            DBSqliteManager.getCurrentSqlite(PlayAudioListActivity.this).update(settingParams, AppConstants.playAlbumTable(), "rowid");

                            loadAudioList(sort);
                        }
                    })
                    .configItems(params -> {
                        params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 18);
                        params.dividerHeight = AppUtils.dpToPx(PlayAudioListActivity.this, 0.5f);
                    })
                    .setNegative(getString(R.string.cancel), null)
                    .configNegative(params -> {
                        params.height = AppUtils.dpToPx(PlayAudioListActivity.this, 50);
                        params.textSize = AppUtils.textSizeToPx(PlayAudioListActivity.this, 16);
                        params.backgroundColor = getResources().getColor(R.color.itemGray);
                    })
                    .show(getSupportFragmentManager());
        } else if (id == R.id.more_button) {
            pauseServicePlayback();
            if (isPlaying) {
                isPlaying = false;
                playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_grey);
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
            }

            serviceIntent = new Intent(this, ImportAudioActivity.class);
            serviceIntent.putExtra("data", album);

            Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
            startActivity(serviceIntent, bundle);

        } else if (id == R.id.word_popup_add_word) {
            if (!StringUtils.isEmpty(selectedWord)) {
                HashMap exWords = new HashMap();
                exWords.put("text", selectedWord);
                List wordList = DBSqliteManager.getCurrentSqlite(this)
                        .query(exWords, AppConstants.getWordTableName(), "text", null, null);

                if (wordList.size() > 0) {
                    AppUtils.showToast(this, R.color.alertRed, selectedWord + this.getString(R.string.word_popup_added));
                } else {
                    long timestamp = System.currentTimeMillis();
                    int t3 = (int) (timestamp / 1000L);
                    HashMap insParams = new HashMap();
                    insParams.put("text", selectedWord);
                    insParams.put("upload", 0);
                    insParams.put("update_time", t3);
                    insParams.put("lang", "1");

                    DBSqliteManager.getCurrentSqlite(this)
                            .insert(insParams, AppConstants.getWordTableName());

                    WordBook wordItem = new WordBook();
                    wordItem.text = selectedWord;
                    wordItem.lang = "1";
                    wordItem.upload = "0";
                    wordItem.update_time = String.valueOf(t3);
                    wordItem.type = "0";

                    Intent intent = new Intent("com.zalnera.waiyutu.ADD_WORD");
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 0);
                    bundle.putParcelable("content", wordItem);
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    AppUtils.showToast(this, R.color.themeBlue, selectedWord + this.getString(R.string.word_popup_success));
                }

                AppUtils.dismissPopup(wordPopup);
            }
        } else if (id == R.id.word_image_tag) {
            if (currentSentence != null) {
                currentSentence.showOriginal = !currentSentence.showOriginal;
                wordContainer.removeAllViews();
                showWordViews();
            }
        }
    }

    private void throttleClick() {

        // 计算本次点击时间
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < 300) {
            lastClickTime = clickTime;
            return;
        }
        lastClickTime = clickTime; // 记录本次点击时间
    }

    /**
     * The rate comes from playbackSpeeds through the audio's stored index, with pitch kept at 1;
     * with no current audio it falls back to 1.0x. It does nothing before the player exists, which
     * is why prepareAudio calls it after preparing.
     */
    private void applyPlaybackSpeed() {
        if (player != null) {
            float speed = 1f;
            if (currentAudio != null) {
                speed = playbackSpeeds[currentAudio.speed];
            }
            PlaybackParameters param = new PlaybackParameters(speed, 1f);
            player.setPlaybackParameters(param);
        }
    }

    /**
     * Acts only when PlayService is bound and playing, and follows the pause with a stop.
     */
    private void pauseServicePlayback() {
        if (playService != null && playService.isPlaying()) {
            playService.pause();
            playService.stop();
        }
    }

    /**
     * The icon follows isPlaying as PlayerEventListener sets it.
     */
    private void updatePlayPauseIcon() {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause_circle_outline_grey);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_grey);
        }
    }

    // 定时刷新播放进度
    private void startProgressUpdates() {
        // new Handler() binds to the calling thread's Looper. The player listener that calls this
        // runs on the thread the player was created on.
        if (progressHandler == null) {
            progressHandler = new Handler();
        }
        // A fresh runnable replaces the stored one. Any runnable still queued then returns on its
        // next run, so only one update loop is active.
        progressRunnable = new ProgressRunnable(this);
        progressHandler.post(progressRunnable);
    }

    /**
     * Starts a backup for the audio whose rowid matches. A non-numeric rowid makes parseDouble
     * throw, and an empty or non-positive one is ignored. The row is marked as uploading in memory
     * and in the database, and the on-screen row shows the animation. An audio without a positive
     * pid goes through BackupAlbum together with the album; otherwise only the file is uploaded.
     * Only the first match is handled, and the PLAYAUDIO_BACKUP broadcast later marks it done.
     */
    private void backupAudio( String rowid) {
        // 备份,上传.
        if (!StringUtils.isEmpty(rowid)
                && Double.parseDouble(rowid) > 0) {

            if (audioList != null && audioList.size() > 0) {
                for (int i = 0; i < audioList.size(); i++) {
                    PlayAudio audio = (PlayAudio) audioList.get(i);

                    if (!StringUtils.isEmpty(audio.rowid)
                            && audio.rowid.equals(rowid)) {

                        audio.state = playingState;
                        HashMap params = new HashMap<>();
                        params.put("rowid", audio.rowid);
                        params.put("state", audio.state);
                        DBSqliteManager.getCurrentSqlite(this).update(params, AppConstants.playAudioTable(), "rowid");

                        adapter.updateItemState(adapter, i, audio.state);

                        if (StringUtils.isEmpty(audio.pid)
                                || Double.parseDouble(audio.pid) <= 0) { //表示专辑没有备份
                            PlayAlbumManager.getInstance()
                                    .BackupAlbum(this, album, audio);
                        } else {
                            PlayAudioManager.getInstance()
                                    .BackupAudioFile(this, audio);
                        }

                        return;
                    }
                }
            }
        }
    }


    /**
     * 把句子拆分为单词和标点
     */
    private void splitWords(AudioSentence sentence) {
        // Splits on single spaces, then cuts each piece at the listed punctuation, keeping the
        // delimiters as tokens. Example: "Hello, world!" gives "Hello", ",", "world" and "!", with
        // the comma and exclamation mark flagged is_sign. Runs of spaces give empty pieces that
        // add nothing, and empty content adds nothing at all.
        String content = sentence.content;
        if (StringUtils.isEmpty(content)) {
            return;
        }

        String[] sList = content.split(" ");
        for (int i = 0; i < sList.length; i++) {
            String s = sList[i]; // 遍历数组
            String token = "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}";
            StringTokenizer st = new StringTokenizer(s, token, true);
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                if (StringUtils.isEmpty(t)) {
                    continue;
                }
                AudioWord audioWord = new AudioWord();
                audioWord.word = t;

                // A delimiter token is one character from the set, and word tokens contain none of
                // those characters, so indexOf finds only punctuation.
                if (token.indexOf(t) > -1) {
                    audioWord.is_sign = true;
                } else {
                    audioWord.is_sign = false;
                }

                wordList.add(audioWord); // 添加到List
            }
        }
    }

    /**
     * Draws one TextView per token into wordContainer, followed by the translate icon, then points
     * the recording row at this sentence's recording. It only adds views, so callers remove the
     * old ones first.
     */
    private void showWordViews() {
        if (wordList != null && wordList.size() > 0) {

            int ln = wordList.size();
            for (int i = 0; i < ln; i++) {
                AudioWord audioWord = (AudioWord)wordList.get(i);
                TextView wordView = new TextView(this);
                wordView.setTextSize(18);
                wordView.setTextColor(getColor(R.color.voiceBtnNormal));
                wordView.setGravity(Gravity.CENTER_VERTICAL);

                SpannableBuilder spanTextBuilder = new SpannableBuilder();
                // Punctuation is always shown plainly and takes no clicks.
                if (audioWord.is_sign) {
                    spanTextBuilder.appendWithSpans(audioWord.word,
                            new BackgroundColorSpan(getColor(android.R.color.transparent)),
                            new ForegroundColorSpan(getColor(R.color.voiceBtnNormal)));
                } else {
                    // Words stay masked until the translate icon is pressed. Background and text
                    // share the placeHolder color, so the word is hidden but still takes up its
                    // width.
                    if (currentSentence.showOriginal) {
                        spanTextBuilder.appendWithSpans(audioWord.word,
                                new BackgroundColorSpan(getColor(android.R.color.transparent)),
                                new ForegroundColorSpan(getColor(R.color.voiceBtnNormal)));
                    } else {
                        spanTextBuilder.appendWithSpans(audioWord.word,
                                new BackgroundColorSpan(getColor(R.color.placeHolder)),
                                new ForegroundColorSpan(getColor(R.color.placeHolder)));
                    }

                    wordView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View vieww) {
                            // The popup is created on the first tap and then reused. A tap while
                            // it is showing only updates selectedWord.
                            if (wordPopup == null) {
                                createWordPopup();
                            }

                            if (wordPopup != null && !wordPopup.isShowing()) {
                                wordPopup.showAsDropDown(vieww, 0, -AppUtils.dpToPx(PlayAudioListActivity.this, 60));
                            }

                            selectedWord = wordView.getText() == null ? "" : wordView.getText().toString();
                        }
                    });
                }
                wordView.setText(spanTextBuilder);

                wordContainer.addView(wordView);
            }

            // The 25 by 25 dp translate icon goes after the last word, and its id routes its click
            // to onClick.
            ImageView viewg = new ImageView(this);
            viewg.setId(R.id.word_image_tag);
            viewg.setImageResource(R.drawable.ic_translate_gray);
            viewg.setOnClickListener(this);
            wordContainer.addView(viewg);
            ViewGroup.LayoutParams groupParams = viewg.getLayoutParams();
            groupParams.width = AppUtils.dpToPx(this, 25);
            groupParams.height = AppUtils.dpToPx(this, 25);
            viewg.setLayoutParams(groupParams);

        }

        // The recording section runs even with no words, as long as a sentence and an audio are
        // set. The same sentence text in two audios hashes to two different names, because the
        // filename is part of the hash.
        if (currentSentence != null && currentAudio != null) {
            recordBaseName = AppUtils.md5(currentAudio.filename + currentSentence.content);
            // 创建存储音频文件夹
            File folder = new File(recordDirectory);
            if (!folder.exists()) {
                // mkdirs creates the whole folder chain, so the recorder has somewhere to write.
                folder.mkdirs();
            }
            recordFilePath = recordDirectory + recordBaseName + ".mp3";

            File file = new File(recordFilePath);
            if (file.exists()) {
                currentAudioPath = recordFilePath;
                recordedAudioLayout.setVisibility(View.VISIBLE);
                long duration = 0;
                // The duration is divided by 1000 and shown as whole seconds. An IOException is
                // rethrown unchecked.
                try {
                    duration = AppUtils.getAudioDuration(currentAudioPath) / 1000;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                recordedDurationText.setText((int) duration + "''");
            } else {
                recordedAudioLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Built once and kept in wordPopup. It measures 120 by 32 dp, closes on outside touches or
     * through PopupTouchDismissListener, and restores full window alpha on dismiss. Only the
     * add-word action is visible, and its click reaches onClick as word_popup_add_word.
     */
    private void createWordPopup() {
        View layoutView = getLayoutInflater().inflate(R.layout.word_popup_layout, null);
        wordPopup = new PopupWindow(layoutView);
        wordPopup.setWidth(AppUtils.dpToPx(this, 120));
        wordPopup.setHeight(AppUtils.dpToPx(this, 32));
        wordPopup.setOutsideTouchable(true);
        layoutView.setOnTouchListener(new PopupTouchDismissListener(wordPopup));
        wordPopup.setOnDismissListener(() -> AppUtils.setWindowAlpha(1F, getWindow()));

        TextView addButton = layoutView.findViewById(R.id.word_popup_add_word);
        addButton.setOnClickListener(this);

        View ibAddFM = layoutView.findViewById(R.id.word_popup_add_FM);
        ibAddFM.setVisibility(View.GONE);

        View tvText = layoutView.findViewById(R.id.word_popup_text);
        tvText.setVisibility(View.GONE);
    }

    /**
     * 将录音的 PCM 转为 MP3 后通知界面
     */
    private final class AudioConvertTask extends AsyncTask<String, Integer, Object> {
        /**
         * Expects three strings: the recorder's PCM path, the MP3 path to write and the length in
         * seconds. The conversion runs on the background thread. The result goes to timeHandler as
         * message 1 so that views are touched only on the UI thread. Any other number of
         * parameters does nothing.
         */
        @Override
        protected Object doInBackground(String... params) {
            if (params.length == 3) {
                AudioEncoder.convertPCMtoMP3(params[0], params[1]);

                Message msg = new Message();
                msg.what = 1;
                Bundle data = new Bundle();
                data.putString("time", params[2]);
                msg.setData(data);
                timeHandler.sendMessage(msg);

            }

            return null;
        }
    }


    /**
     * 保存当前音频的暂停位置和时间
     */
    private void savePauseState() {
        // Stores the player position as pause_at and the current time in milliseconds as
        // pause_time on the audio's row. prepareAudio seeks to pause_at, and selectLatestAudio
        // picks the row with the greatest pause_time. The player is read without a check, so
        // callers must hold one.
        if (currentAudio != null) {
            long pauseAt = player.getCurrentPosition();
            currentAudio.pause_at = pauseAt;
            currentAudio.pause_time = System.currentTimeMillis();

            String dbName = User.getCurrentUser().getDbName();
            String tableName = AppConstants.playAudioTable();
            SqliteTableOperator oper = new SqliteTableOperator(this, dbName, tableName);

            HashMap<String, Object> params = new HashMap<>();
            params.put("rowid", currentAudio.rowid);
            params.put("pause_at", currentAudio.pause_at);
            params.put("pause_time", currentAudio.pause_time);
            oper.update("rowid", params);
        }
    }

    /**
     * Picks the audio with the greatest pause_time; ties keep the earlier entry because the
     * comparison is strict. Rows never paused carry 0, so in a fresh album the first row in the
     * current sort order is chosen. Nothing happens while the activity is not resumed.
     */
    private void selectLatestAudio() {
        if (isResumed && audioList != null) {
            PlayAudio currentItem = null;
            for (Object obj : audioList) {
                PlayAudio audio = (PlayAudio) obj;
                if (currentItem == null) {
                    currentItem = audio;
                } else if (currentItem.pause_time < audio.pause_time) {
                    currentItem = audio;
                }
            }

            if (currentItem != null) {
                prepareAudio(currentItem);
            }
        }
    }

    /**
     * Loads an audio for playback. Positions and sentences are reset, and the previous audio's
     * pause state is saved when a different audio is loaded. If the audio file exists, the single
     * player is created on first use and given a new source, then moved to pause_at, set to the
     * stored speed and started. The panel is then expanded, which runs onPanelStateChanged.
     * Logged-in users also have a play_log record sent.
     */
    private void prepareAudio(PlayAudio audio) {
        seekPosition = 0;
        playEnd = 0;
        sentenceList = new ArrayList();
        if (!StringUtils.isEmpty(album.name)) {
            nameText.setText(album.name);
        }

        if (audio != null) {
            if (currentAudio != null && !currentAudio.rowid.equalsIgnoreCase(audio.rowid)) {
                savePauseState();
            }
            currentAudio = audio;
            slidingPanel.setTouchEnabled(true);
            if (!StringUtils.isEmpty(audio.filename)) {
                titleMarquee.setContent(audio.filename);
            }

            String particalPath = playlistDir + album.name + "/" + audio.filename;
            if (!StringUtils.isEmpty(particalPath)) {
                try {
                    // A filename without the extension separator makes substring throw. The catch
                    // below absorbs that and any parse failure, leaving sentenceList empty.
                    String lrcFilePath = particalPath.substring(0, particalPath.lastIndexOf(AppConstants.EXT_SEPARATOR)) + AppConstants.LRC_EXTENSION ;
                    LrcParser lrc = new LrcParser().parser(lrcFilePath);
                    Map<Long, String> infos = lrc.getInfos();
                    if (infos != null) {
                        sentenceList = new ArrayList();
                        // Sentences keep the lyric map's iteration order, which the navigation
                        // code takes as time order. Each sentence starts masked.
                        for (Map.Entry<Long, String> stringEntry : infos.entrySet()) {
                            AudioSentence sentence = new AudioSentence();
                            sentence.start = stringEntry.getKey();
                            sentence.content = stringEntry.getValue();
                            sentence.showOriginal = false;
                            sentenceList.add(sentence);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Without the audio file on disk, the audio is still selected and the panel
                // enabled, but nothing is prepared or played.
                File file = new File(particalPath);
                if (file.exists()) {
                    Log.d("PlayAudioList", "onClick:1111 ");
                    // The player and its listener are created once and reused for later audios;
                    // prepare replaces the media source.
                    if (player == null) {
                        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
                        player.addListener(new PlayerEventListener(this));
                    }

                    if (dataSourceFactory == null) {
                        dataSourceFactory = new DefaultDataSourceFactory(this, getString(R.string.application_name));
                    }
                    ExtractorMediaSource.Factory factory = new ExtractorMediaSource.Factory(dataSourceFactory);
                    ExtractorMediaSource mediaSource = factory.createMediaSource(Uri.fromFile(new File(particalPath)));
                    player.prepare(mediaSource);

                    if (currentAudio != null && currentAudio.pause_at > 0) {
                        player.seekTo(currentAudio.pause_at);
                    }
                    // 控制播放速度
                    applyPlaybackSpeed();
                    player.setPlayWhenReady(true);

                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }

            // The play log holds one record with the audio's aid, type "1", filename and time in
            // epoch seconds. Gson serializes it, and it is posted with the user's id and access
            // token. The reply is only logged.
            if (User.getCurrentUser() != null
                    && User.getCurrentUser().logined()) {

                if (currentAudio != null) {
                    ArrayList aDataList = new ArrayList();
                    if (currentAudio != null) {
                        PlayListRecord noteItem = new PlayListRecord();
                        noteItem.id = currentAudio.aid;
                        noteItem.type = "1";
                        noteItem.name = currentAudio.filename;

                        long timestamp = System.currentTimeMillis();
                        String timNow = timestamp / 1000 + "";
                        noteItem.time = timNow;
                        aDataList.add(noteItem);
                    }

                    Gson gson = new Gson();
                    String dataListJson = gson.toJson(aDataList);
                    FormBody.Builder formBuilder2 = new FormBody.Builder();
                    formBuilder2.add("user_id", User.getCurrentUser().getUser_id());
                    formBuilder2.add("access_token", User.getCurrentUser().getAccess_token());
                    formBuilder2.add("data", dataListJson);
                    FormBody formBody2 = formBuilder2.build();

                    Request.Builder builder5 = new Request.Builder();
                    builder5.post(formBody2);
                    builder5.url(ApiUrls.apiUrl("play_log"));
                    Request request5 = builder5.build();

                    OKHttpClientFactory.getAsyncHttpClient().newCall(request5).enqueue(new CallbackWrapper<>(new PlayLogCallback()));
                }
            }
        }
    }

    private void loadAudioList(int sortId) {
        SqliteTableOperator dbHelper = DBSqliteManager.getCurrentSqlite(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 查询所有表
        try (Cursor cursor = db.rawQuery("select sql from sqlite_master where type = 'table'", null)) {
            while (cursor.moveToNext()) {
                String tableSql = cursor.getString(cursor.getColumnIndex("sql"));
            }
        }
        db.close();

        // Selects the rows whose parent_rowid equals the album's rowid, ordered by filename in the
        // direction sortId selects, and sets the sort label to match.
        HashMap cons = new HashMap();
        cons.put("parent_rowid", album.rowid);

        List ltl;
        if (sortId == 1) {
            String wof = " ORDER BY filename DESC";
            ltl = DBSqliteManager.getCurrentSqlite(this)
                    .query(cons, AppConstants.playAudioTable(), "parent_rowid", null, wof);
            sortText.setText(R.string.reverse_order);
        } else {
            String wof = " ORDER BY filename";
            ltl = DBSqliteManager.getCurrentSqlite(this)
                    .query(cons, AppConstants.playAudioTable(), "parent_rowid", null, wof);
            sortText.setText(R.string.positive_order);
        }
        // Each row is copied into a new PlayAudio, with defaults for missing columns: "0" for ids,
        // "" for filename and 0 for numbers. Numeric columns go through Double.parseDouble and a
        // cast, so a value such as "3.0" becomes 3.
        audioList = new ArrayList<>();

        int cnt = ltl.size();
        for (int j = 0; j < cnt; j++) {
            PlayAudio audio = new PlayAudio();

            Map mapRead = (Map) ltl.get(j);
            String dataReadStr = mapRead.toString();
            if (mapRead.get("rowid") != null) {
                dataReadStr = mapRead.get("rowid").toString();
                audio.rowid = dataReadStr;
            } else {
                audio.rowid = "0";
            }

            if (mapRead.get("aid") != null) {
                dataReadStr = mapRead.get("aid").toString();
                audio.aid = dataReadStr;
            } else {
                audio.aid = "0";
            }

            if (mapRead.get("pid") != null) {
                dataReadStr = mapRead.get("pid").toString();
                audio.pid = dataReadStr;
            } else {
                audio.pid = "0";
            }

            if (mapRead.get("parent_rowid") != null) {
                dataReadStr = mapRead.get("parent_rowid").toString();
                audio.parent_rowid = dataReadStr;
            } else {
                audio.parent_rowid = "0";
            }

            if (mapRead.get("sort") != null) {
                dataReadStr = mapRead.get("sort").toString();
                audio.sort = (int) Double.parseDouble(dataReadStr);
            } else {
                audio.sort = 0;
            }

            if (mapRead.get("filename") != null) {
                dataReadStr = mapRead.get("filename").toString();
                audio.filename = dataReadStr;
            } else {
                audio.filename = "";
            }

            if (mapRead.get("size") != null) {
                dataReadStr = mapRead.get("size").toString();
                audio.size = (int) Double.parseDouble(dataReadStr);
            } else {
                audio.size = 0;
            }

            if (mapRead.get("duration") != null) {
                dataReadStr = mapRead.get("duration").toString();
                audio.duration = (int) Double.parseDouble(dataReadStr);
            } else {
                audio.duration = 0;
            }

            if (mapRead.get("speed") != null) {
                dataReadStr = mapRead.get("speed").toString();
                audio.speed = (int) Double.parseDouble(dataReadStr);
            } else {
                audio.speed = 0;
            }

            if (mapRead.get("state") != null) {
                dataReadStr = mapRead.get("state").toString();
                audio.state = (int) Double.parseDouble(dataReadStr);
            } else {
                audio.state = 0;
            }

            // pause_at and pause_time default to "0", so unplayed audios start from the beginning
            // and rank lowest in selectLatestAudio.
            audio.pause_at = Integer.parseInt(mapRead.getOrDefault("pause_at", "0").toString());
            audio.pause_time = Long.parseLong(mapRead.getOrDefault("pause_time", "0").toString());

            // dir records the album name that the file lives under.
            audio.dir = album.name;

            audioList.add(audio);
        }

        int audioCnt = audioList.size();
        // The list group is shown once there is at least one audio.
        if (audioCnt > 0) {
            listGroup.setVisibility(View.VISIBLE);
        }

        String audioTotal = String.format(getString(R.string.play_album_count), audioCnt);
        countText.setText(audioTotal);

        adapter.notifyDataSetChanged();

        // 自动选择最新的音频
        new Handler(Looper.getMainLooper())
                .postDelayed(this::selectLatestAudio, 1000);
    }

    /**
     * p is the current sentence index and ln the sentence count. A disabled button loses its click
     * listener and turns grey. Examples: ln 1 with p 0 disables both; ln 3 with p 0 disables only
     * previous; ln 3 with p 1 enables both; ln 3 with p 2 disables only next.
     */
    private void updateSentenceNav(int p, int ln) {
        if (p == 0) {
            previousSentenceButton.setOnClickListener(null);
            previousSentenceButton.setTextColor(getColor(R.color.alertBackgroundGray));

            if (p == ln - 1) {
                nextSentenceButton.setOnClickListener(null);
                nextSentenceButton.setTextColor(getColor(R.color.alertBackgroundGray));
            } else {
                nextSentenceButton.setOnClickListener(this);
                nextSentenceButton.setTextColor(getColor(R.color.themeBlue));
            }
        } else if (p == ln - 1) {
            previousSentenceButton.setOnClickListener(this);
            previousSentenceButton.setTextColor(getColor(R.color.themeBlue));

            nextSentenceButton.setOnClickListener(null);
            nextSentenceButton.setTextColor(getColor(R.color.alertBackgroundGray));
        } else {
            previousSentenceButton.setOnClickListener(this);
            previousSentenceButton.setTextColor(getColor(R.color.themeBlue));

            nextSentenceButton.setOnClickListener(this);
            nextSentenceButton.setTextColor(getColor(R.color.themeBlue));
        }
    }

    /**
     * Keeps the screen in step with changes made on other screens. Audio edits, additions and
     * deletions that carry this album's rowid reload the list. Backup broadcasts update rows and
     * the album, and renaming or deleting this album updates the title or closes the screen. Null
     * and unlisted actions are ignored.
     */
    @Override
    public void onIntentReceived(Intent intent) {
        String action = intent.getAction();
        int i;
        if (action == null) {
            return;
        }
        switch (action) {
            // The rowid extra is compared with the album's rowid, so this broadcast has to name
            // the album, not the audio.
            case "com.zalnera.waiyutu.PLAYAUDIO_NAME_EDIT": {
                String rowId = intent.getStringExtra("rowid");
                if (!StringUtils.isEmpty(rowId)
                        && !StringUtils.isEmpty(album.rowid)
                        && album.rowid.equals(rowId)) {

                    loadAudioList(album.sort);

                    if (!action.equals("com.zalnera.waiyutu.PLAYAUDIO_NAME_EDIT")) {
                        PlayAlbumManager.getInstance().updateAudioNum(this, rowId);
                    }
                    if (action.equals("com.zalnera.waiyutu.PLAYAUDIO_NAME_EDIT")) {
                        if (audioList != null && audioList.size() > 0) {
                            String name = intent.getStringExtra("filename");
                            for (i = 0; i < audioList.size(); i++) {
                                PlayAudio audioItem = (PlayAudio) audioList.get(i);
                                if (!StringUtils.isEmpty(audioItem.filename)
                                        && name.equals(audioItem.filename)
                                        && !StringUtils.isEmpty(audioItem.aid)
                                        && Double.parseDouble(audioItem.aid) > 0) {

                                    audioItem.filename = name;
                                    PlayAudioManager.getInstance().EditAudio(audioItem, PlayAudioManager.EDIT_AUDIO_FILENAME);
                                }
                            }
                        }
                    }

                }
            }
            break;
            case "com.zalnera.waiyutu.PLAYAUDIO_ADD":
            // Additions and deletions share the reload, after which
            // PlayAlbumManager.updateAudioNum is called for the album.
            case "com.zalnera.waiyutu.PLAYAUDIO_DELETE": {
                String rowId = intent.getStringExtra("rowid");
                if (!StringUtils.isEmpty(rowId)
                        && !StringUtils.isEmpty(album.rowid)
                        && album.rowid.equals(rowId)) {

                    loadAudioList(album.sort);

                    PlayAlbumManager.getInstance().updateAudioNum(this, rowId);
                }
            }
            break;
            // A logged-in VIP user, or any logged-in user whose backup count is below
            // AppConstants.backupLimit, starts the backup. Others are sent to PayActivity with the
            // VIP payment extras and the rowid. Users who are not logged in get no reaction.
            case "com.zalnera.waiyutu.START_PLAYAUDIO_BACKUP": {
                // The audio rowid from the broadcast is passed to backupAudio.
                String rowid = intent.getStringExtra("rowid");

                if (User.getCurrentUser() != null
                        && User.getCurrentUser().logined()) {
                    if (User.getCurrentUser().getIs_vip() > 0 || backupCount < AppConstants.backupLimit) {
                        backupAudio(rowid);
                    } else {
                        Intent aIntent = new Intent(this, PayActivity.class);
                        aIntent.putExtra("pay_step", 1);
                        aIntent.putExtra("pay_type", "vip");
                        aIntent.putExtra("pay_action", "backup_audio");
                        aIntent.putExtra("rowid", rowid);
                        startActivity(aIntent);
                    }

                }
            }
            break;
            // A backup has finished: the matching row gets its server aid and the done state, and
            // its on-screen icon is switched without a full redraw.
            case "com.zalnera.waiyutu.PLAYAUDIO_BACKUP": {
                String aid = intent.getStringExtra("aid");
                String rowId = intent.getStringExtra("rowid");
                if (audioList != null && audioList.size() > 0) {
                    for (i = 0; i < audioList.size(); i++) {
                        PlayAudio audioItem = (PlayAudio) audioList.get(i);
                        if (!StringUtils.isEmpty(rowId)
                                && rowId.equals(audioItem.rowid)) {

                            audioItem.aid = aid;
                            audioItem.state = downloadedState;
                            adapter.updateItemState(adapter, i, audioItem.state);
                            break;
                        }
                    }
                }
            }
            break;
            // When this album has been backed up, the new album object replaces the old one and
            // its pid is copied to every audio. backupAudio then uploads only the file for each
            // audio.
            case "com.zalnera.waiyutu.PLAYALBUM_BACKUP": {
                PlayAlbum albumItem = intent.getParcelableExtra("data");
                if (Objects.equals(albumItem.rowid, album.rowid)) {
                    album = albumItem;

                    if (audioList != null && audioList.size() > 0) {
                        for (i = 0; i < audioList.size(); i++) {
                            PlayAudio audioItem = (PlayAudio) audioList.get(i);

                            audioItem.pid = album.pid;
                        }
                    }
                }
            }
            break;
            // The album is matched by its old name, and only the header title is updated.
            case "com.zalnera.waiyutu.PLAYALBUM_NAME_EDIT": {
                String name = intent.getStringExtra("name");
                String oname = intent.getStringExtra("oname");
                if (!StringUtils.isEmpty(oname)
                        && !StringUtils.isEmpty(album.name)
                        && album.name.equals(oname)) {

                    album.name = name;
                    albumTitleText.setText(album.name);
                }
            }
            break;
            case "com.zalnera.waiyutu.PLAYALBUM_DELETE": {
                String rowId = intent.getStringExtra("rowid");
                if (!StringUtils.isEmpty(rowId)
                        && !StringUtils.isEmpty(album.rowid)
                        && album.rowid.equals(rowId)) {
                    finish();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Stores the bound PlayService in the activity's playService field. Nothing is cleared on
     * disconnect.
     */
    private final class PlayServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlayService playService = ((PlayService.PlayServiceBinder) service)
                    .getService();
            PlayAudioListActivity.this.playService = playService;
            checkPlayService();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    private void checkPlayService() {
    }

    /**
     * Handles the record button. Without RECORD_AUDIO, permissions are requested with code 3 and
     * the touch is not recorded. With it, a press pauses the track, hides the previous recording's
     * row and animates the button, and a release shows the row again if a recording exists. Every
     * event is forwarded to voiceRecorder, which calls onVoiceRecordComplete. Returning true keeps
     * the whole gesture on this button.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (AppUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO}, 3);
        } else {
            hasRecordPermission = true;
        }

        if (hasRecordPermission) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 录音状态
                recordedAudioLayout.setVisibility(View.GONE);

                if (isPlaying) {
                    isPlaying = false;
                    playPauseButton.setImageResource(R.drawable.ic_play_circle_outline_grey);

                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                }

                if (PlayService.keepPaused) {
                    playService.pausePlayback();
                }


                // 创建扩大动画
                SizeAnimation animation = new SizeAnimation(recordButton, AppUtils.dpToPx(this, 60),
                        AppUtils.dpToPx(this, 180));
                animation.setDuration(300); // 设置动画持续时间
                // 应用动画到视图
                recordButton.startAnimation(animation);
                recordButton.setAlpha(0.85f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // On release, the row reappears only for a recording already on disk. A new
                // recording shows the row later, through timeHandler, once it is converted.
                if (!StringUtils.isEmpty(recordFilePath)) {
                    File file = new File(recordFilePath);
                    if (file.exists()) {
                        recordedAudioLayout.setVisibility(View.VISIBLE);
                    }
                }

                // 创建缩小动画
                SizeAnimation animation = new SizeAnimation(recordButton, AppUtils.dpToPx(this, 60),
                        AppUtils.dpToPx(this, 60));
                animation.setDuration(300); // 设置动画持续时间
                // 应用动画到视图
                recordButton.startAnimation(animation);
                recordButton.setAlpha(1f);
            }
            voiceRecorder.onPressToSpeakBtnTouch(view, event, this);

        }


        return true;
    }

    /**
     * 记录音频录制
     *
     * @param audioPath          录制的audioPath音频存放地址包含文件名称
     * @param audioRecordTime    获取录音时间长度单位：秒
     */
    @Override
    public void onVoiceRecordComplete(String audioPath, int audioRecordTime) {

        // The recorder's PCM file is converted into recordFilePath on a background thread, and the
        // length is passed as text for the duration label. The recording popup is built on first
        // use, and its frame animation starts once the view is attached. It is shown centered
        // until timeHandler dismisses it.
        new AudioConvertTask().execute(audioPath, recordFilePath, String.valueOf(audioRecordTime));

        if (recordPopup == null) {
            View layoutView = getLayoutInflater().inflate(R.layout.record_popup_layout, null);
            recordPopup = new PopupWindow(layoutView);
            recordPopup.setWidth(AppUtils.dpToPx(PlayAudioListActivity.this, 120));
            recordPopup.setHeight(AppUtils.dpToPx(PlayAudioListActivity.this, 120));

            ImageView imageView = layoutView.findViewById(R.id.voice_icon);
            AnimationDrawable drawable = (AnimationDrawable) imageView.getDrawable();
            imageView.post(drawable::start);
        }
        if (recordPopup != null && !recordPopup.isShowing()) {
            recordPopup.showAtLocation(backButton, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Only request code 3, the one onTouch uses, is checked. Granting sets hasRecordPermission,
     * but the user has to press the record button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3
                && !AppUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
            hasRecordPermission = true;
        }
    }

    /** A long press chooses the rewind step in seconds, saved per user. */
    private static final class RewindLongClickListener implements View.OnLongClickListener {
        /**
         * Holds the activity explicitly, because the nested class is static.
         */
        final PlayAudioListActivity activity;

        RewindLongClickListener(PlayAudioListActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onLongClick(View v) {
            // The choices are 1, 1.5, 2 and 2.5 seconds. A choice updates rewindSeconds,
            // seekStepMs (e.g. "2.5" gives 2500 ms), the button label and the per-user preference
            // that onCreate reads.
            final String[] values = {"1", "1.5", "2", "2.5"};
            final String[] items = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                items[i] = values[i] + "秒";
            }
            new CircleDialog.Builder()
                    .setTitle("修改")
                    .setItems(items, (parent, view, position, id) -> {
                        activity.rewindSeconds = values[position];
                        activity.seekStepMs = (int) (Float.parseFloat(values[position]) * 1000);
                        activity.rewindButton.setText(items[position]);
                        activity.getSharedPreferences(User.getCurrentUser().getUser_id() + "_chose_back_seconds", MODE_PRIVATE)
                                .edit().putString("back_seconds", values[position]).apply();
                    })
                    .setNegative(activity.getString(R.string.cancel), null)
                    .show(activity.getSupportFragmentManager());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /** The toolbar title shows once the album header has scrolled out of sight. */
    private static final class ListScrollListener implements android.widget.AbsListView.OnScrollListener {
        final PlayAudioListActivity activity;

        ListScrollListener(PlayAudioListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // firstVisibleItem is 0 only while the header is at least partly visible; any larger
            // value means the header has scrolled away.
            activity.headerTitle.setVisibility(firstVisibleItem > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** A row click plays its audio; position 0 is the header. */
    private static final class ListItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        final PlayAudioListActivity activity;

        ListItemClickListener(PlayAudioListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            // Example: with one header, list position 3 is audioList index 2. A click on the
            // header gives -1 and is ignored.
            int i = position - activity.listView.getHeaderViewsCount();
            if (i >= 0 && i < activity.audioList.size()) {
                activity.prepareAudio((PlayAudio) activity.audioList.get(i));
            }
        }
    }

    /**
     * Moves the progress ring with the player every 200 ms while it plays, and pauses at playEnd
     * when a sentence range is active.
     */
    private static final class ProgressRunnable implements Runnable {
        final PlayAudioListActivity activity;

        ProgressRunnable(PlayAudioListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            SimpleExoPlayer player = activity.player;
            // A runnable that is no longer the stored one, or that finds the player released,
            // stops without rescheduling.
            if (player == null || activity.progressRunnable != this) {
                return;
            }
            long position = player.getCurrentPosition();
            activity.progressRing.setProgress((float) position);
            // Checks run every 200 ms, so playback may pass playEnd by up to about one tick before
            // pausing. Example: with playEnd 6000, a tick at 6100 pauses there. Once the listener
            // reports the pause, isPlaying is false and the loop ends.
            if (activity.playEnd > 0 && position >= activity.playEnd && activity.isPlaying) {
                player.setPlayWhenReady(false);
            }
            if (activity.isPlaying) {
                activity.progressHandler.postDelayed(this, 200);
            }
        }
    }

    /** Follows the player: the play/pause icon, the ring's range and the progress updates. */
    private static final class PlayerEventListener implements com.google.android.exoplayer2.Player.EventListener {
        final PlayAudioListActivity activity;

        PlayerEventListener(PlayAudioListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            SimpleExoPlayer player = activity.player;
            // The ring's maximum becomes the duration in milliseconds, so positions can be passed
            // to it directly.
            if (playbackState == com.google.android.exoplayer2.Player.STATE_READY && player.getDuration() > 0) {
                activity.progressRing.setMax((int) player.getDuration());
            }
            // Buffering, or a paused but ready player, counts as not playing.
            activity.isPlaying = playWhenReady && playbackState == com.google.android.exoplayer2.Player.STATE_READY;
            activity.updatePlayPauseIcon();
            if (activity.isPlaying) {
                // Every change into playing starts a new update loop that replaces any earlier
                // one. On STATE_ENDED the ring is filled to its maximum.
                activity.startProgressUpdates();
            } else if (playbackState == com.google.android.exoplayer2.Player.STATE_ENDED) {
                activity.progressRing.setProgress(activity.progressRing.getMax());
            }
        }
    }

    /** The server's answer to play_log is only logged. */
    private static final class PlayLogCallback implements com.zalnera.waiyutu.utils.RequestCallback<String> {
        @Override
        public void onReqSuccess(String result) {
            Log.d("PlayAudioList", "play_log: " + result);
        }

        @Override
        public void onReqFailed(String errorMsg) {
            Log.d("PlayAudioList", "play_log failed: " + errorMsg);
        }
    }
}
