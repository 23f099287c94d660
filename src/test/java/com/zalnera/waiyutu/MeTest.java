/*
 * Drives the "my" tab, and the screens it or SettingActivity opens, against the stub server's
 * Store. signedInHome creates the account, saves its token and a high accepted agreement version,
 * and lets MainActivity hand over to HomeActivity. The helpers open the tab, click rows by adapter
 * row, build the next started activity after checking its class, and read the server-side profile
 * under the store's lock. Each test then compares what the screens show with what the store holds.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.stub.StubServer;
import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.CloseAccountActivity;
import com.zalnera.waiyutu.activity.FeedbackActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.InviteFriendsActivity;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.activity.MsgNotiSettingActivity;
import com.zalnera.waiyutu.activity.OriginalPhotoActivity;
import com.zalnera.waiyutu.activity.SelectPhotoActivity;
import com.zalnera.waiyutu.activity.SettingActivity;
import com.zalnera.waiyutu.activity.UserPhotoActivity;
import com.zalnera.waiyutu.activity.UserProfileActivity;
import com.zalnera.waiyutu.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

/** The "my" tab and the screens it reaches, each from the start with a signed-in user of its own. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * JUnit 4 builds a new instance for each test method, so this initialiser runs again before
     * every test.
     */
    private final StubServer server = AppRun.server();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by signedInHome; tests read it only after that call.
     */
    private Store.User user;

    /** A new account on the server with a saved session: MainActivity signs it in and opens HomeActivity. */
    private HomeActivity signedInHome() {
        String token;
        synchronized (server.store()) {
            // The phone is "139" plus 10000000 + nextInt(89999999), which lies in
            // 10000000..99999998, so it always has eight more digits (e.g. 13912345678).
            user = server.store().newUser("139" + (10000000 + new Random().nextInt(89999999)), "123456", "小兔");
            token = server.store().issueToken(user);
        }
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", user.id).putString("access_token", token).commit();
        // The agreement is marked as shown and accepted at version 99, so the agreement popup does
        // not hold up the automatic sign-in.
        app.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit()
                .putBoolean("showed_argeement", true).putInt("agreement_version", 99).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The application's shadow is watched rather than an activity's, because MainActivity is
        // not kept here; peek leaves the intent for the next line.
        AppRun.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        // HomeActivity is built with the exact intent MainActivity sent, so any extras it carries
        // are kept.
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private ListView myTab(HomeActivity home) {
        ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildAt(4).performClick();
        // Waits for my_listview to appear, because it is looked up only after the tab switch has
        // run.
        AppRun.until(() -> home.findViewById(R.id.my_listview) != null);
        // Returns the inner ListView; tests reach the pull-to-refresh wrapper again through
        // getParent().
        return ((PullToRefreshListView) home.findViewById(R.id.my_listview)).getRefreshableView();
    }

    /** Clicks a row of MyFragment's or SettingActivity's list (the row number the adapter gives). */
    private static void clickRow(ListView list, int row) {
        // Header views come before adapter rows; for example, with one header, row 5 becomes list
        // position 6.
        int position = row + list.getHeaderViewsCount();
        // A null view is passed, so the click listener gets only the position and id.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** Builds the activity the app started last, checking its class. */
    private <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // The class name is checked before building, so a wrong screen fails with this assertion
        // rather than a cast error later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Reads the server-side profile under the same store lock the other store accesses here take.
     */
    private Object profile(String key) {
        synchronized (server.store()) {
            return user.profile.get(key);
        }
    }

    private static File png(String name) throws Exception {
        // Written under the cache dir's dcim folder; mkdirs creates that folder on first use, and
        // an existing file is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the fixed bytes decoded from the embedded Base64 text (flag 0, the default
            // decoding).
            out.write(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0));
        }
        return file;
    }

    @Test
    public void myTabShowsTheUserAndRefreshesFromTheServer() {
        ListView list = myTab(signedInHome());
        TextView name = list.findViewById(R.id.myName);
        TextView gems = list.findViewById(R.id.my_gems);
        assertEquals("小兔", name.getText().toString());
        assertEquals("0", gems.getText().toString());
        synchronized (server.store()) {
            // Only the server profile changes here; the tab shows 60 only after the forced refresh
            // loads it again.
            user.profile.put("gems", 60);
        }
        ((PullToRefreshListView) list.getParent()).setRefreshing(true);
        AppRun.until(() -> gems.getText().toString().equals("60"));
    }

    @Test
    public void theProfileRenamesTheUserOnTheServerAndTheTab() {
        ListView list = myTab(signedInHome());
        list.findViewById(R.id.myAvatar).performClick();
        UserProfileActivity profile = next(UserProfileActivity.class).get();
        EditText nickname = profile.findViewById(R.id.user_profile_nickname);
        assertEquals("小兔", nickname.getText().toString());
        // A nickname of only spaces must produce the empty-name error instead of being sent.
        nickname.setText("  ");
        profile.findViewById(R.id.user_profile_submit).performClick();
        assertEquals(profile.getString(R.string.user_profile_nickname_empty),
                ((TextView) profile.findViewById(R.id.user_profile_error)).getText().toString());
        nickname.setText("大兔");
        profile.findViewById(R.id.user_profile_submit).performClick();
        TextView name = list.findViewById(R.id.myName);
        // The tab's name label, still held from before, must change once the rename succeeds.
        AppRun.until(() -> name.getText().toString().equals("大兔"));
        assertEquals("大兔", profile("nickname"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aPickedImageIsUploadedToThePhotosAndShown() throws Exception {
        File picked = png("picked.png");
        // Registers MediaStub under the "media" authority before any query; its static path is set
        // next and read on each query.
        Robolectric.setupContentProvider(MediaStub.class, "media");
        MediaStub.path = picked.getAbsolutePath();
        // Storage permission is granted up front, so the avatar click can go on to the photo
        // screens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        myTab(signedInHome()).findViewById(R.id.myAvatar).performClick();
        UserProfileActivity profile = next(UserProfileActivity.class).get();
        profile.findViewById(R.id.user_profile_avatar).performClick();
        ActivityController<UserPhotoActivity> photos = next(UserPhotoActivity.class);
        RecyclerView grid = photos.get().findViewById(R.id.recycler_view);
        // An adapter on the grid shows that the photo list has been set up before the add button
        // is used.
        AppRun.until(() -> grid.getAdapter() != null);

        photos.get().findViewById(R.id.action_button).performClick();
        SelectPhotoActivity select = next(SelectPhotoActivity.class).get();
        GridView images = select.findViewById(R.id.select_photo_grid);
        // Exactly one image is expected, because MediaStub returns a single row.
        AppRun.until(() -> images.getAdapter().getCount() == 1);
        images.performItemClick(null, 0, 0);
        select.findViewById(R.id.select_photo_done).performClick();
        assertTrue(select.isFinishing());
        // Pausing and resuming the photo screen re-runs its resume step; the test expects the
        // uploaded photo to appear after that.
        photos.pause().resume();
        AppRun.until(() -> grid.getAdapter().getItemCount() == 1);
        synchronized (server.store()) {
            assertEquals(1, user.photos.size());
        }

        // Measure and layout create the view holders; without them
        // findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        OriginalPhotoActivity viewer = next(OriginalPhotoActivity.class).get();
        View page = ((ViewGroup) viewer.findViewById(R.id.viewpager)).getChildAt(0);
        // The indicator reads "1 / 1" because the user has exactly one photo.
        assertEquals("1 / 1", ((TextView) page.findViewById(R.id.page_indicator)).getText().toString());
        AppRun.until(() -> page.findViewById(R.id.photoView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPhotoBecomesTheAvatar() throws Exception {
        signedInHome();
        File crop = png("crop.png");
        synchronized (server.store()) {
            // Puts the crop file's bytes in the store as face.png and adds a photo whose URL
            // points to it under the server's files path.
            server.store().files.put("face.png", new StubServer.Upload("face.png", "image/png",
                    java.nio.file.Files.readAllBytes(crop.toPath())));
            server.store().addPhoto(user, server.rootUrl() + "files/face.png");
        }
        UserPhotoActivity photos = Robolectric.buildActivity(UserPhotoActivity.class).setup().get();
        RecyclerView grid = photos.findViewById(R.id.recycler_view);
        AppRun.until(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        OriginalPhotoActivity viewer = next(OriginalPhotoActivity.class).get();
        ((ViewGroup) viewer.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.save).performClick();
        // The one-element array lets the lambda keep its result. Each poll takes the next started
        // intent and drops any whose action is not the crop one.
        Intent[] cropRequest = new Intent[1];
        AppRun.until(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && "com.android.camera.action.CROP".equals(started.getAction())) cropRequest[0] = started;
            return cropRequest[0] != null;
        });
        // The viewer receives the crop result with a file URI of crop.png, as if the crop screen
        // had returned it.
        shadowOf(viewer).receiveResult(cropRequest[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(crop)));
        // The first wait checks that a new avatar was uploaded to the server; the second checks
        // that the local current user picked up the same URL.
        AppRun.until(() -> String.valueOf(profile("avatar")).startsWith(server.rootUrl() + "files/"));
        AppRun.until(() -> String.valueOf(profile("avatar")).equals(User.getCurrentUser().getAvatar()));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void feedbackNeedsTextAndReachesTheServer() {
        clickRow(myTab(signedInHome()), 5);
        FeedbackActivity feedback = next(FeedbackActivity.class).get();
        // The size before is noted because the feedback list can already hold entries, so the new
        // entry is found at that index.
        int before = server.store().feedback.size();
        feedback.findViewById(R.id.btn_action).performClick();
        // Sending with empty text only shows the must_fill_text toast.
        assertEquals(feedback.getString(R.string.must_fill_text), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.edit_feedback_content)).setText("单词发音太小了");
        feedback.findViewById(R.id.btn_action).performClick();
        AppRun.until(feedback::isFinishing);
        synchronized (server.store()) {
            assertEquals(before + 1, server.store().feedback.size());
            assertEquals("单词发音太小了", server.store().feedback.get(before).get("info"));
            assertEquals(user.id, server.store().feedback.get(before).get("user_id"));
        }
    }

    @Test
    public void signingOutOfTheTabReturnsToMain() {
        clickRow(myTab(signedInHome()), 9);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is started with the int extra "f" set to 1, and the saved token is emptied.
        assertEquals(1, main.getIntExtra("f", 0));
        assertFalse(User.getCurrentUser().logined());
        assertEquals("", AppConfig2.userToken);
    }

    @Test
    public void settingsSwitchesSaveThePushSettingsAndSignOut() {
        signedInHome();
        // The controller is kept so the same settings activity can be checked for finishing at the
        // end.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        ListView rows = settings.get().findViewById(R.id.setting_list_view);
        clickRow(rows, 1);
        MsgNotiSettingActivity noti = next(MsgNotiSettingActivity.class).get();
        ListView switches = noti.findViewById(R.id.activity_message_noti_setting_list);
        switches.measure(0, 0);
        // Laying out the list creates its row children, so getChildAt(0) is not null.
        switches.layout(0, 0, 1000, 1000);
        android.widget.CompoundButton like = switches.getChildAt(0).findViewById(R.id.layout_message_noti_setting_switch);
        assertTrue(like.isChecked());
        like.setChecked(false);
        // Unchecking the first switch must set push_like to 0 both locally and on the server,
        // while push_chat stays 1.
        AppRun.until(() -> User.getCurrentUser().getPush_like() == 0);
        assertEquals(0, profile("push_like"));
        assertEquals(1, profile("push_chat"));

        clickRow(rows, 16);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(User.getCurrentUser().logined());
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void closingFromSettingsIsAskedAfterTheCountdown() {
        signedInHome();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.setting_list_view);
        rows.measure(0, 0);
        // The 5000 pixel height lays out enough rows for row 14 to exist as a child of the list.
        rows.layout(0, 0, 1000, 5000);
        rows.performItemClick(rows.getChildAt(14), 14, 14);
        TextView go = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_unregister_go);
        // The go text has no click listener until the countdown ends.
        assertFalse("not before the countdown ends", go.hasOnClickListeners());
        boolean[] offMainThread = {false};
        go.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Records whether any countdown text change ran on a thread other than the main
            // looper.
            public void afterTextChanged(Editable s) { offMainThread[0] |= Looper.myLooper() != Looper.getMainLooper(); }
        });
        AppRun.until(go::hasOnClickListeners);
        assertFalse("the countdown draws on the main thread", offMainThread[0]);
        go.performClick();
        AppRun.until(settings::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        synchronized (server.store()) {
            assertTrue(user.closingSince > 0);
            // Closing the account sets closingSince on the user and drops every token that maps to
            // that user id.
            assertFalse(server.store().tokens.containsValue(user.id));
        }
    }

    @Test
    public void inviteCopiesTheLinkAndSharesThroughWeChat() {
        signedInHome();
        ListView rows = Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.setting_list_view);
        clickRow(rows, 7);
        InviteFriendsActivity invite = next(InviteFriendsActivity.class).get();
        invite.findViewById(R.id.tv_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected link is built with the app's own ApiUrls and AppUtils from the user id and
        // accountAppKey, then compared with the first clipboard item.
        assertEquals(ApiUrls.inviteUrl(user.id, AppUtils.md5(user.id + AppConfig2.accountAppKey)),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        invite.findViewById(R.id.tv_share_friend).performClick();
        // Sharing must leave the invite screen open.
        assertFalse(invite.isFinishing());
    }

    @Test
    public void closingTheAccountTakesTheSmsCode() {
        signedInHome();
        server.store().smsIntervalSeconds = 0;
        CloseAccountActivity close = Robolectric.buildActivity(CloseAccountActivity.class).setup().get();
        ((EditText) close.findViewById(R.id.fui_et_email)).setText(user.phone);
        close.findViewById(R.id.send_code).performClick();
        AppRun.until(() -> server.store().lastSms.containsKey(user.phone));
        // The real code is read from the stub's last SMS for that phone.
        String code = server.store().lastSms.get(user.phone).code;
        EditText codeInput = close.findViewById(R.id.fui_et_phone_number);
        // Picks a value that always differs from the real code: 111111 when the code is 000000,
        // otherwise 000000.
        codeInput.setText(code.equals("000000") ? "111111" : "000000");
        close.findViewById(R.id.header_right_button).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // With the wrong code, the user must still exist on the server.
        assertTrue(server.store().users.containsKey(user.id));

        codeInput.setText(code);
        close.findViewById(R.id.header_right_button).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(close::isFinishing);
        assertFalse(server.store().users.containsKey(user.id));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(User.getCurrentUser().logined());
    }

    /** The device's media store with one image (what SelectPhotoActivity scans). */
    public static class MediaStub extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            cursor.addRow(new Object[]{1, path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
