package com.zalnera.waiyutu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.CarrotUnionActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.RecordCarrotUnionActivity;
import com.zalnera.waiyutu.activity.SettingActivity;
import com.zalnera.waiyutu.model.Attach;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import cn.zalnera.AppConfig2;

/**
 * The carrot union from the start: Settings opens the (empty) application, a language is added,
 * its recording screen shows the text to read and records it into an MP3, whose send button hands
 * it to the form, and the form with the recording is submitted and reloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrotUnionTest {
    private final Store store = AppRun.server().store();

    private static void pickInLatestDialog(int item) {
        AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
    }

    @Test
    public void applicationWithARecordingIsSubmitted() throws Exception {
        Store.User user;
        synchronized (store) {
            user = store.newUser("13900000013", "123456", "萝卜");
        }
        HomeActivity home = AchievementsTest.signedIn(store, user);
        // The album tab's settings button starts it so: new Intent(getActivity(), SettingActivity.class).
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(home, SettingActivity.class)).setup().get();
        ListView rows = settings.findViewById(R.id.setting_list_view);
        rows.performItemClick(null, 8, 8);
        AppRun.until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        CarrotUnionActivity union = AchievementsTest.started(settings, CarrotUnionActivity.class);
        assertNull(union.getIntent().getParcelableExtra("content"));
        assertEquals(union.getString(R.string.union_status_none), ((TextView) union.findViewById(R.id.union_status)).getText().toString());

        // A language from union_languages, then its recording screen with the text to read.
        union.findViewById(R.id.union_add_language).performClick();
        pickInLatestDialog(0);
        ListView attaches = union.findViewById(R.id.union_attach_list);
        assertEquals(1, attaches.getCount());
        assertEquals("英语", ((Attach) attaches.getItemAtPosition(0)).lang_name);
        attaches.performItemClick(null, 0, 0);
        pickInLatestDialog(0);
        RecordCarrotUnionActivity record = AchievementsTest.started(union, RecordCarrotUnionActivity.class);
        TextView hint = record.findViewById(R.id.tv_hint);
        AppRun.until(() -> hint.getText().toString().startsWith("The early bird"));

        // Recording: PCM for a second, then the encoder (lamemp3) runs in the background.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone gives silence at its real pace (44.1 kHz, 16 bit mono), as a device does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        TextView time = record.findViewById(R.id.tv_time);
        record.findViewById(R.id.btn_record).performClick();
        AppRun.until(() -> "00:01".equals(time.getText().toString()));
        record.findViewById(R.id.btn_record).performClick();
        assertEquals(View.VISIBLE, record.findViewById(R.id.iv_record).getVisibility());
        File pcm = new File(record.getCacheDir(), "audio/carrot_union_1.pcm");
        assertTrue(pcm.length() > 0);

        // The encoder writes the MP3 into the new user's folder; the send button hands it to the form.
        View send = record.findViewById(R.id.btn_send);
        AppRun.until(send::hasOnClickListeners);
        byte[] audio = Files.readAllBytes(new File(AppConfig2.filesDir + user.id + "/carror_union_1.mp3").toPath());
        assertTrue(audio.length > 0);
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int seconds = ((Attach) attaches.getItemAtPosition(0)).duration;
        assertTrue(seconds > 0);

        // Submitting: the form (union_edit), the recording (union_attach_upload), then the reload.
        ((EditText) union.findViewById(R.id.union_realname)).setText("罗卜");
        ((EditText) union.findViewById(R.id.union_cellphone)).setText("13900000013");
        union.findViewById(R.id.union_submit).performClick();
        TextView status = union.findViewById(R.id.union_status);
        AppRun.until(() -> status.getText().toString().equals(union.getString(R.string.union_status_checking)));
        Attach uploaded = (Attach) attaches.getItemAtPosition(0);
        assertEquals("1", uploaded.rid);
        assertEquals(seconds, uploaded.duration);
        assertTrue(uploaded.att_id != null && uploaded.attach.startsWith("http://127.0.0.1:"));
        synchronized (store) {
            String name = uploaded.attach.substring(uploaded.attach.indexOf("/files/") + 7);
            assertArrayEquals(audio, store.files.get(name).data);
        }
    }
}
