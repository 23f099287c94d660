/*
 * Robolectric tests that drive the app's private chat, message tab, notification list and
 * teacher-service lock against the local chat and HTTP servers that AppRun provides. Most tests
 * call signedIn, which connects a separate XmppPeer as the teacher and waits until the app's
 * XmppConnection singleton is authenticated. The peer then sends messages into the app and
 * collects in its received list what the app sends back. Views are located by visible text through
 * the recursive find helper, and asynchronous results are awaited by polling with AppRun.until.
 * tearDown drains outstanding HTTP calls and main-looper work, closes both XMPP ends, and empties
 * the server collections the tests fill, because the server object and the singletons outlive each
 * test.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnera.stub.Chat;
import com.zalnera.stub.Store;
import com.zalnera.stub.StubServer;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.InteractionActivity;
import com.zalnera.waiyutu.activity.NotificationActivity;
import com.zalnera.waiyutu.activity.PayActivity;
import com.zalnera.waiyutu.activity.PrivateChatActivity;
import com.zalnera.waiyutu.model.ContactManager;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zalnera.waiyutu.xmpp.XmppConnection;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import cn.zalnera.AppConfig2;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Set only by signedIn. Tests that never sign in leave it null, which is why tearDown checks
     * it before closing.
     */
    private XmppPeer teacher;

    @After
    public void tearDown() {
        // A reply that lands after the test would reach its screens once Robolectric has reset them.
        AppRun.until(() -> OKHttpClientFactory.getAsyncHttpClient().dispatcher().runningCallsCount() == 0);
        // Runs the callbacks those finished calls posted to the main thread while the activities
        // still exist.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (teacher != null) teacher.close();
        // The singleton connection survives between tests, so closing it here keeps the next test
        // from reusing an authenticated session.
        XmppConnection.getInstance().closeConnection();
        ContactManager.getInstance().close();
        // The server is shared by every test in the run. The block, reply and teacher-service
        // entries that tests add are removed so that they cannot change what a later test sees.
        AppRun.server().chat().blocks.clear();
        AppRun.server().chat().replies.clear();
        AppRun.server().store().teacherServices.clear();
        // Removes the fake microphone the voice test installs.
        ShadowAudioRecord.clearSource();
    }

    /** Signs in, opens HomeActivity and connects the teacher's own XMPP client. */
    private HomeActivity signedIn() throws Exception {
        // The chat servers are started before either XMPP client is created.
        AppRun.chatServers();
        // The teacher's own client is connected before HomeActivity opens.
        teacher = new XmppPeer(Chat.TEACHER_ID, Chat.TEACHER_TOKEN);
        HomeActivity home = AppRun.home();
        // The app connects asynchronously. Returning only once it is authenticated means later
        // sends do not take the not-signed-in path that the first test exercises.
        AppRun.until(() -> XmppConnection.getInstance().isAuthenticated());
        return home;
    }

    /**
     * Depth-first search returning the first TextView, the root included, whose text contains the
     * given substring. EditText counts too, because it is a TextView. A null result is what the
     * until-conditions read as "not shown yet".
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Robolectric only records the intents an activity starts, so the chat screen is built from
     * the recorded intent and taken through setup here, after checking that it targets
     * PrivateChatActivity.
     */
    private static PrivateChatActivity chatFrom(Intent started) {
        assertEquals(PrivateChatActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PrivateChatActivity.class, started).setup().get();
    }

    /** Before the chat has signed in a message is not sent, and does no harm; any network, mobile too, lets it reconnect. */
    @Test
    public void aMessageBeforeSignInIsNotSentAndAnyNetworkCountsForReconnecting() {
        // signedIn is not called, so the connection is not authenticated. The test passes as long
        // as sendMessage returns without throwing.
        XmppConnection.getInstance().sendMessage(Chat.TEACHER_ID, "hello", "t1", null);
        // Robolectric's default network state must be reported as something other than
        // NETWORN_NONE.
        assertNotEquals(XmppConnection.NETWORN_NONE, XmppConnection.getNetworkState(RuntimeEnvironment.getApplication()));
    }

    /** The teacher writes; the message tab lists the contact with one unread; the chat shows it; a reply reaches the teacher. */
    @Test
    public void messageTabListsTheContactAndTheChatSendsAndReceivesText() throws Exception {
        HomeActivity home = signedIn();
        ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildAt(3).performClick();
        // The tab at index 3 is the message tab. Its content is searched from home_content.
        View root = home.findViewById(R.id.home_content);
        teacher.send(StubServer.DEMO_USER_ID, "你好，今天练习什么？", null);
        AppRun.until(() -> find(root, "Lily老师") != null);
        // The name label's parent is the contact row, whose unread_count should read 1 after a
        // single incoming message.
        View row = (View) find(root, "Lily老师").getParent();
        assertEquals("1", ((TextView) row.findViewById(R.id.unread_count)).getText().toString());
        row.performClick();
        // Clicking the row starts the chat through an intent, which chatFrom turns into a running
        // screen.
        PrivateChatActivity chat = chatFrom(shadowOf(home).getNextStartedActivity());
        View chatRoot = chat.getWindow().getDecorView();
        AppRun.until(() -> find(chatRoot, "你好，今天练习什么？") != null);
        assertEquals("Lily老师", ((TextView) chat.findViewById(R.id.title_text)).getText().toString());

        ((EditText) chat.findViewById(R.id.chat_input)).setText("练习口语");
        // Once the input has text, the send button is expected to be visible before it is clicked.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_send).getVisibility());
        chat.findViewById(R.id.chat_send).performClick();
        AppRun.until(() -> !teacher.received.isEmpty());
        assertEquals("练习口语", teacher.received.get(0).getBody());
        // A helper on the message schema of the same database reads the stored history. The
        // asserts below expect both directions of the conversation, oldest first: the teacher's
        // message, then the reply.
        StudyDatabaseHelper history = new StudyDatabaseHelper(chat, AppConfig2.userDbName, null, 1, AppConfig2.messageSchema());
        java.util.Map<String, Object> pair = new java.util.HashMap<>();
        pair.put("from_uid", StubServer.DEMO_USER_ID);
        pair.put("to_uid", Chat.TEACHER_ID);
        java.util.List<java.util.Map<String, Object>> rows = history.queryConversation(pair, "from_uid", "to_uid", "timeline", "asc", "");
        assertEquals("你好，今天练习什么？", rows.get(0).get("body"));
        assertEquals("练习口语", rows.get(1).get("body"));

        // Extra field pairs turn this into an image message. After it arrives the history should
        // hold three rows, the newest with media naming a.png.
        teacher.send(StubServer.DEMO_USER_ID, "[图片]", "image", "url", "http://127.0.0.1/a.png", "thumb", "", "scale", "1.0");
        AppRun.until(() -> history.queryConversation(pair, "from_uid", "to_uid", "timeline", "asc", "").size() == 3);
        assertTrue(String.valueOf(history.queryConversation(pair, "from_uid", "to_uid", "timeline", "asc", "").get(2).get("media")).contains("a.png"));
        // The input field is expected to be empty again after a successful send.
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
    }

    /** Opening a chat from a course sentence sends the course card; an image picked meanwhile is uploaded and sent. */
    @Test
    public void courseCardAndImageReachTheTeacher() throws Exception {
        signedIn();
        // A 40 by 20 PNG is written and queued in pendingUploads before the chat opens. The 0.5
        // expected in the image's media matches its height over width, 20 / 40.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        AppConfig2.pendingUploads.add(png.getPath());
        com.zalnera.waiyutu.model.CourseDetails course = new com.zalnera.waiyutu.model.CourseDetails();
        course.course_id = "1";
        course.name = "Everyday English";
        course.name_alias = "日常英语口语";
        // from 1 with a CourseDetails and sentence_content is the entry used from a course
        // sentence. The chat should send the course card along with the queued image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("from", 1).putExtra("user_id", Chat.TEACHER_ID).putExtra("nickname", "Lily老师")
                .putExtra("avatar", "").putExtra("data", course).putExtra("sentence_content", "Nice to meet you.");
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        // Card and image may arrive in either order, so the loop classifies them by their media
        // content instead of by position.
        AppRun.until(() -> teacher.received.size() >= 2);
        String card = null, image = null;
        for (Message m : teacher.received) {
            String media = XmppPeer.media(m);
            if (media.contains("referer")) card = media;
            if (media.contains("image")) image = media;
        }
        // Either quote style is accepted for the kind attribute, since both are valid XML.
        assertTrue(card, card.contains("kind=\"sentence\"") || card.contains("kind='sentence'"));
        assertTrue(card, card.contains("Nice to meet you.") && card.contains(">1</courseid>"));
        assertTrue(image, image.contains("/im/files/") && image.contains("0.5"));
        // Once uploaded, the picked image is expected to be removed from the queue.
        assertTrue(AppConfig2.pendingUploads.isEmpty());
        View chatRoot = chat.getWindow().getDecorView();
        AppRun.until(() -> find(chatRoot, "Nice to meet you.") != null);
    }

    /** Holding the talk button records the microphone; on release the voice is encoded, uploaded and sent with its length. */
    @Test
    public void voiceMessageIsRecordedUploadedAndSent() throws Exception {
        signedIn();
        // Granting RECORD_AUDIO lets the hold-to-talk button record instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The microphone hears a 440 Hz tone (16 kHz, 16 bit mono).
        int[] sample = {0};
        // The source writes each 16-bit sample little-endian: low byte first, then the high byte
        // from v >> 8. The amplitude is 8000 out of a possible 32767.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The counter lives in a one-element array so the anonymous class can advance it
                // across reads, which keeps the sine wave continuous from one buffer to the next.
                // An odd trailing byte is left unwritten.
                for (int i = 0; i + 1 < size; i += 2, sample[0]++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample[0] / 16000.0));
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    // Sleeps for the real-time length of the data, at 16000 samples × 2 bytes =
                    // 32000 bytes per second. For example, 3200 bytes sleeps 100 ms, so recording
                    // advances at a microphone's pace.
                    Thread.sleep(size * 1000L / 32000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("from", 2).putExtra("user_id", Chat.TEACHER_ID).putExtra("nickname", "Lily老师").putExtra("avatar", "");
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        // chat_mode switches the bottom bar from text input to the hold-to-talk button.
        chat.findViewById(R.id.chat_mode).performClick();
        View talk = chat.findViewById(R.id.chat_hold_to_talk);
        assertEquals(View.VISIBLE, talk.getVisibility());
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. The press
        // starts at time 0.
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("松开 发送", ((TextView) talk).getText().toString());
        // The real sleep lets the recording thread read audio. idleFor then moves the main
        // looper's clock three seconds forward, matching the release event's eventTime of 3000 ms
        // and the duration of 3 expected in the sent message and the upload.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        talk.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 3000, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        AppRun.until(() -> !teacher.received.isEmpty());
        String media = XmppPeer.media(teacher.received.get(0));
        assertTrue(media, media.contains("audio") && media.contains("/im/files/") && media.contains("duration='3'"));
        assertEquals("3", AppRun.server().chat().uploads.get(0).get("duration"));
        // LAME fills the frames of silence mostly with its padding byte 0x55; the tone's frames are data.
        byte[] mp3 = AppRun.server().chat().files.values().iterator().next();
        int padding = 0;
        for (byte b : mp3) if (b == 0x55) padding++;
        assertTrue(mp3.length + " bytes, " + padding + " padding", mp3.length > 2000 && padding < mp3.length / 2);
    }

    /** The image button's 拍照 asks the camera for a photo in the chat's photo folder, through the app's FileProvider. */
    @Test
    public void takingAPhotoAsksTheCameraForItsFile() throws Exception {
        signedIn();
        // Both permissions are granted up front so that choosing 拍照 goes straight to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is reported as mounted, so a path on external storage can be used for the photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device's external storage stays where it is; Robolectric gives each test a new one.
        AppConfig2.photoDir = Environment.getExternalStorageDirectory().getPath() + "/waiyutu/photo/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("from", 2).putExtra("user_id", Chat.TEACHER_ID).putExtra("nickname", "Lily老师").putExtra("avatar", "");
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        chat.findViewById(R.id.chat_pick_image).performClick();
        AppRun.until(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog's item is found by its text. Its parent ListView is clicked at the item's own
        // position, as a tap would do.
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照");
        ListView items = (ListView) item.getParent();
        items.performItemClick(item, items.getPositionForView(item), 0);
        // The camera is started for a result, so it is read from the for-result record, not from
        // getNextStartedActivity.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output Uri is expected to go through the FileProvider authority under its photo
        // path, with file name 1.png.
        assertEquals("content://com.zalnera.waiyutu.activity.fileprovider/photo/1.png",
                String.valueOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
    }

    /** A teacher's chat is locked with the renew footer until the user has days of that teacher's service; a paid renewal gives them. */
    @Test
    public void aTeacherChatOpensWithDaysOfTheTeachersService() throws Exception {
        signedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("from", 2).putExtra("user_id", Chat.TEACHER_ID).putExtra("nickname", "Lily老师").putExtra("avatar", "");
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        // While the user has no days of this teacher's service, the renew footer is shown and the
        // bottom input bar is hidden.
        AppRun.until(() -> find(chat.getWindow().getDecorView(), "点击立即续费") != null);
        assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_bar).getVisibility());

        chat.findViewById(R.id.footer_text).performClick();
        // Clicking the footer opens PayActivity. Its first payment option creates an order on the
        // server.
        PayActivity pay = (PayActivity) CourseRun.next(chat);
        ((LinearLayout) pay.findViewById(R.id.pay_options)).getChildAt(0).performClick();
        Store store = AppRun.server().store();
        // The server's threads change the store concurrently, so it is read under its own lock,
        // here and below.
        AppRun.until(() -> {
            synchronized (store) {
                return store.orders.values().stream().anyMatch(o -> Chat.TEACHER_ID.equals(o.get("tid")));
            }
        });
        // Unpaid, the chat stays locked; the test reports the payment as WeChat Pay's notice would.
        PrivateChatActivity unpaid = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        AppRun.until(() -> find(unpaid.getWindow().getDecorView(), "点击立即续费") != null);
        String order;
        synchronized (store) {
            order = (String) store.orders.values().stream().filter(o -> Chat.TEACHER_ID.equals(o.get("tid"))).findFirst().get().get("order_no");
        }
        // The server's _test/pay_notify route marks the order paid. execute is synchronous, and
        // close releases the response.
        new OkHttpClient().newCall(new Request.Builder().url(AppRun.server().rootUrl() + "_test/pay_notify?order_no=" + order).build()).execute().close();
        // A paid renewal is expected to leave about a year of service, and either 365 or 366 days
        // is accepted.
        assertTrue(java.util.Set.of(365L, 366L).contains(Store.daysLeft(store.teacherService(StubServer.DEMO_USER_ID, Chat.TEACHER_ID))));

        // Counting teacher_check calls beforehand lets the wait detect the call made by the new
        // screen, not one made earlier by the locked screens.
        long checks = AppRun.server().calls().stream().filter("api/v1/teacher_check"::equals).count();
        PrivateChatActivity paid = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        // Its teacher_check answered and handed to the screen.
        AppRun.until(() -> AppRun.server().calls().stream().filter("api/v1/teacher_check"::equals).count() > checks
                && OKHttpClientFactory.getAsyncHttpClient().dispatcher().runningCallsCount() == 0);
        // Delivers the answered check to the screen before its views are asserted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, paid.findViewById(R.id.chat_bottom_bar).getVisibility());
        assertEquals(null, find(paid.getWindow().getDecorView(), "点击立即续费"));
    }

    /** The chat menu's feedback opens InteractionActivity; a report is sent, closes the chat and tells the teacher. */
    @Test
    public void reportFromTheChatMenuClosesTheChat() throws Exception {
        signedIn();
        // The server's reply list and the per-pair preferences are seeded before the chat opens,
        // so that chat_reply_bar can become visible. commit writes synchronously, so the value is
        // stored before the activity reads it.
        AppRun.server().chat().replies.add(Chat.TEACHER_ID + "|" + StubServer.DEMO_USER_ID);
        RuntimeEnvironment.getApplication().getSharedPreferences(StubServer.DEMO_USER_ID + "_" + Chat.TEACHER_ID + "_card_info_save", 0)
                .edit().putInt("is_reply", 1).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("from", 2).putExtra("user_id", Chat.TEACHER_ID).putExtra("nickname", "Lily老师").putExtra("avatar", "");
        PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        AppRun.until(() -> chat.findViewById(R.id.chat_reply_bar).getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.chat_reply_bar).performClick();
        AppRun.until(() -> ShadowDialog.getLatestDialog() != null);
        // 问题反馈 is picked from the menu that the reply bar opens. The item is clicked through its
        // ListView like a tap.
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "问题反馈");
        android.widget.ListView items = (android.widget.ListView) item.getParent();
        items.performItemClick(item, items.getPositionForView(item), 0);
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertEquals(InteractionActivity.class.getName(), started.getComponent().getClassName());
        InteractionActivity interaction = Robolectric.buildActivity(InteractionActivity.class, started).setup().get();
        View root = interaction.getWindow().getDecorView();
        find(root, "对方发送广告").performClick();
        AppRun.until(() -> find(root, "已收到你的举报") != null);
        // The reason chosen on InteractionActivity is expected to reach the server's feedback
        // store as sub_type "2".
        assertEquals("2", AppRun.server().store().feedback.get(0).get("sub_type"));
        // The block is expected with the reporting user first, the reverse of the order used in
        // the replies entry above. The teacher must also receive a message.
        AppRun.until(() -> AppRun.server().chat().blocks.contains(StubServer.DEMO_USER_ID + "|" + Chat.TEACHER_ID)
                && !teacher.received.isEmpty());
        assertTrue(XmppPeer.media(teacher.received.get(0)).contains("report"));
        // The original chat's bottom bar is hidden after the report.
        assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_bar).getVisibility());
    }

    /** A user banned from private chat sees the notice and no input bar. */
    @Test
    public void bannedUserSeesTheNoticeAndNoInput() throws Exception {
        // block_end is set on the server profile before signing in, so the banned state is present
        // when the app loads the user.
        AppRun.server().store().users.get(StubServer.DEMO_USER_ID).profile.put("block_end", "2099-12-31");
        try {
            signedIn();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                    .putExtra("from", 2).putExtra("user_id", Chat.TEACHER_ID).putExtra("nickname", "Lily老师");
            PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
            View root = chat.getWindow().getDecorView();
            AppRun.until(() -> find(root, "你的私聊功能被禁止到2099-12-31") != null);
            assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_bar).getVisibility());
        } finally {
            // The store is shared and tearDown does not reset profiles, so the ban is removed even
            // when the test fails.
            AppRun.server().store().users.get(StubServer.DEMO_USER_ID).profile.remove("block_end");
        }
    }

    /** The message tab's notification row opens NotificationActivity, which lists the user's notifications. */
    @Test
    public void notificationRowOpensTheNotifications() throws Exception {
        // Only the home screen is needed. No XMPP sign-in is done here.
        HomeActivity home = AppRun.home();
        ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildAt(3).performClick();
        // Lets the tab switch finish before the notification row is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        home.findViewById(R.id.notification).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
        NotificationActivity notes = Robolectric.buildActivity(NotificationActivity.class, started).setup().get();
        // The pull-to-refresh widget wraps a ListView. getRefreshableView returns that inner list,
        // whose adapter holds the rows.
        ListView list = ((com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView) notes.findViewById(R.id.listview)).getRefreshableView();
        AppRun.until(() -> list.getAdapter().getCount() > 0);
        // The first row is built directly from the adapter, without depending on the ListView
        // having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(find(row, "欢迎来到外语兔！") != null);
    }
}
