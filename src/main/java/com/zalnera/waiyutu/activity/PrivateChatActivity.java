/*
 * Runs a one-to-one chat screen with a single peer. It loads the stored messages between the
 * current user and that peer and shows them through MessageAdapter. It sends text, image, voice,
 * command, gem and referer messages over the XMPP connection. Most outgoing messages follow one
 * path: a map of from_uid, to_uid, thread, body, media and timeline is inserted into the message
 * store and appended to messages with a matching null slot in viewList, then sent with
 * xmppConnection.sendMessage, written to the contact entry, followed by sendReplySet and an
 * adapter refresh. Server callbacks and local broadcasts update shared state such as blocked,
 * replyFlag and teacherService, and refreshView or uiHandler then redraw the input bar, reply bar
 * and footer. Media rows carry a small XML string whose type attribute decides how a row is drawn.
 */
package com.zalnera.waiyutu.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import audio.AudioPlayer;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.AudioEncoder;
import cn.zalnera.OKHttpClientFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CardAlbum;
import com.zalnera.waiyutu.model.ChatMedia;
import com.zalnera.waiyutu.model.ChatReply;
import com.zalnera.waiyutu.model.ContactManager;
import com.zalnera.waiyutu.model.CourseDetails;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.MsgExtension;
import com.zalnera.waiyutu.model.TeacherService;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.UserBrief;
import com.zalnera.waiyutu.model.UserTeacher;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.views.voicerecorder.VoiceRecorderView;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.FileUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zalnera.waiyutu.xmpp.XmppConnection;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.w3c.dom.Element;

import text.span.builder.SpannableBuilder;
import utils.ImageCompressor;

/**
 * Acts as its own listener four ways: clicks on the activity's views, local broadcasts through
 * WytBroadcastReceiver, touches on the hold-to-talk label, and completion of a voice recording
 * from VoiceRecorderView.
 */
public class PrivateChatActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.OnReceiveListener, View.OnTouchListener, VoiceRecorderView.EaseVoiceRecorderCallback {
    private MessageAdapter adapter;
    /**
     * Stays empty unless a logged-in user has an avatar; getView only loads the right-side avatar
     * when this is non-empty.
     */
    private String selfAvatar = "";
    private LinearLayout footerView;
    /**
     * Scratch intent reused by several handlers for startActivity or sendBroadcast; it only ever
     * holds the most recent one.
     */
    private Intent pendingIntent;
    private TextView footerText;
    /**
     * Thread id that later sends reuse while they fall inside the 18-second window measured from
     * timelineMs; incoming messages overwrite it so a quick reply joins the peer's thread.
     */
    private String threadCache = "";
    /**
     * Start time of the current thread window in milliseconds; it is reset only when a new thread
     * id is made, so the window counts from the first message of a thread, not the latest.
     */
    private long timelineMs = 0L;
    /**
     * Timestamp given to the referer message built by refreshView; it is also stored in
     * pendingSend so a held-back voice card keeps its original time when it is flushed.
     */
    private long timelineCache = 0L;

    /**
     * Parsed as an integer in refreshView and in uiHandler case 3, where the value 3 hides the
     * input bar.
     */
    private String peerUid = "";
    String peerNickname = "";
    String peerAvatar = "";

    User currentUser;
    private XmppConnection xmppConnection;
    /**
     * Thread id for the message being built; each send path sets it from the 18-second window just
     * before use.
     */
    private String threadId = "";
    /**
     * request, requestBody and multipartBuilder are shared scratch fields overwritten by every
     * server call; each enqueue uses the value built immediately before it, so no call reads them
     * later.
     */
    private Request request;
    private RequestBody requestBody;
    private MultipartBody.Builder multipartBuilder;
    /**
     * Request code passed to startActivityForResult by openCamera and matched in onActivityResult.
     */
    private int cameraRequest = 1;

    private ListView messageList;
    /**
     * Raw list of Map<String, Object> rows ordered by timeline; loadMessages replaces the whole
     * list, and the adapter reads this field on each call, so it sees the new list after
     * notifyDataSetChanged.
     */
    private ArrayList messages = new ArrayList();

    /**
     * messageStore holds chat rows; courseStore is opened only when a sentence referer card is
     * tapped, to read a stored vmode value.
     */
    private StudyDatabaseHelper messageStore;
    private StudyDatabaseHelper courseStore;
    /**
     * Scratch map shared by loadMessages, every send path and getView; each user rebuilds or
     * reassigns it before reading it.
     */
    private Map<String, Object> messageMap;
    /**
     * Created lazily on the first tap of a voice bubble and stopped in onDestroy and when a new
     * recording starts.
     */
    private AudioPlayer audioPlayer;

    /**
     * chatDir is the per-user chat folder path ending in a slash; prepareChatDir fills both it and
     * chatDirFile.
     */
    private String chatDir;
    private File chatDirFile;

    TextView titleView;
    private ImageButton backButton;

    private ImageView modeButton;
    TextView sendButton;
    private RelativeLayout bottomBar;
    private EditText inputEdit;
    private VoiceRecorderView voiceRecorder;
    private TextView holdToTalkView;
    /**
     * 0 means the text box is shown and the send button sends its text; 1 means the hold-to-talk
     * label is shown, so the send button sends nothing.
     */
    private int inputMode;
    /**
     * Target mp3 path for the current recording; onTouch recomputes it on every touch event and
     * onVoiceRecordComplete hands it to the encoder.
     */
    private String audioPath;
    /**
     * Set from a granted RECORD_AUDIO permission, either the current check in onTouch or the
     * result for request code 3; onTouch ignores touches while it is false.
     */
    private boolean micPermitted = false;

    /**
     * Three dialog entries; index 1 is relabelled by refreshView from the block state, and that
     * label alone selects which command the menu sends.
     */
    private String[] menuItems;

    // 消息发送从哪来的
    int fromType;
    /**
     * Course recording file path and duration passed in when the chat is opened with fromType 1;
     * refreshView uploads them once the referer message is sent.
     */
    private String recordAudio, recordDuration;
    /**
     * replyFlag above 0 means both sides have already exchanged messages, which shows the reply
     * bar; sendFlag above 0 means user_chat_reply_set already succeeded for this pair. Both start
     * from the prefs values read in onCreate.
     */
    private int replyFlag = 0;
    private int sendFlag = 0;
    private LinearLayout replyBar;
    private ContactManager contactManager;
    private CourseDetails courseDetails;
    private String sentenceContent;
    private UserVoiceCard voiceCard;
    private CardAlbum albumCard;
    /**
     * Per-pair preferences file holding is_reply and is_send, so the flags survive restarts of
     * this screen.
     */
    private SharedPreferences prefs;

    /**
     * True while the chat is closed; refreshView then hides the input bar, and gem giving refuses
     * to start.
     */
    boolean blocked = false;
    /**
     * Prefix made of "<self uid>_<peer uid>_"; for self 100 and peer 200 the prefs file becomes
     * "100_200_card_info_save".
     */
    private String prefsKey = "";
    /**
     * Result of teacher_check; uiHandler case 3 and the footer click read is_teacher, end_days,
     * end_date and service_price from it.
     */
    private TeacherService teacherService;
    /**
     * Uid recorded as the side that closed the chat: the peer's uid after this user closes via
     * blockUser(1), or this user's own uid when a close command arrives from the peer. refreshView
     * picks the menu label from it.
     */
    String blockedUid = "";
    boolean firstVisit = true;
    /**
     * Last media XML built; send paths overwrite it and copy it into the message map and
     * MsgExtension right away.
     */
    private String mediaXml = "";
    /**
     * Parallel to messages: slot i holds the voice icon view getView last bound for row i, or
     * null. Every messages.add is paired with viewList.add(null) because getView calls
     * viewList.set(position, ...), which needs the slot to exist.
     */
    private ArrayList viewList = new ArrayList<>();
    /**
     * Holds a held-back referer as exactly four entries: body, thread id, MsgExtension and
     * timeline. The text send and image upload paths flush it only when its size is 4, then clear
     * it.
     */
    private ArrayList pendingSend = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427405);

        // A missing "from" extra counts as 1, so that path also expects the course recording
        // extras read below.
        fromType = getIntent().getIntExtra("from", 1);
        if (fromType == 3) {
            // A voice card chat takes the peer's uid, nickname and avatar from the card itself
            // rather than from separate extras.
            voiceCard = getIntent().getParcelableExtra("content");
            this.peerUid = voiceCard.uid;
            this.peerNickname = voiceCard.nickname;
            this.peerAvatar = voiceCard.avatar;
        } else if (fromType == 4) {
            albumCard = getIntent().getParcelableExtra("content");
            peerUid = getIntent().getStringExtra("user_id");
            peerNickname = getIntent().getStringExtra("nickname");
            peerAvatar = getIntent().getStringExtra("avatar");
        } else if (fromType == 5) {
            albumCard = getIntent().getParcelableExtra("content");
            peerUid = getIntent().getStringExtra("user_id");
        } else if (fromType == 6) {
            peerUid = getIntent().getStringExtra("user_id");
        } else {
            peerUid = getIntent().getStringExtra("user_id");
            peerNickname = getIntent().getStringExtra("nickname");
            peerAvatar = getIntent().getStringExtra("avatar");
        }

        // A sentence referer carries the course, the sentence text and an optional recording;
        // refreshView builds the referer XML from courseDetails and sentenceContent, so both must
        // be present for fromType 1.
        if (fromType == 1) {
            recordAudio = getIntent().getStringExtra("record_audio");
            recordDuration = getIntent().getStringExtra("duration");
            courseDetails = getIntent().getParcelableExtra("data");
            sentenceContent = getIntent().getStringExtra("sentence_content");
        }

        inputMode = 0;
        currentUser = User.getCurrentUser();
        if (currentUser.logined()) {
            if (!AppUtils.isEmpty(currentUser.getAvatar())) {
                selfAvatar = currentUser.getAvatar();
            }
        }
        xmppConnection = XmppConnection.getInstance();
        // Passes this activity as context; onResume repeats the same login call each time the
        // screen returns.
        xmppConnection.login(currentUser.getUser_id(), currentUser.getAccess_token(), this);
        contactManager = ContactManager.getInstance();
        // Built from the peer uid read above, so it must follow the fromType branches.
        prefsKey = User.getCurrentUser().getUser_id() + "_" + peerUid + "_";
        prefs = getSharedPreferences(prefsKey + "card_info_save", MODE_PRIVATE);
        // Absent keys read as 0, meaning neither a successful reply-set nor a detected reply has
        // been recorded for this pair yet.
        replyFlag = prefs.getInt("is_reply", 0);
        sendFlag = prefs.getInt("is_send", 0);
        // Index 1 starts as the close label; refreshView changes it to a reopen or request label
        // when the chat is blocked.
        menuItems = new String[]{getString(R.string.give_gem), getString(R.string.chat_close), getString(R.string.chat_feedback)};

        // Listens for incoming messages, teacher purchases, a report of the chat and a successful
        // gem gift; onBroadcast handles each action, and onDestroy unregisters the same receiver.
        receiver = new WytBroadcastReceiver(this);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.RECIVER_MESSAGE");
        intentFilter.addAction("com.zalnera.waiyutu.USER_BUY_TEACHER");
        intentFilter.addAction("com.zalnera.waiyutu.CHAT_REPORT");
        intentFilter.addAction("com.zalnera.waiyutu.GIVE_GEM_SUCCESS");
        localBroadcast.registerReceiver(receiver, intentFilter);

        // Asks contacts_basic_info for the peer's basic data; the response is handled by
        // PrivateChatCallback.
        FormBody.Builder formBuilder = User.getCurrentUser().getFormBodyBuilder();
        formBuilder.add("uids", peerUid);
        requestBody = formBuilder.build();
        request = new Request.Builder()
                .url(ApiUrls.apiUrl("contacts_basic_info"))
                .post(requestBody)
                .build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                new CallbackWrapper<>(new PrivateChatCallback(this))
        );

        backButton = (ImageButton) findViewById(2131231498);
        backButton.setOnClickListener(this);
        Button rightButton = (Button) findViewById(2131231499);
        // The header's right button has no use on this screen, so it is hidden.
        rightButton.setVisibility(View.GONE);
        replyBar = (LinearLayout) findViewById(2131230990);
        replyBar.setOnClickListener(this);

        titleView = (TextView) findViewById(2131231506);
        // Without a nickname the title keeps whatever text the layout provides.
        if (!AppUtils.isEmpty(peerNickname)) {
            titleView.setText(peerNickname);
            titleView.getPaint().setFakeBoldText(true);
        }

        messageList = (ListView) findViewById(2131230989);
        // Inflated with the list as parent only for layout parameters and not attached;
        // addFooterView attaches it below.
        footerView = (LinearLayout) getLayoutInflater().inflate(2131427431, messageList, false);
        footerText = (TextView) footerView.findViewById(2131231216);
        bottomBar = (RelativeLayout) findViewById(2131230993);
        LinearLayout bottomBar2 = (LinearLayout) findViewById(2131230992);
        RelativeLayout rightLayout = (RelativeLayout) findViewById(2131231282);
        RelativeLayout.LayoutParams rightLayoutParams = (RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
        // The right-hand layout gets the screen width minus 108 dp; on a 1080 px wide screen at
        // density 3 that is 1080 - 324 = 756 px.
        rightLayoutParams.width = WytApplication.screenWidth - AppUtils.dpToPx(this, 108.0F);
        rightLayout.setLayoutParams(rightLayoutParams);

        // SQLite table operation
        if (messageStore == null) {
            messageStore = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.messageSchema());
            // createTables runs before loadMessages queries the store.
            messageStore.createTables();
        }

        inputEdit = (EditText) findViewById(2131231665);
        voiceRecorder = (VoiceRecorderView) findViewById(2131230994);
        holdToTalkView = (TextView) findViewById(2131231667);
        holdToTalkView.getPaint().setFakeBoldText(true);
        // Every touch on the hold-to-talk label goes to onTouch, which feeds the recorder.
        holdToTalkView.setOnTouchListener(this);

        sendButton = (TextView) findViewById(2131231759);
        sendButton.setOnClickListener(this);
        inputEdit.addTextChangedListener(new PrivateChatInputWatcher(this));

        ImageView pickImageButton = (ImageView) findViewById(2131231858);
        pickImageButton.setOnClickListener(this);
        modeButton = (ImageView) findViewById(2131231666);
        modeButton.setOnClickListener(this);

        // 标记消息已读
        contactManager.editContact(this, peerUid, null, null, "read");

        // Loads rows before the adapter exists so the first getCount already sees them.
        loadMessages();
        adapter = new MessageAdapter(this);
        // The footer is added before setAdapter, which older ListView versions require; uiHandler
        // case 3 writes the teacher notice into this footer.
        messageList.addFooterView(footerView);
        messageList.setAdapter(adapter);
        // scroll to the last item
        messageList.setSelection(messages.size() - 1);

        // A non-empty block end means the account is banned through that date; both dates are
        // parsed to midnight in the same pattern, so a ban ending today still counts.
        if (!AppUtils.isEmpty(currentUser.getBlock_end())) {
            String endDate = currentUser.getBlock_end();
            long todayTime = 0;
            long finishTime;
            try {
                finishTime = new SimpleDateFormat("yyyy-MM-dd").parse(endDate).getTime();
            } catch (Exception e) {
                e.printStackTrace();
                // An unparseable end date falls back to 0, which only passes the check below when
                // today's value also ends up 0.
                finishTime = 0;
            }
            String today = CommonUtils.formatCurrentTime(new SimpleDateFormat("yyyy-MM-dd"));
            try {
                todayTime = new SimpleDateFormat("yyyy-MM-dd").parse(today).getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With end date and today equal, both parse to the same millisecond value and the ban
            // applies; once today is past the end date, finishTime is smaller and the check is
            // skipped.
            if (finishTime >= todayTime) {
                // Posted so the notice runs after onCreate returns; the return below also skips
                // the block check request.
                new Handler().post(new PrivateChatBannedNotice(this));
                bottomBar.setVisibility(View.GONE);
                return;
            }
        }

        // Asks user_chat_block_check whether the conversation is closed; PrivateChatReplyCallback
        // handles the answer.
        FormBody.Builder checkBuilder = User.getCurrentUser().getFormBodyBuilder();
        checkBuilder.add("uid", peerUid);
        requestBody = checkBuilder.build();
        request = new Request.Builder()
                .url(ApiUrls.apiUrl("user_chat_block_check"))
                .post(requestBody)
                .build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                new CallbackWrapper<>(new PrivateChatReplyCallback(this))
        );
    }

    /**
     * Redraws the bars and menu from the block state. When firstTime is above 0 and XMPP is
     * authenticated, it also creates the opening referer or gem message for fromType 1, 3, 4, 5
     * and 6; fromType 2 never builds one. It is called with 0 after block changes and with 1 after
     * a gem gift.
     */
    void refreshView(int firstTime) {
        if (!blocked) {
            // Peer uid 3 never gets an input bar, whatever the block state.
            if (!AppUtils.isEmpty(peerUid) && Integer.parseInt(peerUid) == 3) {
                bottomBar.setVisibility(View.GONE);
            } else {
                bottomBar.setVisibility(View.VISIBLE);
            }
            // Resets the menu label so a chat that was blocked and then opened offers close again.
            menuItems[1] = getString(R.string.chat_close);

            if (replyFlag > 0) {
                replyBar.setVisibility(View.VISIBLE);
            } else {
                replyBar.setVisibility(View.GONE);
            }
            // Polls the server for a reply only after a reply-set succeeded and no reply has been
            // seen yet.
            if (replyFlag == 0 && sendFlag > 0) {
                checkReplyState();
            }
            // Runs only for a first-time refresh while XMPP is authenticated; without
            // authentication no referer is created, since refreshView is not retried with 1 here.
            if (firstTime > 0 && xmppConnection.isAuthenticated() && fromType > 0) {
                if (fromType != 2) {
                    // Each opening referer starts a fresh thread, and timelineMs, timelineCache
                    // and threadCache are set together, so a message typed within 18 seconds joins
                    // this thread.
                    threadId = AppUtils.generateUuid();
                    timelineMs = this.timelineCache = System.currentTimeMillis();
                    threadCache = threadId;
                    if (fromType == 1) {
                        // Builds the sentence referer; xmlText escapes each value so quotes or
                        // angle brackets in course text cannot break the XML that getView parses
                        // later.
                        mediaXml = "<media xmlns='http://www.chatapp.example' type='referer' kind='sentence'> " +
                                "<title>" + xmlText(courseDetails.name) + "</title>" +
                                "<desc>" + xmlText(courseDetails.name_alias) + "</desc>" +
                                "<content>" + xmlText(sentenceContent) + "</content>" +
                                "<courseid>" + xmlText(courseDetails.course_id) + "</courseid>" +
                                "</media>";
                    } else if (fromType == 3) {
                        // The card referer leaves desc empty; getView hides the description for
                        // card and album kinds anyway.
                        mediaXml = "<media xmlns='http://www.chatapp.example' type='referer' kind='card'> " +
                                "<title>" + xmlText(voiceCard.source) + "</title>" +
                                "<desc>" + "" + "</desc>" +
                                "<cardid>" + xmlText(voiceCard.card_id) + "</cardid>" +
                                "<content>" + xmlText(voiceCard.content) + "</content>" +
                                "</media>";
                    } else if (fromType == 4 || fromType == 5) {
                        // desc holds the album's card count followed by a fixed suffix, so 12
                        // cards give "12" plus that suffix, escaped; getView shows it as the
                        // card's content line.
                        mediaXml = "<media xmlns='http://www.chatapp.example' type='referer' kind='album'> " +
                                "<title>" + xmlText(albumCard.title) + "</title>" +
                                "<desc>" + xmlText(albumCard.card_count + "语音") + "</desc>" +
                                "<content>" + "" + "</content>" +
                                "<albumid>" + xmlText(albumCard.album_id) + "</albumid>" +
                                "<thumb>" + xmlText(albumCard.cover_thumb) + "</thumb>" +
                                "</media>";
                    } else if (fromType == 6) {
                        // A gem message always reports one gem; getView reads the number attribute
                        // to write the given or received line.
                        mediaXml = "<media xmlns='http://www.chatapp.example' type='gem' number ='1'></media>";
                    }
                    // Album (4) and gem (6) chats get their own body strings; fromType 1, 3 and 5
                    // share the referer body.
                    String body = getString(R.string.chat_body_referer);
                    if (fromType == 4) {
                        body = getString(R.string.chat_body_album);
                    } else if (fromType == 6) {
                        body = getString(R.string.chat_body_gem);
                    }

                    msgExtension = new MsgExtension();
                    msgExtension.media = mediaXml;

                    messageMap = new HashMap<>();
                    messageMap.put("from_uid", User.getCurrentUser().getUser_id());
                    messageMap.put("to_uid", peerUid);
                    messageMap.put("thread", threadId);
                    messageMap.put("body", body);
                    messageMap.put("media", mediaXml);
                    messageMap.put("timeline", timelineCache);
                    // The referer is shown at once for every fromType, including 3, whose storing
                    // and sending wait until pendingSend is flushed.
                    messages.add(messageMap);
                    viewList.add(null);

                    // The four entries must stay in this order because both flush paths read index
                    // 0 as body, 1 as thread, 2 as extension and 3 as timeline.
                    if (fromType == 3) {
                        // the voice card referer is held back and sent together with the next own message
                        pendingSend.add(0, body);
                        pendingSend.add(1, threadId);
                        pendingSend.add(2, msgExtension);
                        pendingSend.add(3, timelineCache);
                    } else {
                        // Other referers are stored, sent and written to the contact entry
                        // immediately.
                        messageStore.insertRow(messageMap);
                        xmppConnection.sendMessage(peerUid, body, threadId, msgExtension);
                        contactManager.editContact(this, peerUid, body, timelineCache, "send");
                    }

                    adapter.notifyDataSetChanged();
                    // The course recording is uploaded with from 0 only when both its path and
                    // duration arrived in the intent; MediaUploadCallback then sends it as an
                    // audio message.
                    if (fromType == 1) {
                        if (recordAudio != null && recordDuration != null) {
                            uploadAudio(0, recordDuration, recordAudio);
                        }
                    } else if (fromType == 4) {
                        // For an album chat, user_chat_start_set is told that this chat began; on
                        // code 0 a local USER_CHAR_START broadcast informs other screens.
                        FormBody.Builder builder = User.getCurrentUser().getFormBodyBuilder();
                        builder.add("uid", peerUid);
                        requestBody = builder.build();
                        request = new Request.Builder()
                                .url(ApiUrls.apiUrl("user_chat_start_set"))
                                .post(requestBody)
                                .build();
                        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                                new CallbackWrapper<>(new RequestCallback() {
                                    @Override
                                    public void onReqSuccess(Object result) {
                                        String body = (String) result;
                                        if (!AppUtils.isEmpty(body)) {
                                            JSONResult jsonResult = JSONCommonResult.fromJsonString(body);
                                            if (jsonResult != null && jsonResult.code == 0) {
                                                pendingIntent = new Intent();
                                                pendingIntent.setAction("com.zalnera.waiyutu.USER_CHAR_START");
                                                LocalBroadcastManager.getInstance(PrivateChatActivity.this).sendBroadcast(pendingIntent);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onReqFailed(Object result) {
                                    }
                                })
                        );
                    }
                    // Runs after the referer even for fromType 3, whose message has not actually
                    // been sent yet.
                    sendReplySet();
                }
            }
            // Runs on every refresh of an open chat; checkTeacher itself skips fromType 3 and
            // above.
            checkTeacher();
        } else {
            // A blocked chat hides the input bar; the reply bar stays visible only when the
            // closing side is known, since the menu opened from it is how the chat is reopened.
            bottomBar.setVisibility(View.GONE);
            if (!AppUtils.isEmpty(blockedUid)) {
                replyBar.setVisibility(View.VISIBLE);
                // If this user was the one closed on, the menu offers a request to open; if this
                // user closed it, the menu offers to reopen directly.
                if (blockedUid.equals(User.getCurrentUser().getUser_id())) {
                    menuItems[1] = getString(R.string.chat_request_open);
                } else {
                    menuItems[1] = getString(R.string.chat_reopen);
                }
            }
        }
    }

    /**
     * Only chats with fromType below 3 check whether the peer is a paid tutor; a result with code
     * 0 and data is stored in teacherService and handed to uiHandler case 3, which updates the
     * footer and input bar.
     */
    private void checkTeacher() {
        if (fromType < 3) {
            FormBody.Builder formBuilder = User.getCurrentUser().getFormBodyBuilder();
            formBuilder.add("uid", peerUid);
            requestBody = formBuilder.build();
            request = new Request.Builder()
                    .url(ApiUrls.apiUrl("teacher_check"))
                    .post(requestBody)
                    .build();
            OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                    new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object response) {
                            String body = (String) response;
                            if (!AppUtils.isEmpty(body)) {
                                Type type = new TeacherServiceResultType().getType();
                                JSONResult result = (JSONResult) new Gson().fromJson(body, type);
                                if (result != null && result.code == 0) {
                                    if (result.data != null) {
                                        teacherService = (TeacherService) result.data;
                                        Message message = new Message();
                                        message.what = 3;
                                        uiHandler.sendMessage(message);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object response) {
                        }
                    })
            );
        }
    }

    /**
     * Asks user_chat_reply_check for the exchange counts; when both r_count and s_count parse
     * above 0, it records is_reply in prefs and in replyFlag. The reply bar is redrawn on success
     * and on failure, so it always matches replyFlag after a check.
     */
    private void checkReplyState() {
        FormBody.Builder replyBuilder = User.getCurrentUser().getFormBodyBuilder();
        replyBuilder.add("uid", peerUid);
        requestBody = replyBuilder.build();
        request = new Request.Builder()
                .url(ApiUrls.apiUrl("user_chat_reply_check"))
                .post(requestBody)
                .build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                new CallbackWrapper<>(new RequestCallback() {
                    @Override
                    public void onReqSuccess(Object response) {
                        String body = (String) response;
                        if (!AppUtils.isEmpty(body)) {
                            try {
                                Type type = new ChatReplyTypeToken().getType();
                                JSONResult result = new Gson().fromJson(body, type);
                                if (result != null && result.code == 0 && result.data != null) {
                                    chatReply = (ChatReply) result.data;
                                    // Empty counts are tested first, so Integer.parseInt is only
                                    // reached with non-empty strings; a count of "0" on either
                                    // side leaves replyFlag unchanged.
                                    if (!AppUtils.isEmpty(chatReply.r_count)
                                            && !AppUtils.isEmpty(chatReply.s_count)
                                            && Integer.parseInt(chatReply.r_count) > 0
                                            && Integer.parseInt(chatReply.s_count) > 0
                                            ) {
                                        // apply writes asynchronously; replyFlag is set at once so
                                        // this screen does not wait for the write.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("is_reply", 1);
                                        editor.apply();
                                        replyFlag = 1;
                                    }
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }
                        updateReplyBar();
                    }

                    @Override
                    public void onReqFailed(Object response) {
                        updateReplyBar();
                    }
                })
        );
    }


    /**
     * Reloads every stored row between the current user and the peer, ordered by timeline
     * ascending, into a new messages list, then rebuilds viewList with one null per row so its
     * size matches messages again.
     */
    private void loadMessages() {
        messageMap = new HashMap<>();
        messageMap.put("from_uid", User.getCurrentUser().getUser_id());
        messageMap.put("to_uid", peerUid);
        messages = new ArrayList(messageStore.queryConversation(messageMap, "from_uid", "to_uid", "timeline", "asc", ""));
        viewList.clear();
        for (int i = 0; i < messages.size(); i++) {
            viewList.add(null);
        }
    }

    private File tempFile;

    /**
     * Builds "<app root><uid>/chat/" and creates it when missing; both the recording path and the
     * downloaded voice cache live here.
     */
    private void prepareChatDir() {
        chatDir = AppConfig2.appRootDir + User.getCurrentUser().getUser_id() + "/chat/";
        chatDirFile = new File(chatDir);
        if (!chatDirFile.exists())
            chatDirFile.mkdirs();
    }

    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager localBroadcast;

    @Override
    public void onBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case "com.zalnera.waiyutu.RECIVER_MESSAGE":
                // Any incoming message, from this peer or another, moves the thread window, so the
                // next own message within 18 seconds of it reuses its thread.
                threadCache = intent.getStringExtra("thread");
                timelineMs = intent.getLongExtra("timeline", 0L);
                String userId = intent.getStringExtra("user_id");
                String messageAction = intent.getStringExtra("action");
                // Rows are reloaded only for this peer, because loadMessages only queries this
                // conversation.
                if (userId.equals(peerUid)) {
                    loadMessages();

                    if (replyFlag == 0 && sendFlag > 0) {
                        checkReplyState();
                    }
                    if (!AppUtils.isEmpty(messageAction)) {
                        // A peer "open" command unblocks the chat; a "close" command blocks it and
                        // records this user as the closed-on side, so refreshView offers a request
                        // to open.
                        if (messageAction.equals("open")) {
                            blocked = false;
                        } else if (messageAction.equals("close")) {
                            blocked = true;
                            blockedUid = User.getCurrentUser().getUser_id();
                        }
                        // refreshView(0) redraws bars and menu without creating any opening
                        // message.
                        refreshView(0);
                    }

                    adapter.notifyDataSetChanged();
                }
                break;
            case "com.zalnera.waiyutu.USER_BUY_TEACHER":
                // A teacher purchase elsewhere triggers a new teacher_check so the expired-service
                // footer can disappear.
                checkTeacher();
                break;
            case "com.zalnera.waiyutu.CHAT_REPORT":
                // A report goes into the thread window like any send: within 18 seconds of
                // timelineMs it reuses threadCache, otherwise it starts a new thread at now.
                Long nowMs = System.currentTimeMillis();
                if (nowMs > timelineMs && nowMs <= timelineMs + 18000) {
                    threadId = threadCache;
                } else {
                    threadId = AppUtils.generateUuid();
                    threadCache = threadId;
                    timelineMs = nowMs;
                }
                // Only an authenticated connection stores and sends the report message, but the
                // input bar is hidden and blockUser(1) is called whenever the network is
                // available.
                if (AppUtils.isNetworkAvailable(this)) {
                    if (xmppConnection.isAuthenticated()) {
                        messageMap = new HashMap<>();
                        messageMap.put("state", 0);
                        // Clears state on every stored row of the pair, then clearStates does the
                        // same in memory, so only the new report row keeps state 1 and shows its
                        // action link.
                        messageStore.updateRowPair(messageMap, "from_uid", "to_uid", User.getCurrentUser().getUser_id(), peerUid);
                        clearStates();

                        mediaXml = "<media xmlns='http://www.chatapp.example' type='command' action='report'></media>";
                        messageMap = new HashMap<>();
                        messageMap.put("from_uid", User.getCurrentUser().getUser_id());
                        messageMap.put("to_uid", peerUid);
                        messageMap.put("thread", threadId);
                        messageMap.put("body", getString(R.string.chat_reported));
                        messageMap.put("media", mediaXml);
                        messageMap.put("timeline", nowMs);
                        messageMap.put("state", 1);
                        messageStore.insertRow(messageMap);
                        messages.add(messageMap);
                        viewList.add(null);

                        msgExtension = new MsgExtension();
                        msgExtension.media = mediaXml;
                        xmppConnection.sendMessage(peerUid, getString(R.string.chat_reported), threadId, msgExtension);

                        // The contact entry shows the closed text rather than the reported text
                        // that was sent.
                        contactManager.editContact(this, peerUid, getString(R.string.chat_closed), nowMs, "send");
                        sendReplySet();
                    }

                    bottomBar.setVisibility(View.GONE);
                    inputEdit.setText("");
                    adapter.notifyDataSetChanged();
                    blockUser(1);
                } else {
                    AppUtils.showSneaker(this, getString(R.string.network_unavailable), 2131034201);
                }
                break;
            case "com.zalnera.waiyutu.GIVE_GEM_SUCCESS":
                // A completed gem gift switches fromType to 6 and runs a first-time refresh, which
                // builds, stores and sends the gem message.
                fromType = 6;
                refreshView(1);
                break;
            default:
                break;
        }
    }

    private MsgExtension msgExtension;
    private Message pendingMessage;

    // 监听录音完成事件并处理
    @Override
    public void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength) {
        if (AppUtils.isNetworkAvailable(this)) {
            // Parameters are the recorded file, the mp3 target from onTouch and the length in the
            // units the recorder reports; AudioEncodeTask requires exactly these three.
            new AudioEncodeTask().execute(voiceFilePath, audioPath, String.valueOf(voiceTimeLength));
            // The popup and its animation are built once and reused for later recordings.
            if (voicePopup == null) {
                View voicePopupView = getLayoutInflater().inflate(2131427526, null);
                voicePopupView.setAlpha(0.95f);
                voicePopup = new PopupWindow(voicePopupView);
                voicePopup.setWidth(AppUtils.dpToPx(this, 120.0F));
                voicePopup.setHeight(AppUtils.dpToPx(this, 120.0F));
                ImageView voiceIcon = (ImageView) voicePopupView.findViewById(2131231381);
                final AnimationDrawable frameAnim = (AnimationDrawable) voiceIcon.getDrawable();
                // The frame animation is started from a posted runnable, which runs after the
                // current drawing pass.
                voiceIcon.post(new PrivateChatAnimationRunnable(this, frameAnim));
            }
            if (voicePopup != null && !voicePopup.isShowing()) {
                // backButton only supplies the window token; the popup is centred on the screen.
                voicePopup.showAtLocation(backButton, Gravity.CENTER, 0, 0);
            }
        } else {
            AppUtils.showSneaker(this, getString(R.string.network_unavailable), 2131034201);
        }
    }

    private PopupWindow voicePopup;

    /**
     * Encodes in the background and reports back through uiHandler message 2 with the duration
     * under "time" and the mp3 path under "path".
     */
    private class AudioEncodeTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... params) {
            if (params.length == 3) {
                // This runs off the main thread. The conversion finishes before message 2 is
                // posted, so the upload reads the complete file whose path travels with it.
                AudioEncoder.convertPCMtoMP3(params[0], params[1]);
                pendingMessage = new Message();
                pendingMessage.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("time", params[2]);
                bundle.putString("path", params[1]);
                pendingMessage.setData(bundle);
                uiHandler.sendMessage(pendingMessage);
            }
            return null;
        }
    }

    /**
     * Created as a field while the activity is built on the main thread, so it is bound to the
     * main looper and its cases may touch views.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Case 1 rebuilds viewList with one null per message and redraws, restoring the
                // size rule getView relies on.
                case 1:
                    viewList.clear();
                    for (int i = 0; i < messages.size(); i++) {
                        viewList.add(null);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                // Case 2 uploads the encoded voice message with from 1 and closes the waiting
                // popup.
                case 2:
                    Bundle bundle = msg.getData();
                    String timeStr = bundle.getString("time");
                    uploadAudio(1, timeStr, bundle.getString("path"));
                    AppUtils.dismissPopup(voicePopup);
                    break;
                // Case 3 shows the expired-service notice when the peer is a tutor whose end_days
                // is below 0, so the only way forward is the renewal link; otherwise it clears the
                // footer and shows the input bar unless the peer uid is 3.
                case 3:
                    if (fromType < 3 && teacherService != null
                            && Integer.parseInt(teacherService.is_teacher) > 0
                            && teacherService.end_days != null
                            && Integer.parseInt(teacherService.end_days) < 0) {
                        SpannableBuilder stb = new SpannableBuilder();
                        stb.appendStyled(new ForegroundColorSpan(getColor(2131034184)),
                                "在线辅导服务已过期（截止" + teacherService.end_date + "）");
                        stb.append("\n");
                        stb.appendStyled(new ForegroundColorSpan(getColor(2131034271)), "点击立即续费");
                        stb.appendStyled(new ForegroundColorSpan(getColor(2131034184)), "，私聊对话方可正常进行。");
                        footerText.setText(stb);
                        // The footer text becomes clickable; onClick's footer case opens the
                        // renewal payment.
                        footerText.setOnClickListener(PrivateChatActivity.this);
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        footerText.setText("");
                        footerText.setOnClickListener(null);
                        if (!AppUtils.isEmpty(peerUid) && Integer.parseInt(peerUid) == 3) {
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Escapes a value for use inside the media XML, which uses single-quoted attributes, with
     * TextUtils.htmlEncode; "Tom & Jerry" becomes "Tom &amp; Jerry", and null becomes the text
     * "null".
     */
    private static String xmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Zeroes the in-memory state of every row whose state is above 0, matching the store update
     * the command paths run first, so only the command inserted next shows its action link.
     */
    private void clearStates() {
        Map<String, Object> messageMap = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            messageMap = (Map<String, Object>) messages.get(i);
            if (messageMap.get("state") != null && Integer.parseInt(messageMap.get("state").toString()) > 0) {
                messageMap.put("state", 0);
            }
        }
    }

    /**
     * Uploads an mp3 as a multipart form carrying user_id, access_token, duration and the file;
     * MediaUploadCallback sends the audio message on success. An empty path is dropped silently,
     * and no network shows the unavailable notice.
     */
    private void uploadAudio(int from, String duration, String path) {
        if (AppUtils.isNetworkAvailable(this)) {
            if (!AppUtils.isEmpty(path)) {
                multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                multipartBuilder.addFormDataPart("user_id", User.getCurrentUser().getUser_id());
                multipartBuilder.addFormDataPart("access_token", User.getCurrentUser().getAccess_token());
                multipartBuilder.addFormDataPart("duration", duration);
                tempFile = new File(path);
                multipartBuilder.addFormDataPart("file", tempFile.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, tempFile));
                requestBody = multipartBuilder.build();
                request = new Request.Builder()
                        .url(System.getProperty("waiyutu.chat.upload", "https://www.chatapp.example/im/api/upload.php"))
                        .post(requestBody)
                        .build();
                OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                        new CallbackWrapper<>(new MediaUploadCallback(from, duration)));
            }
        } else {
            AppUtils.showSneaker(this, getString(R.string.network_unavailable), 2131034201);
        }
    }

    /**
     * The upload of a voice message (from 1) or of the course recording (from 0): on success the
     * audio message with the uploaded url and its duration in seconds is stored, shown and sent.
     */
    class MediaUploadCallback implements RequestCallback<String> {
        /**
         * from records which path started the upload; duration is the local length, used when the
         * server returns none.
         */
        final int from;
        final String duration;

        MediaUploadCallback(int from, String duration) {
            this.from = from;
            this.duration = duration;
        }

        @Override
        public void onReqSuccess(String body) {
            if (AppUtils.isEmpty(body)) {
                return;
            }
            JSONResult<ChatMedia> result = new Gson().fromJson(body, new ChatMediaToken(this).getType());
            if (result == null || result.code != 0 || result.data == null) {
                return;
            }
            // The server's duration wins when present; with an empty server value and a local "7",
            // the XML carries duration='7', which getView uses for the bubble width and label.
            mediaXml = "<media xmlns='http://www.chatapp.example' type='audio' url='" + xmlText(result.data.url)
                    + "' duration='" + xmlText(AppUtils.isEmpty(result.data.duration) ? duration : result.data.duration) + "'></media>";
            String audioBody = getString(R.string.chat_body_audio);
            Long nowMs = System.currentTimeMillis();
            // Same 18-second rule as other sends, using the time the upload finished, not the time
            // the recording ended.
            if (nowMs > timelineMs && nowMs <= timelineMs + 18000) {
                threadId = threadCache;
            } else {
                threadId = AppUtils.generateUuid();
                threadCache = threadId;
                timelineMs = nowMs;
            }
            messageMap = new HashMap<>();
            messageMap.put("from_uid", User.getCurrentUser().getUser_id());
            messageMap.put("to_uid", peerUid);
            messageMap.put("thread", threadId);
            messageMap.put("body", audioBody);
            messageMap.put("media", mediaXml);
            messageMap.put("timeline", nowMs);
            messageStore.insertRow(messageMap);
            messages.add(messageMap);
            viewList.add(null);
            msgExtension = new MsgExtension();
            msgExtension.media = mediaXml;
            xmppConnection.sendMessage(peerUid, audioBody, threadId, msgExtension);
            contactManager.editContact(PrivateChatActivity.this, peerUid, audioBody, nowMs, "send");
            sendReplySet();
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onReqFailed(String errorMsg) {
        }
    }

    /**
     * Uploads an image file and, on success, sends an image message with its url, thumbnail and
     * scale; it needs network and an authenticated connection, and without authentication nothing
     * happens. An empty path still posts the form without a file part.
     */
    private void uploadImage(String path) {
        if (AppUtils.isNetworkAvailable(this)) {
            if (xmppConnection.isAuthenticated()) {
                multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);
                multipartBuilder.addFormDataPart("user_id", User.getCurrentUser().getUser_id());
                multipartBuilder.addFormDataPart("access_token", User.getCurrentUser().getAccess_token());
                if (!AppUtils.isEmpty(path)) {
                    File file = new File(path);
                    multipartBuilder.addFormDataPart("file", file.getName(), RequestBody.create(AppConfig2.mediaTypeOctetStream, file));
                }
                requestBody = multipartBuilder.build();
                request = new Request.Builder()
                        .url(System.getProperty("waiyutu.chat.upload", "https://www.chatapp.example/im/api/upload.php"))
                        .post(requestBody)
                        .build();
                OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                        new CallbackWrapper<>(new RequestCallback() {
                            @Override
                            public void onReqSuccess(Object response) {
                                String body = (String) response;
                                if (!AppUtils.isEmpty(body)) {
                                    try {
                                        Type type = new ChatMediaResultType().getType();
                                        JSONResult result = new Gson().fromJson(body, type);
                                        if (result != null && result.code == 0 && result.data != null) {
                                            // A held-back voice card referer is stored and sent
                                            // before the image, so the peer receives it first; it
                                            // is already in messages, so only the store,
                                            // connection and contact entry are updated.
                                            if (pendingSend != null && pendingSend.size() == 4) {
                                                messageMap = new HashMap<>();
                                                messageMap.put("from_uid", User.getCurrentUser().getUser_id());
                                                messageMap.put("to_uid", peerUid);
                                                messageMap.put("thread", pendingSend.get(1).toString());
                                                messageMap.put("body", pendingSend.get(0).toString());
                                                messageMap.put("media", ((MsgExtension) pendingSend.get(2)).media);
                                                messageMap.put("timeline", (Long) pendingSend.get(3));
                                                messageStore.insertRow(messageMap);

                                                xmppConnection.sendMessage(peerUid, pendingSend.get(0).toString(), pendingSend.get(1).toString(), (MsgExtension) pendingSend.get(2));
                                                contactManager.editContact(PrivateChatActivity.this, peerUid, pendingSend.get(0).toString(), (Long) pendingSend.get(3), "send");
                                                pendingSend.clear();
                                            }
                                            ChatMedia mediaAttr = (ChatMedia) result.data;
                                            // scale is the height-to-width ratio getView uses to
                                            // size the thumbnail.
                                            mediaXml = "<media xmlns='http://www.chatapp.example' type='image' " +
                                                    "url='" + xmlText(mediaAttr.url) + "' " +
                                                    "thumb='" + xmlText(mediaAttr.thumb) + "' " +
                                                    "scale='" + xmlText(mediaAttr.scale) + "'></media>";
                                            String imageBody = getString(R.string.chat_body_image);
                                            Long nowMs = System.currentTimeMillis();
                                            if (nowMs > timelineMs && nowMs <= timelineMs + 18000) {
                                                threadId = threadCache;
                                            } else {
                                                threadId = AppUtils.generateUuid();
                                                threadCache = threadId;
                                                timelineMs = nowMs;
                                            }

                                            messageMap = new HashMap<>();
                                            messageMap.put("from_uid", User.getCurrentUser().getUser_id());
                                            messageMap.put("to_uid", peerUid);
                                            messageMap.put("thread", threadId);
                                            messageMap.put("body", imageBody);
                                            messageMap.put("media", mediaXml);
                                            messageMap.put("timeline", nowMs);
                                            messageStore.insertRow(messageMap);
                                            messages.add(messageMap);viewList.add(null);

                                            msgExtension = new MsgExtension();
                                            msgExtension.media = mediaXml;
                                            xmppConnection.sendMessage(peerUid, imageBody, threadId, msgExtension);
                                            contactManager.editContact(PrivateChatActivity.this, peerUid, getString(R.string.chat_body_image), nowMs, "send");
                                            sendReplySet();
                                            adapter.notifyDataSetChanged();
                                            // A successful upload clears the shared pending list,
                                            // so onResume does not upload the same pictures again.
                                            List<String> pendingUploads = AppConfig2.pendingUploads;
                                            if (pendingUploads != null)
                                                pendingUploads.clear();
                                        }
                                    } catch (JsonParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object response) {
                            }
                        })
                );
            }
        } else {
            AppUtils.showSneaker(this, getString(R.string.network_unavailable), 2131034201);
        }
    }

    // 使用相机后的回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == cameraRequest && resultCode == RESULT_OK) {
            // Without mounted external storage the captured file is not read.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                return;
            }
            File imgFile = new File(AppConfig2.photoDir + "1.png");
            new DateFormat();
            photoName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
            String imgFilePath = imgFile.getAbsolutePath();
            // getImageSize returns "width,height"; the parts on either side of the comma are
            // parsed separately.
            String sizeString = AppUtils.getImageSize(imgFilePath);
            Integer width = Integer.valueOf(sizeString.substring(0, sizeString.indexOf(",")));
            Integer height = Integer.valueOf(sizeString.substring(sizeString.indexOf(",") + 1));
            int targetWidth = 1600;
            int targetHeight = 1600;
            // A 4000 x 3000 photo gives 1600 x 3000*1600/4000 = 1600 x 1200; a 3000 x 4000 one
            // gives 1200 x 1600. Integer division rounds down.
            if (width >= height) {
                targetHeight = height * targetWidth / width;
            } else {
                targetWidth = width * targetHeight / height;
            }
            Bitmap bitmap = ImageCompressor.getInstance().compress( // compress the image
                    targetWidth, targetHeight, imgFilePath
            );
            FileUtils.saveBitmap(AppConfig2.photoDir + photoName, bitmap);
            // The upload reads the compressed copy, so the original temporary file can be removed
            // right after.
            uploadImage(AppConfig2.photoDir + photoName);
            if (imgFile.exists()) {
                imgFile.delete();
            }
        }
    }

    private String photoName;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null && localBroadcast != null) {
            localBroadcast.unregisterReceiver(receiver);
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    AppUtils.showToast(this, "请在应用管理中打开语伴相机访问权限！", 0);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPhotoPicker();
                } else {
                    AppUtils.showToast(this, "请在应用管理中打开语伴文件访问权限！", 0);
                }
                break;
            }
            case 3:
                // Both bounds are checked because the permission and result arrays may differ in
                // length or be empty.
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        micPermitted = true;
                    }
                }
                break;
        }
    }

    /**
     * Starts SelectPhotoActivity with type 1; onResume uploads whatever paths are then in
     * AppConfig2.pendingUploads.
     */
    private void openPhotoPicker() {
        pendingIntent = new Intent(PrivateChatActivity.this, SelectPhotoActivity.class);
        pendingIntent .putExtra("type", 1);
        startActivity(pendingIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resume the xmpp connection and upload the images picked meanwhile
        XmppConnection.getInstance().login(User.getCurrentUser().getUser_id(), User.getCurrentUser().getAccess_token(), this);
        // Each listed path gets its own uploadImage call; a successful upload clears the list.
        List<String> pendingUploads = AppConfig2.pendingUploads;
        if (pendingUploads != null && pendingUploads.size() > 0) {
            for (int i = 0; i < AppConfig2.pendingUploads.size(); i++) {
                uploadImage((String) AppConfig2.pendingUploads.get(i));
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // When the permission is missing, storage read and audio are requested together under code
        // 3, and this touch is ignored unless an earlier grant already set micPermitted.
        if (AppUtils.lacksPermission(Manifest.permission.RECORD_AUDIO, this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 3);
        } else {
            micPermitted = true;
        }
        if (micPermitted) {
            int touchAction = event.getAction();
            // Down shows release-to-send, up restores hold-to-talk, and a move above the view's
            // top edge (y below 0) shows release-to-cancel.
            if (touchAction == MotionEvent.ACTION_DOWN) {
                holdToTalkView.setText(R.string.release_to_send);
            } else if (touchAction == MotionEvent.ACTION_UP) {
                holdToTalkView.setText(R.string.hold_to_talk);
            } else if (touchAction == MotionEvent.ACTION_MOVE) {
                // finger moved above the button
                if (event.getY() < 0.0F) {
                    holdToTalkView.setText(R.string.release_to_cancel);
                } else {
                    holdToTalkView.setText(R.string.release_to_send);
                }
            }
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            // Redraws the list so voice icons are bound again after playback stops.
            adapter.notifyDataSetChanged();
            prepareChatDir();
            // Named "<peer uid>_chat_<now ms>.mp3" inside the chat folder; it is recomputed before
            // the event is handed to the recorder, so a completion reported during that call uses
            // this path.
            audioPath = chatDir + peerUid + "_chat_" + System.currentTimeMillis() + ".mp3";
            voiceRecorder.setCustomNamingFile(true, "chat/chat_audio");
            voiceRecorder.onPressToSpeakBtnTouch(view, event, this);
        }
        return true;
    }

    /**
     * Draws each row as the current user's message on the right or the peer's on the left, picking
     * the layout from the media XML type. It also handles the peer avatar popup and creates one
     * MessageClickListener per clickable part of a row.
     */
    final class MessageAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        private LayoutInflater inflater;
        private MessageClickListener clickListener;
        private RoundedImageView avatarView;
        private TextView nicknameView, gemNumView, photoCountView, dismissView, giveGemView, closeView;
        /**
         * Profile popup for the peer avatar, built on the first tap and reused afterwards.
         */
        private PopupWindow popupWindow;
        private ViewGroup.LayoutParams imageParams;
        private String contentType = "", contentKind = "", contentAction = "";
        /**
         * Holds the previous row while getView decides whether to show the time label.
         */
        private Map<String, Object> currentMap = new HashMap<>();
        /**
         * maxAudioWidth caps voice bubbles at half the screen width; currentPlayingPosition is the
         * row being played, which startAudio skips when resetting icons.
         */
        private int maxAudioWidth, currentPlayingPosition = -1;
        private Drawable vipDrawable, genderDrawable;
        /**
         * Local file path of the last voice played; startAudio compares with it to choose between
         * starting a new clip and toggling the current one.
         */
        private String playingUrl = "";

        public MessageAdapter(Context mContext) {
            this.context = mContext;
            this.inflater = LayoutInflater.from(mContext);
            maxAudioWidth = WytApplication.screenWidth / 2;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's views once per inflated row so recycled rows skip the lookups.
         */
        protected final class ViewHolder {
            private TextView timeText;
            private RelativeLayout rightSpecialLayout;
            private ImageView rightStatusIcon;
            private TextView rightStatusText;
            private RelativeLayout leftSpecialLayout;
            private ImageView leftStatusIcon;
            private TextView leftStatusText;
            private RelativeLayout cardLayout;
            private ImageView thumbView;
            private TextView referTitleText, referDescText, referContentText;
            private RelativeLayout rightContentLayout;
            private ImageView rightAvatar;
            private TextView rightTextBody;
            private ImageView rightImage;
            private RelativeLayout leftContentLayout;
            private ImageView leftAvatar;
            private TextView leftTextBody;
            private ImageView leftImage;
            private RelativeLayout rightAudioLayout;
            private TextView rightAudioDuration;
            private ImageView rightVoiceIcon;
            private View rightUnreadDot;
            private RelativeLayout leftAudioLayout;
            private TextView leftAudioDuration;
            private ImageView leftVoiceIcon;
            private View leftUnreadDot;
            private TextView commandActionText;
            private ImageView cardBadge;

            public ViewHolder(View view) {
                timeText = (TextView) view.findViewById(2131231951);
                rightSpecialLayout = (RelativeLayout) view.findViewById(2131231713);
                rightStatusIcon = (ImageView) view.findViewById(2131231319);
                rightStatusText = (TextView) view.findViewById(2131231959);
                leftSpecialLayout = (RelativeLayout) view.findViewById(2131231707);
                leftStatusIcon = (ImageView) view.findViewById(2131231314);
                leftStatusText = (TextView) view.findViewById(2131231954);
                cardLayout = (RelativeLayout) view.findViewById(2131231326);
                thumbView = (ImageView) view.findViewById(2131231328);
                referTitleText = (TextView) view.findViewById(2131231329);
                referDescText = (TextView) view.findViewById(2131231330);
                referContentText = (TextView) view.findViewById(2131231331);
                rightContentLayout = (RelativeLayout) view.findViewById(2131231708);
                rightAvatar = (ImageView) view.findViewById(2131231318);
                rightTextBody = (TextView) view.findViewById(2131231957);
                rightImage = (ImageView) view.findViewById(2131231958);
                leftContentLayout = (RelativeLayout) view.findViewById(2131231702);
                leftAvatar = (ImageView) view.findViewById(2131231313);
                leftTextBody = (TextView) view.findViewById(2131231952);
                leftImage = (ImageView) view.findViewById(2131231953);
                view.findViewById(2131232003);
                rightAudioLayout = (RelativeLayout) view.findViewById(2131231709);
                rightAudioDuration = (TextView) view.findViewById(2131231711);
                rightVoiceIcon = (ImageView) view.findViewById(2131231710);
                rightUnreadDot = view.findViewById(2131231712);
                leftAudioLayout = (RelativeLayout) view.findViewById(2131231703);
                leftAudioDuration = (TextView) view.findViewById(2131231705);
                leftVoiceIcon = (ImageView) view.findViewById(2131231704);
                leftUnreadDot = view.findViewById(2131231706);
                commandActionText = (TextView) view.findViewById(2131230991);
                cardBadge = (ImageView) view.findViewById(2131231327);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(2131427489, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Reassigns the shared messageMap field, so any code reading messageMap during drawing
            // sees the row being drawn.
            messageMap = (Map<String, Object>) messages.get(position);
            // 是否显示时间
            if (position == 0) {
                viewHolder.timeText.setVisibility(View.VISIBLE);
                if (messageMap.get("thread") != null) {
                    messageMap.get("thread").toString();
                }
                viewHolder.timeText.setText(CommonUtils.formatMessageTime(messageMap.get("timeline").toString()));
            } else if (position > 0) {
                currentMap = (Map<String, Object>) messages.get(position - 1);
                if (currentMap.get("thread") != null
                        && messageMap.get("thread") != null
                        && currentMap.get("thread").equals(messageMap.get("thread"))) {
                    viewHolder.timeText.setVisibility(View.GONE);
                } else {
                    if (CommonUtils.formatMessageTime(currentMap.get("timeline").toString())
                            .equals(CommonUtils.formatMessageTime(messageMap.get("timeline").toString()))
                            ) {
                        viewHolder.timeText.setVisibility(View.GONE);
                    } else {
                        viewHolder.timeText.setVisibility(View.VISIBLE);
                        if (messageMap.get("thread") != null) {
                            messageMap.get("thread").toString();
                        }
                        viewHolder.timeText.setText(CommonUtils.formatMessageTime(messageMap.get("timeline").toString()));
                    }
                }
            }

            viewHolder.commandActionText.setVisibility(View.GONE);
            viewHolder.commandActionText.setOnClickListener(null);
            // Rows sent by the current user go to the right, everything else to the left.
            if (messageMap.get("from_uid").equals(User.getCurrentUser().getUser_id())) {
                viewHolder.rightVoiceIcon.setTag("right");
                // Stores this row's voice icon with a side tag so startAudio can restore it when
                // another clip starts.
                viewList.set(position, viewHolder.rightVoiceIcon);

                viewHolder.leftContentLayout.setVisibility(View.GONE);
                viewHolder.leftSpecialLayout.setVisibility(View.GONE);
                // 自己的头像
                if (!AppUtils.isEmpty(selfAvatar)) {
                    if (viewHolder.rightAvatar.getTag() == null || !viewHolder.rightAvatar.getTag().equals(selfAvatar)) {
                        ImageLoader.getInstance().displayImage(selfAvatar, viewHolder.rightAvatar);
                        viewHolder.rightAvatar.setTag(selfAvatar);
                    }
                }
                // A row with a non-empty media value is parsed as XML; rows without media are
                // plain text.
                if (messageMap.get("media") != null && !AppUtils.isEmpty(messageMap.get("media").toString())) {
                    viewHolder.rightTextBody.setVisibility(View.GONE);
                    viewHolder.rightStatusIcon.setImageResource(2131165476);
                    Element bodyNode = AppUtils.parseXml(messageMap.get("media").toString()).getDocumentElement();
                    contentType = bodyNode.getAttribute("type");
                    contentKind = bodyNode.getAttribute("kind");
                    contentAction = bodyNode.getAttribute("action");

                    // Referer rows show a card whose title, description and content come from
                    // child elements; album cards also show the thumb element as an image.
                    if (contentType.equals("referer")) {
                        viewHolder.rightContentLayout.setVisibility(View.GONE);
                        viewHolder.rightSpecialLayout.setVisibility(View.VISIBLE);
                        viewHolder.cardLayout.setVisibility(View.VISIBLE);
                        viewHolder.rightImage.setVisibility(View.GONE);
                        viewHolder.rightAudioLayout.setVisibility(View.GONE);
                        viewHolder.rightUnreadDot.setVisibility(View.GONE);

                        viewHolder.rightStatusIcon.setImageResource(2131165471);
                        viewHolder.rightStatusText.setText(messageMap.get("body").toString());
                        viewHolder.referTitleText.setText(bodyNode.getElementsByTagName("title").item(0).getTextContent());
                        viewHolder.referTitleText.getPaint().setFakeBoldText(true);
                        if (contentKind.equals("album")) {
                            viewHolder.cardBadge.setVisibility(View.GONE);
                            viewHolder.referContentText.setText(bodyNode.getElementsByTagName("desc").item(0).getTextContent());
                            String thumbUrl = bodyNode.getElementsByTagName("thumb").item(0).getTextContent();
                            if (!AppUtils.isEmpty(thumbUrl)) {
                                if (viewHolder.thumbView.getTag() == null || !thumbUrl.equals(viewHolder.thumbView.getTag())) {
                                    viewHolder.thumbView.setVisibility(View.VISIBLE);
                                    ImageLoader.getInstance().displayImage(thumbUrl, viewHolder.thumbView);
                                    viewHolder.thumbView.setTag(thumbUrl);
                                }
                            } else {
                                viewHolder.thumbView.setVisibility(View.GONE);
                            }

                            if (!AppUtils.isEmpty(thumbUrl)) {
                                viewHolder.thumbView.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(
                                        bodyNode.getElementsByTagName("thumb").item(0).getTextContent(),
                                        viewHolder.thumbView
                                );
                            } else {
                                viewHolder.thumbView.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.thumbView.setVisibility(View.GONE);
                            if (bodyNode.getElementsByTagName("desc").item(0) != null) {
                                viewHolder.referDescText.setText(bodyNode.getElementsByTagName("desc").item(0).getTextContent());
                            }
                            if (bodyNode.getElementsByTagName("content").item(0) != null) {
                                viewHolder.referContentText.setText(bodyNode.getElementsByTagName("content").item(0).getTextContent());
                            }
                            if (contentKind.equals("card")) {
                                viewHolder.cardBadge.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.cardBadge.setVisibility(View.GONE);
                            }
                        }

                        // Sentence referers show a highlighted title and their description; card
                        // and album referers clear and hide the description.
                        if (!contentKind.equals("album") && !contentKind.equals("card")) {
                            viewHolder.referTitleText.setTextColor(context.getColor(2131034271));
                            viewHolder.referDescText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.referTitleText.setTextColor(context.getColor(2131034171));
                            viewHolder.referDescText.setText("");
                            viewHolder.referDescText.setVisibility(View.GONE);
                        }
                        // The clicked card opens the course, card or album by the id element
                        // matching its kind; any other kind keeps an empty id, and the click does
                        // nothing.
                        String targetId = "";
                        if (contentKind.equals("sentence")) {
                            targetId = bodyNode.getElementsByTagName("courseid").item(0).getTextContent();
                        } else if (contentKind.equals("card")) {
                            targetId = bodyNode.getElementsByTagName("cardid").item(0).getTextContent();
                        } else if (contentKind.equals("album")) {
                            targetId = bodyNode.getElementsByTagName("albumid").item(0).getTextContent();
                        }

                        clickListener = new MessageClickListener(targetId, 1, contentKind);
                        viewHolder.cardLayout.setOnClickListener(clickListener);
                    } else if (contentType.equals("image")) {
                        viewHolder.rightContentLayout.setVisibility(View.VISIBLE);
                        viewHolder.rightSpecialLayout.setVisibility(View.GONE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.rightImage.setVisibility(View.VISIBLE);
                        viewHolder.rightAudioLayout.setVisibility(View.GONE);
                        viewHolder.rightUnreadDot.setVisibility(View.GONE);

                        imageParams = viewHolder.rightImage.getLayoutParams();
                        imageParams.width = (WytApplication.screenWidth - AppUtils.dpToPx(context, 50.0F)) / 3;
                        if (bodyNode.getAttribute("scale") != null && !AppUtils.isEmpty(bodyNode.getAttribute("scale")) && !bodyNode.getAttribute("scale").equals("null")) {
                            imageParams.height = (int) (Double.parseDouble(bodyNode.getAttribute("scale").toString()) * imageParams.width);
                        } else {
                            imageParams.height = imageParams.width * 1;
                        }
                        viewHolder.rightImage.setLayoutParams(imageParams);
                        String thumbUrl = bodyNode.getAttribute("thumb");
                        String rightImageUrl = bodyNode.getAttribute("url");
                        // The thumbnail is preferred for the list, while the click always opens
                        // the full url.
                        if (!AppUtils.isEmpty(thumbUrl) && !thumbUrl.equals("null")) {
                            if (viewHolder.rightImage.getTag() == null || !viewHolder.rightImage.getTag().equals(thumbUrl)) {
                                ImageLoader.getInstance().displayImage(thumbUrl, viewHolder.rightImage);
                                viewHolder.rightImage.setTag(thumbUrl);
                            }
                        } else {
                            if (viewHolder.rightImage.getTag() == null || !viewHolder.rightImage.getTag().equals(rightImageUrl)) {
                                ImageLoader.getInstance().displayImage(rightImageUrl, viewHolder.rightImage);
                                viewHolder.rightImage.setTag(rightImageUrl);
                            }
                        }
                        clickListener = new MessageClickListener(rightImageUrl, 0, "");
                        viewHolder.rightImage.setOnClickListener(clickListener);
                    } else if (contentType.equals("audio")) {
                        viewHolder.rightContentLayout.setVisibility(View.VISIBLE);
                        viewHolder.rightSpecialLayout.setVisibility(View.GONE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.rightImage.setVisibility(View.GONE);
                        viewHolder.rightAudioLayout.setVisibility(View.VISIBLE);
                        if (messageMap.get("viewed") != null && messageMap.get("viewed").toString().equals("1")) {
                            viewHolder.rightUnreadDot.setVisibility(View.GONE);
                        } else {
                            viewHolder.rightUnreadDot.setVisibility(View.VISIBLE);
                        }

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.rightAudioLayout.getLayoutParams();
                        int baseWidth = AppUtils.dpToPx(context, 60.0F);
                        // Width is 10 dp per unit of duration plus 60 dp, capped at half the
                        // screen; duration 5 gives 110 dp, and on a 1080 px screen at density 3
                        // duration 20 gives 780 px, capped to 540.
                        layoutParams.width = AppUtils.dpToPx(context, Integer.parseInt(bodyNode.getAttribute("duration")) * 10) + baseWidth;
                        if (layoutParams.width > maxAudioWidth) {
                            layoutParams.width = maxAudioWidth;
                        }
                        viewHolder.rightAudioLayout.setLayoutParams(layoutParams);
                        viewHolder.rightAudioDuration.setText(bodyNode.getAttribute("duration") + "''");
                        viewHolder.rightVoiceIcon.setImageResource(2131165561);
                        String url = bodyNode.getAttribute("url");
                        String params = messageMap.get("media").toString();

                        // The listener keeps the full media string so playback can mark the stored
                        // row viewed by matching its media value.
                        clickListener = new MessageClickListener(url, params, position, viewHolder.rightVoiceIcon, viewHolder.rightUnreadDot);
                        viewHolder.rightAudioLayout.setOnClickListener(clickListener);
                    } else if (contentType.equals("command")) {
                        viewHolder.rightSpecialLayout.setVisibility(View.VISIBLE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.rightImage.setVisibility(View.GONE);
                        viewHolder.rightAudioLayout.setVisibility(View.GONE);
                        viewHolder.rightUnreadDot.setVisibility(View.GONE);
                        viewHolder.commandActionText.setVisibility(View.VISIBLE);
                        viewHolder.rightContentLayout.setVisibility(View.GONE);
                        String params = contentAction;
                        clickListener = new MessageClickListener(params, 1);
                        viewHolder.commandActionText.setOnClickListener(clickListener);

                        if (!AppUtils.isEmpty(contentAction)) {
                            if (contentAction.equals("close")) {
                                viewHolder.rightStatusText.setText(R.string.chat_closed);
                                viewHolder.commandActionText.setText(R.string.chat_reopen);
                                viewHolder.rightStatusIcon.setImageResource(2131165472);
                            } else if (contentAction.equals("open")) {
                                viewHolder.rightStatusText.setText(R.string.chat_opened);
                                viewHolder.commandActionText.setVisibility(View.GONE);
                            } else if (contentAction.equals("request")) {
                                viewHolder.rightStatusText.setText(R.string.chat_request_sent);
                                viewHolder.commandActionText.setText(R.string.chat_request_open);
                                viewHolder.commandActionText.setVisibility(View.VISIBLE);
                            } else if (contentAction.equals("report")) {
                                viewHolder.rightStatusText.setText(R.string.chat_reported);
                                viewHolder.commandActionText.setText(R.string.chat_reopen);
                                viewHolder.rightStatusIcon.setImageResource(2131165472);
                            }
                        }
                        // The action link stays visible only on the row whose state is above 0,
                        // which the command paths keep to the newest command.
                        if (messageMap.get("state") != null && Integer.parseInt(messageMap.get("state").toString()) > 0) {
                            viewHolder.commandActionText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.commandActionText.setVisibility(View.GONE);
                        }
                    } else if (contentType.equals("gem")) {
                        viewHolder.rightSpecialLayout.setVisibility(View.VISIBLE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.rightImage.setVisibility(View.GONE);
                        viewHolder.rightAudioLayout.setVisibility(View.GONE);
                        viewHolder.rightUnreadDot.setVisibility(View.GONE);
                        viewHolder.commandActionText.setVisibility(View.GONE);
                        viewHolder.rightContentLayout.setVisibility(View.GONE);
                        viewHolder.rightStatusIcon.setImageResource(2131165476);
                        viewHolder.rightStatusText.setText("送出了" + bodyNode.getAttribute("number") + "颗宝石");
                    } else {
                        viewHolder.rightContentLayout.setVisibility(View.VISIBLE);
                        viewHolder.rightImage.setVisibility(View.GONE);
                        viewHolder.rightSpecialLayout.setVisibility(View.GONE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.rightAudioLayout.setVisibility(View.GONE);
                        viewHolder.rightUnreadDot.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.rightContentLayout.setVisibility(View.VISIBLE);
                    viewHolder.rightTextBody.setVisibility(View.VISIBLE);
                    viewHolder.rightImage.setVisibility(View.GONE);
                    viewHolder.rightSpecialLayout.setVisibility(View.GONE);
                    viewHolder.cardLayout.setVisibility(View.GONE);
                    viewHolder.rightAudioLayout.setVisibility(View.GONE);
                    viewHolder.rightUnreadDot.setVisibility(View.GONE);
                    viewHolder.rightTextBody.setText(messageMap.get("body").toString());
                    String params = viewHolder.rightTextBody.getText().toString();
                    clickListener = new MessageClickListener(params);
                    viewHolder.rightTextBody.setOnClickListener(clickListener);
                }
            } else {
                // The peer side mirrors the right side, with its own icons and its own command
                // labels.
                viewHolder.leftVoiceIcon.setTag("left");
                viewList.set(position, viewHolder.leftVoiceIcon);

                viewHolder.rightContentLayout.setVisibility(View.GONE);
                viewHolder.rightSpecialLayout.setVisibility(View.GONE);
                viewHolder.leftContentLayout.setVisibility(View.VISIBLE);
                viewHolder.leftStatusIcon.setImageResource(2131165474);
                // Tapping the peer avatar opens the profile popup handled by this adapter's
                // onClick.
                viewHolder.leftAvatar.setOnClickListener(this);
                if (!AppUtils.isEmpty(peerAvatar)) {
                    if (viewHolder.leftAvatar.getTag() == null || !viewHolder.leftAvatar.getTag().equals(peerAvatar)) {
                        ImageLoader.getInstance().displayImage(peerAvatar, viewHolder.leftAvatar);
                        viewHolder.leftAvatar.setTag(peerAvatar);
                    }
                }
                if (messageMap.get("media") != null && !AppUtils.isEmpty(messageMap.get("media").toString())) {
                    viewHolder.leftTextBody.setVisibility(View.GONE);
                    Element bodyNode = AppUtils.parseXml(messageMap.get("media").toString()).getDocumentElement();
                    contentType = bodyNode.getAttribute("type");
                    contentKind = bodyNode.getAttribute("kind");
                    contentAction = bodyNode.getAttribute("action");
                    if (contentType.equals("referer")) {
                        viewHolder.leftSpecialLayout.setVisibility(View.VISIBLE);
                        viewHolder.cardLayout.setVisibility(View.VISIBLE);
                        viewHolder.leftContentLayout.setVisibility(View.GONE);
                        viewHolder.leftImage.setVisibility(View.GONE);
                        viewHolder.leftAudioLayout.setVisibility(View.GONE);
                        viewHolder.leftUnreadDot.setVisibility(View.GONE);
                        viewHolder.cardBadge.setVisibility(View.GONE);

                        viewHolder.leftStatusText.setText(messageMap.get("body").toString());
                        viewHolder.referTitleText.setText(bodyNode.getElementsByTagName("title").item(0).getTextContent());
                        viewHolder.referTitleText.getPaint().setFakeBoldText(true);
                        if (contentKind.equals("album")) {
                            viewHolder.referContentText.setText(bodyNode.getElementsByTagName("desc").item(0).getTextContent());
                            if (!AppUtils.isEmpty(bodyNode.getElementsByTagName("thumb").item(0).getTextContent())) {
                                viewHolder.thumbView.setVisibility(View.VISIBLE);
                                ImageLoader.getInstance().displayImage(bodyNode.getElementsByTagName("thumb").item(0).getTextContent(), viewHolder.thumbView);
                            } else {
                                viewHolder.thumbView.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.referDescText.setVisibility(View.VISIBLE);
                            viewHolder.thumbView.setVisibility(View.GONE);
                            if (bodyNode.getElementsByTagName("desc").item(0) != null) {
                                viewHolder.referDescText.setText(bodyNode.getElementsByTagName("desc").item(0).getTextContent());
                            }
                            if (bodyNode.getElementsByTagName("content").item(0) != null) {
                                viewHolder.referContentText.setText(bodyNode.getElementsByTagName("content").item(0).getTextContent());
                            }
                        }

                        if (!contentKind.equals("album") && !contentKind.equals("card")) {
                            viewHolder.referTitleText.setTextColor(context.getColor(2131034271));
                            viewHolder.referDescText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.referTitleText.setTextColor(context.getColor(2131034171));
                            viewHolder.referDescText.setText("");
                            viewHolder.referDescText.setVisibility(View.GONE);
                        }

                        String targetId = "";
                        if (contentKind.equals("sentence")) {
                            targetId = bodyNode.getElementsByTagName("courseid").item(0).getTextContent();
                        } else if (contentKind.equals("card")) {
                            targetId = bodyNode.getElementsByTagName("cardid").item(0).getTextContent();
                        } else if (contentKind.equals("album")) {
                            targetId = bodyNode.getElementsByTagName("albumid").item(0).getTextContent();
                        }

                        // Same card click rule as the right side.
                        clickListener = new MessageClickListener(targetId, 1, contentKind);
                        viewHolder.cardLayout.setOnClickListener(clickListener);
                    } else if (contentType.equals("image")) {
                        viewHolder.leftContentLayout.setVisibility(View.VISIBLE);
                        viewHolder.leftSpecialLayout.setVisibility(View.GONE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.leftImage.setVisibility(View.VISIBLE);
                        viewHolder.leftAudioLayout.setVisibility(View.GONE);
                        viewHolder.leftUnreadDot.setVisibility(View.GONE);

                        imageParams = viewHolder.leftImage.getLayoutParams();
                        imageParams.width = (WytApplication.screenWidth - AppUtils.dpToPx(context, 50.0F)) / 3;
                        if (bodyNode.getAttribute("scale") != null && !AppUtils.isEmpty(bodyNode.getAttribute("scale")) && !bodyNode.getAttribute("scale").equals("null")) {
                            imageParams.height = (int) (Double.parseDouble(bodyNode.getAttribute("scale")) * imageParams.width);
                        } else {
                            imageParams.height = imageParams.width * 1;
                        }
                        viewHolder.leftImage.setLayoutParams(imageParams);
                        String thumbUrl = bodyNode.getAttribute("thumb");
                        String imageUrl = bodyNode.getAttribute("url");
                        if (!AppUtils.isEmpty(thumbUrl) && !thumbUrl.equals("null")) {
                            if (viewHolder.leftImage.getTag() == null || !viewHolder.leftImage.getTag().equals(thumbUrl)) {
                                ImageLoader.getInstance().displayImage(thumbUrl, viewHolder.leftImage);
                                viewHolder.leftImage.setTag(thumbUrl);
                            }
                        } else {
                            if (viewHolder.leftImage.getTag() == null || !viewHolder.leftImage.getTag().equals(imageUrl)) {
                                ImageLoader.getInstance().displayImage(imageUrl, viewHolder.leftImage);
                                viewHolder.leftImage.setTag(imageUrl);
                            }
                        }

                        imageUrl = bodyNode.getAttribute("url");
                        clickListener = new MessageClickListener(imageUrl, 0, "");
                        viewHolder.leftImage.setOnClickListener(clickListener);
                    } else if (contentType.equals("audio")) {
                        viewHolder.leftContentLayout.setVisibility(View.VISIBLE);
                        viewHolder.leftSpecialLayout.setVisibility(View.GONE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.leftImage.setVisibility(View.GONE);
                        viewHolder.leftAudioLayout.setVisibility(View.VISIBLE);
                        if (messageMap.get("viewed") != null && messageMap.get("viewed").toString().equals("1")) {
                            viewHolder.leftUnreadDot.setVisibility(View.GONE);
                        } else {
                            viewHolder.leftUnreadDot.setVisibility(View.VISIBLE);
                        }

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.leftAudioLayout.getLayoutParams();
                        int baseWidth = AppUtils.dpToPx(context, 60.0F);
                        layoutParams.width = AppUtils.dpToPx(context, Integer.parseInt(bodyNode.getAttribute("duration")) * 10) + baseWidth;
                        if (layoutParams.width > maxAudioWidth) {
                            layoutParams.width = maxAudioWidth;
                        }
                        viewHolder.leftAudioLayout.setLayoutParams(layoutParams);
                        viewHolder.leftAudioDuration.setText(bodyNode.getAttribute("duration") + "''");
                        viewHolder.leftVoiceIcon.setImageResource(2131165558);
                        String url = bodyNode.getAttribute("url");
                        String params = messageMap.get("media").toString();

                        clickListener = new MessageClickListener(url, params, position, viewHolder.leftVoiceIcon, viewHolder.leftUnreadDot);
                        viewHolder.leftAudioLayout.setOnClickListener(clickListener);
                    } else if (contentType.equals("command")) {
                        viewHolder.leftSpecialLayout.setVisibility(View.VISIBLE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.leftImage.setVisibility(View.GONE);
                        viewHolder.leftAudioLayout.setVisibility(View.GONE);
                        viewHolder.leftUnreadDot.setVisibility(View.GONE);
                        viewHolder.commandActionText.setVisibility(View.VISIBLE);
                        viewHolder.leftContentLayout.setVisibility(View.GONE);
                        String params = contentAction;
                        // 0 marks the command as the peer's, which makes the listener answer it,
                        // for example agreeing to a request.
                        clickListener = new MessageClickListener(params, 0);
                        viewHolder.commandActionText.setOnClickListener(clickListener);

                        // A peer "close" or "report" offers to request opening, and a peer
                        // "request" offers to agree.
                        if (!AppUtils.isEmpty(contentAction)) {
                            if (contentAction.equals("close")) {
                                viewHolder.leftStatusText.setText(R.string.chat_closed);
                                viewHolder.commandActionText.setText(R.string.chat_request_open);
                                viewHolder.leftStatusIcon.setImageResource(2131165473);
                            } else if (contentAction.equals("open")) {
                                viewHolder.leftStatusText.setText(R.string.chat_opened);
                                viewHolder.commandActionText.setVisibility(View.GONE);
                                viewHolder.leftStatusIcon.setImageResource(2131165475);
                            } else if (contentAction.equals("request")) {
                                viewHolder.leftStatusText.setText(R.string.msg_mama_bought);
                                viewHolder.leftStatusIcon.setImageResource(2131165475);
                                viewHolder.commandActionText.setText(R.string.chat_agree);
                            } else if (contentAction.equals("report")) {
                                viewHolder.leftStatusText.setText(R.string.chat_closed);
                                viewHolder.commandActionText.setText(R.string.chat_request_open);
                            }
                        }
                        if (messageMap.get("state") != null && Integer.parseInt(messageMap.get("state").toString()) > 0) {
                            viewHolder.commandActionText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.commandActionText.setVisibility(View.GONE);
                        }
                    } else if (contentType.equals("gem")) {
                        viewHolder.leftSpecialLayout.setVisibility(View.VISIBLE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.leftImage.setVisibility(View.GONE);
                        viewHolder.leftAudioLayout.setVisibility(View.GONE);
                        viewHolder.leftUnreadDot.setVisibility(View.GONE);
                        viewHolder.commandActionText.setVisibility(View.GONE);
                        viewHolder.leftContentLayout.setVisibility(View.GONE);
                        viewHolder.leftStatusIcon.setImageResource(2131165475);
                        viewHolder.leftStatusText.setText("收到了" + bodyNode.getAttribute("number") + "颗宝石");
                    } else {
                        viewHolder.leftContentLayout.setVisibility(View.VISIBLE);
                        viewHolder.leftSpecialLayout.setVisibility(View.GONE);
                        viewHolder.cardLayout.setVisibility(View.GONE);
                        viewHolder.leftImage.setVisibility(View.GONE);
                        viewHolder.leftAudioLayout.setVisibility(View.GONE);
                        viewHolder.leftUnreadDot.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.leftContentLayout.setVisibility(View.VISIBLE);
                    viewHolder.leftSpecialLayout.setVisibility(View.GONE);
                    viewHolder.cardLayout.setVisibility(View.GONE);
                    viewHolder.leftImage.setVisibility(View.GONE);
                    viewHolder.leftTextBody.setVisibility(View.VISIBLE);
                    viewHolder.leftAudioLayout.setVisibility(View.GONE);
                    viewHolder.leftUnreadDot.setVisibility(View.GONE);
                    viewHolder.leftTextBody.setText(messageMap.get("body").toString());
                    String params = viewHolder.leftTextBody.getText().toString();
                    clickListener = new MessageClickListener(params);
                    viewHolder.leftTextBody.setOnClickListener(clickListener);
                }
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case 2131231313:
                    if (!AppUtils.isEmpty(peerUid)) {
                        // A chat with oneself shows a tip instead of the profile.
                        if (peerUid.equals(User.getCurrentUser().getUser_id())) {
                            AppUtils.showSneaker(PrivateChatActivity.this, getString(R.string.chat_self_tip), 2131034201);
                            break;
                        }
                        AppUtils.hideKeyboard(context, inputEdit);
                        // The popup and its view references are created on the first tap only;
                        // later taps reuse them and refill them from a new user_brief request.
                        if (popupWindow == null) {
                            View popupView = getLayoutInflater().inflate(2131427608, null, false);
                            popupWindow = new PopupWindow(popupView);
                            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                            popupWindow.setFocusable(true);
                            popupWindow.setOutsideTouchable(true);
                            popupWindow.setOnDismissListener(new ChatPopupDismissListener(PrivateChatActivity.this));
                            avatarView = (RoundedImageView) popupView.findViewById(2131231613);
                            nicknameView = (TextView) popupView.findViewById(2131231616);
                            gemNumView = (TextView) popupView.findViewById(2131231606);
                            photoCountView = (TextView) popupView.findViewById(2131231617);
                            dismissView = (TextView) popupView.findViewById(2131231618);
                            giveGemView = (TextView) popupView.findViewById(2131231615);
                            closeView = (TextView) popupView.findViewById(2131231614);
                            closeView.getPaint().setFakeBoldText(true);
                            giveGemView.getPaint().setFakeBoldText(true);
                            dismissView.getPaint().setFakeBoldText(true);
                            nicknameView.getPaint().setFakeBoldText(true);
                            photoCountView.getPaint().setFakeBoldText(true);
                            photoCountView.setOnClickListener(this);
                            giveGemView.setOnClickListener(this);
                            closeView.setOnClickListener(this);
                            dismissView.setOnClickListener(this);
                        }
                        if (popupWindow != null && !popupWindow.isShowing()) {
                            popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                            // Dims the window while the popup shows; ChatPopupDismissListener is
                            // set as the popup's dismiss listener.
                            AppUtils.setWindowAlpha(0.8f, getWindow());
                        }

                        FormBody.Builder builder = User.getCurrentUser().getFormBodyBuilder();
                        builder.add("uid", peerUid);
                        requestBody = builder.build();
                        request = new Request.Builder()
                                .url(ApiUrls.apiUrl("user_brief"))
                                .post(requestBody)
                                .build();
                        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                                new CallbackWrapper<>(new RequestCallback() {
                                    @Override
                                    public void onReqSuccess(Object response) {
                                        String body = (String) response;
                                        if (!AppUtils.isEmpty(body)) {
                                            JSONResult result = (JSONResult) new Gson().fromJson(body, new UserBriefType().getType());
                                            if (result != null && result.code == 0) {
                                                if (result.data != null) {
                                                    UserBrief userBrief = (UserBrief) result.data;
                                                    if (!AppUtils.isEmpty(userBrief.avatar)) {
                                                        ImageLoader.getInstance().displayImage(userBrief.avatar, avatarView);
                                                    }
                                                    if (!AppUtils.isEmpty(userBrief.nickname)) {
                                                        nicknameView.setText(userBrief.nickname);
                                                        nicknameView.setCompoundDrawablePadding(4);
                                                        genderDrawable = null;
                                                        vipDrawable = null;
                                                        // Any gender value other than "M" gets the second
                                                        // drawable; the VIP badge is added only when is_vip
                                                        // parses above 0, and both drawables are cleared
                                                        // first so stale badges do not remain.
                                                        if (userBrief.gender.equals("M")) {
                                                            genderDrawable = PrivateChatActivity.this.getResources().getDrawable(2131165512);
                                                            genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14.0F), AppUtils.dpToPx(context, 14.0F));
                                                        } else {
                                                            genderDrawable = PrivateChatActivity.this.getResources().getDrawable(2131165491);
                                                            genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14.0F), AppUtils.dpToPx(context, 14.0F));
                                                        }
                                                        if (userBrief.is_vip != null && Integer.parseInt(userBrief.is_vip) > 0) {
                                                            vipDrawable = PrivateChatActivity.this.getResources().getDrawable(2131165549);
                                                            vipDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 24.0F), AppUtils.dpToPx(context, 24.0F));
                                                        }
                                                        nicknameView.setCompoundDrawables(
                                                                vipDrawable, null, genderDrawable, null
                                                        );
                                                    }
                                                    gemNumView.setText(String.format(getString(R.string.gem_count_x), userBrief.gem_num));

                                                    SpannableBuilder stb = new SpannableBuilder();
                                                    String tips = getString(R.string.album);
                                                    stb.appendStyled(new ForegroundColorSpan(context.getColor(2131034171)), tips);
                                                    // The photo count is appended only when photo_num is
                                                    // non-empty and above 0.
                                                    if (!AppUtils.isEmpty(userBrief.photo_num)
                                                            && Integer.parseInt(userBrief.photo_num) > 0
                                                            ) {
                                                        String photoTips = "    ·    " + userBrief.photo_num + "张相片";
                                                        stb.appendStyled(new ForegroundColorSpan(context.getColor(2131034184)), photoTips);
                                                    }
                                                    photoCountView.setText(stb);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onReqFailed(Object response) {

                                    }
                                })
                        );
                    }
                    break;
                case 2131231614:
                    AppUtils.dismissPopup(popupWindow);
                    break;
                // Gem giving opens the payment screen only while the chat is open; the same rule
                // applies in the menu dialog.
                case 2131231615:
                    if (!blocked) {
                        Intent intent = new Intent(PrivateChatActivity.this, PayActivity.class);
                        intent.putExtra("pay_type", "give_gem");
                        intent.putExtra("pay_step", 7);
                        intent.putExtra("pay_action", "give_gem");
                        intent.putExtra("uid", peerUid);
                        intent.putExtra("flag", 1);
                        startActivity(intent);
                        AppUtils.dismissPopup(popupWindow);
                    } else {
                        AppUtils.showSneaker(PrivateChatActivity.this, "重新开启对话才可赠送宝石！", 2131034201);
                    }
                    break;
                // Fetches all of the peer's photos and opens the viewer at the first one; the
                // popup closes whether the request succeeds or fails.
                case 2131231617:
                    FormBody.Builder photoBuilder = User.getCurrentUser().getFormBodyBuilder();
                    photoBuilder.add("all", "1");
                    photoBuilder.add("uid", peerUid);
                    requestBody = photoBuilder.build();
                    request = new Request.Builder()
                            .url(ApiUrls.apiUrl("user_photo_list"))
                            .post(requestBody)
                            .build();
                    OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                            new CallbackWrapper<>(new RequestCallback() {
                                @Override
                                public void onReqSuccess(Object response) {
                                    String body = (String) response;
                                    if (!AppUtils.isEmpty(body)) {
                                        try {
                                            Type type = new UserPhotoListType().getType();
                                            JSONResult result = new Gson().fromJson(body, type);
                                            if (result != null && result.code == 0 && result.data != null) {
                                                Intent intent = new Intent(context, OriginalPhotoActivity.class);
                                                intent.putExtra("type", 3);
                                                intent.putParcelableArrayListExtra("content", (ArrayList<? extends Parcelable>) result.data);
                                                intent.putExtra("position", 0);
                                                startActivity(intent);
                                            }
                                        } catch (JsonParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    AppUtils.dismissPopup(popupWindow);
                                }

                                @Override
                                public void onReqFailed(Object response) {
                                    AppUtils.dismissPopup(popupWindow);
                                }
                            })
                    );
                    break;
                case 2131231618:
                    AppUtils.dismissPopup(popupWindow);
                    break;
                default:
                    break;
            }
        }

        /**
         * One listener class serves every clickable row part. The constructor used decides which
         * fields are filled, and onClick dispatches on the id of the clicked view, so a listener
         * only acts for the view kind it was built for.
         */
        private final class MessageClickListener implements View.OnClickListener {
            private ImageView iconView;
            private String audioUrl, mediaXml;
            private int position;
            private AnimationDrawable frameAnim;
            private View layout;
            private String textContent;
            private PopupWindow copyPopup;
            private TextView copyText;
            private String imageUrl;
            private String targetId, localAudioPath, action = "", kind = "";
            private List<Map<String, Object>> courseRows = new ArrayList<>();
            private int state = 0, viewId;

            /**
             * For a text body: keeps the text for the copy action.
             */
            public MessageClickListener(String textContent) {
                this.textContent = textContent;
            }

            /**
             * type 0 keeps an image url for the full-size viewer; any other type keeps the id of
             * the course, card or album named by kind.
             */
            public MessageClickListener(String imageUrl, int type, String kind) {
                this.kind = kind;
                if (type == 0) {
                    this.imageUrl = imageUrl;
                } else {
                    targetId = imageUrl;
                }
            }

            /**
             * For a voice bubble: the audio url, the row's media XML, its position, the icon to
             * animate and the unread dot to hide after playback.
             */
            public MessageClickListener(String audioUrl, String mediaXml, int position, ImageView icon, View layout) {
                this.audioUrl = audioUrl;
                this.mediaXml = mediaXml;
                this.position = position;
                this.iconView = icon;
                this.layout = layout;
            }

            /**
             * For a command link: the command's action and 1 for the user's own command or 0 for
             * the peer's.
             */
            public MessageClickListener(String action, int state) {
                this.action = action;
                this.state = state;
            }

            @Override
            public void onClick(View view) {
                viewId = view.getId();
                switch (viewId) {
                    // Copies the stored text from the copy popup to the clipboard and closes the
                    // popup.
                    case 2131230824:
                        ClipboardManager myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData myClip = ClipData.newPlainText("Label", textContent);
                        myClipboard.setPrimaryClip(myClip);
                        AppUtils.showToast(context, "已复制", 0);
                        AppUtils.dismissPopup(copyPopup);
                        break;
                    // Answers a command link. For own commands, close or report reopens and
                    // request resends the request; for the peer's, close or report requests
                    // opening and request agrees by opening. An unknown action gives an empty type
                    // and nothing is sent.
                    case 2131230991:
                        String actionType = "request";
                        String bodyString;
                        if (state > 0) {
                            if (action.equals("close")) {
                                bodyString = getString(R.string.chat_opened);
                                actionType = "open";
                            } else if (action.equals("report")) {
                                bodyString = getString(R.string.chat_opened);
                                actionType = "open";
                            } else if (action.equals("request")) {
                                bodyString = getString(R.string.chat_request_sent);
                            } else {
                                bodyString = "";
                                actionType = "";
                            }
                        } else {
                            if (action.equals("close")) {
                                bodyString = getString(R.string.chat_request_sent);
                            } else if (action.equals("request")) {
                                bodyString = getString(R.string.chat_opened);
                                actionType = "open";
                            } else if (action.equals("report")) {
                                bodyString = getString(R.string.chat_request_sent);
                            } else {
                                bodyString = "";
                                actionType = "";
                            }
                        }

                        // The reply gets the usual 18-second thread rule before anything is
                        // stored.
                        if (!AppUtils.isEmpty(actionType)) {
                            Long nowMilli = System.currentTimeMillis();
                            if (nowMilli > timelineMs && nowMilli <= timelineMs + 18000) {
                                threadId = threadCache;
                            } else {
                                threadId = AppUtils.generateUuid();
                                threadCache = threadId;
                                timelineMs = nowMilli;
                            }
                            if (AppUtils.isNetworkAvailable(PrivateChatActivity.this)) {
                                // Store and memory states are cleared first, then the reply is
                                // inserted with state 1 unless it opens the chat, so an open reply
                                // leaves no action link anywhere.
                                if (xmppConnection.isAuthenticated()) {
                                    messageMap = new HashMap<>();
                                    messageMap.put("state", 0);
                                    messageStore.updateRowPair(messageMap, "from_uid", "to_uid", User.getCurrentUser().getUser_id(), peerUid);
                                    clearStates();
                                    mediaXml = "<media xmlns='http://www.chatapp.example' type='command' action='" + actionType + "'></media>";
                                    messageMap = new HashMap<>();
                                    messageMap.put("from_uid", User.getCurrentUser().getUser_id());
                                    messageMap.put("to_uid", peerUid);
                                    messageMap.put("thread", threadId);
                                    messageMap.put("body", bodyString);
                                    messageMap.put("media", mediaXml);
                                    messageMap.put("timeline", nowMilli);
                                    if (!actionType.equals("open")) {
                                        messageMap.put("state", 1);
                                    }
                                    messageStore.insertRow(messageMap);
                                    messages.add(messageMap);
                                    viewList.add(null);
                                    msgExtension = new MsgExtension();
                                    msgExtension.media = mediaXml;
                                    xmppConnection.sendMessage(peerUid, bodyString, threadId, msgExtension);

                                    contactManager.editContact(PrivateChatActivity.this, peerUid, bodyString, nowMilli, "send");
                                    sendReplySet();
                                }
                                // Opening calls blockUser(0), whose success refreshes the bars;
                                // any other reply only hides the input bar.
                                if (actionType.equals("open")) {
                                    blockUser(0);
                                } else {
                                    bottomBar.setVisibility(View.GONE);
                                }
                                inputEdit.setText("");
                                adapter.notifyDataSetChanged();
                            } else {
                                AppUtils.showSneaker(PrivateChatActivity.this, getString(R.string.network_unavailable), 2131034201);
                            }
                        }
                        break;
                    // Opens the target of a referer card; a sentence card first loads the course
                    // and, when the local course table has a vmode for it, copies that value into
                    // the course before starting the detail screen.
                    case 2131231326:
                        if (AppUtils.isNetworkAvailable(context)) {
                            if (!AppUtils.isEmpty(targetId)) {
                                if (kind.equals("sentence")) {
                                    // This course request uses a bare form with only course_id,
                                    // without the user's form fields.
                                    FormBody.Builder builder = new FormBody.Builder();
                                    builder.add("course_id", targetId);
                                    requestBody = builder
                                            .build();
                                    request = new Request.Builder()
                                            .url(ApiUrls.apiUrl("course"))
                                            .post(requestBody)
                                            .build();
                                    OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                                            new CallbackWrapper<>(
                                                    new RequestCallback() {
                                                        @Override
                                                        public void onReqSuccess(Object response) {
                                                            String body = (String) response;
                                                            if (!AppUtils.isEmpty(body)) {
                                                                JSONResult result;
                                                                try {
                                                                    Type type = new PrivateChatCourseTypeToken().getType();
                                                                    result = new Gson().fromJson(body, type);
                                                                    if (result != null && result.code == 0) {
                                                                        if (courseStore == null) {
                                                                            courseStore = new StudyDatabaseHelper(context, AppConfig2.userDbName, null, 1, AppConfig2.courseSchema());
                                                                        }
                                                                        messageMap = new HashMap<>();
                                                                        messageMap.put("course_id", targetId);
                                                                        courseRows = courseStore.queryByFields(messageMap, "course_id", null);
                                                                        if (courseRows != null
                                                                                && courseRows.size() > 0
                                                                                && courseRows.get(0).get("vmode") != null ) {
                                                                            ((CourseDetails) result.data).vmode = Integer.parseInt(courseRows.get(0).get("vmode").toString());
                                                                        }
                                                                        Intent intent = new Intent(context, CourseDetailActivity.class);
                                                                        intent.putExtra("course", (Parcelable) result.data);
                                                                        startActivity(intent);
                                                                    }
                                                                } catch (JsonParseException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onReqFailed(Object response) {

                                                        }
                                                    }
                                            )
                                    );
                                } else if (kind.equals("album")) {
                                    pendingIntent = new Intent(context, AlbumActivity.class);
                                    pendingIntent.putExtra("album_id", targetId);
                                    startActivity(pendingIntent);
                                } else if (kind.equals("card")) {
                                    pendingIntent = new Intent(context, VoiceCardDetailActivity.class);
                                    pendingIntent.putExtra("card_id", targetId);
                                    startActivity(pendingIntent);
                                }
                            }
                        } else {
                            AppUtils.showSneaker(PrivateChatActivity.this, getString(R.string.network_unavailable), 2131034201);
                        }
                        break;
                    // Plays a voice message: marks its stored row viewed, attaches a player
                    // listener, and plays either the cached mp3 or one downloaded into the chat
                    // folder.
                    case 2131231703:
                    case 2131231709:
                        // The stored row is found by its media XML; an empty media string skips
                        // the update.
                        if (!AppUtils.isEmpty(mediaXml)) {
                            messageMap = new HashMap<>();
                            messageMap.put("media", mediaXml);
                            messageMap.put("viewed", 1);
                            messageStore.updateRow(messageMap, "media");
                        }
                        if (audioPlayer == null) {
                            audioPlayer = new AudioPlayer(context);
                        }
                        // Setting the listener on each tap replaces the previous one, so
                        // completion handling always belongs to the last tapped bubble.
                        audioPlayer.setListener(new AudioPlayer.PlayerListener() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResume() {

                            }

                            @Override
                            public void onPause() {

                            }

                            @Override
                            public void onComplete() {
                                // On completion the animation stops, the icon gets the same still
                                // drawable getView uses for its side, the row is marked viewed in
                                // memory, and its unread dot is hidden.
                                if (frameAnim != null) {
                                    frameAnim.stop();
                                }
                                if (viewId == 2131231709) {
                                    iconView.setImageResource(2131165561);
                                } else {
                                    iconView.setImageResource(2131165558);
                                }
                                ((Map<String, Object>) messages.get(position)).put("viewed", 1);
                                layout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                            }
                        });
                        if (audioPlayer != null) {
                            if (AppUtils.isEmpty(chatDir)) {
                                prepareChatDir();
                            }
                            // The cache name is the md5 of the url key plus ".mp3", so the same
                            // url always maps to the same file and is downloaded once.
                            localAudioPath = chatDir + AppUtils.md5(AppUtils.urlKey(audioUrl)) + ".mp3";
                            File audioFile = new File(localAudioPath);
                            if (audioFile.exists()) {
                                startAudio(position, localAudioPath);
                                break;
                            }
                            // Take advantage of FileDownloader
                            BaseDownloadTask task = FileDownloader.getImpl().create(audioUrl);
                            task.setPath(localAudioPath);
                            task.setListener(new FileDownloadListener() {
                                @Override
                                protected void pending(BaseDownloadTask baseDownloadTask, int i, int i1) {

                                }

                                @Override
                                protected void progress(BaseDownloadTask baseDownloadTask, int i, int i1) {

                                }

                                @Override
                                protected void completed(BaseDownloadTask baseDownloadTask) {
                                    startAudio(position, localAudioPath);
                                }

                                @Override
                                protected void paused(BaseDownloadTask baseDownloadTask, int i, int i1) {

                                }

                                @Override
                                protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {

                                }

                                @Override
                                protected void warn(BaseDownloadTask baseDownloadTask) {

                                }
                            });
                            task.start();
                        }
                        break;
                    // Shows a small copy popup just above the tapped text; the popup is built once
                    // per listener and reused.
                    case 2131231952:
                    case 2131231957:
                        if (copyPopup == null) {
                            View copyPopupView = PrivateChatActivity.this
                                    .getLayoutInflater().inflate(
                                            2131427590, null);
                            copyPopup = new PopupWindow(copyPopupView);
                            copyPopup.setWidth(AppUtils.dpToPx(context, 98.0F));
                            copyPopup.setHeight(AppUtils.dpToPx(context, 32.0F));
                            copyPopup.setOutsideTouchable(true);
                            copyPopupView.setOnTouchListener(new PopupTouchDismissListener(copyPopup));
                            copyPopup.setOnDismissListener(new ChatPopupDismissListener(PrivateChatActivity.this));
                            copyText = (TextView) copyPopupView.findViewById(2131230824);
                            copyText.setText("复制文本");
                            copyText.setOnClickListener(this);
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) copyText.getLayoutParams();
                            layoutParams.width = AppUtils.dpToPx(context, 98.0F);
                            copyText.setLayoutParams(layoutParams);
                            TextView popupText = (TextView) copyPopupView.findViewById(2131231574);
                            popupText.setVisibility(View.GONE);
                            copyPopupView.findViewById(2131230820).setVisibility(View.GONE);
                        }
                        if (copyPopup != null && !copyPopup.isShowing()) {
                            // Offset upward by 70 dp so the popup sits over the text rather than
                            // below it.
                            copyPopup.showAsDropDown(view, 0, -AppUtils.dpToPx(context, 70.0F));
                        }
                        break;
                    // Opens the full image in OriginalPhotoActivity with type 1; a listener
                    // without an image url does nothing.
                    case 2131231953:
                    case 2131231958:
                        if (!AppUtils.isEmpty(imageUrl)) {
                            pendingIntent = new Intent(context, OriginalPhotoActivity.class);
                            pendingIntent.putExtra("type", 1);
                            pendingIntent.putExtra("url", imageUrl);
                            startActivity(pendingIntent);
                        }
                        break;
                    default:
                        break;
                }
            }

            /**
             * A new path starts fresh playback: all other voice icons get their still drawable,
             * current playback stops, this icon gets an animated drawable, and the animation
             * starts on a posted runnable. Tapping the path already in playingUrl toggles,
             * stopping if playing and otherwise replaying.
             */
            private void startAudio(int position, String localAudioPath) {
                if (AppUtils.isEmpty(playingUrl) || !playingUrl.equals(localAudioPath)) {
                    playingUrl = localAudioPath;
                    currentPlayingPosition = position;
                    // reset the icons of all other voice messages
                    for (int i = 0; i < viewList.size(); i++) {
                        ImageView viewIcon = (ImageView) viewList.get(i);
                        if (i != currentPlayingPosition && viewIcon != null) {
                            if (viewIcon.getTag().equals("right")) {
                                viewIcon.setImageResource(2131165561);
                            } else {
                                viewIcon.setImageResource(2131165558);
                            }
                        }
                    }
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                    }
                    if (viewId == 2131231709) {
                        iconView.setImageResource(2131165374);
                    } else {
                        iconView.setImageResource(2131165373);
                    }
                    audioPlayer.play(playingUrl);
                    frameAnim = (AnimationDrawable) iconView.getDrawable();
                    iconView.post(new ChatStartRunnable(frameAnim));
                } else {
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                        if (viewId == 2131231709) {
                            iconView.setImageResource(2131165561);
                        } else {
                            iconView.setImageResource(2131165558);
                        }
                    } else {
                        if (viewId == 2131231709) {
                            iconView.setImageResource(2131165374);
                        } else {
                            iconView.setImageResource(2131165373);
                        }
                        audioPlayer.play(playingUrl);
                        frameAnim = (AnimationDrawable) iconView.getDrawable();
                        iconView.post(new ChatStartRunnable(frameAnim));
                    }
                }
            }
        }
    }

    /**
     * Reports to user_chat_reply_set after the user sends something, only while neither flag is
     * set. On code 0 it stores is_send and checks for a reply; sendFlag itself is read only from
     * prefs in onCreate.
     */
    private void sendReplySet() {
        if (sendFlag == 0 && replyFlag == 0) {
            FormBody.Builder builder = User.getCurrentUser().getFormBodyBuilder();
            builder.add("uid", peerUid);
            requestBody = builder.build();
            request = new Request.Builder()
                    .url(ApiUrls.apiUrl("user_chat_reply_set"))
                    .post(requestBody)
                    .build();
            OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(
                    new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object response) {
                            String body = (String) response;
                            if (!AppUtils.isEmpty(body)) {
                                JSONResult result = JSONCommonResult.fromJsonString(body);
                                if (result != null && result.code == 0) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("is_send", 1);
                                    editor.apply();
                                    checkReplyState();
                                }

                            }
                        }

                        @Override
                        public void onReqFailed(Object response) {
                        }
                    })
            );
        }
    }

    /**
     * Shows the reply bar only while replyFlag is above 0.
     */
    private void updateReplyBar() {
        if (replyFlag > 0) {
            replyBar.setVisibility(View.VISIBLE);
        } else {
            replyBar.setVisibility(View.GONE);
        }
    }

    private ChatReply chatReply;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131230990:
                new CircleDialog.Builder()
                        .setTitle(getString(R.string.chat_menu_title))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = getResources().getColor(2131034184);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 14.0F);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                params.height = 1;
                                params.backgroundColor = getResources().getColor(2131034139);
                            }
                        })
                        .setItems(menuItems, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                // Dialog items are handled by id: 0 gives a gem, 1 sends the
                                // close, open or request command named by menuItems[1], and 2
                                // opens the feedback screen.
                                int key = (int) id;
                                switch (key) {
                                    case 0:
                                        if (!blocked) {
                                            Intent intent = new Intent(PrivateChatActivity.this, PayActivity.class);
                                            intent.putExtra("pay_type", "give_gem");
                                            intent.putExtra("pay_step", 7);
                                            intent.putExtra("pay_action", "give_gem");
                                            intent.putExtra("uid", peerUid);
                                            intent.putExtra("flag", 1);
                                            startActivity(intent);
                                        } else {
                                            AppUtils.showSneaker(PrivateChatActivity.this, "重新开启对话才可赠送宝石！", 2131034201);
                                        }
                                        break;
                                    case 1:
                                        // The menu label, not the block state, chooses the
                                        // command; a label matching none of the three falls back
                                        // to close.
                                        String bodyString = menuItems[1];
                                        String actionType;
                                        String sendBody;

                                        Long nowMilli = System.currentTimeMillis();
                                        if (nowMilli > timelineMs && nowMilli <= timelineMs + 18000) {
                                            threadId = threadCache;
                                        } else {
                                            threadId = AppUtils.generateUuid();
                                            threadCache = threadId;
                                            timelineMs = nowMilli;
                                        }

                                        if (AppUtils.isNetworkAvailable(PrivateChatActivity.this)) {
                                            sendBody = getString(R.string.chat_closed);
                                            // Close sends the closed text with action close,
                                            // reopen sends the opened text with action open, and a
                                            // request to open sends the request-sent text with
                                            // action request.
                                            if (bodyString.equals(getString(R.string.chat_close))) {
                                                sendBody = getString(R.string.chat_closed);
                                                actionType = "close";
                                            } else if (bodyString.equals(getString(R.string.chat_reopen))) {
                                                sendBody = getString(R.string.chat_opened);
                                                actionType = "open";
                                            } else if (bodyString.equals(getString(R.string.chat_request_open))) {
                                                sendBody = getString(R.string.chat_request_sent);
                                                actionType = "request";
                                            } else {
                                                actionType = "close";
                                            }
                                            // Store and memory states are cleared before the new
                                            // command is inserted, so only this command keeps
                                            // state 1, and an open command keeps none.
                                            if (xmppConnection.isAuthenticated()) {
                                                messageMap = new HashMap<>();
                                                messageMap.put("state", 0);
                                                messageStore.updateRowPair(messageMap, "from_uid", "to_uid", User.getCurrentUser().getUser_id(), peerUid);
                                                clearStates();
                                                mediaXml = "<media xmlns='http://www.chatapp.example' type='command' action='" + actionType + "'></media>";
                                                messageMap = new HashMap<>();
                                                messageMap.put("from_uid", User.getCurrentUser().getUser_id());
                                                messageMap.put("to_uid", peerUid);
                                                messageMap.put("thread", threadId);
                                                messageMap.put("body", sendBody);
                                                messageMap.put("media", mediaXml);
                                                messageMap.put("timeline", nowMilli);
                                                if (!actionType.equals("open")) {
                                                    messageMap.put("state", 1);
                                                }
                                                messageStore.insertRow(messageMap);
                                                messages.add(messageMap);
                                                viewList.add(null);
                                                msgExtension = new MsgExtension();
                                                msgExtension.media = mediaXml;
                                                xmppConnection.sendMessage(peerUid, sendBody, threadId, msgExtension);

                                                contactManager.editContact(PrivateChatActivity.this, peerUid, sendBody, nowMilli, "send");
                                                sendReplySet();
                                            }
                                            // Open unblocks through blockUser(0); close blocks
                                            // through blockUser(1); both close and request hide
                                            // the input bar at once without waiting for the
                                            // server.
                                            if (actionType.equals("open")) {
                                                blockUser(0);
                                            } else {
                                                if (actionType.equals("close")) {
                                                    blockUser(1);
                                                }
                                                bottomBar.setVisibility(View.GONE);
                                            }

                                            inputEdit.setText("");
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            AppUtils.showSneaker(PrivateChatActivity.this, getString(R.string.network_unavailable), 2131034201);
                                        }
                                        break;
                                    // Opens InteractionActivity with type 4, step 7 and the peer's
                                    // uid.
                                    case 2:
                                        pendingIntent = new Intent(PrivateChatActivity.this, InteractionActivity.class);
                                        pendingIntent.putExtra("type", 4);
                                        pendingIntent.putExtra("step", 7);
                                        pendingIntent.putExtra("user_id", peerUid);
                                        startActivity(pendingIntent);
                                        break;
                                }
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = getResources().getColor(2131034271);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 18.0F);
                            }
                        })
                        .setNegative(getString(R.string.cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = getResources().getColor(2131034271);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 18.0F);
                            }
                        })
                        .show(getSupportFragmentManager());
                break;
            case 2131231858:
                AppUtils.hideKeyboard(this, inputEdit);
                String[] imageModes = new String[] {
                        getString(R.string.album), getString(R.string.take_photo)
                };
                new CircleDialog.Builder()
                        .setTitle(getString(R.string.send_image))
                        .configTitle(new ConfigTitle() {
                            @Override
                            public void onConfig(TitleParams params) {
                                params.textColor = getResources().getColor(2131034184);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 14.0F);
                            }
                        })
                        .setSubTitle("")
                        .configSubTitle(new ConfigSubTitle() {
                            @Override
                            public void onConfig(SubTitleParams params) {
                                params.height = 1;
                                params.backgroundColor = getResources().getColor(2131034139);
                            }
                        })
                        .setItems(imageModes, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Album needs storage write permission (request code 2) and camera
                                // needs camera plus storage (code 1); onRequestPermissionsResult
                                // continues the chosen path after a grant.
                                switch ((int) id) {
                                    case 0:
                                        if (AppUtils.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PrivateChatActivity.this)) {
                                            ActivityCompat.requestPermissions(PrivateChatActivity.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                        } else {
                                            openPhotoPicker();
                                        }
                                        break;
                                    case 1:
                                        if (AppUtils.lacksPermission(Manifest.permission.CAMERA, PrivateChatActivity.this)) {
                                            ActivityCompat.requestPermissions(PrivateChatActivity.this,
                                                    new String[]{
                                                            Manifest.permission.CAMERA,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    }, 1);
                                        } else {
                                            openCamera();
                                        }
                                        break;
                                }
                            }
                        })
                        .configItems(new ConfigItems() {
                            @Override
                            public void onConfig(ItemsParams params) {
                                params.textColor = getResources().getColor(2131034271);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 18.0F);
                            }
                        })
                        .setNegative(getString(R.string.cancel), null)
                        .configNegative(new ConfigButton() {
                            @Override
                            public void onConfig(ButtonParams params) {
                                params.textColor = getResources().getColor(2131034271);
                                params.textSize = AppUtils.spToPx(PrivateChatActivity.this, 18.0F);
                            }
                        })
                        .show(getSupportFragmentManager());
                break;
            // Sends the typed text as a plain message without media; in voice input mode the body
            // stays empty and nothing is sent.
            case 2131231759:
                String sendBody = "";
                if (inputMode == 0) {
                    sendBody = inputEdit.getText().toString();
                }
                // messages sent within 18 seconds share one thread
                Long nowMilli = System.currentTimeMillis();
                // With timelineMs at 1,000,000, a send at 1,010,000 reuses threadCache; one at
                // 1,020,000 starts a new thread and moves timelineMs there. A first send while
                // timelineMs is 0 always starts a new thread.
                if (nowMilli > timelineMs && nowMilli <= timelineMs + 18000) {
                    threadId = threadCache;
                } else {
                    threadId = AppUtils.generateUuid();
                    threadCache = threadId;
                    timelineMs = nowMilli;
                }
                if (AppUtils.isNetworkAvailable(this)) {
                    if (!AppUtils.isEmpty(sendBody)) {
                        // A held-back voice card referer goes out first, keeping its own thread
                        // and timestamp, so the peer sees it before the text.
                        if (pendingSend != null && pendingSend.size() == 4) {
                            messageMap = new HashMap<>();
                            messageMap.put("from_uid", User.getCurrentUser().getUser_id());
                            messageMap.put("to_uid", peerUid);
                            messageMap.put("thread", pendingSend.get(1).toString());
                            messageMap.put("body", pendingSend.get(0).toString());
                            messageMap.put("media", ((MsgExtension) pendingSend.get(2)).media);
                            messageMap.put("timeline", (Long) pendingSend.get(3));
                            messageStore.insertRow(messageMap);

                            xmppConnection.sendMessage(peerUid, pendingSend.get(0).toString(), pendingSend.get(1).toString(), (MsgExtension) pendingSend.get(2));
                            contactManager.editContact(PrivateChatActivity.this, peerUid, pendingSend.get(0).toString(), (Long) pendingSend.get(3), "send");
                            pendingSend.clear();
                        }

                        // Without authentication the text is neither stored nor sent, but the box
                        // is still cleared below.
                        if (xmppConnection.isAuthenticated()) {
                            messageMap = new HashMap<>();
                            messageMap.put("from_uid", User.getCurrentUser().getUser_id());
                            messageMap.put("to_uid", peerUid);
                            messageMap.put("thread", threadId);
                            messageMap.put("body", sendBody);
                            messageMap.put("timeline", nowMilli);
                            messageStore.insertRow(messageMap);
                            messages.add(messageMap);viewList.add(null);

                            // send message now
                            xmppConnection.sendMessage(peerUid, sendBody, threadId, null);
                            contactManager.editContact(PrivateChatActivity.this, peerUid, sendBody, nowMilli, "send");
                            sendReplySet();
                        }
                        inputEdit.setText("");
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    AppUtils.showSneaker(PrivateChatActivity.this, getString(R.string.network_unavailable), 2131034201);
                }
                break;
            // Records the peer's unread state through ContactManager, then finishes after 100 ms.
            case 2131231498:
                ContactManager.getInstance().editUnRead(this, peerUid);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
                break;
            // Toggles between the text box and the hold-to-talk label and swaps the mode button
            // image.
            case 2131231666:
                if (inputMode == 0) {
                    inputMode = 1;
                    modeButton.setImageResource(2131165684);
                    holdToTalkView.setVisibility(View.VISIBLE);
                    inputEdit.setVisibility(View.GONE);
                } else {
                    inputMode = 0;
                    modeButton.setImageResource(2131165685);
                    holdToTalkView.setVisibility(View.GONE);
                    inputEdit.setVisibility(View.VISIBLE);
                }
                break;
            // The expired-tutor footer opens renewal payment with the service end date, price and
            // the peer's nickname and uid.
            case 2131231216:
                if (teacherService != null && Integer.parseInt(teacherService.is_teacher) > 0) {
                    UserTeacher teacher = new UserTeacher();
                    teacher.end_date = teacherService.end_date;
                    teacher.service_price = teacherService.service_price;
                    teacher.nickname = peerNickname;
                    teacher.uid = peerUid;
                    pendingIntent = new Intent(this, PayActivity.class);
                    pendingIntent.putExtra("pay_step", 6);
                    pendingIntent.putExtra("pay_type", "teacher_renew");
                    pendingIntent.putExtra("data", teacher);
                    startActivity(pendingIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the camera app to write into photoDir/1.png through a FileProvider uri with read and
     * write grants; onActivityResult reads that same file. Without mounted storage it shows a
     * toast.
     */
    private void openCamera() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File photoDir = new File(AppConfig2.photoDir);
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            File photoFile = new File(photoDir, "1.png");
            Uri photoUri = FileProvider.getUriForFile(this, "com.zalnera.waiyutu.activity.fileprovider", photoFile);
            Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intentFromCapture, cameraRequest);
        } else {
            AppUtils.showToast(this, "未找到SD卡", 0);
        }
    }

    /**
     * Posts user_chat_block with flag 1 to close the chat or 0 to reopen it; only on success does
     * it update blocked and blockedUid and call refreshView(0). A failed request leaves the state
     * unchanged.
     */
    private void blockUser(final int flag) {
        FormBody.Builder builder = User.getCurrentUser().getFormBodyBuilder();
        builder.add("block_uid", peerUid);
        builder.add("flag", String.valueOf(flag));
        requestBody = builder.build();
        request = new Request.Builder()
                .url(ApiUrls.apiUrl("user_chat_block"))
                .post(requestBody)
                .build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(
                new RequestCallback() {
                    @Override
                    public void onReqSuccess(Object response) {
                        // Closing records the peer as blockedUid, so refreshView then labels the
                        // menu entry as reopen.
                        if (flag == 0) {
                            blocked = false;
                        } else {
                            blocked = true;
                            blockedUid = peerUid;
                        }
                        refreshView(0);
                    }

                    @Override
                    public void onReqFailed(Object response) {
                    }
                }));
    }
}
