/*
 * Tests the screen that backs up a lesson's recorded sentences, against the shared stub server.
 * Both tests go through open(), which seeds a user, two sentence rows and one encoded MP3, then
 * starts the screen. That user is a VIP or not. Each test then watches the stub store and the
 * started intents to see whether the screen sends the user to the pay screen or uploads the
 * recording. Only sentence 5001 is set up as recorded, so it is the only file either test expects
 * on the server.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.BackupRecordActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.PayActivity;
import com.zalnera.waiyutu.model.Lesson;
import com.zalnera.waiyutu.utils.PlayService;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import cn.zalnera.AppConfig2;
import cn.zalnera.AudioEncoder;

/**
 * Backup records: the lesson's recorded sentences are listed, the server is asked whether the user
 * may back them up; an unpaid user is sent to the VIP pay screen, a VIP user's recordings (MP3s
 * made by AudioEncoder) are uploaded. Nothing in the app starts the screen yet: the test starts it
 * with the lesson as its callers would ("content").
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRecordTest {
    private final Store store = AppRun.server().store();

    /**
     * Builds a signed-in user, a sentence table and a recording on disk, then starts the backup
     * screen. It returns only after the list holds both rows, so callers start from a loaded
     * screen. Separate phone numbers for the VIP and non-VIP user keep the two tests' accounts
     * apart in the shared store.
     */
    private BackupRecordActivity open(boolean vip) throws Exception {
        Store.User user;
        // The store is locked while the user is created and marked VIP, so other code that locks
        // it sees the user with its flag already set.
        synchronized (store) {
            user = store.newUser(vip ? "13900000121" : "13900000120", "123456", "备份");
            if (vip) user.profile.put("is_vip", 1);
        }
        HomeActivity home = AchievementsTest.signedIn(store, user);
        StudyDatabaseHelper sentences = new StudyDatabaseHelper(home, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
        sentences.createTables();
        for (String id : new String[] {"5001", "5002"}) {
            Map<String, Object> row = new HashMap<>();
            row.put("sentence_id", id);
            row.put("lesson_id", "500");
            row.put("content", "Good morning " + id);
            row.put("start", "00:00:01");
            row.put("end", "00:00:02");
            row.put("visible_words", "");
            row.put("one_words", "");
            // Sentence 5001 is given a different record_audio value than 5002; the VIP test
            // expects only 5001's recording to reach the server.
            row.put("record_audio", id.equals("5001") ? "2" : "0");
            sentences.insertRow(row);
        }
        // The folder uses course id 50, the same value set on the lesson below;
        // aVipUsersRecordingsAreUploaded reads the MP3 back from this path.
        File dir = new File(AppConfig2.filesDir + AppConfig2.userId + "/50/");
        dir.mkdirs();
        File pcm = new File(dir, "5001.pcm");
        // The tone is 32000 bytes in all. Since i steps by 2, only odd indexes are written, at
        // most index 31999, each with a sine value of magnitude up to 40. Even bytes stay zero.
        byte[] tone = new byte[32000];
        for (int i = 0; i < tone.length; i += 2) tone[i + 1] = (byte) (40 * Math.sin(i / 20.0));
        Files.write(pcm.toPath(), tone);
        // The encoder must succeed here, or the screen would find no Sentence_5001.mp3 to upload.
        assertTrue(AudioEncoder.convertPCMtoMP3(pcm.getPath(), dir + "/Sentence_5001.mp3"));

        Lesson lesson = new Lesson();
        lesson.lesson_id = "500";
        lesson.course_id = "50";
        lesson.title = "Greetings";
        // Robolectric runs no bound service by itself: bind the player as Android would.
        Intent play = new Intent(home, PlayService.class);
        // The service is created and its binder is registered for this component, so the
        // activity's bindService call gets a connection.
        shadowOf(home.getApplication()).setComponentNameAndServiceForBindService(play.getComponent(),
                Robolectric.buildService(PlayService.class, play).create().get().onBind(play));
        Intent intent = new Intent(home, BackupRecordActivity.class).putExtra("content", lesson);
        BackupRecordActivity backup = Robolectric.buildActivity(BackupRecordActivity.class, intent).setup().get();
        RecyclerView list = backup.findViewById(R.id.recyclerView);
        // header, the two sentences, footer
        assertEquals(4, list.getAdapter().getItemCount());
        return backup;
    }

    @Test
    public void anUnpaidUserIsSentToPayForBackups() throws Exception {
        BackupRecordActivity backup = open(false);
        Intent[] next = new Intent[1];
        // A one-element array holds the intent, because the polling lambda can only assign through
        // an effectively final reference. No click comes first: the screen asks the server as soon
        // as it opens.
        AppRun.until(() -> (next[0] = shadowOf(backup).getNextStartedActivity()) != null);
        assertEquals(PayActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("vip", next[0].getStringExtra("pay_type"));
        assertEquals("backup", next[0].getStringExtra("pay_action"));
        // Uploaded recordings are keyed as record_u, the user id, an underscore and the sentence
        // id; nothing is stored for this unpaid user.
        assertFalse(store.files.containsKey("record_u" + AppConfig2.userId + "_5001.mp3"));

        // A recorded row's menu: its second item, 备份录音, asks to back the recording up.
        RecyclerView list = backup.findViewById(R.id.recyclerView);
        // A RecyclerView creates view holders only once it has been measured and laid out, so
        // without these two calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        // Position 1 is the first sentence after the header, 5001, the recorded one.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_layout).performLongClick();
        AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(backup.getString(R.string.text_backup_record), menu.getListView().getAdapter().getItem(1));
        menu.getListView().performItemClick(null, 1, 1);
        // getNextStartedActivity removed the earlier pay intent, so this waits for a new one
        // started by the menu item.
        AppRun.until(() -> (next[0] = shadowOf(backup).getNextStartedActivity()) != null);
        assertEquals("backup", next[0].getStringExtra("pay_action"));
    }

    @Test
    public void aVipUsersRecordingsAreUploaded() throws Exception {
        BackupRecordActivity backup = open(true);
        File mp3 = new File(AppConfig2.filesDir + AppConfig2.userId + "/50/Sentence_5001.mp3");
        String name = "record_u" + AppConfig2.userId + "_5001.mp3";
        // The VIP user's upload starts without any click; the test polls until the file appears in
        // the stub store.
        AppRun.until(() -> store.files.containsKey(name));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(mp3.toPath()), store.files.get(name).data));
        TextView status = backup.findViewById(R.id.statusText);
        // After the upload the test waits for the status line to read text_not_backed.
        AppRun.until(() -> backup.getString(R.string.text_not_backed).contentEquals(status.getText()));
        // Sentence 5002 has its different record_audio value, so no file is uploaded for it.
        assertFalse(store.files.containsKey("record_u" + AppConfig2.userId + "_5002.mp3"));
    }
}
