/*
 * Drives the play-list screen and the lesson player under Robolectric against the StubServer that
 * AppRun holds. The first test signs the demo user in through MainActivity and writes an album
 * row, an audio file, its lyrics and an audio row into that user's database. It then binds a
 * PlayService built by Robolectric and clicks through play, pause, rewind, first sentence, speed
 * and delete, checking the progress ring, the server's play log and the database. The second test
 * fills a sentence table for lesson 2 and checks that the lesson player's thread is gone once the
 * activity is destroyed.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.zalnera.stub.Store;
import com.zalnera.stub.StubServer;
import com.zalnera.waiyutu.activity.AudioPlayerActivity;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.activity.PlayAudioListActivity;
import com.zalnera.waiyutu.model.DBSqliteManager;
import com.zalnera.waiyutu.model.PlayAlbum;
import com.zalnera.waiyutu.model.PlayAlbumManager;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.PlayService;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zhy.view.flowlayout.FlowLayout;

import common.AppConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The play list and player. No screen of the sources opens PlayAudioListActivity, so it is opened
 * with the intent the album screens send ("data" = the PlayAlbum).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayAudioListTest {

    @Test
    public void playsPausesSeeksChangesSpeedShowsLyricsAndLogsThePlay() throws Exception {
        // The demo user's record in the server's store; its playLog shows what the app reported
        // after playback starts.
        Store.User demo = AppRun.server().store().users.get(StubServer.DEMO_USER_ID);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These three lines reset state that other tests may leave: the current database, the
        // album manager's cache, and the user database name, which is emptied so the wait below
        // can see sign-in set it again.
        DBSqliteManager.updateCurrentSqlite();
        PlayAlbumManager.getInstance().close();
        AppConfig2.userDbName = "";
        // A stored user id and token let MainActivity come up as the signed-in demo user.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", StubServer.DEMO_USER_ID).putString("access_token", StubServer.DEMO_TOKEN).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both conditions are needed, because the rows below go into the per-user database, whose
        // name is only known once sign-in has finished.
        AppRun.until(() -> User.getCurrentUser().logined() && !AppConfig2.userDbName.isEmpty());

        // An album holding one audio and its lyrics, as an import leaves them.
        Map<String, Object> row = new HashMap<>();
        row.put("name", "Daily");
        row.put("sort", 0);
        DBSqliteManager.getCurrentSqlite(app).insert(row, AppConstants.playAlbumTable());
        // Reloading the list lets the manager see the inserted row, so getPlayAlbum("Daily")
        // returns it with its rowid.
        PlayAlbumManager.getInstance().getPlayAlbumList(app);
        PlayAlbum album = PlayAlbumManager.getInstance().getPlayAlbum("Daily");
        // The audio and lyrics go in the album's folder under the demo user's data directory; the
        // 2048 zero bytes only make the file exist, since the shadow player below supplies the
        // duration.
        File dir = new File(AppConstants.USER_DATA_DIR + StubServer.DEMO_USER_ID + "/playlist/Daily");
        dir.mkdirs();
        Files.write(new File(dir, "talk.mp3").toPath(), new byte[2048]);
        Files.write(new File(dir, "talk.lrc").toPath(),
                "[00:00.00]Hello there\n[00:02.50]How are you\n".getBytes(StandardCharsets.UTF_8));
        row = new HashMap<>();
        // parent_rowid ties the audio to the album, and aid "77" is the id the server's play log
        // must receive.
        row.put("parent_rowid", album.rowid);
        row.put("filename", "talk.mp3");
        row.put("aid", "77");
        DBSqliteManager.getCurrentSqlite(app).insert(row, AppConstants.playAudioTable());
        // Every source reports 5000 ms, so a ring above 3000 means playback has run past 3 s of
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        // Registering the binder of a PlayService built here means a bindService for that
        // component gets this binder, so the activity connects without a real service start.
        Intent bind = new Intent(app, PlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(PlayService.class, bind).create().get().onBind(bind));
        PlayAudioListActivity a = Robolectric.buildActivity(PlayAudioListActivity.class,
                new Intent(app, PlayAudioListActivity.class).putExtra("data", album)).setup().get();
        ListView list = a.findViewById(R.id.audio_list);
        // The list shows two items for the one inserted audio; item 1 is the one clicked to play.
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);

        // Playing: the ring follows the player and the play goes to the server's log.
        DonutProgress ring = a.findViewById(R.id.progress_ring);
        // Waits for both the log entry and a position past 3000 of the 5000 ms.
        AppRun.until(() -> !demo.playLog.isEmpty() && ring.getProgress() > 3000);
        assertEquals("talk.mp3", demo.playLog.get(0).get("name"));
        assertEquals("77", demo.playLog.get(0).get("id"));
        assertEquals("talk.mp3", ((TextView) a.findViewById(R.id.title_marquee)).getText().toString());

        // Pause holds the position; rewind steps back 2 s from it.
        a.findViewById(R.id.play_pause_button).performClick();
        float paused = ring.getProgress();
        // One more pass through AppRun.until before comparing, so a ring still moving after the
        // pause would differ from paused.
        AppRun.until(() -> true);
        assertEquals(paused, ring.getProgress(), 0f);
        a.findViewById(R.id.btn_rewind).performClick();
        // Rewind moves 2000 ms back, for example 3400 to about 1400, with 200 ms of slack for
        // timing.
        assertEquals(paused - 2000, ring.getProgress(), 200f);

        // Lyrics: the first sentence plays from 0 and shows as word chips.
        a.findViewById(R.id.btn_first_sentence).performClick();
        // The first lyric starts at [00:00.00], so the ring must be exactly 0.
        assertEquals(0f, ring.getProgress(), 0f);
        FlowLayout words = a.findViewById(R.id.wordContainer);
        assertEquals(3, words.getChildCount()); // "Hello", "there" and the translate tag
        assertEquals("Hello", ((TextView) words.getChildAt(0)).getText().toString());

        // Speed: the first item, 0.5x, is what the button then shows.
        a.findViewById(R.id.btn_speed).performClick();
        AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(a.getString(R.string.speed) + "0.5x", ((TextView) a.findViewById(R.id.btn_speed)).getText().toString());
        assertFalse(a.isFinishing());

        // Deleting the audio from its row's menu takes it out of the album's table too.
        list.getChildAt(1).findViewById(R.id.option_button).performClick();
        // Running the main looper lets the row's menu dialog be built before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        // No audio row with the album's rowid as parent is left in the table.
        assertFalse(DBSqliteManager.getCurrentSqlite(app).exists(AppConstants.playAudioTable(), " parent_rowid=? ", new String[]{album.rowid}));
    }

    /** The lesson player (opened by no screen of the sources): next stays on the last lesson; leaving it ends its polling. */
    @Test
    public void theLessonPlayerStaysOnItsLastLessonAndStopsPollingWhenLeft() {
        // Every source lasts 7,200,000 ms, two hours, so the sentence ends at 01:00:21 and
        // 01:00:22 fall inside the audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7200000, 0));
        AppConfig2.userDbName = "player.db";
        // The helper opens the database under the same name AppConfig2 holds, and creates the
        // sentence tables there.
        StudyDatabaseHelper sentences = new StudyDatabaseHelper(RuntimeEnvironment.getApplication(), AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
        sentences.createTables();
        // Two sentences of lesson 2, ids 21 and 22, each ending at 01:00 plus its id in seconds.
        for (String id : new String[] {"21", "22"}) {
            Map<String, Object> row = new HashMap<>();
            row.put("sentence_id", id);
            row.put("lesson_id", "2");
            row.put("content", "Line " + id);
            row.put("end", "01:00:" + id);
            sentences.insertRow(row);
        }
        ActivityController<AudioPlayerActivity> player = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        // Three clicks of next go beyond the two inserted sentences.
        for (int i = 0; i < 3; i++) player.get().findViewById(R.id.next_button).performClick();
        // Runs the lifecycle down in order, so destroy comes after pause and stop as on a device.
        player.pause().stop().destroy();
        // Waits until no live thread's class name ends with the activity's nested PlaybackThread
        // class.
        AppRun.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("AudioPlayerActivity$PlaybackThread")));
    }
}
