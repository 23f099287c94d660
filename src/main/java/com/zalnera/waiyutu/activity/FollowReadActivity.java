/*
 * Shows a lesson as a scrolling list, a title row and then one row per cached sentence, while
 * playing the lesson's downloaded audio and highlighting the sentence under the playback position.
 * onCreate takes the Lesson from the intent, starts the player only if the audio file exists
 * locally, and loads sentences from the sentence cache when the lesson is flagged as cached. Once
 * the player is ready, a Handler loop polls its position every 500 ms into playPosition and
 * rebinds the list; each bind calls buildSentenceWords, which fills the shared words list and may
 * write a fresh error record back to the cache. Tapping a sentence pauses, seeks to its start and
 * switches to mode 2; onSeekProcessed resumes playback and posts a new FollowReadPlayerRunnable.
 * Top-bar buttons toggle the play mode, translations and the plain-word view, or close the screen
 * with a FOLLOW_READ_CLOSE broadcast.
 */
package com.zalnera.waiyutu.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.ui.CourseItemDecoration;
import com.zalnera.waiyutu.model.Lesson;
import com.zalnera.waiyutu.model.Sentence;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.Words;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zalnera.waiyutu.utils.ViewTouchHelper;
import com.zalnera.waiyutu.views.LinkMovementClickMethod;
import com.zalnera.waiyutu.views.UnderLineTextView;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import text.span.builder.SpannableBuilder;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the top-bar controls and the tip link; sentence rows get their
 * own listener from the adapter.
 */
public class FollowReadActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageButton closeButton;
    private Button modeButton;

    private ImageView translationToggle;
    private ImageView volumeToggle;

    private RelativeLayout tipLayout;
    private TextView tipText;
    private UnderLineTextView tipLink;
    private SpannableBuilder spannableBuilder;

    RecyclerView recyclerView;
    SentenceAdapter adapter;
    private CourseItemDecoration itemDecoration;
    Handler handler;
    private Runnable progressRunnable;
    private FollowReadPlayerRunnable playerRunnable;

    SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private MediaSource mediaSource;

    private Lesson lesson;
    /**
     * Holds the raw rows from the sentence cache; the initial empty list is replaced by the query
     * result, which may be null.
     */
    private List<Map<String, Object>> cachedRows = new ArrayList<>();
    private List<Sentence> sentences = new ArrayList<>();

    /**
     * baseDir becomes the files directory plus an optional user-id folder in onCreate; totalText
     * is read from the intent extra "total".
     */
    private String baseDir="", totalText;
    private String[] audioParts;
    /**
     * Built as baseDir/course_id/last path segment of lesson.audio; used both to test for a
     * downloaded file and as the player's URI.
     */
    private String localAudioPath;
    private File localAudioFile;

    private StudyDatabaseHelper cacheDaoLesson;
    private StudyDatabaseHelper cacheDaoSentence;
    private StudyDatabaseHelper cacheDaoSentences;
    private StudyDatabaseHelper cacheDaoWords;

    /**
     * playMode is 2 or 1 and is toggled by the mode button; playPosition is the last polled player
     * position in milliseconds and decides which row is highlighted; currentIndex records the
     * adapter position (sentence index plus one) of that row.
     */
    int playMode, playPosition, currentIndex;
    /**
     * Start and end of the tapped or highlighted sentence, as returned by
     * CommonUtils.parseDuration; sentenceStartTime is also copied into playPosition after each
     * seek.
     */
    long sentenceStartTime, sentenceEndTime, seekPosition;
    /**
     * Mirror the 0/1 flags stored in the "show_tip" preferences; the tip bar stays visible while
     * showTipCollation is 0.
     */
    private int showTipCollation = 0, showTipLongClick = 0;
    /**
     * When true and a sentence has trans_cn, its row shows the translation under the text.
     */
    private boolean showTranslation = false;
    private Sentence currentSentence;
    private SharedPreferences prefs;
    private User currentUser;
    private Map<String, Object> sentenceRow;
    private Words currentWord;
    /**
     * Rebuilt by buildSentenceWords for each row as it is bound, so it only describes the row
     * currently being bound and must be read straight after that call.
     */
    private List<Words> words = new ArrayList<>();
    private Map<String, String> errorRow;
    private List<Map<String, String>> wordRows = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_follow_read);

        // Must be set before updateModeButton runs below; mode 2 labels the button with mode_text
        // and uses the green highlight.
        playMode = 2;

        // The intent must carry a Lesson under "data"; every later step reads its fields without a
        // null check.
        lesson = getIntent().getParcelableExtra("data");
        totalText = getIntent().getStringExtra("total");

        baseDir = AppConfig2.filesDir;
        dataSourceFactory = new DefaultDataSourceFactory(this, getString(R.string.app_name));
        if (!AppUtils.isEmpty(AppConfig2.userId)){
            // Per-user files live in a subfolder named by the user id, so a user id of 42 gives
            // filesDir followed by "42/".
            baseDir += AppConfig2.userId + "/";
        }
        if (!AppUtils.isEmpty(lesson.audio)) {
            // Only the last path segment is kept. Example: audio "a/b/lesson1.mp3" with course_id
            // 7 and baseDir "/files/42/" gives "/files/42/7/lesson1.mp3".
            audioParts = lesson.audio.split("/");
            localAudioPath = baseDir + lesson.course_id + "/" + audioParts[(audioParts.length - 1)];
            localAudioFile = new File(localAudioPath);
            // The player is only created here when the audio has already been downloaded;
            // otherwise it stays null until a sentence tap calls initPlayer.
            if (localAudioFile.exists()) {
                initPlayer();
            }
        }

        ViewTouchHelper helper = new ViewTouchHelper(findViewById(R.id.top_bar_layout), this);
        // Back performs the same teardown as the close button in onClick: release the player, stop
        // the polling loop, broadcast FOLLOW_READ_CLOSE with the lesson id, then finish.
        helper.attachBackListener(new ViewTouchHelper.BackListener() {
            @Override
            public void onBackPress() {
                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }
                if (progressRunnable != null && handler != null) {
                    handler.removeCallbacks(progressRunnable);
                }
                Intent intent = new Intent("com.zalnera.waiyutu.FOLLOW_READ_CLOSE");
                intent.putExtra("lesson_id", lesson.lesson_id);
                LocalBroadcastManager.getInstance(FollowReadActivity.this).sendBroadcast(intent);
                finish();
            }
        });
        helper.setActionListener(new FollowReadActionListener(this));

        closeButton=findViewById(R.id.item_close);
        modeButton=findViewById(R.id.item_mode);
        updateModeButton();
        modeButton.setTextColor(ContextCompat.getColor(this, R.color.grey_500));
        translationToggle=findViewById(R.id.item_translation_toggle);
        translationToggle.setVisibility(View.VISIBLE);
        translationToggle.setOnClickListener(this);
        volumeToggle=findViewById(R.id.item_volume_toggle);
        volumeToggle.setVisibility(View.VISIBLE);
        volumeToggle.setOnClickListener(this);
        recyclerView=findViewById(R.id.recycler_view);
        tipLayout = findViewById(R.id.reminder_layout);
        tipLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.reminder_bg));
        // Forces the reminder bar to a fixed height of 34dp converted to pixels.
        ViewGroup.LayoutParams layoutParams = tipLayout.getLayoutParams();
        layoutParams.height = AppUtils.dpToPx(this, 34);
        tipLayout.setLayoutParams(layoutParams);
        tipText=findViewById(R.id.tip_text);
        spannableBuilder = new SpannableBuilder();
        // Both tip texts use the reminder_text colour at 13sp; updateTipVisibility rebuilds this
        // same tip text whenever it shows the bar.
        spannableBuilder.appendWithSpans(getString(R.string.tip_click_sentence),new ForegroundColorSpan(ContextCompat.getColor(this, R.color.reminder_text)), new AbsoluteSizeSpan(AppUtils.spToPx(this, 13)));
        tipText.setText(spannableBuilder);
        tipLink=findViewById(R.id.tip_link);
        spannableBuilder = new SpannableBuilder();
        spannableBuilder.appendWithSpans(getString(R.string.show), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.reminder_text)), new AbsoluteSizeSpan(AppUtils.spToPx(this, 13)));
        tipLink.setText(spannableBuilder);
        tipLink.setUnderLineColor(ContextCompat.getColor(this, R.color.reminder_text));
        tipLink.setOnClickListener(this);

        closeButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);

        // Runs after tipText and tipLayout are found, since it writes to both.
        updateTipVisibility();

        if (!AppUtils.isEmpty(AppConfig2.userDbName)) {
            // The four helpers open the same database name with different schemas. All of them
            // stay null when userDbName is empty, and then no cached sentences are loaded.
            cacheDaoLesson = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.courseSchema());
            cacheDaoLesson.createTables();
            cacheDaoSentence = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.lessonSchema());
            cacheDaoSentence.createTables();
            cacheDaoSentences = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
            cacheDaoSentences.createTables();
            cacheDaoWords = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.wordSchema());
            cacheDaoWords.createTables();
        }

        // Cached sentences are loaded only when the lesson is flagged "1" and the database helpers
        // exist; otherwise sentences stays empty and the list shows only the title row.
        if (lesson.cached != null && lesson.cached.equals("1") && cacheDaoSentences!=null){
            sentenceRow=new HashMap<>();
            sentenceRow.put("lesson_id", lesson.lesson_id);
            cachedRows=cacheDaoSentences.queryByFields(sentenceRow,"lesson_id",null);
            sentences.clear();
            // A null or empty query result leaves sentences empty.
            if (cachedRows!=null&&cachedRows.size()>0){
                for (int i = 0; i < cachedRows.size(); i++) {
                    Map<String,Object> cachedRow=cachedRows.get(i);
                    currentSentence=new Sentence();
                    // sentence_id, lesson_id, content, start, end, visible_words and one_words are
                    // converted with toString without a null check, so those columns must be
                    // filled; lang, upload, error_indices and trans_cn default to an empty string
                    // and finished to "0".
                    currentSentence.sentence_id=cachedRow.get("sentence_id").toString();
                    currentSentence.lesson_id=cachedRow.get("lesson_id").toString();
                    currentSentence.lang=(cachedRow.get("lang")==null?"":cachedRow.get("lang").toString());
                    currentSentence.content=cachedRow.get("content").toString();
                    currentSentence.start=cachedRow.get("start").toString();
                    currentSentence.end=cachedRow.get("end").toString();
                    currentSentence.finished=(cachedRow.get("finished")==null?"0":cachedRow.get("finished").toString());
                    currentSentence.upload=(cachedRow.get("upload")==null?"":cachedRow.get("upload").toString());
                    currentSentence.visible_words=cachedRow.get("visible_words").toString();
                    currentSentence.one_words=cachedRow.get("one_words").toString();
                    currentSentence.error_indices=cachedRow.get("error_indices") == null ? "" : cachedRow.get("error_indices").toString();
                    currentSentence.trans_cn=cachedRow.get("trans_cn")==null?"":cachedRow.get("trans_cn").toString();
                    // currentSentence is a shared scratch field, but a new object is created per
                    // row, so each list entry is distinct.
                    sentences.add(currentSentence);
                }
            }
        }

        // The adapter keeps a reference to this same list, so later changes to sentences show
        // after a notify.
        adapter = new SentenceAdapter(this, sentences);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        itemDecoration = new CourseItemDecoration(DividerItemDecoration.VERTICAL, AppUtils.dpToPx(this, 14), ContextCompat.getColor(this, R.color.lesson_divider));
        recyclerView.addItemDecoration(itemDecoration);

        // Read once; the translation and volume toggles test it for VIP status.
        currentUser = User.getCurrentUser();
    }

    /**
     * Creates the player and its listener only once, but every call builds a fresh media source
     * from localAudioPath, prepares it and starts playback.
     */
    private void initPlayer(){
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Polling of the position runs only while the player is ready; the idle and
                    // ended states remove it so the list stops being rebound.
                    switch (playbackState) {
                        case Player.STATE_IDLE: // 停止
                            player.setPlayWhenReady(false);
                            if (progressRunnable != null && handler != null) {
                                handler.removeCallbacks(progressRunnable);
                            }
                            break;
                        case Player.STATE_BUFFERING: // 缓冲
                            break;
                        case Player.STATE_READY: // 准备完毕
                            // READY is reached again after every seek, but startProgressUpdates
                            // replaces any earlier loop, so only one runs.
                            startProgressUpdates();
                            break;
                        case Player.STATE_ENDED: // 播放完毕
                            // Setting playPosition to the full duration lets onBindViewHolder keep
                            // the last row highlighted, since its check accepts positions within
                            // 100 ms of the duration.
                            playPosition=(int)player.getDuration();
                            player.setPlayWhenReady(false);
                            if (progressRunnable != null && handler != null) {
                                handler.removeCallbacks(progressRunnable);
                            }
                            break;
                    }
                }

                @Override
                public void onSeekProcessed(){
                    player.setPlayWhenReady(true);
                    // Copying the start time lets the rebind highlight the tapped sentence at
                    // once, before the next poll reads the real position. Example: a sentence
                    // starting at 2000 ms gets playPosition 2000, which falls inside its own
                    // start-end range.
                    playPosition=(int)sentenceStartTime;
                    adapter.notifyDataSetChanged();
                    // Stops at the sentence's end in mode 2, or moves the list on in mode 1.
                    if (handler != null) {
                        // handler is null until the first READY state, so no runnable is posted
                        // before that; any earlier runnable is removed so only one is pending.
                        handler.removeCallbacks(playerRunnable);
                        playerRunnable = new FollowReadPlayerRunnable(FollowReadActivity.this);
                        handler.post(playerRunnable);
                    }
                }
            });
        }
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(localAudioPath));
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    private void startProgressUpdates() {
        // Created lazily on the first READY and then shared with the seek runnable; onDestroy
        // clears everything posted to it.
        if (handler == null) {
            handler = new Handler();
        }
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }
        // Every 500 ms reads the position and rebinds the whole list, so buildSentenceWords runs
        // again for every visible row at each tick; the loop reposts itself until it is removed.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                playPosition=(int)player.getCurrentPosition();
                adapter.notifyDataSetChanged();
                handler.postDelayed(this, 500);
            }
        };
        handler.post(progressRunnable);
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Passing null removes both the polling loop and any pending player runnable before
            // the player is released.
            handler.removeCallbacksAndMessages(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private void updateModeButton() {
        // Any mode other than 2 shows mode_sound.
        modeButton.setText(playMode == 2 ? R.string.mode_text : R.string.mode_sound);
    }

    @SuppressLint("WrongConstant")
    private void updateTipVisibility() {
        // Reads both tip flags into fields so the tip_link handler can decide which one to set
        // next; only the collation flag controls visibility.
        prefs = getSharedPreferences("show_tip", MODE_APPEND);
        showTipCollation = prefs.getInt("show_tip_collation", 0);
        showTipLongClick = prefs.getInt("show_tip_longclick", 0);
        if (showTipCollation == 0) {
            spannableBuilder = new SpannableBuilder();
            spannableBuilder.appendWithSpans(getString(R.string.tip_click_sentence),
                    new ForegroundColorSpan(ContextCompat.getColor(this, R.color.reminder_text)),
                    new AbsoluteSizeSpan(AppUtils.spToPx(this, 13)));
            tipText.setText(spannableBuilder);
            tipLayout.setVisibility(View.VISIBLE);
        } else {
            tipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Row 0 is the lesson title and row p (p at least 1) shows sentences[p-1], so the count is the
     * sentence count plus one, or 1 when the list is null.
     */
    class SentenceAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private Context context;
        private List<Sentence> sentences;

        /**
         * Both fields are overwritten on every bind; each row keeps its own listener instance
         * through its container.
         */
        private Sentence boundSentence;
        private SentenceClickListener clickListener;

        public SentenceAdapter(Context context, List<Sentence> sentences) {
            this.context = context;
            this.sentences = sentences;
        }

        /**
         * Captures the sentence, holder and adapter position at bind time; a rebind replaces it
         * with a fresh one.
         */
        private class SentenceClickListener implements View.OnClickListener{
            private Sentence sentence;
            private SentenceViewHolder holder;
            private int position;
            public SentenceClickListener(Sentence sentence, SentenceViewHolder holder, int position) {
                this.sentence = sentence;
                this.holder = holder;
                this.position = position;
            }
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    case R.id.item_sentence_layout:
                        // Taps closer than 300 ms to the previous accepted tap are ignored.
                        // Example: taps at 1000 ms and 1200 ms give 200 < 300, so the second is
                        // dropped; a third at 1400 ms is 400 after the accepted one, so it seeks.
                        long time = System.currentTimeMillis() - lastClickTime;
                        if (time < 300) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();

                        // Creates and starts the player when the audio was missing at startup.
                        if (player==null){
                            initPlayer();
                        }

                        seekToSentence(sentence, holder, position);
                        break;
                    case R.id.item_next:
                        Objects.requireNonNull(FollowReadActivity.this);
                        throw null;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            SentenceViewHolder holder = null;
            View view;
            // Type 0 inflates the title layout and type 1 the sentence layout; the holder looks up
            // only the views of its own type.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.item_lesson, parent, false);
                holder = new SentenceViewHolder(view, viewType);
            } else {
                view = inflater.inflate(R.layout.item_sentence, parent, false);
                holder = new SentenceViewHolder(view, viewType);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SentenceViewHolder sentenceHolder = (SentenceViewHolder) holder;
            boolean isTitle = position == 0;
            if (isTitle) {
                sentenceHolder.titleView.setText(lesson.title);
            } else { // 渲染详细课程
                SpannableBuilder spannableBuilder;
                // Fills the activity's shared words list for this sentence; the loop below must
                // read it before any other row is bound.
                buildSentenceWords(FollowReadActivity.this,position-1);
                boundSentence = sentences.get(position-1);
                spannableBuilder = new SpannableBuilder();
                if (words!=null&&words.size()>0){
                    // spanPosition tracks the length of text appended so far, so each span can be
                    // set over the word just added, excluding its trailing spaces.
                    int spanPosition = 0;
                    for (int j = 0; j < words.size(); j++) {
                        currentWord=words.get(j);
                        //标点符号
                        if (currentWord.is_sign){
                            if (!AppUtils.isEmpty(currentWord.content)){
                                spannableBuilder.append(currentWord.content + " ");
                            }
                            spanPosition+=currentWord.content.length()+1;
                        }else{
                            // While highlighted is on (volume toggle), error words skip this
                            // branch and show their original content like correct words.
                            if (currentWord.is_error && !highlighted) {
                                // An error word with no typed text becomes a blank: ImageSpan
                                // draws the underline drawable in place of the word's characters,
                                // sized to the word length times the drawable's intrinsic width
                                // and 20dp high. Example: "cat" appended at offset 4 as "cat  "
                                // moves spanPosition to 9, and both spans cover 4 to 7.
                                if (AppUtils.isEmpty(currentWord.input_content)) {
                                    spannableBuilder.appendWithSpan(currentWord.content + "  ", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)));
                                    spanPosition = spanPosition + 2 + currentWord.content.length();
                                    Drawable mDrawable = getResources().getDrawable(R.drawable.error_underline);
                                    int w = mDrawable.getIntrinsicWidth();
                                    mDrawable.setBounds(0, 0, currentWord.content.length() * w, AppUtils.dpToPx(context, 20));
                                    ImageSpan span = new ImageSpan(mDrawable, ImageSpan.ALIGN_BASELINE);
                                    spannableBuilder.setSpan(span, spanPosition - currentWord.content.length() - 2, spanPosition - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    spannableBuilder.setSpan(new FollowReadClickSpan(this, sentenceHolder), spanPosition - currentWord.content.length() - 2, spanPosition - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                } else {
                                    // An error word with typed text shows that text in red
                                    // followed by two spaces, with the clickable span covering
                                    // only the typed text.
                                    spannableBuilder.appendWithSpan(currentWord.input_content + "  ", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_400)));
                                    spanPosition = spanPosition + 2 + currentWord.input_content.length();
                                    spannableBuilder.setSpan(new FollowReadClickableSpan(this, 1, FollowReadActivity.this, sentenceHolder), spanPosition - currentWord.input_content.length() - 2, spanPosition - 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                            } else {
                                // Correct words get a single trailing space and a colour span over
                                // the word itself.
                                spannableBuilder.appendWithSpan(currentWord.content + " ", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)));
                                spanPosition += currentWord.content.length() + 1;
                                spannableBuilder.setSpan(new FollowReadColorSpan(this, 2, FollowReadActivity.this, sentenceHolder), spanPosition - currentWord.content.length() - 1, spanPosition - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
                sentenceHolder.contentView.setMovementMethod(LinkMovementClickMethod.getInstance());
                sentenceHolder.contentView.setClickable(false);
                sentenceHolder.contentView.setLongClickable(false);
                sentenceHolder.contentView.setText(spannableBuilder);
                // Hiding the view and clearing its text matters because holders are recycled and
                // may still show another sentence's translation.
                if (!AppUtils.isEmpty(boundSentence.trans_cn) && showTranslation){
                    sentenceHolder.translationView.setVisibility(View.VISIBLE);
                    sentenceHolder.translationView.setText(boundSentence.trans_cn);
                }else{
                    sentenceHolder.translationView.setVisibility(View.GONE);
                    sentenceHolder.translationView.setText("");
                }
                clickListener = new SentenceClickListener(boundSentence, sentenceHolder, position);
                sentenceHolder.container.setOnClickListener(clickListener);
                // A row is highlighted when playPosition lies in its half-open [start, end) range.
                // Example: start 2000, end 4500 and playPosition 3000 match; at 4500 the next
                // sentence takes over. The highlighted row also sets currentIndex and
                // sentenceEndTime.
                if (playPosition>=CommonUtils.parseDuration(boundSentence.start) && playPosition<CommonUtils.parseDuration(boundSentence.end)){
                    sentenceHolder.container.setBackgroundColor(playMode==2?ContextCompat.getColor(context, R.color.green_100):ContextCompat.getColor(context, R.color.reading_card_pressed));
                    sentenceHolder.contentView.setTextColor(ContextCompat.getColor(context, R.color.black));
                    currentIndex = position;
                    sentenceEndTime = CommonUtils.parseDuration(boundSentence.end);
                }else if (player != null && player.getDuration()>0){
                    if (sentences!=null&&sentences.size()>0&&position==sentences.size()&&playPosition>=(int)player.getDuration()-100){
                        sentenceHolder.container.setBackgroundColor(playMode==2?ContextCompat.getColor(context, R.color.green_100):ContextCompat.getColor(context, R.color.reading_card_pressed));
                    }else{
                        sentenceHolder.container.setBackgroundColor(0);
                    }
                    sentenceHolder.contentView.setTextColor(ContextCompat.getColor(context, R.color.black));
                }
            }
        }

        @Override
        public int getItemCount() {
            return sentences != null ? sentences.size() + 1 : 1;
        }

        protected class SentenceViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView, translationView;
            TextView contentView;
            LinearLayout container;

            public SentenceViewHolder(View itemView, int type) {
                super(itemView);
                if (type == 0) {
                    titleView = itemView.findViewById(R.id.item_course_title);
                } else {
                    contentView = itemView.findViewById(R.id.item_content);
                    translationView = itemView.findViewById(R.id.item_translation);
                    container = itemView.findViewById(R.id.item_sentence_layout);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        /**
         * Scrolls one row past the tapped one so the following sentence comes into view, unless
         * the tapped row is last. Example: with 5 sentences the count is 6; tapping row 3 scrolls
         * to 4, tapping row 5 scrolls to 5.
         */
        private void seekToSentence(Sentence sentence, SentenceViewHolder holder, final int position) {
            if (position<(adapter.getItemCount()-1)){
                adapter.outerActivity().recyclerView.smoothScrollToPosition(position+1);
            }else{
                adapter.outerActivity().recyclerView.smoothScrollToPosition(position);
            }
            // A tap always switches to mode 2 and paints the row as pressed immediately, before
            // the seek completes and the list is rebound.
            adapter.outerActivity().playMode=2;
            holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.reading_card_pressed));
            holder.contentView.setTextColor(ContextCompat.getColor(context, R.color.black));
            adapter.outerActivity().updateModeButton();
            adapter.outerActivity().sentenceEndTime = CommonUtils.parseDuration(sentence.end);
            adapter.outerActivity().sentenceStartTime = CommonUtils.parseDuration(sentence.start);
            if (adapter.outerActivity().player != null) {
                // Playback pauses before seeking; onSeekProcessed resumes it and sets playPosition
                // to the stored start time.
                adapter.outerActivity().player.setPlayWhenReady(false);
            }
            adapter.outerActivity().player.seekTo(adapter.outerActivity().sentenceStartTime);
        }

        private FollowReadActivity outerActivity() {
            return FollowReadActivity.this;
        }
    }

    /**
     * Splits sentence i into the activity's words list and marks each word as sign, error or
     * correct; does nothing when i is out of range, and leaves words untouched when the content is
     * empty.
     */
    static void buildSentenceWords(FollowReadActivity activity, int i){
        if (activity.sentences==null||activity.sentences.size()<=i){
            return;
        }
        Sentence sentence = activity.sentences.get(i);
        List<Map<String, String>> errors = new ArrayList<>();
        List<Map<String, String>> errorRows = new ArrayList<>();
        String content = sentence.content;
        if (!AppUtils.isEmpty(content)){
            if (!AppUtils.isEmpty(sentence.error_indices)) {
                try {
                    // error_indices holds JSON for a list of maps from word index to the text the
                    // user typed; a parse failure is logged and leaves the list empty, a JSON null
                    // makes it null, and both are treated below as having no record.
                    Type type = new StringMapListTypeToken(activity).getType();
                    Gson gson = new Gson();
                    String json = new String(sentence.error_indices);
                    errors = gson.fromJson(json, type);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
            String[] one_words = new String[0];
            if (!AppUtils.isEmpty(sentence.one_words)){
                String[] oneWordParts = sentence.one_words.split(",");
                one_words = new String[oneWordParts.length];
                for (int j = 0; j < oneWordParts.length; j++) {
                    String substitute = "replace" + j;
                    content = content.replace(oneWordParts[j], substitute);
                    one_words[j] = oneWordParts[j];
                }
            }
            String[] visible_words=new String[0];
            if (!AppUtils.isEmpty(sentence.visible_words)){
                visible_words=sentence.visible_words.split(",");
            }
            activity.words.clear();
            String[] wordsArray=content.split(" ");
            for (int j = 0; j < wordsArray.length; j++) {
                String wordString = wordsArray[j];
                // With returnDelims true each punctuation character comes back as its own token,
                // so "hello," yields "hello" and ","; apostrophes and hyphens are not delimiters
                // and stay inside words.
                StringTokenizer st = new StringTokenizer(wordString, "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}", true);
                while (st.hasMoreTokens()) {
                    String splitChar = st.nextToken();
                    if (AppUtils.isEmpty(splitChar)){
                        continue;
                    }
                    activity.currentWord=new Words();
                    if (splitChar.startsWith("replace")){
                        String[] substitutes = splitChar.split("replace");
                        // Splitting "replace0" on "replace" gives an empty first part and "0", so
                        // only a token of exactly the form replace followed by digits is mapped
                        // back through one_words.
                        if (substitutes.length==2&& Pattern.compile("[0-9]*").matcher(substitutes[1]).matches()){
                            String independantWord = one_words[(int) Float.parseFloat(substitutes[1])];
                            splitChar = independantWord;
                        }
                    }
                    activity.currentWord.content=splitChar;
                    int errorIndex = -1;
                    // Tokens equal to a visible word are treated like punctuation: shown plainly
                    // and never turned into a blank.
                    if (visible_words!=null&&visible_words.length>0){
                        for (int k = 0; k < visible_words.length; k++) {
                            if (visible_words[k].equals(splitChar)) {
                                errorIndex = k;
                                break;
                            }
                        }
                    }
                    if (errorIndex > -1) {
                        activity.currentWord.is_sign = true;
                    } else if ("\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}".indexOf(splitChar) > -1) {
                        activity.currentWord.is_sign = true;
                    } else {
                        activity.currentWord.is_sign = false;
                    }
                    activity.words.add(activity.currentWord);
                }
            }
            // Word indexes k count punctuation tokens as well, and they are the keys used in
            // error_indices.
            if (activity.words!=null&&activity.words.size()>0){
                int lastIndex;
                for (int k = 0; k < activity.words.size(); k++) {
                    activity.currentWord = activity.words.get(k);
                    // A finished sentence shows every word as correct, with its own content as the
                    // typed text.
                    if (sentence.finished != null && sentence.finished.equals("1")) {
                        activity.currentWord.is_error = false;
                        activity.currentWord.input_content = activity.currentWord.content;
                    } else {
                        if (errors != null && errors.size() > 0) {
                            lastIndex = -1;
                            // Every map is scanned for key k; if several contain it, the last
                            // one's value wins because the break only leaves the inner loop.
                            for (int m = 0; m < errors.size(); m++) {
                                Map<String, String> errorMap = errors.get(m);
                                for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                                    if (String.valueOf(k).equals(entry.getKey())) {
                                        activity.currentWord.is_error = true;
                                        activity.currentWord.input_content = entry.getValue().toString();
                                        lastIndex = m;
                                        break;
                                    }
                                }
                            }
                            if (lastIndex == -1) {
                                activity.currentWord.is_error = false;
                                activity.currentWord.input_content = activity.currentWord.content;
                            }
                        } else {
                            // Without a stored record every word starts as an unfilled error, and
                            // each non-sign word's index goes into errorRows with empty text.
                            // Example: I, love, New York and the full stop give
                            // [{"0":""},{"1":""},{"2":""}].
                            activity.currentWord.is_error = true;
                            activity.currentWord.input_content = "";
                            if (!activity.currentWord.is_sign) {
                                activity.errorRow = new HashMap<>();
                                activity.errorRow.put(String.valueOf(k), activity.currentWord.input_content);
                                errorRows.add(activity.errorRow);
                            }
                        }
                    }
                }
            }
            // The new record is saved to the sentence cache with finished 0 and copied into the
            // sentence, so the next bind parses it instead of rebuilding it; cacheDaoSentences is
            // set here because sentences are only loaded when it exists.
            if (errorRows.size()>0){
                activity.sentenceRow=new HashMap<>();
                activity.sentenceRow.put("sentence_id",sentence.sentence_id);
                activity.sentenceRow.put("error_indices",new Gson().toJson(errorRows));
                activity.sentenceRow.put("finished",0);
                activity.cacheDaoSentences.updateRow(activity.sentenceRow,"sentence_id");
                sentence.error_indices = new Gson().toJson(errorRows);
            }
        }
    }
    /**
     * Toggled by the volume button; when true every word is rendered with its original content.
     */
    private boolean highlighted = false;
    long lastClickTime2;
    /**
     * Time of the last accepted sentence tap, used for the 300 ms debounce.
     */
    private long lastClickTime = 0;
    @Override
    @SuppressLint("WrongConstant")
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.item_close:
                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }
                if (progressRunnable != null && handler != null) {
                    handler.removeCallbacks(progressRunnable);
                }
                Intent intent = new Intent("com.zalnera.waiyutu.FOLLOW_READ_CLOSE");
                intent.putExtra("lesson_id", lesson.lesson_id);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
                break;
            case R.id.item_mode:
                // Flips between modes 1 and 2, resumes playback, and rebinds so the highlighted
                // row switches between its two colours.
                playMode = playMode==1?2:1;
                updateModeButton();
                if (player != null) {
                    player.setPlayWhenReady(true);
                }
                adapter.notifyDataSetChanged();
                break;
            case R.id.item_translation_toggle:
                // Lessons whose rate is not 1 need a VIP user; otherwise, or with no user,
                // PayActivity opens instead of the toggle.
                if (lesson.rate != 1 && (currentUser==null || currentUser.getIs_vip()!=1)) {
                    Intent intent2 = new Intent(FollowReadActivity.this, PayActivity.class);
                    intent2.putExtra("pay_step", 1);
                    intent2.putExtra("pay_type", "vip");
                    intent2.putExtra("pay_action", "tran");
                    startActivity(intent2);
                } else {
                    showTranslation = !showTranslation;
                    translationToggle.setImageResource(showTranslation ? R.drawable.ic_translate_active : R.drawable.ic_translate_24dp);
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.item_volume_toggle:
                if (lesson.rate != 1 && (currentUser==null || currentUser.getIs_vip()!=1)) {
                    Intent intent2 = new Intent(FollowReadActivity.this, PayActivity.class);
                    intent2.putExtra("pay_step", 1);
                    intent2.putExtra("pay_type", "vip");
                    intent2.putExtra("pay_action", "tran");
                    startActivity(intent2);
                } else {
                    // The icon is tinted green_300 when on and volume_inactive when off.
                    highlighted = !highlighted;
                    Drawable mDrawable = getResources().getDrawable(R.drawable.ic_volume_up_24dp);
                    DrawableCompat.setTint(mDrawable, ContextCompat.getColor(this, highlighted?R.color.green_300:R.color.volume_inactive));
                    volumeToggle.setImageDrawable(mDrawable);
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.tip_link:
                prefs = getSharedPreferences("show_tip", Context.MODE_APPEND);
                SharedPreferences.Editor editor = prefs.edit();
                // Each tap sets the next unset flag, collation first and then long-click; apply
                // updates the in-memory preferences at once, so updateTipVisibility reads the new
                // value and hides the bar after the first tap.
                if (showTipCollation == 0) {
                    editor.putInt("show_tip_collation", 1);
                } else if (showTipLongClick == 0) {
                    editor.putInt("show_tip_longclick", 1);
                }
                editor.apply();
                updateTipVisibility();
                break;
            default:
                break;
        }
    }
}
