/*
 * Shows a course and runs its study screen. onCreate opens four StudyDatabaseHelper tables on the
 * user's database and requests the course; after that reply, onDetailLoaded requests the lessons
 * and checks for recordings on the server. Tapping a lesson row goes through openLesson, which
 * either downloads the lesson's audio with FileDownloader or loads its sentences from the Sentence
 * table, or from the server, and prepares an ExoPlayer on the local file. showSentence builds one
 * input box per token, and finishSentence stores the result and moves on; currentIndex,
 * currentSentence and sentenceList are shared by these steps. finish() starts an upload chain:
 * course rows go first, then words through finishUpload, then onSyncFinished.
 */
package com.zalnera.waiyutu.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.liulishuo.filedownloader.FileDownloader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CourseDetails;
import com.zalnera.waiyutu.model.Lesson;
import com.zalnera.waiyutu.model.Record;
import com.zalnera.waiyutu.model.Sentence;
import com.zalnera.waiyutu.model.UserGrammar;
import com.zalnera.waiyutu.model.Words;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.views.MyEditText;
import com.zalnera.waiyutu.views.UnderLineTextView;
import com.zhy.view.flowlayout.FlowLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;

/**
 * 课程详情: a course (the "course" extra) with its lessons. A lesson whose audio is not on the
 * device is downloaded from its row; a downloaded one opens its sentences one at a time: the
 * sentence's segment of the lesson audio plays, and the learner types each hidden word into its
 * box. The learner may record the sentence, practise the lesson (FollowReadActivity) or send the
 * recording to a teacher (long press). Recordings kept on the server are synced back, and the
 * progress is uploaded when the screen closes.
 */
public class CourseDetailActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The actionState value under which the bar's action finishes the sentence instead of starting
     * a sync.
     */
    static final int CORRECT_STATE = 1;
    /**
     * Values of syncState. The bar's action starts a sync only in SYNC_OFFER or SYNC_ERROR;
     * SYNC_DONE ends the offer.
     */
    static final int SYNC_NONE = 0;
    static final int SYNC_OFFER = 1;
    static final int SYNC_IN_PROGRESS = 2;
    static final int SYNC_ERROR = 3;
    static final int SYNC_DONE = 4;
    /** The lessons of the open course, for this screen and LessonDownLoadActivity. */
    static final List<Lesson> lessons = new ArrayList<>();
    /**
     * Another name for the same list, not a copy, so a change through either name shows in both.
     */
    static final List<Lesson> lessonList = lessons;

    CourseDetails course;
    CourseDetails dataJson;
    List<CourseDetails> courses = new ArrayList<>();
    /**
     * All helpers open the same database file, each with its own schema, and uploadDb is the same
     * object as courseTable. They stay null when the user has no database name, and each use
     * checks for null.
     */
    StudyDatabaseHelper courseTable, uploadDb, lessonDb, sentenceDb, dbHelper;
    Map<String, Object> courseValues, lessonMap, params;
    /**
     * Grammar per sentence id. showSentence looks up the current sentence in it; while it is null,
     * no grammar is shown.
     */
    Map<String, UserGrammar> courseData;
    String audioDir = "";

    ListView listView;
    TextView titleView;
    LessonAdapter lessonAdapter, sentenceAdapter;
    /**
     * One entry per adapter item at the same index. addItem appends null, and getView fills it
     * with that row's progress view.
     */
    List<DonutProgress> progressViews = new ArrayList<>();
    RequestBody lessonParams;
    Request lessonRequest;
    List<Sentence> sentences = new ArrayList<>();
    Sentence currentSentence;
    private View headerView, loadingView, studyLayout;
    private TextView nameView, remarkView, sentenceNoView, grammarView;

    // the sentence being answered
    Lesson currentLesson;
    List<Sentence> sentenceList = new ArrayList<>();
    int currentIndex;
    String currentSentenceId, finishedCount, sentenceContent;
    FlowLayout answerLayout;
    MyEditText currentInput;
    /**
     * Parallel to the children of answerLayout: word k belongs to box k. showSentence relies on
     * this in its second pass.
     */
    private final List<Words> answerWords = new ArrayList<>();
    boolean answeredCorrectly;
    /**
     * checkState is 1 when the sentence was already finished when it was shown; blankCount is the
     * number of boxes not yet answered correctly.
     */
    int checkState, answerMode, blankCount, actionState;
    View resultBar, syncBar;
    TextView resultText, syncText;
    UnderLineTextView actionText;
    SpannableBuilder spanBuilder, spannable;
    Drawable syncIcon;
    PopupWindow popupWindow, editPopup;
    String selectedTag, selectedText;
    Intent sendIntent;

    // the lesson audio
    SimpleExoPlayer player;
    SeekBar progressBar;
    int progress, savedProgress, stopPosition, resumePosition;
    boolean isPlaying;
    /**
     * Created on the main thread, so the runnables it runs may touch views. These are the segment
     * progress runnable and the download refresh.
     */
    final Handler progressHandler = new Handler();
    Runnable segmentRunnable;
    /**
     * How far the back button seeks, in milliseconds; onCreate replaces the default with the saved
     * setting.
     */
    int backMillis = 1000;
    TextView backSecondsText;
    private ImageView playButton;
    private AnimationDrawable playAnimation;

    // the learner's recording of the sentence
    String recordAudio, duration;
    private MediaRecorder recorder;
    private MediaPlayer recordPlayer;
    private long recordStart;
    private ImageView recordButton, playRecordButton;

    // recordings synced from the server
    int recordStatus, syncState, syncedCount, syncAttempts, downloadedCount;
    List<Record> records;
    Record currentRecord;
    /**
     * A live view of records rather than a copy. Its size is 0 while records is null, so records
     * can be replaced without updating this list.
     */
    final List<Record> downloadSentences = new AbstractList<Record>() {
        @Override
        public Record get(int i) {
            return records.get(i);
        }

        @Override
        public int size() {
            return records == null ? 0 : records.size();
        }
    };
    Message downloadMessage;
    Bundle downloadBundle;
    /**
     * Bound to the main looper, so messages sent from download threads can update the bar. Every
     * message counts one record, including the final one (what == 3), which ends the sync. For
     * example, the second of five messages shows "同步中... 2/5".
     */
    final Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            syncedCount++;
            if (msg.what == 3) {
                onRecordsSynced();
            } else {
                syncText.setText("同步中... " + syncedCount + "/" + downloadSentences.size());
            }
        }
    };

    // progress upload on leaving
    List<Map<String, Object>> pendingRecords, unsyncedRecords;
    private long openedAt;
    private BroadcastReceiver downloadReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail);
        // The course extra is required, since course_id is read from it right away.
        course = getIntent().getParcelableExtra("course");
        dataJson = course;
        courses.add(course);
        // lessons is static, so it is cleared here to drop the previous course's lessons.
        lessons.clear();
        openedAt = System.currentTimeMillis();

        // For example, filesDir "F/", user "7" and course "3" give "F/7/3"; without a user id it
        // is "F/3".
        audioDir = AppConfig2.filesDir;
        if (!AppUtils.isEmpty(AppConfig2.userId)) {
            audioDir += AppConfig2.userId + "/";
        }
        // The lesson audio is where LessonDownLoadActivity puts it: <user dir>/<course_id>/.
        audioDir += course.course_id;
        // With no user database, every table helper stays null, and the database steps below are
        // skipped.
        if (!AppUtils.isEmpty(AppConfig2.userDbName)) {
            courseTable = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.courseSchema());
            courseTable.createTables();
            uploadDb = courseTable;
            lessonDb = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.lessonSchema());
            lessonDb.createTables();
            sentenceDb = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
            sentenceDb.createTables();
            dbHelper = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.wordSchema());
            dbHelper.createTables();
        }
        SharedPreferences backPref = getSharedPreferences(AppConfig2.userId + "_chose_back_seconds", MODE_PRIVATE);
        // The setting is stored as seconds in a string, for example "1.5" gives 1500 ms; with no
        // setting it is "1", which gives 1000.
        backMillis = (int) (Float.parseFloat(backPref.getString("back_seconds", "1")) * 1000);

        findViewById(R.id.course_detail_back).setOnClickListener(this);
        findViewById(R.id.course_detail_download).setOnClickListener(this);
        titleView = findViewById(R.id.course_detail_title);
        titleView.setAlpha(0f);
        loadingView = findViewById(R.id.course_detail_loading);
        listView = findViewById(R.id.course_detail_list);
        headerView = LayoutInflater.from(this).inflate(R.layout.course_detail_header, listView, false);
        nameView = headerView.findViewById(R.id.course_detail_name);
        remarkView = headerView.findViewById(R.id.course_detail_remark);
        // The header is added before setAdapter. LessonAdapter rows use their own click listeners
        // with the adapter position, so the header's offset of the list positions does not matter.
        listView.addHeaderView(headerView);
        lessonAdapter = new LessonAdapter();
        // Both names refer to one adapter.
        sentenceAdapter = lessonAdapter;
        listView.setAdapter(lessonAdapter);
        listView.setOnScrollListener(new CourseDetailScrollListener(this));

        studyLayout = findViewById(R.id.course_detail_study);
        sentenceNoView = findViewById(R.id.course_detail_sentence_no);
        grammarView = findViewById(R.id.course_detail_grammar);
        answerLayout = findViewById(R.id.course_detail_answer);
        answerLayout.setOnLongClickListener(new CourseDetailLongClickListener(this));
        progressBar = findViewById(R.id.course_detail_progress);
        playButton = findViewById(R.id.course_detail_play);
        playButton.setOnClickListener(this);
        backSecondsText = findViewById(R.id.course_detail_back_seconds);
        backSecondsText.setText(getString(R.string.playback_back_seconds, backMillis / 1000f));
        backSecondsText.setOnClickListener(this);
        backSecondsText.setOnLongClickListener(new PlaybackSpeedListener(this));
        recordButton = findViewById(R.id.course_detail_record);
        recordButton.setOnClickListener(this);
        playRecordButton = findViewById(R.id.course_detail_play_record);
        playRecordButton.setOnClickListener(this);
        findViewById(R.id.course_detail_practice).setOnClickListener(this);
        // One bar tells both the answer's result and the state of the recordings' sync.
        resultBar = syncBar = findViewById(R.id.course_detail_bar);
        resultText = syncText = findViewById(R.id.course_detail_bar_text);
        actionText = findViewById(R.id.course_detail_bar_action);
        actionText.setOnClickListener(this);

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The refresh is posted to the main-thread handler rather than run inside
                // onReceive.
                progressHandler.post(new CourseDetailRunnable(CourseDetailActivity.this));
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver,
                new IntentFilter("com.zalnera.waiyutu.UPDATE_LESSON_DOWNLOAD"));

        // The name and remark from the extra show at once, while the spinner covers the wait for
        // the course reply.
        refreshCourseInfo();
        loadingView.setVisibility(View.VISIBLE);
        post("course", new CourseDetailCallback2(this), "course_id", course.course_id);
    }

    /** Posts user_id, access_token and the given fields to the endpoint; the reply goes to callback. */
    void post(String api, RequestCallback callback, String... fields) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        // fields are name/value pairs; a trailing name without a value is dropped, and a null
        // value is sent as "". For example, ("course_id", "3", "page") sends only course_id=3.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            builder.add(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
        }
        Request request = new Request.Builder().url(ApiUrls.apiUrl(api)).post(builder.build()).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper(callback));
    }

    void refreshCourseInfo() {
        nameView.setText(course.name);
        remarkView.setText(course.remark);
        titleView.setText(course.name);
    }

    void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /** After the course's details: its lessons, then whether the server keeps recordings of it. */
    static void onDetailLoaded(CourseDetailActivity activity) {
        // Only the first page of lessons is requested.
        activity.post("lesson_list", new CourseDetailLoadCallback(activity), "course_id", activity.course.course_id, "page", "1");
        // run() is called directly, so the record_list request is enqueued now and not on another
        // thread.
        activity.new RecordCheckTask().run();
    }

    /** Keeps each lesson's row in the Lesson table and reads back whether its audio is cached. */
    static void refreshLessons(CourseDetailActivity activity) {
        if (activity.lessonDb != null) {
            for (Lesson lesson : lessons) {
                Map<String, Object> key = new HashMap<>();
                key.put("lesson_id", lesson.lesson_id);
                List<Map<String, Object>> rows = activity.lessonDb.queryByFields(key, "lesson_id", null);
                if (rows == null || rows.isEmpty()) {
                    key.put("course_id", lesson.course_id);
                    key.put("title", lesson.title);
                    key.put("audio", lesson.audio);
                    key.put("size", lesson.size);
                    key.put("duration", lesson.duration);
                    key.put("showtime", lesson.showtime);
                    key.put("lang", lesson.lang);
                    key.put("locked", lesson.locked);
                    key.put("guide_audio", lesson.guide_audio == null ? "" : lesson.guide_audio);
                    key.put("guide_text", lesson.guide_text == null ? "" : lesson.guide_text);
                    // A new row starts as not downloaded.
                    key.put("cached", "0");
                    activity.lessonDb.insertRow(key);
                } else if (rows.get(0).get("cached") != null) {
                    lesson.cached = rows.get(0).get("cached").toString();
                }
            }
        }
        // The list is redrawn even without a database, so the rows show whatever cached values the
        // lessons hold.
        activity.lessonAdapter.notifyDataSetChanged();
    }

    /** Re-reads the lessons' cached flags, e.g. after LessonDownLoadActivity downloaded some. */
    void refreshData() {
        refreshLessons(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.course_detail_back:
                // Back first leaves the open lesson; only from the lesson list does it close the
                // screen.
                if (studyLayout.getVisibility() == View.VISIBLE) {
                    closeLesson();
                } else {
                    finish();
                }
                break;
            case R.id.course_detail_download:
                // Request code 1 makes onActivityResult re-read the cached flags when the download
                // screen returns.
                startActivityForResult(new Intent(this, LessonDownLoadActivity.class), 1);
                break;
            case R.id.course_detail_play:
                playSentence();
                break;
            case R.id.course_detail_back_seconds:
                if (player != null) {
                    // Steps back by backMillis but not below 0. For example, at 800 ms with a 1000
                    // ms step the player goes to 0.
                    player.seekTo(Math.max(0, player.getCurrentPosition() - backMillis));
                }
                break;
            case R.id.course_detail_record:
                toggleRecording();
                break;
            case R.id.course_detail_play_record:
                playRecording();
                break;
            case R.id.course_detail_practice:
                startPractice(this);
                break;
            case R.id.course_detail_bar_action:
                // One bar serves both the answer result and the sync, so actionState decides which
                // action a tap means.
                if (actionState == CORRECT_STATE) {
                    actionState = 0;
                    finishSentence();
                } else if (syncState == SYNC_OFFER || syncState == SYNC_ERROR) {
                    // The attempt is counted before the sync starts; showSyncError stops offering
                    // a retry once three are counted.
                    syncAttempts++;
                    new RecordSyncTask().run();
                }
                break;
            case R.id.course_detail_add_word:
                addSelectedWord();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code triggers the refresh, since downloads may have finished before the user
        // backed out.
        if (requestCode == 1) {
            refreshData();
        }
    }

    // ---- lessons

    /** Opens a downloaded lesson at its first unfinished sentence, or downloads it first. */
    void openLesson(int index) {
        // The course is joined on any lesson tap, including a tap that only starts a download.
        joinCourse();
        Lesson lesson = lessons.get(index);
        // Only a lesson whose cached flag is "1" opens; any other value starts its download.
        if (!"1".equals(lesson.cached)) {
            new LessonDownloader().download(index);
            return;
        }
        currentLesson = lesson;
        // Rebuilds sentenceList from the Sentence table, so finished states saved earlier are
        // current.
        prepareAction(0);
        post("sentence_grammar", new CourseDataCallback(this), "lesson_id", lesson.lesson_id);
        // The audio file is named after the last segment of the lesson's URL, the same name
        // LessonDownloader uses. For example, ".../l1.mp3" is read from audioDir + "/l1.mp3".
        String[] parts = lesson.audio.split("/");
        File audio = new File(audioDir + "/" + parts[parts.length - 1]);
        // Without the file, player stays null, and playSentence shows the no-audio message.
        if (audio.exists()) {
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
            player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(this, getString(R.string.app_name)))
                    .createMediaSource(Uri.fromFile(audio)));
        }
        listView.setVisibility(View.GONE);
        studyLayout.setVisibility(View.VISIBLE);
        // An empty list means the table had no rows for this lesson, or there is no database, so
        // the sentences are fetched from the server.
        if (sentenceList.isEmpty()) {
            new SentenceLoadTask(lesson).run();
        } else {
            showSentence(firstUnfinished());
        }
        if (!AppUtils.isEmpty(lesson.guide_text)) {
            showGuide(lesson.guide_text);
        }
    }

    /**
     * A catalogue course that the user begins here joins the user's courses: its row, marked for
     * upload (sent when the screen closes), first in the order, and a new page on the course tab.
     */
    private void joinCourse() {
        if (courseTable == null) {
            return;
        }
        Map<String, Object> key = new HashMap<>();
        key.put("course_id", course.course_id);
        List<Map<String, Object>> rows = courseTable.queryByFields(key, "course_id", null);
        // A course already in the table is not inserted again, so joining happens only once.
        if (rows != null && !rows.isEmpty()) {
            return;
        }
        // Reads the row that comes first when ordered by sort. The new course takes that sort plus
        // 1, for example 4 gives 5, or 1 when the table is empty.
        List<Map<String, Object>> all = courseTable.queryOrdered(new HashMap<String, Object>(), null, null, "sort", 1);
        key.put("sort", all.isEmpty() ? 1 : Long.parseLong(text(all.get(0), "sort")) + 1);
        key.put("category_id", course.category_id);
        key.put("lang", course.lang);
        key.put("level", course.level);
        key.put("name", course.name);
        key.put("name_alias", course.name_alias);
        key.put("cover", course.cover);
        key.put("cname", course.cname);
        key.put("nickname", course.nickname);
        key.put("remark", course.remark);
        key.put("paid", course.paid);
        key.put("is_vip", course.is_vip);
        key.put("editor", course.editor);
        key.put("start_time", System.currentTimeMillis());
        // upload 0 marks the row as not sent, and uploadProgress picks up every such row.
        key.put("upload", 0);
        courseTable.insertRow(key);
        // Sends ADD_COURSE as a local broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zalnera.waiyutu.ADD_COURSE"));
    }

    private int firstUnfinished() {
        for (int i = 0; i < sentenceList.size(); i++) {
            if (!"1".equals(sentenceList.get(i).finished)) {
                return i;
            }
        }
        // When every sentence is finished, the lesson starts again from the first one.
        return 0;
    }

    private void closeLesson() {
        stopPlaying();
        // Toggling an active recorder stops it and saves the recording's length before the lesson
        // closes.
        if (recorder != null) {
            toggleRecording();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        studyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // Re-reads the cached flags, so lessons downloaded in the meantime show as ready to study.
        refreshData();
    }

    /** The lesson's guide in a popup that dims the screen until it is touched away. */
    private void showGuide(String text) {
        TextView guide = (TextView) LayoutInflater.from(this).inflate(R.layout.popup_course_guide, null);
        guide.setText(text);
        popupWindow = new PopupWindow(guide, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new CourseDetailPopupDismissTouchListener(this));
        popupWindow.setOnDismissListener(new CourseDetailPopupDismissListener(this));
        // The window is dimmed to half alpha while the guide is shown.
        AppUtils.setWindowAlpha(0.5f, getWindow());
        popupWindow.showAtLocation(studyLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Readies an action on the current lesson (1: practice) by reading its sentences again from
     * the Sentence table, so that their finished state is fresh.
     */
    void prepareAction(int action) {
        // The list is emptied even when the method returns early, so without a database openLesson
        // goes on to fetch the sentences from the server.
        sentenceList = new ArrayList<>();
        if (sentenceDb == null || currentLesson == null) {
            return;
        }
        Map<String, Object> key = new HashMap<>();
        key.put("lesson_id", currentLesson.lesson_id);
        List<Map<String, Object>> rows = sentenceDb.queryByFields(key, "lesson_id", null);
        if (rows == null) {
            return;
        }
        for (Map<String, Object> row : rows) {
            Sentence s = new Sentence();
            s.sentence_id = text(row, "sentence_id");
            s.lesson_id = text(row, "lesson_id");
            s.content = text(row, "content");
            s.trans_cn = text(row, "trans_cn");
            s.start = text(row, "start");
            s.end = text(row, "end");
            // A missing finished value is read as "0", so firstUnfinished counts that sentence as
            // not done.
            s.finished = AppUtils.isEmpty(text(row, "finished")) ? "0" : text(row, "finished");
            s.visible_words = text(row, "visible_words");
            s.one_words = text(row, "one_words");
            s.error_indices = text(row, "error_indices");
            s.record_audio = text(row, "record_audio");
            sentenceList.add(s);
        }
    }

    private static String text(Map<String, Object> row, String key) {
        // A null column reads as "", which the callers test with AppUtils.isEmpty.
        return row.get(key) == null ? "" : row.get(key).toString();
    }

    /** Shows how many of the lesson's sentences are finished. */
    void loadFinishedState() {
        int done = 0;
        for (Sentence s : sentenceList) {
            if ("1".equals(s.finished)) {
                done++;
            }
        }
        // Numbering starts at 1 on screen: index 2 of 10 sentences with 4 done gives 3, 10, 4.
        sentenceNoView.setText(getString(R.string.course_detail_sentence_no, currentIndex + 1, sentenceList.size(), done));
    }

    // ---- one sentence

    /** Lays out sentence i as one box per token: signs and visible words shown, other words blank. */
    void showSentence(int i) {
        // An index outside the list, including any index of an empty list, does nothing.
        if (i < 0 || i >= sentenceList.size()) {
            return;
        }
        // Audio and recording are stopped before currentSentenceId changes, so an active recording
        // is saved under the sentence it was made for.
        stopPlaying();
        if (recorder != null) {
            toggleRecording();
        }
        currentIndex = i;
        currentSentence = sentenceList.get(i);
        currentSentenceId = currentSentence.sentence_id;
        finishedCount = currentSentence.finished;
        sentenceContent = currentSentence.content;
        duration = currentSentence.record_audio;
        File recording = new File(audioDir + "/Sentence_" + currentSentenceId + ".mp3");
        // record_audio is the recording's length in seconds; 0 or none means no recording.
        boolean recorded = !AppUtils.isEmpty(duration) && !"0".equals(duration);
        // A recording counts when its file exists or the table gives it a length; either one shows
        // the play-recording button.
        recordAudio = recording.exists() || recorded ? recording.getPath() : null;
        playRecordButton.setVisibility(recordAudio == null ? View.GONE : View.VISIBLE);
        loadFinishedState();
        UserGrammar grammar = courseData == null ? null : courseData.get(currentSentenceId);
        grammarView.setVisibility(grammar == null ? View.GONE : View.VISIBLE);
        grammarView.setText(grammar == null ? "" : grammar.grammar_title);
        resultBar.setVisibility(View.GONE);
        actionState = 0;
        answeredCorrectly = false;
        boolean finished = "1".equals(currentSentence.finished);
        checkState = finished ? 1 : 0;

        List<String> visible = new ArrayList<>();
        if (!AppUtils.isEmpty(currentSentence.visible_words)) {
            for (String w : currentSentence.visible_words.split(",")) {
                visible.add(w);
            }
        }
        // With returnDelims true, each sign comes back as its own token. For example, "Hello,
        // world!" gives "Hello", ",", "world" and "!", four boxes of which "," and "!" are shown.
        String signs = "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}";
        answerLayout.removeAllViews();
        answerWords.clear();
        for (String part : currentSentence.content.split(" ")) {
            StringTokenizer st = new StringTokenizer(part, signs, true);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                MyEditText box = (MyEditText) LayoutInflater.from(this).inflate(R.layout.item_answer_word, answerLayout, false);
                Words word = new Words();
                word.content = token;
                // Sign tokens are single characters found in signs. Visible words must match the
                // token exactly, including case.
                word.is_sign = signs.contains(token) || visible.contains(token);
                if (word.is_sign || finished) {
                    box.setText(token);
                }
                // The tag holds the expected answer; "" marks a box that needs no answer, which
                // countBlanks skips.
                box.setTag(word.is_sign ? "" : token);
                // Shown tokens, and every box of a finished sentence, cannot be edited.
                box.setEnabled(!word.is_sign && !finished);
                answerLayout.addView(box);
                answerWords.add(word);
            }
        }
        blankCount = 0;
        int count = answerLayout.getChildCount();
        // Second pass over the boxes. Index k finds the matching Words because both lists were
        // filled in the same loop.
        for (int k = 0; k < count; k++) {
            final MyEditText box = (MyEditText) answerLayout.getChildAt(k);
            Words word = answerWords.get(k);
            if (word.is_sign || finished) {
                continue;
            }
            blankCount++;
            // Counted before the box is checked, so the last right word finds no blank left.
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int c, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int c) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    countBlanks();
                }
            });
            // The checking watcher gets the expected word, the box's index and the total box
            // count.
            box.addTextChangedListener(new CourseDetailAnswerTextWatcher(this, word.content, box, k, count));
            box.setOnFocusChangeListener(new WordInputFocusListener(this, box, word.content, word));
            box.setOnLongClickListener(new WordLongClickListener(this, box));
        }
    }

    /**
     * Counts the boxes that expect an answer and whose text differs from it, ignoring case. For
     * example, tags "Hello" and "world" with "hello" and "" typed give 1.
     */
    private void countBlanks() {
        blankCount = 0;
        for (int k = 0; k < answerLayout.getChildCount(); k++) {
            MyEditText box = (MyEditText) answerLayout.getChildAt(k);
            String expected = box.getTag().toString();
            if (!expected.isEmpty() && !box.getText().toString().equalsIgnoreCase(expected)) {
                blankCount++;
            }
        }
    }

    /** Keeps the sentence as finished (to upload later) and moves to the next one. */
    private void finishSentence() {
        currentSentence.finished = "1";
        if (sentenceDb != null) {
            params = new HashMap<>();
            params.put("sentence_id", currentSentence.sentence_id);
            // upload 0 leaves the row to be sent later; update_time is in seconds.
            params.put("finished", 1);
            params.put("upload", 0);
            params.put("update_time", System.currentTimeMillis() / 1000);
            sentenceDb.updateRow(params, "sentence_id");
        }
        // More sentences remain, so the next one opens; only the last one reaches the lesson-done
        // steps below.
        if (currentIndex + 1 < sentenceList.size()) {
            showSentence(currentIndex + 1);
            return;
        }
        // The whole lesson is done: counted on the server, told on the bar.
        loadFinishedState();
        // Sends statis_post with the user id and type "2"; the reply goes to CourseDetailCallback.
        OKHttpClientFactory.getAsyncHttpClient().newCall(new Request.Builder().url(ApiUrls.apiUrl("statis_post"))
                .post(new FormBody.Builder().add("uid", AppConfig2.userId).add("type", "2").build()).build())
                .enqueue(new CourseDetailCallback(this));
        resultBar.setVisibility(View.VISIBLE);
        resultText.setText(R.string.course_detail_lesson_done);
        // An empty action leaves the done message on the bar with no tap action.
        actionText.setText("");
    }

    void hideInput() {
        if (getCurrentFocus() != null) {
            AppUtils.hideKeyboard(this, getCurrentFocus());
        }
    }

    /** 练习: the lesson read along in FollowReadActivity. */
    static void startPractice(CourseDetailActivity activity) {
        // Without an open lesson, nothing starts.
        if (activity.currentLesson == null) {
            return;
        }
        Intent intent = new Intent(activity, FollowReadActivity.class);
        intent.putExtra("data", activity.currentLesson);
        intent.putExtra("total", String.valueOf(activity.sentenceList.size()));
        activity.startActivity(intent);
    }

    /** The popup over a long-pressed word: add it (or what was typed) to the word book. */
    static void initEditPopup(CourseDetailActivity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_course_word, null);
        // The popup's add button is handled by the activity's onClick, which calls
        // addSelectedWord.
        view.findViewById(R.id.course_detail_add_word).setOnClickListener(activity);
        activity.editPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.editPopup.setOutsideTouchable(true);
    }

    private void addSelectedWord() {
        AppUtils.dismissPopup(editPopup);
        // selectedTag is used when set, and otherwise selectedText.
        String word = AppUtils.isEmpty(selectedTag) ? selectedText : selectedTag;
        if (AppUtils.isEmpty(word) || dbHelper == null) {
            return;
        }
        Map<String, Object> key = new HashMap<>();
        key.put("text", word);
        // The COLLATE NOCASE suffix makes SQLite match ASCII letters regardless of case, so
        // "Hello" is not added again when "hello" exists.
        List<Map<String, Object>> rows = dbHelper.queryQuoted(key, "text", " COLLATE NOCASE");
        if (rows == null || rows.isEmpty()) {
            key.put("lang", course.lang);
            key.put("type", 0);
            key.put("upload", 0);
            key.put("update_time", System.currentTimeMillis() / 1000);
            dbHelper.insertRow(key);
        }
        // The message shows whether the word was new or already in the book.
        AppUtils.showSneaker(this, word + getString(R.string.add_history_word_success), R.color.color_text_normal);
    }

    // ---- the lesson audio

    private void playSentence() {
        if (player == null || currentSentence == null) {
            AppUtils.showSneaker(this, getString(R.string.course_detail_no_audio), R.color.colorHint);
            return;
        }
        // Start and end are used as milliseconds by seekTo. stopPosition keeps the end for the
        // progress runnable.
        int start = CommonUtils.parseDuration(currentSentence.start).intValue();
        stopPosition = CommonUtils.parseDuration(currentSentence.end).intValue();
        player.seekTo(start);
        player.setPlayWhenReady(true);
        isPlaying = true;
        playAnimation = (AnimationDrawable) ContextCompat.getDrawable(this, R.drawable.anim_course_playing);
        playButton.setImageDrawable(playAnimation);
        // The animation is started in a posted runnable, after the drawable is set on the button.
        playButton.post(new AnimationStartRunnable(this, playAnimation));
        // One runnable is created and reused. Removing it before posting keeps only one copy
        // running when play is tapped again.
        if (segmentRunnable == null) {
            segmentRunnable = new ProgressUpdater(this);
        }
        progressHandler.removeCallbacks(segmentRunnable);
        progressHandler.post(segmentRunnable);
    }

    /** The sentence's segment has played to its end. */
    static void onSegmentEnd(CourseDetailActivity activity) {
        if (activity.playAnimation != null) {
            activity.playAnimation.stop();
        }
        activity.playButton.setImageResource(R.drawable.ic_course_play);
    }

    private void stopPlaying() {
        // The player is paused only while it is playing, and the play icon comes back through
        // onSegmentEnd.
        if (player != null && isPlaying) {
            player.setPlayWhenReady(false);
            isPlaying = false;
            onSegmentEnd(this);
        }
        progressHandler.removeCallbacks(segmentRunnable);
    }

    // ---- the learner's recording

    private void toggleRecording() {
        if (recorder != null) {
            try {
                // stop() throws a RuntimeException when no valid audio was captured, for example
                // when recording is stopped right after it starts; nothing is saved then.
                recorder.stop();
            } catch (RuntimeException e) {
                recorder.release();
                recorder = null;
                recordButton.setImageResource(R.drawable.ic_course_record);
                AppUtils.showSneaker(this, getString(R.string.course_detail_record_failed), R.color.colorHint);
                return;
            }
            recorder.release();
            recorder = null;
            recordButton.setImageResource(R.drawable.ic_course_record);
            // The length is in whole seconds with a minimum of 1. For example, 2.7 s gives "2" and
            // 0.4 s gives "1".
            duration = String.valueOf(Math.max(1, (System.currentTimeMillis() - recordStart) / 1000));
            if (sentenceDb != null) {
                params = new HashMap<>();
                params.put("sentence_id", currentSentenceId);
                params.put("record_audio", duration);
                sentenceDb.updateRow(params, "sentence_id");
            }
            currentSentence.record_audio = duration;
            playRecordButton.setVisibility(View.VISIBLE);
            return;
        }
        // Without the microphone permission, only the request (code 2) is made, and recording does
        // not start.
        if (AppUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            return;
        }
        stopPlaying();
        // Creates the course folder in case no lesson audio has been saved to it yet.
        new File(audioDir).mkdirs();
        // The same name the sync gives a recording it brings back from the server.
        recordAudio = audioDir + "/Sentence_" + currentSentenceId + ".mp3";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordAudio);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            AppUtils.showSneaker(this, getString(R.string.course_detail_record_failed), R.color.colorHint);
            return;
        }
        recordStart = System.currentTimeMillis();
        recordButton.setImageResource(R.drawable.ic_course_recording);
    }

    private void playRecording() {
        if (recordAudio == null) {
            return;
        }
        // Any earlier player is released first, so only one recording plays at a time.
        if (recordPlayer != null) {
            recordPlayer.release();
        }
        recordPlayer = new MediaPlayer();
        try {
            recordPlayer.setDataSource(recordAudio);
            recordPlayer.prepare();
            recordPlayer.start();
        } catch (IOException | RuntimeException e) {
            recordPlayer.release();
            recordPlayer = null;
            AppUtils.showSneaker(this, getString(R.string.course_detail_no_audio), R.color.colorHint);
        }
    }

    // ---- recordings on the server

    /** Asks whether the server keeps recordings of this course's sentences. */
    class RecordCheckTask implements Runnable {
        final CourseDetailActivity courseDetail = CourseDetailActivity.this;

        @Override
        public void run() {
            final CourseDetailCheckCallback check = new CourseDetailCheckCallback(this);
            // CourseDetailCheckCallback handles the reply first; onRecordChecked runs after it and
            // reads recordStatus.
            post("record_list", new RequestCallback() {
                @Override
                public void onReqSuccess(Object response) {
                    check.onReqSuccess(response);
                    onRecordChecked();
                }

                @Override
                public void onReqFailed(Object response) {
                    check.onReqFailed(response);
                }
            }, "course_id", course.course_id);
        }
    }

    /** Offers the sync on the bar when the server keeps recordings not yet brought back. */
    private void onRecordChecked() {
        SharedPreferences pref = getSharedPreferences(AppConfig2.userId + "_records_synced", MODE_PRIVATE);
        // Offers the sync only when recordStatus is 1 and this user has not yet synced this
        // course.
        if (recordStatus != 1 || pref.getBoolean(course.course_id, false)) {
            return;
        }
        syncState = SYNC_OFFER;
        actionState = 0;
        syncBar.setVisibility(View.VISIBLE);
        syncText.setText(R.string.course_detail_sync_offer);
        actionText.setText(R.string.sync);
    }

    /** Brings the course's recordings back from the server. */
    class RecordSyncTask implements Runnable {
        final CourseDetailActivity outer = CourseDetailActivity.this;
        final CourseDetailActivity courseDetail = CourseDetailActivity.this;

        @Override
        public void run() {
            // The download count is reset before each sync attempt.
            downloadedCount = 0;
            post("record_list", new CourseDetailSyncCallback(this), "course_id", course.course_id);
        }
    }

    void showSyncError() {
        syncState = SYNC_ERROR;
        actionState = 0;
        syncBar.setVisibility(View.VISIBLE);
        syncText.setCompoundDrawables(null, null, null, null);
        syncText.setText(R.string.course_detail_sync_failed);
        // After three tries the bar only tells the failure.
        actionText.setText(syncAttempts < 3 ? getString(R.string.retry) : "");
        // For example, on the third failure syncAttempts is 3. The state becomes SYNC_DONE, so the
        // bar's action no longer starts a sync.
        if (syncAttempts >= 3) {
            syncState = SYNC_DONE;
        }
    }

    private void onRecordsSynced() {
        syncState = SYNC_DONE;
        // The flag is saved per user and course, so onRecordChecked does not offer this sync
        // again.
        getSharedPreferences(AppConfig2.userId + "_records_synced", MODE_PRIVATE).edit()
                .putBoolean(course.course_id, true).apply();
        syncText.setCompoundDrawables(null, null, null, null);
        syncText.setText(R.string.course_detail_sync_done);
        actionText.setText("");
        // When a sentence is open, the table is read again and the sentence redrawn, so synced
        // recordings appear.
        if (currentSentence != null) {
            prepareAction(0);
            showSentence(currentIndex);
        }
    }

    // ---- sentences of a lesson whose rows are missing

    /** Fetches the lesson's sentences (sentence_list), keeps them and shows the first. */
    class SentenceLoadTask implements Runnable, RequestCallback {
        final Lesson lesson;

        SentenceLoadTask(Lesson lesson) {
            this.lesson = lesson;
        }

        @Override
        public void run() {
            post("sentence_list", this, "lesson_id", lesson.lesson_id);
        }

        @Override
        public void onReqSuccess(Object response) {
            try {
                Type type = new SentenceListToken(this).getType();
                JSONResult<List<Sentence>> result = new Gson().fromJson((String) response, type);
                if (result == null || result.code != 0 || result.data == null) {
                    return;
                }
                // Rows are stored with upload 1, so nothing is queued for sending. No finished
                // value is written, so it reads as "0" later.
                for (Sentence s : result.data) {
                    if (sentenceDb != null) {
                        params = new HashMap<>();
                        params.put("sentence_id", s.sentence_id);
                        params.put("lesson_id", s.lesson_id);
                        params.put("content", s.content);
                        params.put("start", s.start);
                        params.put("end", s.end);
                        params.put("visible_words", s.visible_words);
                        params.put("one_words", s.one_words);
                        params.put("trans_cn", s.trans_cn);
                        params.put("upload", 1);
                        sentenceDb.insertRow(params);
                    }
                }
                sentenceList = new ArrayList<>(result.data);
                // The user may have opened another lesson while the request was pending; the first
                // sentence is shown only when this lesson is still the current one.
                if (lesson == currentLesson) {
                    showSentence(0);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object response) {
        }
    }

    // ---- lesson download from its row

    /** Downloads one lesson's audio next to the others; LessonDownloadListener2 follows it. */
    class LessonDownloader {
        final CourseDetailActivity outer = CourseDetailActivity.this;

        void download(int index) {
            Lesson lesson = lessons.get(index);
            // A lesson without an audio URL is not downloaded.
            if (AppUtils.isEmpty(lesson.audio)) {
                return;
            }
            String[] parts = lesson.audio.split("/");
            // The file goes to the same path openLesson reads. The tag carries the lesson index
            // for the download listener.
            FileDownloader.getImpl().create(lesson.audio)
                    .setPath(audioDir + "/" + parts[parts.length - 1])
                    .setTag(index)
                    .setListener(new LessonDownloadListener2(this))
                    .start();
        }
    }

    class LessonAdapter extends BaseAdapter {
        /**
         * One map per row, read by "title"; index i lines up with lessons and progressViews.
         */
        private final List<Map<String, Object>> items = new ArrayList<>();

        void addItem(Map<String, Object> item) {
            items.add(item);
            // Keeps progressViews the same length as items, so getView can set at any position.
            progressViews.add(null);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A row of its own for each position, so progressViews keeps one view per lesson.
            View row = LayoutInflater.from(CourseDetailActivity.this).inflate(R.layout.item_course_lesson, parent, false);
            Map<String, Object> item = items.get(position);
            ((TextView) row.findViewById(R.id.course_lesson_title)).setText(String.valueOf(item.get("title")));
            // A row beyond the lessons list counts as not downloaded.
            Lesson lesson = position < lessons.size() ? lessons.get(position) : null;
            boolean cached = lesson != null && "1".equals(lesson.cached);
            TextView state = row.findViewById(R.id.course_lesson_state);
            state.setText(cached ? R.string.course_detail_study : R.string.download);
            DonutProgress donut = row.findViewById(R.id.course_lesson_progress);
            donut.setVisibility(View.GONE);
            progressViews.set(position, donut);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is also the index into lessons.
                    openLesson(position);
                }
            });
            return row;
        }
    }

    // ---- progress upload when the screen closes

    @Override
    public void finish() {
        // Every way of closing the screen through finish() first queues the progress upload.
        uploadProgress();
        super.finish();
    }

    /** The course's time studied and its unsent rows go to the server (data_upload, t=c). */
    private void uploadProgress() {
        if (uploadDb == null) {
            return;
        }
        Map<String, Object> key = new HashMap<>();
        key.put("course_id", course.course_id);
        List<Map<String, Object>> rows = uploadDb.queryByFields(key, "course_id", null);
        long total = 0;
        if (rows != null && !rows.isEmpty() && !AppUtils.isEmpty(text(rows.get(0), "total"))) {
            // The stored total may be decimal text and is cut to whole seconds, for example
            // "125.0" gives 125.
            total = (long) Double.parseDouble(text(rows.get(0), "total"));
        }
        // Adds the whole seconds since onCreate; for example, 125 stored plus 300 seconds here
        // gives 425.
        key.put("total", total + (System.currentTimeMillis() - openedAt) / 1000);
        key.put("last_play", System.currentTimeMillis() / 1000);
        key.put("upload", 0);
        uploadDb.updateRow(key, "course_id");
        key = new HashMap<>();
        key.put("upload", 0);
        // Every course row still marked upload 0 is sent, not only this course's row.
        List<Map<String, Object>> pending = uploadDb.queryByFields(key, "upload", null);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : pending == null ? new ArrayList<Map<String, Object>>() : pending) {
            Map<String, Object> one = new HashMap<>();
            // Each course is sent as cid, sort and total, as a JSON array in the "data" field.
            one.put("cid", row.get("course_id"));
            one.put("sort", row.get("sort"));
            one.put("total", row.get("total"));
            data.add(one);
        }
        post("data_upload", new CourseDetailUploadCallback(this), "t", "c", "data", new Gson().toJson(data));
    }

    /** After the courses: the words added here and not sent yet (data_upload, t=w). */
    void finishUpload() {
        if (dbHelper == null) {
            return;
        }
        params = new HashMap<>();
        params.put("upload", 0);
        unsyncedRecords = dbHelper.queryByFields(params, "upload", null);
        // With no unsent words, the end-of-upload call is made at once.
        if (unsyncedRecords == null || unsyncedRecords.isEmpty()) {
            onSyncFinished();
            return;
        }
        post("data_upload", new CourseDetailSyncCallback2(this), "t", "w", "data", new Gson().toJson(unsyncedRecords));
    }

    /** Tells the server the upload is over. */
    void onSyncFinished() {
        // The reply is ignored either way.
        post("data_upload_after", new RequestCallback() {
            @Override
            public void onReqSuccess(Object o) {
            }

            @Override
            public void onReqFailed(Object o) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        // Drops every pending runnable on this handler, including the segment progress and the
        // download refresh, so none of them runs after destroy.
        progressHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        if (recorder != null) {
            // The recorder is released without stop(), so no length is written to the Sentence
            // table for a recording still running.
            recorder.release();
            recorder = null;
        }
        if (recordPlayer != null) {
            recordPlayer.release();
            recordPlayer = null;
        }
    }
}
