/*
 * Shows one lesson's sentences as a list in which the user can replay the lesson audio, record and
 * replay a voice take per sentence, back recordings up and share chosen sentences. onCreate reads
 * the lesson from the launching intent, binds PlayService, builds the sentence list from the
 * user's local tables (merging in a per-sentence backup flag), posts a record_upload_check request
 * and then installs SentenceAdapter. Long-pressing a row opens a menu that prepares recording,
 * plays that sentence's slice of the lesson audio or starts an upload check. A finished recording
 * is converted off the main thread, after which messageHandler updates three tables, the row and a
 * local broadcast. Many steps reuse shared activity fields such as rowData, request,
 * broadcastIntent and currentSentence as scratch values, so each step must finish with a field
 * before the next one overwrites it.
 */
package com.zalnera.waiyutu.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.AudioEncoder;
import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.irozon.sneaker.Sneaker;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnSeekCompleteListener;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Lesson;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.Sentence;
import com.zalnera.waiyutu.model.Words;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.PlayService;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.SentenceFileUtils;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zalnera.waiyutu.views.LinkMovementClickMethod;
import com.zalnera.waiyutu.views.voicerecorder.VoiceRecorderView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text.span.builder.SpannableBuilder;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The activity is its own click, touch and recorder callback. onTouch is attached to the record
 * button only after the menu's record item is chosen, and onTouch passes this activity to
 * VoiceRecorderView, which is how onVoiceRecordComplete gets called.
 */
public class BackupRecordActivity extends AppCompatActivity implements View.OnClickListener, VoiceRecorderView.EaseVoiceRecorderCallback, View.OnTouchListener {
    // 注意：头部和底部各只有一个
    public final static int noHeaderPosition = 0;
    private ImageView loadingImage;
    private LinearLayout loadingLayout;
    /**
     * Started in onCreate and stopped, with loadingLayout hidden, the first time the window gains
     * focus.
     */
    private Animatable loadingAnimation;

    private ImageButton anchorButton;
    private Button actionButton;
    Button modeButton;
    private TextView statusText;

    private LinearLayout shareSentenceLayout;
    private LinearLayout shareLessonLayout;

    private RelativeLayout editModeLayout;

    private RecyclerView recyclerView;
    RelativeLayout playerLayout;
    private ImageButton recordButton;
    private VoiceRecorderView voiceRecorderView;
    private RelativeLayout recordPanel;
    private TextView recordDurationText;
    private ImageView recordIcon;
    /**
     * Set when the menu's record item is chosen. messageHandler case 2 uses it as the key for all
     * three table updates and for the in-memory match, so it must be set before a recording
     * finishes.
     */
    private String currentSentenceId;

    /**
     * Created lazily on the first recording and reused afterwards. It is shown while conversion
     * runs and dismissed at the end of messageHandler case 2.
     */
    private PopupWindow recordPopup;

    private Lesson lesson;
    String lessonId;
    private String lessonTitle;
    String courseId;

    /**
     * Filled in onCreate before the adapter is built. Sentence index i is adapter position i + 1,
     * because the header takes position 0.
     */
    private List<Sentence> sentences = new ArrayList<>();
    /**
     * A scratch reference that onCreate, messageHandler, onClick and the row click all overwrite.
     * Its value after any of them is whatever that step left behind.
     */
    private Sentence currentSentence;
    SentenceAdapter adapter;
    // 记住表头和表尾只有一个
    private int headerCount = 1;
    private int footerCount = 1;
    private int normalViewType = 1;
    private int footerViewType = 2;

    /**
     * The bounds of the lesson-audio slice, passed to seekTo and compared with getCurrentPosition.
     * segmentEnd 0 means a whole recording is playing: the info listener pauses only when
     * segmentEnd > 0, and the prepared listener starts playback only when it is 0.
     */
    private int segmentStart;
    private int segmentEnd;
    private PLMediaPlayer mediaPlayer;
    /**
     * Shared by ConvertRecordTask and infoListener. Each of them builds a new Message before
     * sending, so a message already sent is not altered.
     */
    private Message pendingMessage;

    /**
     * Stays null until PlayServiceConnection receives the binder, which happens after onCreate
     * returns. The record_panel click checks it for null before use.
     */
    private PlayService playService;
    private PlayServiceConnection serviceConnection;

    private List<Words> words = new ArrayList<>();
    private Words currentWord;
    private Map<String, String> errorIndexEntry;

    /**
     * All three helpers open the same user database file, each with its own schema. They are
     * created only when userDbName is non-empty.
     */
    StudyDatabaseHelper backedCache;
    private StudyDatabaseHelper lessonCache;
    private StudyDatabaseHelper sentenceCache;
    /**
     * A scratch map reused for queries and updates. Most uses assign a fresh HashMap first, so an
     * earlier update's keys do not leak into the next one.
     */
    Map<String, Object> rowData;
    private List<Map<String, Object>> backedRows;
    private Map<String, Object> tempRow;
    private List<Map<String, Object>> lessonSentenceRows;
    Intent broadcastIntent;

    // 分享编辑模式
    private int editMode = 0;
    /**
     * Keyed by sentence index, not adapter position. The adapter constructor gives every index
     * from 0 to size-1 an entry, which lets shareSelected loop over 0..size-1 and unbox each
     * value.
     */
    private HashMap<Integer, Boolean> checkedStates = new HashMap<>();
    private String selectedSentenceIds = "";

    /**
     * The mp3 path chosen in menu case 0, for example "<filesDir><user>/12/Sentence_345.mp3".
     * Conversion writes to it, and messageHandler case 2 copies it into sentenceAudioPath for
     * replay from the record panel.
     */
    private String recordFilePath;
    private String sentenceAudioPath;
    private String audioDirPath;
    String audioFilePath;
    File audioFile;
    private String lessonAudioUrl;
    private String[] audioPathParts;
    private String lessonAudioPath;
    private File lessonAudioFile;

    RequestBody requestBody;
    Request request;

    /*总共的句子是否备份了，成功备份了多少*/
    int successfulBackupCount = 0;
    /**
     * onPause sends the achievement broadcast only when this is positive and the activity is
     * finishing.
     */
    int backedUpCount = 0;

    // 录音权限
    private boolean audioPermissionGranted = false;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * ConvertRecordTask's background thread and the player listeners post here instead of touching
     * views directly. Message 1 comes from the segment pause and message 2 from a finished
     * conversion.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message the_message_get) {
            super.handleMessage(the_message_get);
            switch (the_message_get.what) {
                case 1:
                    // 播放到anchor函数执行结束
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // 录音格式转换结束
                    String recorderLength = the_message_get.getData().getString("time");
                    // Points the record panel at the file that was just converted, so tapping the
                    // panel replays the newest take.
                    sentenceAudioPath = recordFilePath;
                    // The duration string arrives unchanged from onVoiceRecordComplete, so a
                    // length of 7 shows as "7''".
                    recordDurationText.setText(recorderLength + "''");
                    recordPanel.setVisibility(View.VISIBLE);
                    // 更新句子中录音时间
                    rowData = new HashMap<>();
                    rowData.put("record_audio", recorderLength);
                    rowData.put("sentence_id", currentSentenceId);
                    sentenceCache.updateRow(rowData, "sentence_id");

                    // Flags the lesson row as needing backup, the same state the broadcast below
                    // reports.
                    rowData = new HashMap<>();
                    rowData.put("lesson_id", lessonId);
                    rowData.put("need_backup", 1);
                    lessonCache.updateRow(rowData, "lesson_id");

                    // Marks the sentence as backed in the backup table. The loop below applies the
                    // same flag in memory, so the row shows ic_audio without reloading from the
                    // database.
                    rowData = new HashMap<>();
                    rowData.put("sentence_id", currentSentenceId);
                    rowData.put("backed", 1);
                    backedCache.updateRow(rowData, "sentence_id");

                    // The loop stops at the first sentence whose ID matches. If none matches,
                    // currentSentence is left pointing at the last sentence and no flag changes.
                    for (int i = 0; i < sentences.size(); i++) {
                        currentSentence = sentences.get(i);
                        if (currentSentence.sentence_id.equals(currentSentenceId)) {
                            currentSentence.backed = "1";
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();

                    // need_backup is sent as the string "1". checkBackupFinished sends "0" on the
                    // same action, together with a synch_time.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalnera.waiyutu.LESSON_NEED_BACKUP");
                    broadcastIntent.putExtra("lesson_id", lessonId);
                    broadcastIntent.putExtra("need_backup", "1");
                    LocalBroadcastManager.getInstance(BackupRecordActivity.this).sendBroadcast(broadcastIntent);

                    // The popup is dismissed only after the tables, the list and the broadcast
                    // have been updated.
                    AppUtils.dismissPopup(recordPopup);
                    break;
            }
        }
    };

    // 上传所有待备份且本地存在的句子录音
    static void uploadBackedRecords(BackupRecordActivity activity) {
        if (activity.sentences != null) {
            for (int i = 0; i < activity.sentences.size(); i++) {
                Sentence sentence = activity.sentences.get(i);
                // "0" is the default onCreate assigns when record_audio is null, so both "0" and
                // "" mean that no take exists.
                if (sentence.record_audio != null && !sentence.record_audio.equals("0") && !sentence.record_audio.equals("")) {
                    if (sentence.backed != null && sentence.backed.equals("1")) {
                        activity.statusText.setText(R.string.text_backing_up);
                        activity.successfulBackupCount++;
                        // This path is built the same way as recordFilePath and the row-click
                        // path. For example, course 12 and sentence 345 give
                        // "<filesDir><user>/12/Sentence_345.mp3".
                        activity.audioFilePath = AppConfig2.filesDir + AppConfig2.userId + "/" + activity.courseId + "/Sentence_" + sentence.sentence_id + ".mp3";
                        activity.audioFile = new File(activity.audioFilePath);
                        if (activity.audioFile.exists()) {
                            // i is the sentence index, which is also the viewHolders index because
                            // onBindViewHolder stores holders at position - 1. Status 0 starts the
                            // upload animation on that row, if the row has been bound.
                            activity.adapter.updatePlayIcon(i, 0);
                            MultipartBody.Builder builder = new MultipartBody.Builder();
                            builder.setType(MultipartBody.FORM);
                            builder.addFormDataPart("user_id", AppConfig2.userId);
                            builder.addFormDataPart("access_token", AppConfig2.userToken);
                            builder.addFormDataPart("lesson_id", activity.lessonId);
                            builder.addFormDataPart("sentence_id", sentence.sentence_id);
                            // The file part is named "file", carries the file's own name and is
                            // sent as an octet stream. The recorder part carries the duration
                            // string.
                            builder.addFormDataPart("file", activity.audioFile.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, activity.audioFile));
                            builder.addFormDataPart("recorder", sentence.record_audio);
                            // The shared requestBody and request fields are overwritten on every
                            // pass. Each Call is built from the request of its own pass.
                            activity.requestBody = builder.build();
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(ApiUrls.apiUrl("record_upload"));
                            requestBuilder.post(activity.requestBody);
                            activity.request = requestBuilder.build();
                            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(activity.request);
                            CallbackWrapper wrapper = new CallbackWrapper(new BackupSentenceCallback(activity, sentence, i));
                            call.enqueue(wrapper);
                        }
                    }
                }
            }
        }
    }

    // 没有待备份的录音时，更新课节的备份状态并通知
    static void checkBackupFinished(BackupRecordActivity activity) {
        int pendingCount = 0;
        for (int i = 0; i < activity.sentences.size(); i++) {
            if (activity.sentences.get(i).backed.equals("1")) {
                pendingCount++;
            }
        }
        if (pendingCount == 0) {
            activity.statusText.setText(R.string.text_not_backed);
            // Milliseconds are divided down to seconds and truncated, so 5,250 ms becomes 5.
            int synchTime = (int) (System.currentTimeMillis() / 1000L);
            activity.rowData = new HashMap<>();
            activity.rowData.put("lesson_id", activity.lessonId);
            activity.rowData.put("need_backup", 0);
            activity.rowData.put("synch_time", synchTime);
            activity.lessonCache.updateRow(activity.rowData, "lesson_id");

            activity.broadcastIntent = new Intent();
            activity.broadcastIntent.setAction("com.zalnera.waiyutu.LESSON_NEED_BACKUP");
            activity.broadcastIntent.putExtra("lesson_id", activity.lessonId);
            activity.broadcastIntent.putExtra("need_backup", "0");
            activity.broadcastIntent.putExtra("synch_time", synchTime);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(activity.broadcastIntent);
            if (activity.successfulBackupCount > 0) {
                activity.showSneaker(R.string.toast_backup_finished, R.color.yutu_text_color);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_record);
        Intent previousIntent = getIntent();
        // The Lesson parcelable under the "content" extra is required. Its lesson_id, title and
        // course_id feed the queries, the file paths and the header text.
        lesson = previousIntent.getParcelableExtra("content");
        lessonId = lesson.lesson_id;
        lessonTitle = lesson.title;
        courseId = lesson.course_id;

        // broadcastIntent is reused here as the explicit binding intent for PlayService. It is
        // replaced later when broadcasts are sent.
        broadcastIntent = new Intent();
        broadcastIntent.setClass(BackupRecordActivity.this, PlayService.class);
        serviceConnection = new PlayServiceConnection();
        // Binding is asynchronous. playService stays null until onServiceConnected runs.
        bindService(broadcastIntent, serviceConnection, BIND_AUTO_CREATE);

        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        loadingImage = (ImageView) findViewById(R.id.loadingImg);
        // The cast requires the loading image's drawable to be an AnimationDrawable.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.start();

        anchorButton = (ImageButton) findViewById(R.id.anchor_button);
        // The anchor button is hidden but still serves as the view recordPopup is shown against.
        anchorButton.setVisibility(View.GONE);
        actionButton = (Button) findViewById(R.id.action_button);
        actionButton.setVisibility(View.VISIBLE);
        modeButton = (Button) findViewById(R.id.mode_button);
        statusText = (TextView) findViewById(R.id.statusText);
        statusText.setText(R.string.text_not_backed);

        actionButton.setOnClickListener(this);
        modeButton.setTextColor(ContextCompat.getColor(this, R.color.yutu_text_orange));
        // The mode button is coloured orange, and this line leaves it with no click listener.
        modeButton.setOnClickListener(null);

        editModeLayout = (RelativeLayout) findViewById(R.id.edit_mode_layout);
        shareSentenceLayout = (LinearLayout) findViewById(R.id.share_sentence_layout);
        shareLessonLayout = (LinearLayout) findViewById(R.id.share_lesson_layout);
        shareSentenceLayout.setOnClickListener(this);
        shareLessonLayout.setOnClickListener(this);

        // With editMode still 0, this shows the cancel and select-mode labels and hides the share
        // layout.
        updateModeUi();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(new BackupRecordScrollListener(this));

        playerLayout = (RelativeLayout) findViewById(R.id.player_layout);
        recordButton = (ImageButton) findViewById(R.id.record_button);
        voiceRecorderView = (VoiceRecorderView) findViewById(R.id.voice_recoder_view);
        recordPanel = (RelativeLayout) findViewById(R.id.record_panel);
        recordDurationText = (TextView) findViewById(R.id.recorderLength);
        recordIcon = (ImageView) findViewById(R.id.recorderIcon);
        // A tap on the record panel replays sentenceAudioPath through PlayService.
        recordPanel.setOnClickListener(this);

        // 数据库初始化
        if (!AppUtils.isEmpty(AppConfig2.userDbName)) {
            lessonCache = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.lessonSchema());
            lessonCache.createTables();

            sentenceCache = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
            sentenceCache.createTables();

            backedCache = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.backupSchema());
            backedCache.createTables();
        }

        // 检查是否备份过
        if (!AppUtils.isEmpty(lessonId)) {
            rowData = new HashMap<>();
            rowData.put("lesson_id", lessonId);
            // The same lesson_id map serves both queries, one on the sentence table and one on the
            // backup table.
            lessonSentenceRows = sentenceCache.queryByFields(rowData, "lesson_id", null);
            backedRows = backedCache.queryByFields(rowData, "lesson_id", null);

            // Each sentence row becomes a Sentence. Nullable columns get defaults: lang "",
            // finished "0", upload "", error_indices "" and record_audio "0". The remaining
            // columns are converted with toString directly.
            for (int i = 0; i < lessonSentenceRows.size(); i++) {
                rowData = lessonSentenceRows.get(i);
                currentSentence = new Sentence();
                currentSentence.sentence_id = rowData.get("sentence_id").toString();
                currentSentence.lesson_id = rowData.get("lesson_id").toString();
                currentSentence.lang = rowData.get("lang") == null ? "" : rowData.get("lang").toString();
                currentSentence.content = rowData.get("content").toString();
                currentSentence.start = rowData.get("start").toString();
                currentSentence.end = rowData.get("end").toString();
                currentSentence.finished = rowData.get("finished") == null ? "0" : rowData.get("finished").toString();
                currentSentence.upload = rowData.get("upload") == null ? "" : rowData.get("upload").toString();
                currentSentence.visible_words = rowData.get("visible_words").toString();
                currentSentence.one_words = rowData.get("one_words").toString();
                currentSentence.error_indices = rowData.get("error_indices") == null ? "" : rowData.get("error_indices").toString();
                currentSentence.record_audio = rowData.get("record_audio") == null ? "0" : rowData.get("record_audio").toString();

                // Linear search for this sentence's backup row. When no row matches, j ends equal
                // to backedRows.size(), and the check below relies on that.
                int j = 0;
                for (j = 0; j < backedRows.size(); j++) {
                    tempRow = backedRows.get(j);
                    if (rowData.get("sentence_id").equals(tempRow.get("sentence_id"))) {
                        currentSentence.backed = tempRow.get("backed") == null ? "0" : tempRow.get("backed").toString();
                        break;
                    }
                }
                // With no backup row, the flag comes from the recording length. "3.0" truncates to
                // 3 and gives "1", while "0" or "0.4" truncates to 0 and gives "0".
                if (j >= backedRows.size()) {
                    // 录音是有可能假备份的，录音>0的都归属为已备份
                    if (rowData.get("record_audio") != null && (int) Double.parseDouble(rowData.get("record_audio").toString()) > 0) {
                        currentSentence.backed = "1";
                    } else {
                        currentSentence.backed = "0";
                    }
                }

                sentences.add(currentSentence);
            }

            // Asks the server about this lesson's uploads. BackupCheckCallback receives the reply
            // through CallbackWrapper.
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", AppConfig2.userId);
            builder.add("access_token", AppConfig2.userToken);
            builder.add("lesson_id", lessonId);
            requestBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("record_upload_check"));
            requestBuilder.post(requestBody);
            request = requestBuilder.build();

            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            CallbackWrapper wrapper = new CallbackWrapper(new BackupCheckCallback(this));
            call.enqueue(wrapper);
        }

        // The adapter is built only after sentences is filled, because its constructor seeds
        // checkedStates and sizes viewHolders from the list as it stands at that moment.
        adapter = new SentenceAdapter(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onVoiceRecordComplete(String voiceFilePath, int recorderLength) {
        ConvertRecordTask convertRecord = new ConvertRecordTask();
        String mp3FilePath = recordFilePath;
        // The parameters go in the order source, destination, length. doInBackground acts only
        // when exactly these three are given.
        convertRecord.execute(voiceFilePath, mp3FilePath, String.valueOf(recorderLength));
        if (recordPopup == null) {
            View popupView = getLayoutInflater().inflate(R.layout.popup_recorder_animation, null);
            popupView.setAlpha(0.95f);
            recordPopup = new PopupWindow(popupView);
            recordPopup.setWidth(AppUtils.dpToPx(this, 120));
            recordPopup.setHeight(AppUtils.dpToPx(this, 120));
            ImageView iconImage = (ImageView) popupView.findViewById(R.id.recorderAnimationIcon);
            AnimationDrawable recordAnim = (AnimationDrawable) iconImage.getDrawable();
            // The frame animation is started from a posted runnable, not directly, after the popup
            // view has been inflated.
            iconImage.post(new AnimationStartRunnable2(this, recordAnim));
        }
        // showAtLocation uses the hidden anchorButton only for its window, centring the popup on
        // the screen.
        if (recordPopup != null && !recordPopup.isShowing()) {
            recordPopup.showAtLocation(anchorButton, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Runs the PCM-to-MP3 conversion off the main thread and then sends message 2 with the
     * duration under the "time" key. With any other parameter count it does nothing, and the popup
     * stays up.
     */
    private class ConvertRecordTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String[] params) {
            if (params.length == 3) {
                // The conversion runs synchronously before the message is sent, so by the time the
                // handler runs the mp3 at recordFilePath is complete.
                AudioEncoder.convertPCMtoMP3(params[0], params[1]);
                pendingMessage = new Message();
                pendingMessage.what = 2;
                Bundle transferValues = new Bundle();
                transferValues.putString("time", params[2]);
                pendingMessage.setData(transferValues);
                messageHandler.sendMessage(pendingMessage);
            }
            return null;
        }
    }

    /**
     * Joins the IDs of the checked sentences with commas. For example, checked indices 0 and 2
     * with IDs 11 and 13 give "11,13". With nothing checked it shows a warning and sends no
     * request. Otherwise it posts record_share and passes shareType through to ResultCallback.
     */
    private void shareSelected(int shareType) {
        selectedSentenceIds = "";
        for (int i = 0; i < checkedStates.size(); i++) {
            // checkedStates.get(i) is unboxed here, which relies on the adapter constructor having
            // given every index an entry.
            if (checkedStates.get(i)) {
                if (!selectedSentenceIds.equals("")) {
                    selectedSentenceIds += ",";
                }
                selectedSentenceIds += sentences.get(i).sentence_id;
            }
        }
        if (selectedSentenceIds.equals("")) {
            showSneaker(R.string.toast_please_select_at_least_one_sentence, R.color.yutu_theme_color_warning);
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", AppConfig2.userId);
            builder.add("access_token", AppConfig2.userToken);
            builder.add("sids", selectedSentenceIds);
            requestBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("record_share"));
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            CallbackWrapper wrapper = new CallbackWrapper(new ResultCallback(shareType));
            call.enqueue(wrapper);
        }
    }

    /** The reply to record_share: shares the page it names (shareType 0 sentences, 1 the lesson). */
    class ResultCallback implements RequestCallback {
        private final int shareType;

        ResultCallback(int shareType) {
            this.shareType = shareType;
        }

        @Override
        public void onReqSuccess(Object result) {
            // The JSON is parsed with the type from BackupRecordMapToken. The share sheet opens
            // only when code is 0, data is non-null and the "url" entry is non-empty. Any other
            // reply is ignored silently, and parse errors are only logged.
            String strResult = (String) result;
            try {
                Type type = new BackupRecordMapToken(this).getType();
                JSONResult<Map<String, String>> publishLessonResult = new Gson().fromJson(strResult, type);
                if (publishLessonResult != null && publishLessonResult.code == 0 && publishLessonResult.data != null) {
                    Map<String, String> resultMap = publishLessonResult.data;
                    String shareUrl = resultMap.get("url");
                    if (!AppUtils.isEmpty(shareUrl)) {
                        CommonUtils.shareWebpage(BackupRecordActivity.this, shareType, "webpage", shareUrl, lessonTitle);
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object result) {
            // The failure text becomes the banner title, and an empty message shows nothing.
            String errorMsg = (String)result;
            if (!AppUtils.isEmpty(errorMsg)) {
                Sneaker.with(BackupRecordActivity.this)
                        .setTitle(errorMsg, R.color.yutu_sneaker_text)
                        .setMessage("")
                        .autoHide(true)
                        .setIcon(R.drawable.ic_send_white_24dp, R.color.yutu_sneaker_text, false)
                        .sneak(R.color.yutu_theme_color_warning);
            }
        }
    }

    /**
     * Shows an auto-hiding banner with the string resource as its title, an empty message and the
     * given colour as background.
     */
    private void showSneaker(int messageStringId, int sneakerColor) {
        Sneaker.with(this)
                .setTitle(getString(messageStringId), R.color.yutu_sneaker_text)
                .setMessage("")
                .autoHide(true)
                .setIcon(R.drawable.ic_send_white_24dp, R.color.yutu_sneaker_text, false)
                .sneak(sneakerColor);
    }

    /**
     * Only swaps the labels and shows or hides the share layout. What the buttons then do is
     * decided in onClick by the same editMode value.
     */
    private void updateModeUi() {
        if (editMode == 0) {
            actionButton.setText(R.string.text_cancel);
            modeButton.setText(R.string.text_select_mode);
            editModeLayout.setVisibility(View.GONE);
        } else {
            actionButton.setText(R.string.text_delete);
            modeButton.setText(R.string.text_cancel);
            editModeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 重写点击事件
     */
    @Override
    public void onClick(View v) {
        // mode_button flips editMode and rebinds every row. action_button finishes the activity in
        // mode 0. In mode 1 it checks every sentence that has a recording and is flagged backed
        // "1".
        switch (v.getId()) {
            case R.id.mode_button:
                if (editMode == 0) {
                    editMode = 1;
                } else {
                    editMode = 0;
                }
                updateModeUi();
                adapter.notifyDataSetChanged();
                break;
            case R.id.action_button:
                if (editMode == 0) {
                    this.finish();
                } else{
                    if (sentences != null) {
                        for (int i = 0; i < sentences.size(); i++) {
                            currentSentence = sentences.get(i);
                            // For example, record_audio "4" with backed "1" is checked, while "0"
                            // or backed "0" is left as it was. Sentences that are not matched keep
                            // their earlier state.
                            if (currentSentence.record_audio != null && (int) Double.parseDouble(currentSentence.record_audio) > 0) {
                                if (currentSentence.backed != null && currentSentence.backed.equals("1")) {
                                    adapter.setChecked(i, true);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.share_sentence_layout:
                shareSelected(0);
                break;
            case R.id.share_lesson_layout:
                shareSelected(1);
                break;
            // Lesson playback on the shared player is paused first so two sources do not overlap.
            // Then the latest take at sentenceAudioPath plays through PlayService, with recordIcon
            // as the animated view.
            case R.id.record_panel:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    adapter.notifyDataSetChanged();
                }
                if (playService != null) {
                    File file = new File(sentenceAudioPath);
                    if (file.exists()) {
                        playService.setAnimationView(recordIcon);
                        playService.reset();
                        playService.play(sentenceAudioPath);
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared PLMediaPlayer is released here, and after that point no adapter path may use
        // it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Audio focus is abandoned with a null listener.
        am.abandonAudioFocus(null);

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The achievement broadcast fires only on a pause that ends the activity, not on one
        // caused by switching apps.
        if (this.isFinishing()) {
            if (backedUpCount > 0) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zalnera.waiyutu.ACHIEVEMENT_BACKUP");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * 录音权限确认
     *
     * @param requestCode  申请code
     * @param permissions  申请的权限
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 3 matches the request made in onTouch. Only a granted RECORD_AUDIO entry
        // sets the flag, and the storage result is ignored. The loop is bounded by both arrays.
        if (requestCode == 3) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    audioPermissionGranted = true;
                }
            }
        }
    }

    /**
     * 点击录音返回
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Permission is checked on every touch. When it is missing on Marshmallow or later, a
        // request is made, and this touch proceeds only if the flag was already true.
        if (AppUtils.isAtLeastMarshmallow() && AppUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO
            }, 3);
        } else {
            audioPermissionGranted = true;
        }
        if (audioPermissionGranted) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                recordPanel.setVisibility(View.GONE);
                // Any PlayService playback is stopped when a new press starts recording.
                if (PlayService.isPlaying) {
                    playService.stop();
                }
                // On press the record button gets a 300 ms SizeAnimation built from 60 dp and 180
                // dp and is dimmed to 0.85 alpha. On release it gets 60 dp to 60 dp and full
                // alpha.
                Animation anim = new SizeAnimation(recordButton, AppUtils.dpToPx(this, 60), AppUtils.dpToPx(this, 180));
                anim.setDuration(300);
                recordButton.startAnimation(anim);
                recordButton.setAlpha(0.85f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Animation anim = new SizeAnimation(recordButton, AppUtils.dpToPx(this, 60), AppUtils.dpToPx(this, 60));
                anim.setDuration(300);
                recordButton.startAnimation(anim);
                recordButton.setAlpha(1f);
            }
            // Every event, moves included, is forwarded to the recorder view with this activity as
            // callback. Returning true consumes the whole gesture.
            voiceRecorderView.onPressToSpeakBtnTouch(v, event, this);
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Stopping the animation again on a later focus gain is harmless, because the layout is
        // already gone.
        if (hasFocus) {
            if (loadingAnimation != null) {
                loadingAnimation.stop();
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does not upload directly. It posts record_upload_check for the lesson and hands the adapter,
     * the sentence and its index to UploadPermissionCallback. Setting the counter to 1 lets
     * checkBackupFinished show the finished toast.
     */
    public void UploadSentenceRecordTask(Sentence sentence, int position) {
        successfulBackupCount = 1;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        builder.add("lesson_id", BackupRecordActivity.this.lessonId);
        requestBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("record_upload_check"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        CallbackWrapper wrapper = new CallbackWrapper(new UploadPermissionCallback(adapter, sentence, position));
        call.enqueue(wrapper);
    }

    /***************************************************************************************************/
    /************************************************* 适 配 器 ************************************************/
    /***************************************************************************************************/
    class SentenceAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        Context context;
        final BackupRecordActivity activity = BackupRecordActivity.this;
        private Animatable playingAnimation;
        private String playingSentenceId;
        /**
         * Indexed by sentence index and filled as rows are bound, so updatePlayIcon does nothing
         * for a row that has never been bound. The array is sized from getItemCount, which is two
         * larger than the number of sentences.
         */
        private SentenceViewHolder[] viewHolders;
        private SentenceClickListener longClickListener;
        private Sentence currentSentence;

        public SentenceAdapter(Context context) {
            this.context = context;

            // The player is created once and shared by lesson-segment and recording playback.
            // Because the seek listener starts playback, the seekTo call in the menu's case 1 also
            // acts as play.
            if (mediaPlayer == null) {
                mediaPlayer = new PLMediaPlayer(getApplicationContext());
                mediaPlayer.setOnInfoListener(infoListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setOnSeekCompleteListener(new PLOnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete() {
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                    }
                });
            }
            // Seeds an entry for each sentence index. Existing values are kept, and missing ones
            // become false.
            if (sentences != null) {
                for (int i = 0; i < sentences.size(); i++) {
                    if (isChecked(i) == null) {
                        setChecked(i, false);
                    } else {
                        setChecked(i, isChecked(i));
                    }
                }
                viewHolders = new SentenceViewHolder[getItemCount()];
            }
        }

        @Override
        public int getItemViewType(int position) {
            boolean needHeader = headerCount != 0 && noHeaderPosition == position;
            if (needHeader) return noHeaderPosition;
            else if (isFooter(position)) return footerViewType;
            else return normalViewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SentenceViewHolder vh = (SentenceViewHolder) holder;

            boolean needHeader = headerCount != 0 && noHeaderPosition == position;
            // 表头
            if (needHeader) {
                vh.titleText.setText(lessonTitle);
            } else if (!isFooter(position)) {
                // Subtracting footerCount, which equals headerCount at 1, maps the position to the
                // sentence index, so position 3 becomes sentence 2.
                int currentPosition = position - footerCount;
                viewHolders[currentPosition] = vh;
                if (sentences != null && sentences.size() > currentPosition) {
                    Sentence sentence = sentences.get(currentPosition);
                    // error_indices holds a JSON list of single-key maps from word index to typed
                    // text, for example [{"2":"teh"}].
                    List<Map<String, String>> errorIndexList = new ArrayList<>();
                    List<Map<String, String>> transferList = new ArrayList<>();
                    String sentenceContent = sentence.content;
                    if (!AppUtils.isEmpty(sentenceContent)) {
                        // 逐个单词判断是否输入错误，将输入错误信息存储
                        if (!AppUtils.isEmpty(sentence.error_indices)) {
                            try {
                                Type mapListType = new BackupRecordListToken(this).getType();
                                errorIndexList = new Gson().fromJson(new String(sentence.error_indices), mapListType);
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }

                        String[] sarWords = new String[0];
                        if (!AppUtils.isEmpty(sentence.one_words)) {
                            sarWords = sentence.one_words.split(",");
                            for (int i = 0; i < sarWords.length; i++) {
                                String replaceSign = "replace" + i;
                                sentenceContent = sentenceContent.replaceAll("(?<!\\w)" + Pattern.quote(sarWords[i]) + "(?!\\w)", replaceSign);
                            }
                        }

                        String visibleWords[] = null;
                        if (!AppUtils.isEmpty(sentence.visible_words)) {
                            visibleWords = sentence.visible_words.split(",");
                        }

                        words.clear();
                        // The text is split on single spaces. Because the tokenizer returns
                        // delimiters, each punctuation mark becomes a separate token, so "cat,"
                        // yields "cat" and ",".
                        String sentenceSar[] = sentenceContent.split(" ");
                        for (int j = 0; j < sentenceSar.length; j++) {
                            String word = sentenceSar[j];
                            String separators = "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}";
                            StringTokenizer st = new StringTokenizer(word, separators, true);
                            while (st.hasMoreTokens()) {
                                String content = st.nextToken();
                                if (!AppUtils.isEmpty(content)) {
                                    currentWord = new Words();
                                    if (content.startsWith("replace")) {
                                        // "replace0".split("replace") gives ["", "0"], and the
                                        // digits index into sarWords. A token such as
                                        // "replacement" gives "ment", fails the digit match and is
                                        // kept as it is.
                                        String arWord[] = content.split("replace");
                                        if (arWord.length == 2) {
                                            // 检测是否为数字
                                            Pattern pat = Pattern.compile("[0-9]*");
                                            Matcher mat = pat.matcher(arWord[1]);
                                            if (mat.matches()) {
                                                content = sarWords[(int) Float.parseFloat(arWord[1])];
                                            }
                                        }
                                    }
                                    currentWord.content = content;
                                    // A word listed in visible_words, or a token found inside the
                                    // separator string, is flagged as a sign. Signs are drawn
                                    // plain and are never treated as errors.
                                    int visibleIndex = -1;
                                    if (visibleWords != null && visibleWords.length > 0) {
                                        for (int v = 0; v < visibleWords.length; v++) {
                                            if (visibleWords[v].equals(content)) {
                                                visibleIndex = v;
                                                break;
                                            }
                                        }
                                    }

                                    if (visibleIndex > -1
                                            || "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}".indexOf(content) > -1) {
                                        currentWord.is_sign = true;
                                    } else {
                                        currentWord.is_sign = false;
                                    }

                                    words.add(currentWord);
                                }
                            }
                        }

                        // If finished is "1", every word is shown as correct. Otherwise word k is
                        // an error exactly when some stored map has key k, and its input is that
                        // value. With no stored list at all, every word is an error with empty
                        // input, and each non-sign word gets a {k:""} entry.
                        if (words != null && words.size() > 0) {
                            for (int k = 0; k < words.size(); k++) {
                                currentWord = words.get(k);
                                if (sentence.finished != null && sentence.finished.equals("1")) {
                                    // 忽略当前错误
                                    currentWord.input_content = currentWord.content;
                                    currentWord.is_error = false;
                                } else{
                                    // 检测里面是否记录了当前index输入错误
                                    if (errorIndexList != null && errorIndexList.size() > 0) {
                                        int errorIndex = -1;
                                        for (int ii = 0; ii < errorIndexList.size(); ii++) {
                                            Map<String, String> errorIndexEntry = errorIndexList.get(ii);
                                            Set<Map.Entry<String, String>> set = errorIndexEntry.entrySet();
                                            for (Map.Entry<String, String> item : set) {
                                                // Keys are compared as strings with the word's
                                                // position k among the tokens, including punctuation
                                                // tokens.
                                                if (String.valueOf(k).equals(item.getKey())) {
                                                    errorIndex = ii;
                                                    currentWord.is_error = true;
                                                    currentWord.input_content = item.getValue().toString();
                                                    break;
                                                }
                                            }
                                        }
                                        if (errorIndex == -1) {
                                            currentWord.is_error = false;
                                            currentWord.input_content = currentWord.content;
                                        }
                                    } else {
                                        currentWord.is_error = true;
                                        currentWord.input_content = "";
                                        if (!currentWord.is_sign) {
                                            errorIndexEntry = new HashMap<>();
                                            errorIndexEntry.put(String.valueOf(k), currentWord.input_content);
                                            transferList.add(errorIndexEntry);
                                        }
                                    }
                                }
                            }
                        }

                        // On the first bind of an unfinished sentence with no stored errors, the
                        // generated list is written to the table with finished 0 and to the
                        // Sentence object, so later binds take the stored-list branch.
                        if (transferList.size() > 0) {
                            // 获取新的sentence error_indices
                            rowData = new HashMap<>();
                            rowData.put("sentence_id", sentence.sentence_id);
                            rowData.put("error_indices", new Gson().toJson(transferList));
                            rowData.put("finished", 0);
                            sentenceCache.updateRow(rowData, "sentence_id");
                            sentence.error_indices = new Gson().toJson(transferList);
                        }
                    }
                }

                currentSentence = sentences.get(currentPosition);
                SpannableBuilder spb = new SpannableBuilder();
                // Tracks the length of the text appended so far, so spans can be set by offset. An
                // empty error "cat" appends "cat  ", which adds 5, and the image span then covers
                // the three letters, from length-5 to length-2.
                int foregroundLength = 0;
                if (words != null && words.size() > 0) {
                    for (int j = 0; j < words.size(); j++) {
                        currentWord = words.get(j);
                        if (currentWord.is_sign) {
                            if (!AppUtils.isEmpty(currentWord.content)) {
                                // 记得加一个空格
                                spb.append(currentWord.content + " ");
                            }
                            foregroundLength += currentWord.content.length() + 1;
                        } else if (currentWord.is_error) {
                            if (AppUtils.isEmpty(currentWord.input_content)) {
                                String wrongContent = currentWord.content;
                                spb.append(wrongContent + "  ", new ForegroundColorSpan(ContextCompat.getColor(context,
                                        R.color.yutu_error_soft_red)));
                                foregroundLength += wrongContent.length() + 2;

                                Drawable sliceImage = getResources().getDrawable(R.drawable.action_slice_dotted_underline);
                                int underlineWidth = sliceImage.getIntrinsicWidth();
                                // The underline is as wide as letters times the slice drawable's
                                // width and 20 dp high. For example, 3 letters with a 10 px slice
                                // give 30 px.
                                int underlineImageWidth = wrongContent.length() * underlineWidth;
                                int underlineImageHeight = AppUtils.dpToPx(context, 20);
                                sliceImage.setBounds(0, 0, underlineImageWidth, underlineImageHeight);
                                spb.setSpan(new ImageSpan(sliceImage, ImageSpan.ALIGN_BASELINE), foregroundLength - wrongContent.length() - 2, foregroundLength - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            } else {
                                String inputContent = currentWord.input_content;
                                spb.append(inputContent + "  ", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.yutu_input_text_color)));
                                foregroundLength += inputContent.length() + 2;
                            }
                        } else{
                            // 这里需要连接空格书写
                            String successContent = currentWord.content;
                            spb.append(successContent + " ", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.yutu_text_color)));
                            foregroundLength += successContent.length() + 1;
                        }
                    }
                }
                // A movement method is set, yet the text is made neither clickable nor
                // long-clickable, so row gestures go to rowLayout.
                vh.sentenceText.setMovementMethod(LinkMovementClickMethod.getInstance());
                vh.sentenceText.setClickable(false);
                vh.sentenceText.setLongClickable(false);
                vh.sentenceText.setText(spb);

                vh.playButton.setTag(currentPosition);

                if (editMode == 0) {
                    // In mode 0, the animated sound icon shows only while this row's sentence is
                    // the playing one and the player is playing. Otherwise the row shows a static
                    // play button whose icon depends on the backup and recording state.
                    if (playingSentenceId != currentSentence.sentence_id || mediaPlayer == null || !mediaPlayer.isPlaying()) {
                        vh.soundIcon.setVisibility(View.GONE);
                        // The same listener serves as the row's long-click menu and, for backed
                        // rows, as the play button's click, which starts an upload check.
                        longClickListener = new SentenceClickListener(currentSentence, currentPosition);
                        // 已上传
                        if (currentSentence.backed.equals("1")) {
                            vh.playButton.setVisibility(View.VISIBLE);
                            vh.playButton.setImageResource(R.drawable.ic_audio);
                            vh.playButton.setOnClickListener(longClickListener);
                        } else{
                            // 未上传要入口说话
                            vh.playButton.setOnClickListener(null);
                            // 先查看当前句子是否有录音
                            if (currentSentence.record_audio != null && (int) Double.parseDouble(currentSentence.record_audio) > 0) {
                                vh.playButton.setVisibility(View.VISIBLE);
                                vh.playButton.setImageResource(R.drawable.ic_sound);
                                // 只有做完了，且还没有上传的才可选择；要上传需要先说话啊，否则不知道要上传哪个录音
                                if (currentSentence.finished != null && currentSentence.finished.equals("1")) {
                                    vh.selectCheckBox.setVisibility(View.VISIBLE);
                                }
                            } else{
                                vh.playButton.setVisibility(View.INVISIBLE);
                                vh.playButton.setImageResource(0);
                            }
                        }
                    } else{
                        // 正在播放句子录音
                        longClickListener = new SentenceClickListener(currentSentence, currentPosition);
                        vh.soundIcon.setVisibility(View.VISIBLE);
                        vh.playButton.setVisibility(View.GONE);
                        playingAnimation = (AnimationDrawable) vh.soundIcon.getDrawable();
                        playingAnimation.start();
                    }
                    vh.rowLayout.setOnLongClickListener(longClickListener);
                    vh.rowLayout.setOnClickListener(this);
                    vh.selectCheckBox.setVisibility(View.GONE);
                } else {
                    // In selection mode, row taps and long presses are disabled. The checkbox
                    // stays INVISIBLE unless the sentence is unbacked, recorded and finished.
                    vh.rowLayout.setOnClickListener(null);
                    vh.rowLayout.setOnLongClickListener(null);
                    vh.selectCheckBox.setVisibility(View.INVISIBLE);
                    if (currentSentence.backed.equals("1")) {
                        vh.playButton.setVisibility(View.VISIBLE);
                        vh.playButton.setImageResource(R.drawable.ic_audio);
                    } else {
                        // 先查看当前句子是否有录音
                        if (currentSentence.record_audio != null && (int) Double.parseDouble(currentSentence.record_audio) > 0) {
                            vh.playButton.setVisibility(View.VISIBLE);
                            vh.playButton.setImageResource(R.drawable.ic_sound);
                            // 只有做完了，且还没有上传的才可选择；要上传需要先说话啊，否则不知道要上传哪个录音
                            if (currentSentence.finished != null && currentSentence.finished.equals("1")) {
                                vh.selectCheckBox.setVisibility(View.VISIBLE);
                            }
                        } else {
                            vh.playButton.setVisibility(View.INVISIBLE);
                            vh.playButton.setImageResource(0);
                        }
                    }
                }

                // The row is tagged with its Sentence and the checkbox with its index. The shared
                // onClick reads both tags.
                vh.rowLayout.setTag(currentSentence);
                vh.selectCheckBox.setChecked(isChecked(currentPosition));
                // The grey background marks a checked row only in selection mode. Because views
                // are reused, every other row is reset to transparent.
                if (isChecked(currentPosition) && editMode == 1) {
                    vh.rowLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.yutu_gray_ef));
                } else {
                    vh.rowLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                vh.selectCheckBox.setOnClickListener(this);
                vh.selectCheckBox.setTag(currentPosition);
            }
        }

        @Override
        public SentenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SentenceViewHolder vh = null;
            // The layout is chosen by view type: an empty header, an empty footer or a sentence
            // row.
            if (viewType == noHeaderPosition) {
                // 表头
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statement_header_empty, parent, false);
                vh = new SentenceViewHolder(view, viewType);
            } else if (viewType == footerViewType) {
                // 表尾
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statement_footer_empty, parent, false);
                vh = new SentenceViewHolder(view, viewType);
            } else {
                // 普通子项
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statement_record_list, parent, false);
                vh = new SentenceViewHolder(view, viewType);
            }
            return vh;
        }

        /**
         * Returns null for an index with no entry. The constructor uses that to seed entries,
         * while onBindViewHolder unboxes the result.
         */
        public Boolean isChecked(int position) {
            return checkedStates.get(position);
        }

        public void setChecked(int position, boolean isChecked) {
            checkedStates.put(position, isChecked);
        }

        /**
         * Status 0 swaps in and starts the animated play drawable, status 1 shows ic_sound and any
         * other value shows ic_audio. There is a single playingAnimation field, so stopping
         * affects whichever animation was started last.
         */
        public void updatePlayIcon(int position, int status) {
            SentenceViewHolder viewHolder = viewHolders[position];
            if (viewHolder != null) {
                viewHolder.playButton.setVisibility(View.VISIBLE);
                if (status == 0) {
                    viewHolders[position].playButton.setImageResource(R.drawable.audio_voice_teacher_play);
                    playingAnimation = (AnimationDrawable) viewHolders[position].playButton.getDrawable();
                    playingAnimation.start();
                } else if (status == 1) {
                    if (playingAnimation != null) {
                        playingAnimation.stop();
                    }
                    viewHolders[position].playButton.setImageResource(R.drawable.ic_sound);
                } else {
                    if (playingAnimation != null) {
                        playingAnimation.stop();
                    }
                    viewHolders[position].playButton.setImageResource(R.drawable.ic_audio);
                }
            }
        }

        @Override
        public int getItemCount() {
            // When sentences is null only the header is counted. Otherwise the count is the
            // sentences plus the header and the footer.
            return sentences == null ? headerCount : headerCount + footerCount + sentences.size();
        }

        public boolean isFooter(int position) {
            return footerCount != 0 && position == getItemCount() - 1;
        }

        /**
         * Holds the row's Sentence and its sentence index, for use by the long-press menu and the
         * play-button click.
         */
        private class SentenceClickListener implements View.OnLongClickListener, View.OnClickListener {
            private Sentence currentSentence;
            private int position;

            public SentenceClickListener(Sentence sentence, int position) {
                this.currentSentence = sentence;
                this.position = position;
            }

            @Override
            public boolean onLongClick(View viewItem) {
                // Any playback on the shared player is paused before the menu opens.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    adapter.notifyDataSetChanged();
                }

                // The menu shows lesson audio and backup with no recording, conversation audio and
                // backup with a recording, and adds delete once backed. actions holds each item's
                // case in the handler: 0 prepares recording, 1 plays the lesson segment, 2
                // uploads; delete (3) has none here.
                String[] items = new String[]{getString(R.string.text_selected_lesson_audio), getString(R.string.text_backup_record)};
                int[] actions = {1, 2};
                // record_audio "5" switches to the recording menu. A backed flag of "1" then
                // replaces either set with the three-item menu.
                if (currentSentence.record_audio != null && Double.parseDouble(currentSentence.record_audio) > 0) {
                    items = new String[]{getString(R.string.text_conversation_audio), getString(R.string.text_backup_record)};
                    actions = new int[]{0, 2};
                }
                if (currentSentence.backed != null && currentSentence.backed.equals("1")) {
                    items = new String[]{getString(R.string.text_conversation_audio), getString(R.string.text_backup_record),
                            getString(R.string.text_delete_conversation)};
                    actions = new int[]{0, 2, 3};
                }
                // Copied to a final variable for the anonymous listener. The dialog position is
                // looked up in it, so on a backed sentence the third item gives 3, which no case
                // handles.
                final int[] itemActions = actions;
                new CircleDialog.Builder()
                        .setTitle(getString(R.string.text_operation))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = getResources().getColor(R.color.yutu_dialog_title_color);
                                params.textSize = AppUtils.spToPx(context, 14);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                // A one-pixel subtitle in the divider colour draws a line under
                                // the title.
                                params.height = 1;
                                params.backgroundColor = getResources().getColor(R.color.yutu_divider_dark);
                            }
                        })
                        .setItems(items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (itemActions[position]) {
                                    case 0:
                                        // Hides the record panel, shows the player layout and
                                        // creates the course folder if needed. It then sets the
                                        // sentence ID and the target mp3 path, enables the record
                                        // button's touch handling and tells the recorder view to
                                        // name files with courseId + "/sentence".
                                        recordPanel.setVisibility(View.GONE);
                                        playerLayout.setVisibility(View.VISIBLE);
                                        audioDirPath = AppConfig2.filesDir + AppConfig2.userId + "/" + courseId + "/";
                                        File file = new File(audioDirPath);
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        currentSentenceId = currentSentence.sentence_id;
                                        recordFilePath = audioDirPath + "Sentence_" + currentSentenceId + ".mp3";
                                        recordButton.setOnTouchListener(BackupRecordActivity.this);
                                        // 设置文件存储位置
                                        voiceRecorderView.setCustomNamingFile(true, courseId + "/sentence");
                                        break;
                                    case 1:
                                        lessonAudioUrl = lesson.audio;
                                        if (!AppUtils.isEmpty(lessonAudioUrl)) {
                                            audioPathParts = lessonAudioUrl.split("/");
                                            // The local name is the last URL segment, so
                                            // ".../l7.mp3" is looked for at
                                            // "<filesDir><user>/<course>/l7.mp3". Nothing plays
                                            // unless that file exists.
                                            lessonAudioPath = AppConfig2.filesDir + AppConfig2.userId + "/" + courseId + "/" + audioPathParts[audioPathParts.length - 1];
                                            lessonAudioFile = new File(lessonAudioPath);
                                            if (lessonAudioFile.exists()) {
                                                try {
                                                    mediaPlayer.reset();
                                                    mediaPlayer.setDataSource(lessonAudioPath);
                                                    mediaPlayer.prepareAsync();

                                                    segmentStart = (int) (long) CommonUtils.parseDuration(currentSentence.start);
                                                    segmentEnd = (int) (long) CommonUtils.parseDuration(currentSentence.end);
                                                    // seekTo is issued right after prepareAsync. The
                                                    // seek listener starts playback, and the info
                                                    // listener pauses it at segmentEnd. A
                                                    // playingSentenceId of "0" leaves every row on its
                                                    // static icon.
                                                    mediaPlayer.seekTo(segmentStart);
                                                    playingSentenceId = "0";
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        break;
                                    case 2:
                                        UploadSentenceRecordTask(currentSentence, SentenceClickListener.this.position);
                                        break;
                                }
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = getResources().getColor(R.color.yutu_text_color);
                                params.textSize = AppUtils.spToPx(context, 18);
                            }
                        })
                        .setNegative(getString(R.string.text_cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = getResources().getColor(R.color.yutu_text_color);
                                params.textSize = AppUtils.spToPx(context, 18);
                            }
                        })
                        .show(getSupportFragmentManager());
                // Returning false leaves the long press unconsumed for the row.
                return false;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.play_button:
                        // A tap on a backed row's play button triggers the same upload check as
                        // the menu's backup item.
                        UploadSentenceRecordTask(currentSentence, position);
                        break;
                    default:
                        break;
                }
            }
        }

        protected class SentenceViewHolder extends RecyclerView.ViewHolder {
            private TextView titleText;
            private LinearLayout rowLayout;
            private ImageView soundIcon, playButton;
            private TextView sentenceText;
            private CheckBox selectCheckBox;
            private View footerView;

            /**
             * Only the views of the given type are looked up. The header keeps just titleText, the
             * footer's spacer is set to 120 dp, and rows keep the other five views.
             */
            public SentenceViewHolder(View itemView, int ViewType) {
                super(itemView);

                if (ViewType == noHeaderPosition) {
                    this.titleText = (TextView) itemView.findViewById(R.id.titleText);
                } else if (ViewType == footerViewType) {
                    this.footerView = itemView.findViewById(R.id.footer_view);
                    ViewGroup.LayoutParams params = footerView.getLayoutParams();
                    params.height = AppUtils.dpToPx(context, 120);
                    this.footerView.setLayoutParams(params);
                } else {
                    this.selectCheckBox = (CheckBox) itemView.findViewById(R.id.select_checkbox);
                    this.sentenceText = (TextView) itemView.findViewById(R.id.sentence_text);
                    this.playButton = (ImageView) itemView.findViewById(R.id.play_button);
                    this.rowLayout = (LinearLayout) itemView.findViewById(R.id.row_layout);
                    this.soundIcon = (ImageView) itemView.findViewById(R.id.sound_icon);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.row_layout:
                    BackupRecordActivity.this.currentSentence = (Sentence) v.getTag();
                    // The sentence's take plays only when SentenceFileUtils reports it available
                    // and the mp3 exists at the same per-course path used for recording and
                    // upload.
                    if (SentenceFileUtils.isAvailable(BackupRecordActivity.this.currentSentence.sentence_id)) {
                        // 判读本地是否有下载好的音频文件
                        audioFilePath = AppConfig2.filesDir + AppConfig2.userId + "/" + courseId + "/Sentence_" + BackupRecordActivity.this.currentSentence.sentence_id + ".mp3";
                        audioFile = new File(audioFilePath);
                        if (audioFile.exists()) {
                            try {
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(audioFilePath);
                                // The prepared listener replaces any earlier one on the shared
                                // player. It starts playback only when segmentEnd is 0, so a
                                // lesson segment is started by the seek listener instead.
                                mediaPlayer.setOnPreparedListener(new PLOnPreparedListener() {
                                    @Override
                                    public void onPrepared(int preparedTime) {
                                        if (segmentEnd == 0) {
                                            mediaPlayer.start();
                                        }
                                    }
                                });
                                mediaPlayer.prepareAsync();
                                playingSentenceId = BackupRecordActivity.this.currentSentence.sentence_id;
                                // Resetting segmentEnd to 0 stops the info listener from pausing
                                // this whole-file playback at the end of an old segment.
                                segmentEnd = 0;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case R.id.select_checkbox:
                    // The checkbox tag is the sentence index, and the toggle is followed by a full
                    // rebind.
                    int pt = (int) v.getTag();
                    setChecked(pt, !isChecked(pt));
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private PLOnInfoListener infoListener = new PLOnInfoListener() {
        @Override
        public void onInfo(int what, int extra) {
            // Code 10002 rebinds every row. Code 10005 pauses once a segment is active and the
            // position has reached segmentEnd, then sends message 1 so the rows are rebound
            // through messageHandler.
            switch (what) {
                case 10002:
                    adapter.notifyDataSetChanged();
                    break;
                case 10005:
                    // 播放到句子结尾时暂停
                    if (segmentEnd > 0 && mediaPlayer.getCurrentPosition() >= segmentEnd) {
                        mediaPlayer.pause();
                        pendingMessage = new Message();
                        pendingMessage.what = 1;
                        messageHandler.sendMessage(pendingMessage);
                    }
                    break;
            }
        }
    };

    private PLOnCompletionListener completionListener = new PLOnCompletionListener() {
        @Override
        public void onCompletion() {
            // Rebinding after completion swaps the playing animation back to the static icon.
            adapter.notifyDataSetChanged();
        }
    };

    /***************************************************************************************************/
    /************************************************* 服 务 ***************************************************/
    /***************************************************************************************************/
    private class PlayServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to PlayService.PlayBinder. On disconnect, playService is left
            // unchanged.
            playService = ((PlayService.PlayBinder) service).getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {}
    }

}
