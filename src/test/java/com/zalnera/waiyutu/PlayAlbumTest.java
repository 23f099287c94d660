/*
 * Drives the play-album screens under Robolectric: creating and renaming an album, importing audio
 * from a picker, a share or Wi-Fi, and restoring an album from the server. Before each test,
 * signIn resets the static database and album managers and waits for MainActivity to sign in again
 * with the saved session. Each test then checks its results in three places: the album's playlist
 * directory on disk, the rows in the user's audio table read by audioRows, and PlayAlbumManager.
 * createAlbum is used by most tests and asserts each of the create screen's checks on the way.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zalnera.stub.StubServer;
import com.zalnera.waiyutu.activity.BackupPlayAlbumlistActivity;
import com.zalnera.waiyutu.activity.ChosePlayAlbumActivity;
import com.zalnera.waiyutu.activity.CreatePlayAlbumActivity;
import com.zalnera.waiyutu.activity.ImportAudioActivity;
import com.zalnera.waiyutu.activity.ImportAudioDescActivity;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.model.DBSqliteManager;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.model.PlayAlbumManager;
import com.zalnera.waiyutu.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import common.AppConstants;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Play albums: creating and renaming one, importing audio into it, the Wi-Fi upload page. */
@RunWith(RobolectricTestRunner.class)
public class PlayAlbumTest {
    /**
     * Set in signIn before each test and used as the context for files, preferences and the
     * database.
     */
    private Application app;

    /** Signs in with the demo session saved, as MainActivity finds it at start. */
    @Before
    public void signIn() {
        // The return value is not used; the call is made before the sign-in starts.
        AppRun.server();
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so code that checks them finds them granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DBSqliteManager.updateCurrentSqlite();
        PlayAlbumManager.getInstance().close();
        // Cleared so the wait below passes only once the new sign-in has set the user database
        // name again.
        AppConfig2.userDbName = "";
        // commit() writes the preferences at once, so MainActivity finds the saved user id and
        // token when it starts.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", StubServer.DEMO_USER_ID).putString("access_token", StubServer.DEMO_TOKEN).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.until(() -> User.getCurrentUser().logined() && !AppConfig2.userDbName.isEmpty());
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Files go to the app's files directory, and an existing file with the same name is
        // overwritten.
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private File playlist(String album) {
        // An album's directory is the user data directory, then the user id, then "/playlist/" and
        // the album name; for "Listening" the path ends in "/playlist/Listening".
        return new File(AppConstants.USER_DATA_DIR + StubServer.DEMO_USER_ID + "/playlist/" + album);
    }

    private List<Map<String, Object>> audioRows(PlayAlbum album) {
        Map<String, Object> where = new HashMap<>();
        where.put("parent_rowid", album.rowid);
        // Returns the audio table rows whose parent_rowid is the album's rowid, which is an empty
        // list for an album with no audio.
        return DBSqliteManager.getCurrentSqlite(app).query(where, AppConstants.playAudioTable(), "parent_rowid", null, "");
    }

    /** Makes an album through CreatePlayAlbumActivity: a cover picked, then a name. */
    private PlayAlbum createAlbum(String name) throws Exception {
        CreatePlayAlbumActivity a = Robolectric.buildActivity(CreatePlayAlbumActivity.class).setup().get();
        // With no cover chosen, confirming only shows the cover tip.
        a.findViewById(R.id.confirm_create_button).performClick();
        assertEquals(a.getString(R.string.select_cover_tip), ShadowToast.getTextOfLatestToast());

        File cover = new File(app.getFilesDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // A 16 by 16 PNG is enough to serve as a picked cover.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextView label = a.findViewById(R.id.create_playalbum_cover_label);
        label.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The GET_CONTENT request is answered with the file's URI, as a picker app would do.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        // The cover is loaded after the result arrives, so the test waits until the label changes
        // to the modify text.
        AppRun.until(() -> label.getText().toString().equals(a.getString(R.string.modify_cover)));

        a.findViewById(R.id.confirm_create_button).performClick();
        assertEquals(a.getString(R.string.playalbum_name_empty_tip), ShadowToast.getTextOfLatestToast());
        // A missing name shows a toast and keeps the screen open.
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.create_playalbum_name)).setText(name);
        a.findViewById(R.id.confirm_create_button).performClick();
        assertTrue(a.isFinishing());
        PlayAlbum album = PlayAlbumManager.getInstance().getPlayAlbum(name);
        assertNotNull(album);
        // Creating the album also makes its playlist directory.
        assertTrue(playlist(name).isDirectory());
        return album;
    }

    @Test
    public void createsAndRenamesAnAlbum() throws Exception {
        PlayAlbum album = createAlbum("Listening");

        // Passing an album as the "data" extra opens the screen on that album, with its name
        // filled in.
        Intent edit = new Intent(app, CreatePlayAlbumActivity.class).putExtra("data", album);
        CreatePlayAlbumActivity a = Robolectric.buildActivity(CreatePlayAlbumActivity.class, edit).setup().get();
        EditText name = a.findViewById(R.id.create_playalbum_name);
        assertEquals("Listening", name.getText().toString());
        name.setText("Speaking");
        a.findViewById(R.id.confirm_create_button).performClick();

        PlayAlbum renamed = PlayAlbumManager.getInstance().getPlayAlbum("Speaking");
        // Renaming keeps the same rowid and moves the directory, so the old path no longer exists.
        assertEquals(album.rowid, renamed.rowid);
        assertTrue(playlist("Speaking").isDirectory());
        assertFalse(playlist("Listening").exists());
    }

    @Test
    public void importsAPickedOrSharedAudioFileIntoTheAlbum() throws Exception {
        PlayAlbum album = createAlbum("Import");
        List<String> added = new java.util.ArrayList<>();
        // Collects the rowid extra of each PLAYAUDIO_ADD broadcast, so the test can see the album
        // announced after an import.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                added.add(intent.getStringExtra("rowid"));
            }
        }, new IntentFilter("com.zalnera.waiyutu.PLAYAUDIO_ADD"));
        Intent open = new Intent(app, ImportAudioActivity.class).putExtra("data", album);
        ImportAudioActivity a = Robolectric.buildActivity(ImportAudioActivity.class, open).setup().get();
        ListView options = a.findViewById(R.id.file_list);
        shadowOf(options).performItemClick(0);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("audio/*", picker.intent.getType());
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("lesson1.mp3", new byte[2048]))));
        assertTrue(a.isFinishing());
        // The imported file is copied into the album directory and a row for it is added to the
        // audio table.
        assertTrue(new File(playlist("Import"), "lesson1.mp3").isFile());
        assertEquals("lesson1.mp3", audioRows(album).get(0).get("filename"));
        // The broadcast may arrive after the activity finishes, so the test waits for it.
        AppRun.until(() -> added.contains(album.rowid));

        // A file of another type is refused.
        a = Robolectric.buildActivity(ImportAudioActivity.class, open).setup().get();
        shadowOf((ListView) a.findViewById(R.id.file_list)).performItemClick(0);
        picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("notes.txt", new byte[16]))));
        assertEquals("文件格式不正确！", ShadowToast.getTextOfLatestToast());
        // A .txt file is refused with a toast, and nothing is copied into the album.
        assertFalse(new File(playlist("Import"), "notes.txt").exists());

        // Another app shares an audio file; the user picks the album for it.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, ChosePlayAlbumActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("shared.mp3", new byte[1024])));
        ChosePlayAlbumActivity c = Robolectric.buildActivity(ChosePlayAlbumActivity.class, share).setup().get();
        ListView albums = c.findViewById(R.id.item_list);
        // populateItems creates the list's child views, which getChildAt needs.
        shadowOf(albums).populateItems();
        assertEquals("Import", ((TextView) albums.getChildAt(0).findViewById(R.id.album_item_name)).getText().toString());
        shadowOf(albums).performItemClick(0);
        assertTrue(c.isFinishing());
        // Two rows: the earlier picked file plus the shared one, because the refused .txt added
        // none.
        assertEquals(2, audioRows(album).size());
    }

    @Test
    public void wifiUploadPageAnswersAndItsUploadLandsInTheAlbum() throws Exception {
        PlayAlbum album = createAlbum("WiFi");
        // The import screen's row WiFi传音频 opens the page.
        ImportAudioActivity importer = Robolectric.buildActivity(ImportAudioActivity.class,
                new Intent(app, ImportAudioActivity.class).putExtra("data", album)).setup().get();
        // The second row opens the Wi-Fi upload page; its intent is taken from the queue and built
        // by hand.
        shadowOf((ListView) importer.findViewById(R.id.file_list)).performItemClick(1);
        ImportAudioDescActivity a = Robolectric.buildActivity(ImportAudioDescActivity.class,
                shadowOf(importer).getNextStartedActivity()).setup().get();
        assertEquals(a.getString(R.string.desc_reciting_desc_title), ((TextView) a.findViewById(R.id.import_desc_title)).getText().toString());
        TextView address = a.findViewById(R.id.server_address);
        AppRun.until(() -> address.getText().toString().matches("http://.*:8080"));

        OkHttpClient http = new OkHttpClient();
        String base = "http://127.0.0.1:8080";
        try (Response page = http.newCall(new Request.Builder().url(base + "/").build()).execute()) {
            // The root page loads its script from /js/getData.
            assertTrue(page.body().string().contains("/js/getData"));
        }
        try (Response js = http.newCall(new Request.Builder().url(base + "/js/getData").build()).execute()) {
            // The script starts the browser in the album's own directory, "/WiFi/".
            assertTrue(js.body().string().contains("_initDir =\"/WiFi/\""));
        }
        RequestBody files = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files[]", "talk.mp3", RequestBody.create(MediaType.get("audio/mpeg"), new byte[4096])).build();
        try (Response up = http.newCall(new Request.Builder().url(base + "/upload").post(files).build()).execute()) {
            assertEquals(200, up.code());
        }
        assertTrue(new File(playlist("WiFi"), "talk.mp3").isFile());
        // An upload adds both the file in the album directory and its audio row.
        assertEquals("talk.mp3", audioRows(album).get(0).get("filename"));
        try (Response list = http.newCall(new Request.Builder().url(base + "/list?path=/WiFi/").build()).execute()) {
            assertTrue(list.body().string().contains("\"path\":\"/WiFi/talk.mp3\""));
        }
        FormBody move = new FormBody.Builder().add("oldPath", "/WiFi/talk.mp3").add("newPath", "/WiFi/dialog.mp3").build();
        http.newCall(new Request.Builder().url(base + "/move").post(move).build()).execute().close();
        // A move through the page renames the file's audio row as well.
        assertEquals("dialog.mp3", audioRows(album).get(0).get("filename"));
        FormBody delete = new FormBody.Builder().add("path", "/WiFi/dialog.mp3").build();
        http.newCall(new Request.Builder().url(base + "/delete").post(delete).build()).execute().close();
        // A delete through the page removes the row, leaving the album empty.
        assertTrue(audioRows(album).isEmpty());

        a.findViewById(R.id.import_desc_back_button).performClick();
        // Going back shows the tip text in place of the address.
        AppRun.until(() -> address.getText().toString().equals(a.getString(R.string.water_net_tip)));
    }

    @Test
    public void restoresAnAlbumBackedUpOnTheServer() throws Exception {
        // Binds the download service before the restore starts its downloads.
        AppRun.bindDownloadService();
        BackupPlayAlbumlistActivity a = Robolectric.buildActivity(BackupPlayAlbumlistActivity.class).setup().get();
        ListView albums = a.findViewById(R.id.album_list);
        // The list of backed-up albums is fetched asynchronously, so the test waits until the
        // adapter has entries.
        AppRun.until(() -> albums.getAdapter().getCount() > 0);
        shadowOf(albums).populateItems();
        View row = albums.getChildAt(0);
        assertEquals("Daily English", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        row.findViewById(R.id.item_download).performClick();

        // The album list is reloaded from the database, so the manager can look up the restored
        // album.
        PlayAlbumManager.getInstance().getPlayAlbumList(app);
        PlayAlbum album = PlayAlbumManager.getInstance().getPlayAlbum("Daily English");
        assertNotNull(album);
        // A restored album brings back both its audio and its .lrc file, and one audio row.
        AppRun.until(() -> audioRows(album).size() == 1);
        assertTrue(new File(playlist("Daily English"), "greeting.mp3").isFile());
        assertTrue(new File(playlist("Daily English"), "greeting.lrc").isFile());
        // Waits until the row's download button is visible.
        AppRun.until(() -> ((ImageButton) row.findViewById(R.id.item_download)).getVisibility() == View.VISIBLE);
    }
}
