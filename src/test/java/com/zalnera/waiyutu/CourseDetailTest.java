/*
 * Robolectric tests for the course detail screen and its related screens: opening a course from
 * the home pager, downloading a lesson and answering its sentences as blanks, playing sentences
 * and recordings, syncing recordings from the server, sending a sentence to a teacher,
 * follow-read, and the lesson download list. openCourse binds FileDownloader's service, opens home
 * as CourseRun's user, applies any server _test routes, and follows the pager to "Everyday
 * English" until its lessons are listed. openLesson then clicks a lesson row twice, once to
 * download and once to study. unbindDownloadService stops and clears every download after each
 * test, so the next test binds to its own application. File checks use userDir, the folder under
 * the app's files directory where the lesson audio and recordings are expected.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.os.Looper;

import com.zalnera.stub.Store;
import com.zalnera.stub.StubServer;
import com.zalnera.waiyutu.activity.CourseDetailActivity;
import com.zalnera.waiyutu.activity.CourseListActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.views.MyEditText;
import com.zhy.view.flowlayout.FlowLayout;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.zalnera.waiyutu.activity.SendToTeacherActivity;
import com.zalnera.waiyutu.activity.FollowReadActivity;
import com.zalnera.waiyutu.activity.LessonDownLoadActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import com.zalnera.waiyutu.model.UserTeacher;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import cn.zalnera.AppConfig2;

import org.junit.After;
import org.junit.Test;
import com.liulishuo.filedownloader.FileDownloader;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CourseDetailTest {

    /** The course tab's page of "Everyday English" opened: its CourseDetailActivity with the lessons listed. */
    static CourseDetailActivity openCourse(String... stubRoutes) {
        // Binding happens before the lesson list opens, so row clicks can start downloads.
        AppRun.bindDownloadService();
        HomeActivity home = CourseRun.home();
        // Each route's {uid} is replaced by the current user's id. For example,
        // "record?user_id={uid}&…" is sent with the real id. Routes are applied after home opens
        // but before the course opens, so the detail screen loads the state they set.
        for (String route : stubRoutes) stubTest(route.replace("{uid}", CourseRun.user.id));
        ViewPager pager = home.findViewById(R.id.course_pager);
        AppRun.until(() -> pager.getAdapter() != null && CourseRun.text(pager, "Everyday English") != null);
        CourseRun.page(pager, "Everyday English").performClick();
        // CourseRun.next builds the activity that the pager click started.
        CourseDetailActivity detail = (CourseDetailActivity) CourseRun.next(home);
        ListView lessons = detail.findViewById(R.id.course_detail_list);
        AppRun.until(() -> CourseRun.text(lessons, "Greetings") != null);
        return detail;
    }

    /** Downloads the lesson from its row and opens it: the study panel with its first sentence. */
    static FlowLayout openLesson(CourseDetailActivity detail, String title) {
        ListView lessons = detail.findViewById(R.id.course_detail_list);
        ((View) CourseRun.text(lessons, title).getParent()).performClick();
        // The first click downloads the lesson. The row is ready once it shows 学习, and the second
        // click opens the study panel.
        AppRun.until(() -> CourseRun.text(lessons, title) != null && CourseRun.text(lessons, "学习") != null);
        ((View) CourseRun.text(lessons, title).getParent()).performClick();
        FlowLayout answer = detail.findViewById(R.id.course_detail_answer);
        // The answer layout fills with one child per token of the first sentence.
        AppRun.until(() -> answer.getChildCount() > 0);
        return answer;
    }

    /** The next test binds the download service of its own application again. */
    @After
    public void unbindDownloadService() {
        // Downloads are paused before their task data is cleared, and the service is unbound last.
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().clearAllTaskData();
        FileDownloader.getImpl().unBindService();
    }

    /** Calls a stub debug route (/_test/NAME?query): its reply. */
    static String stubGet(String nameAndQuery) {
        try {
            // A non-200 reply fails the test. The body is read completely as UTF-8, and an
            // IOException becomes an assertion error, so callers need not declare it.
            HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server().rootUrl() + "_test/" + nameAndQuery).openConnection();
            assertEquals(200, c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * For routes whose reply is not needed. The call still fails on any status other than 200.
     */
    static void stubTest(String nameAndQuery) {
        stubGet(nameAndQuery);
    }

    /**
     * The trailing slash lets file names be appended directly, as in userDir(detail) +
     * "lesson_101.wav".
     */
    static String userDir(CourseDetailActivity detail) {
        return detail.getFilesDir() + "/" + CourseRun.user.id + "/1/";
    }

    /**
     * openLesson's first click must write the lesson audio. Each word of the first sentence
     * becomes an empty box, and each punctuation mark a box holding the mark.
     */
    @Test
    public void aLessonDownloadedFromItsRowShowsItsFirstSentenceAsBlanks() {
        CourseDetailActivity detail = openCourse();
        FlowLayout answer = openLesson(detail, "Greetings");
        assertTrue(new File(userDir(detail) + "lesson_101.wav").exists());
        // "Hello, I'm Tom." gives Hello , I'm Tom . : the words blank, the signs shown.
        assertEquals(5, answer.getChildCount());
        assertEquals("", ((MyEditText) answer.getChildAt(0)).getText().toString());
        assertEquals(",", ((MyEditText) answer.getChildAt(1)).getText().toString());
        // The counter starts at the first of the lesson's two sentences.
        assertTrue(((TextView) detail.findViewById(R.id.course_detail_sentence_no)).getText().toString().startsWith("第1/2句"));
    }

    /** A catalogue course picked on the add page and begun from its detail joins the user's courses, here and on the server. */
    @Test
    public void aCatalogueCourseBegunFromItsDetailJoinsTheUsersCourses() {
        Store store = AppRun.server().store();
        // Adds course 3 with a single lesson, 空港で, and gives that lesson an audio file so it can
        // be downloaded. This is done under the store's lock because the server's threads read it.
        synchronized (store) {
            store.addCourse(StubServer.map("course_id", "3", "category_id", "2", "lang", "2", "level", "1", "name", "Travel Japanese",
                    "name_alias", "旅行日语", "cname", "日语基础", "remark", "旅行中常用的日语。"), "空港で");
            store.lessons.get("3").get(0).put("audio", "lesson_travel.wav");
        }
        AppRun.bindDownloadService();
        HomeActivity home = CourseRun.home();
        CourseListActivity list = CourseRun.addPage(home);
        View root = list.getWindow().getDecorView();
        // The 日语 category is picked before the two-line "name\nalias" title of the new course is
        // looked for.
        AppRun.until(() -> CourseRun.text(root, "日语") != null);
        CourseRun.text(root, "日语").performClick();
        AppRun.until(() -> CourseRun.text(root, "Travel Japanese\n旅行日语") != null);
        ((View) CourseRun.text(root, "Travel Japanese\n旅行日语").getParent()).findViewById(R.id.course_cover).performClick();

        CourseDetailActivity detail = (CourseDetailActivity) CourseRun.next(list);
        ListView lessons = detail.findViewById(R.id.course_detail_list);
        AppRun.until(() -> CourseRun.text(lessons, "空港で") != null);
        ((View) CourseRun.text(lessons, "空港で").getParent()).performClick();
        AppRun.until(() -> CourseRun.text(lessons, "学习") != null);
        // Leaving the detail screen is what should add the course. The wait reads the user's added
        // courses under the store's lock.
        detail.findViewById(R.id.course_detail_back).performClick();
        AppRun.until(() -> {
            synchronized (store) {
                return CourseRun.user.added.containsKey("3");
            }
        });
        ViewPager pager = home.findViewById(R.id.course_pager);
        // After the join the pager is expected to hold four pages. It is moved to its first page,
        // and the looper is drained before the new course's page is looked up.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        CourseRun.page(pager, "Travel Japanese");
    }

    /**
     * The box is focused before its text changes, matching a learner typing into it. The answer
     * test checks where focus goes next.
     */
    private static void type(FlowLayout answer, int box, String text) {
        MyEditText edit = (MyEditText) answer.getChildAt(box);
        edit.requestFocus();
        edit.setText(text);
    }

    /**
     * "Hx" is wrong and turns red. A right word in any case moves focus past punctuation: after
     * "hello" in box 0, box 2 is focused, skipping the comma in box 1. With all three words right,
     * the bar says 回答正确 and its action moves to sentence 2.
     */
    @Test
    public void answeringEveryWordFinishesTheLessonAndLeavingUploadsTheProgress() {
        CourseDetailActivity detail = openCourse();
        FlowLayout answer = openLesson(detail, "Greetings");
        type(answer, 0, "Hx");
        assertEquals(ContextCompat.getColor(detail, R.color.red), ((MyEditText) answer.getChildAt(0)).getCurrentTextColor());
        // A right word (any case) moves the focus to the next blank, past the comma.
        type(answer, 0, "hello");
        assertTrue(answer.getChildAt(2).hasFocus());
        type(answer, 2, "I'm");
        type(answer, 3, "tom");
        TextView action = detail.findViewById(R.id.course_detail_bar_action);
        assertEquals("回答正确", ((TextView) detail.findViewById(R.id.course_detail_bar_text)).getText().toString());
        action.performClick();
        assertTrue(((TextView) detail.findViewById(R.id.course_detail_sentence_no)).getText().toString().startsWith("第2/2句"));
        // Each box's tag holds its expected word, empty for punctuation, so typing every non-empty
        // tag answers the second sentence.
        for (int i = 0; i < answer.getChildCount(); i++) {
            String word = answer.getChildAt(i).getTag().toString();
            if (!word.isEmpty()) type(answer, i, word);
        }
        action.performClick();
        assertEquals("本课已完成", ((TextView) detail.findViewById(R.id.course_detail_bar_text)).getText().toString());
        // Finishing the lesson should raise the server stat under the key of the user's id and
        // "|2" to 1.
        AppRun.until(() -> Integer.valueOf(1).equals(AppRun.server().store().stats.get(CourseRun.user.id + "|2")));

        // Two back clicks are needed to leave from an open lesson. Leaving should call
        // data_upload_after and finish the activity.
        detail.findViewById(R.id.course_detail_back).performClick();
        detail.findViewById(R.id.course_detail_back).performClick();
        AppRun.until(() -> AppRun.server().calls().contains("api/v1/data_upload_after"));
        assertTrue(detail.isFinishing());
    }

    /**
     * The sentence play button shows an animation while playing and returns when the sentence
     * ends. Recording a sentence marks it in the database and enables playback of the learner's
     * recording.
     */
    @Test
    public void aSentencePlaysToItsEndAndTheLearnersRecordingPlaysBack() {
        CourseDetailActivity detail = openCourse();
        // The shadow player can only prepare sources registered with media info. The lesson file
        // is given a 30000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(detail, android.net.Uri.fromFile(new File(userDir(detail) + "lesson_101.wav"))),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        openLesson(detail, "Greetings");
        ImageView play = detail.findViewById(R.id.course_detail_play);
        play.performClick();
        assertTrue(play.getDrawable() instanceof AnimationDrawable);
        // The first sentence ends at 2.5 s, and the play button comes back there.
        AppRun.until(() -> !(play.getDrawable() instanceof AnimationDrawable));

        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = detail.findViewById(R.id.course_detail_record);
        // The first click starts recording and the second stops it, which should reveal the
        // play-record button.
        record.performClick();
        record.performClick();
        View playRecord = detail.findViewById(R.id.course_detail_play_record);
        assertEquals(View.VISIBLE, playRecord.getVisibility());
        Map<String, Object> key = new HashMap<>();
        key.put("sentence_id", "2000");
        StudyDatabaseHelper sentences = new StudyDatabaseHelper(detail, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
        // Sentence 2000's record_audio column should now hold 1.
        assertEquals("1", sentences.queryByFields(key, "sentence_id", null).get(0).get("record_audio").toString());

        String recording = userDir(detail) + "Sentence_2000.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // The create listener captures the player made by the play-record click, so the test can
        // check that it is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        playRecord.performClick();
        assertTrue(created[0].isPlaying());
    }

    /**
     * The route is applied before the detail opens, so the screen finds the learner's recordings
     * on the server when it loads. Its action then downloads sentence 1000's recording.
     */
    @Test
    public void theLearnersRecordingsOnTheServerAreSyncedBack() {
        CourseDetailActivity detail = openCourse("record?user_id={uid}&sentence_id=1000&recorded=3");
        TextView bar = detail.findViewById(R.id.course_detail_bar_text);
        AppRun.until(() -> "服务器上有你的录音".contentEquals(bar.getText()));
        detail.findViewById(R.id.course_detail_bar_action).performClick();
        AppRun.until(() -> "录音已同步".contentEquals(bar.getText()));
        assertTrue(new File(userDir(detail) + "Sentence_1000.mp3").exists());
    }

    /**
     * The route gives the user the teacher 777. From the long-press menu's item at index 1,
     * SendToTeacherActivity lists that one teacher and hands the first sentence to a private chat
     * with from 1, then finishes.
     */
    @Test
    public void theLongPressMenuSendsTheSentenceToATeacher() {
        CourseDetailActivity detail = openCourse("teacher?user_id={uid}&tid=777&nickname=Ms%20Li&valid=5");
        FlowLayout answer = openLesson(detail, "Greetings");
        answer.performLongClick();
        AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(menu.getListView().getChildAt(1), 1, 1);
        SendToTeacherActivity send = (SendToTeacherActivity) CourseRun.next(detail);
        ListView teachers = send.findViewById(R.id.send_teacher_list);
        AppRun.until(() -> teachers.getChildCount() == 1);
        teachers.performItemClick(teachers.getChildAt(0), 0, 0);
        android.content.Intent chat = shadowOf(send).getNextStartedActivity();
        assertEquals("com.zalnera.waiyutu.activity.PrivateChatActivity", chat.getComponent().getClassName());
        assertEquals("777", chat.getStringExtra("user_id"));
        assertEquals("Hello, I'm Tom.", chat.getStringExtra("sentence_content"));
        assertEquals(1, chat.getIntExtra("from", 0));
        assertTrue(send.isFinishing());
    }

    /**
     * The lesson audio is registered twice, because a Uri built from a file and one parsed from
     * the bare path are different data sources to the shadow player.
     */
    @Test
    public void followReadShowsTheBlanksAndPlaysATappedSentenceToItsEnd() {
        CourseDetailActivity detail = openCourse();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(detail, android.net.Uri.fromFile(new File(userDir(detail) + "lesson_101.wav"))),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // FollowReadActivity opens the same file by its path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(detail, android.net.Uri.parse(userDir(detail) + "lesson_101.wav")),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        openLesson(detail, "Greetings");
        MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        detail.findViewById(R.id.course_detail_practice).performClick();
        FollowReadActivity read = (FollowReadActivity) CourseRun.next(detail);
        RecyclerView rows = read.findViewById(R.id.recycler_view);
        // The first sentence is expected at adapter position 1. The wait lasts until its view
        // holder exists.
        AppRun.until(() -> rows.findViewHolderForAdapterPosition(1) != null);
        TextView first = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_content);
        // Every word of an unanswered sentence is an underline.
        assertEquals(3, ((Spanned) first.getText()).getSpans(0, first.length(), ImageSpan.class).length);

        // Tapping the row should start a player. In one-sentence mode it stops between 2500 and
        // 3000 ms, at the end of the first sentence.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.until(() -> created[0] != null && created[0].isPlaying());
        // In the one-sentence mode the player stops at the sentence's end (2.5 s).
        AppRun.until(() -> !created[0].isPlaying());
        assertTrue(created[0].getCurrentPosition() >= 2500 && created[0].getCurrentPosition() < 3000);
    }

    /**
     * failNext makes the next sentence_list request fail. Whether the lesson is opened from its
     * row or downloaded from the list, a bad_network toast should appear and the lesson's cached
     * column should stay 0.
     */
    @Test
    public void aLessonWhoseSentencesFailToLoadIsNotCached() {
        CourseDetailActivity detail = openCourse();
        StudyDatabaseHelper lessons = new StudyDatabaseHelper(detail, AppConfig2.userDbName, null, 1, AppConfig2.lessonSchema());
        Map<String, Object> key = new HashMap<>();
        // From its row on the course page ...
        AppRun.server().failNext("sentence_list");
        ListView list = detail.findViewById(R.id.course_detail_list);
        ((View) CourseRun.text(list, "Greetings").getParent()).performClick();
        // The toast is checked by its text. The toasts are reset before the second attempt, so the
        // first toast cannot satisfy the second wait.
        AppRun.until(() -> detail.getString(R.string.bad_network).equals(ShadowToast.getTextOfLatestToast()));
        key.put("lesson_id", "101");
        assertEquals("0", String.valueOf(lessons.queryByFields(key, "lesson_id", null).get(0).get("cached")));

        // ... and from the download list.
        ShadowToast.reset();
        // The failure is armed again because the earlier one was consumed by the row's attempt.
        AppRun.server().failNext("sentence_list");
        detail.findViewById(R.id.course_detail_download).performClick();
        LessonDownLoadActivity download = (LessonDownLoadActivity) CourseRun.next(detail);
        ListView rows = download.findViewById(R.id.download_listview);
        AppRun.until(() -> CourseRun.text(rows, "At the Café") != null);
        ((View) CourseRun.text(rows, "At the Café").getParent().getParent()).performClick();
        download.findViewById(R.id.top_bar_download).performClick();
        AppRun.until(() -> detail.getString(R.string.bad_network).equals(ShadowToast.getTextOfLatestToast()));
        key.put("lesson_id", "102");
        assertEquals("0", String.valueOf(lessons.queryByFields(key, "lesson_id", null).get(0).get("cached")));
    }

    /**
     * Ticking a row and pressing download should write lesson_102.wav, show the row's meta icon,
     * set cached to 1 and store the lesson's two sentences.
     */
    @Test
    public void lessonsTickedInTheDownloadListAreDownloadedAndCached() {
        CourseDetailActivity detail = openCourse();
        detail.findViewById(R.id.course_detail_download).performClick();
        LessonDownLoadActivity download = (LessonDownLoadActivity) CourseRun.next(detail);
        ListView list = download.findViewById(R.id.download_listview);
        AppRun.until(() -> CourseRun.text(list, "At the Café") != null);
        // The title's grandparent is the clickable row that ticks the lesson.
        View row = (View) CourseRun.text(list, "At the Café").getParent().getParent();
        row.performClick();
        download.findViewById(R.id.top_bar_download).performClick();
        // The file and the row's meta icon are awaited together, since the UI may update after the
        // file is written.
        AppRun.until(() -> new File(userDir(detail) + "lesson_102.wav").exists()
                && row.findViewById(R.id.course_meta_icon).getVisibility() == View.VISIBLE);
        Map<String, Object> key = new HashMap<>();
        key.put("lesson_id", "102");
        StudyDatabaseHelper lessons = new StudyDatabaseHelper(detail, AppConfig2.userDbName, null, 1, AppConfig2.lessonSchema());
        // The cached flag is polled, because it may be written after the file exists.
        AppRun.until(() -> "1".equals(String.valueOf(lessons.queryByFields(key, "lesson_id", null).get(0).get("cached"))));
        StudyDatabaseHelper sentences = new StudyDatabaseHelper(detail, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
        AppRun.until(() -> sentences.queryByFields(key, "lesson_id", null).size() == 2);
    }
}
