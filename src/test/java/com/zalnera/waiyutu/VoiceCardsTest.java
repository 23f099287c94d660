/*
 * Runs the voice-card screens against the card data kept in the StubServer's store. wall() goes
 * through CourseRun.home() and the course tab's guide to the wall; row scrolls a position into
 * view and returns its laid-out child; card finds the server's record by its content. The tests
 * cover likes, playback, translations and reports on the wall, recording a card and posting drafts
 * with the daily limit, a pull to refresh, and a card's detail screen. Store data is read and
 * changed under the store's lock, and the shadow recording source is cleared after each test.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.stub.Cards;
import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.PayActivity;
import com.zalnera.waiyutu.activity.VoiceCardActivity;
import com.zalnera.waiyutu.activity.VoiceCardDetailActivity;
import com.zalnera.waiyutu.activity.VoiceWallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

/** The voice cards from the course tab: the wall, making a card, posting it, a card's detail. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCardsTest {
    /**
     * The server's card data, shared by every test in this class.
     */
    private final Cards cards = AppRun.server().store().cards;

    @After
    public void resetDevices() {
        // Removes the recording source one test installs, so later tests start without it.
        ShadowAudioRecord.clearSource();
    }

    /** Signs a new user in, opens the voice wall from the course tab and waits for its first page. */
    private static VoiceWallActivity wall() {
        HomeActivity home = CourseRun.home();
        home.findViewById(R.id.guide_layout).performClick();
        VoiceWallActivity wall = (VoiceWallActivity) CourseRun.next(home);
        ListView list = list(wall);
        // More than 2 means at least one card is listed beside the header and the theme row.
        AppRun.until(() -> list.getAdapter().getCount() > 2);
        return wall;
    }

    private static ListView list(Activity wall) {
        return ((PullToRefreshListView) wall.findViewById(R.id.pullList)).getRefreshableView();
    }

    /** The laid-out row of the list at the given position, scrolled into view. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        // getChildAt counts from the first visible row, so the wait makes sure the position is on
        // screen before the index is worked out; for example position 5 with row 3 first visible
        // is child 2.
        AppRun.until(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int icon(ImageView view) {
        // The resource id the drawable was made from, to compare with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Map<String, Object> card(String content) {
        synchronized (AppRun.server().store()) {
            // A linear search of all cards by content under the store's lock; a missing card fails
            // the test.
            for (Map<String, Object> c : cards.cards.values()) if (content.equals(c.get("content"))) return c;
        }
        throw new AssertionError("no card " + content);
    }

    @Test
    public void theWallPagesLikesPlaysAndReportsATranslation() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        VoiceWallActivity wall = wall();
        ListView list = list(wall);
        // The header, the first page of 20 posted cards and the theme row; the end of the list loads more.
        assertEquals(22, list.getAdapter().getCount());
        // Selecting position 21, the last item, reaches the end of the list and loads more.
        list.setSelection(21);
        AppRun.until(() -> list.getAdapter().getCount() > 22);

        View first = row(list, 1);
        TextView like = first.findViewById(R.id.likeCountView);
        // An empty count is read as 0, so the wait then expects "1".
        int likes = like.getText().length() == 0 ? 0 : Integer.parseInt(like.getText().toString());
        like.performClick();
        AppRun.until(() -> like.getText().toString().equals(String.valueOf(likes + 1)));
        String cardId = (String) card(((TextView) first.findViewById(R.id.contentView)).getText().toString()).get("card_id");
        assertTrue(cards.likes.get(cardId).containsKey(CourseRun.user.id));

        ImageView play = first.findViewById(R.id.playIcon);
        play.performClick();
        // The pause icon shows at once, before any wait.
        assertEquals(R.drawable.card_pause, icon(play));
        // While playing, the wave layout holds one child.
        AppRun.until(() -> ((ViewGroup) first.findViewById(R.id.waveLayout)).getChildCount() == 1);
        // At the end PlayerStateListener puts back the play icon, the pinned 0x7f0700a0.
        AppRun.until(() -> icon(play) == 0x7f0700a0);

        first.findViewById(R.id.transCountView).performClick();
        PopupWindow popup = shadowOf(wall.getApplication()).getLatestPopupWindow();
        EditText input = popup.getContentView().findViewById(R.id.translationInput);
        input.setText("早上好！你今天好吗？");
        popup.getContentView().findViewById(R.id.translationSend).performClick();
        ListView translations = popup.getContentView().findViewById(R.id.translationList);
        AppRun.until(() -> translations.getAdapter().getCount() == 2); // the translation and the footer
        // A long click on translation 0 opens the report dialog.
        translations.getOnItemLongClickListener().onItemLongClick(translations, null, 0, 0);
        AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the report dialog is chosen; the server must then record feedback with
        // sub_type "4".
        report.getListView().performItemClick(null, 1, 1);
        Store store = AppRun.server().store();
        AppRun.until(() -> {
            synchronized (store) {
                return !store.feedback.isEmpty() && "4".equals(store.feedback.get(store.feedback.size() - 1).get("sub_type"));
            }
        });
    }

    @Test
    public void aRecordedCardIsSavedAsADraftAndPostedOncePerDay() {
        // Each read sleeps 20 ms and returns at most 640 bytes, so recording runs in real time and
        // the timer reaches 00:02 after about two seconds.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Puts the interrupt flag back so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return Math.min(sizeInBytes, 640);
            }
        });
        VoiceWallActivity wall = wall();
        wall.findViewById(R.id.gotoSquare).performClick();
        VoiceCardActivity make = (VoiceCardActivity) CourseRun.next(wall);
        shadowOf(make.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ImageView record = make.findViewById(R.id.btn_record);
        // With no text the record button does nothing.
        assertFalse(record.hasOnClickListeners());
        // With no suggested card yet (its request failed), edit fetches one.
        AppRun.server().failNext("card_seed");
        make.findViewById(R.id.btn_save).performClick();
        make.findViewById(R.id.btn_edit).performClick();
        AppRun.until(() -> ((EditText) make.findViewById(R.id.content_edit)).length() > 0);
        // A suggested card of the chosen type (card_seed) fills the text.
        make.findViewById(R.id.btn_save).performClick();
        // The delete button opens a list dialog; its third item is chosen, and the text waited for
        // below is the suggestion that choice brings.
        make.findViewById(R.id.btn_delete).performClick();
        AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        EditText text = make.findViewById(R.id.content_edit);
        AppRun.until(() -> text.getText().toString().equals("The past is a foreign country; they do things differently there."));
        // The user's own text replaces the suggestion; this makes the record button active.
        text.setText("A voice card of my own.");
        record.performClick();
        // The first click starts recording, and the second stops it once the timer shows 00:02.
        AppRun.until(() -> ((TextView) make.findViewById(R.id.tv_time)).getText().toString().equals("00:02"));
        record.performClick();
        View upload = make.findViewById(R.id.btn_toolbar_stop);
        // The upload button shows only after recording stops.
        AppRun.until(() -> upload.getVisibility() == View.VISIBLE);
        upload.performClick();
        AppRun.until(() -> shadowOf(make).peekNextStartedActivity() != null);
        assertEquals("com.zalnera.waiyutu.activity.CardAlbumActivity", shadowOf(make).getNextStartedActivity().getComponent().getClassName());
        Map<String, Object> draft = card("A voice card of my own.");
        // The server holds the uploaded card as a draft.
        assertEquals("draft", draft.get("status"));

        // In an album (as CardAlbumActivity puts it), the draft is posted from the wall's drafts tab.
        synchronized (AppRun.server().store()) {
            // The test puts the draft in a new album itself, under the store's lock.
            draft.put("album_id", cards.addAlbum(AppRun.server().store().users.get(CourseRun.user.id), "Mine", "", Store.now()));
        }
        wall.findViewById(R.id.draftCount).performClick();
        ListView list = list(wall);
        // Two items, with the draft at position 1.
        AppRun.until(() -> list.getAdapter().getCount() == 2);
        row(list, 1).findViewById(R.id.statusView).performClick();
        // Posting moves the draft's status to "waiting".
        AppRun.until(() -> "waiting".equals(draft.get("status")));

        // A second card the same day leads a user without VIP to the pay screen.
        Map<String, Object> second;
        synchronized (AppRun.server().store()) {
            // A second card for the same user and album, made the same day and forced to draft
            // status.
            second = cards.cards.get(cards.addCard(AppRun.server().store().users.get(CourseRun.user.id),
                    (String) draft.get("album_id"), "Another card.", "", "", Store.now()));
            second.put("status", "draft");
        }
        wall.findViewById(R.id.draftCount).performClick();
        AppRun.until(() -> list.getAdapter().getCount() == 2);
        row(list, 1).findViewById(R.id.statusView).performClick();
        AppRun.until(() -> shadowOf(wall).peekNextStartedActivity() != null);
        Intent pay = shadowOf(wall).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("post_card", pay.getStringExtra("pay_action"));
        // The second card stays a draft, since the pay screen opened instead of a post.
        assertEquals("draft", second.get("status"));
    }

    @Test
    public void aPullReloadsTheWall() {
        VoiceWallActivity wall = wall();
        String id;
        synchronized (AppRun.server().store()) {
            // Dated 60 s after now, so it is the newest card and should be row 1 after the reload.
            id = cards.addCard(cards.teacher, "", "Just posted.", "", "", Store.now() + 60);
        }
        View pull = wall.findViewById(R.id.pullList);
        // A drag from y 10 down to y 300 over 100 ms is the pull that starts a refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 300, 0));
        ListView list = list(wall);
        AppRun.until(() -> ((TextView) row(list, 1).findViewById(R.id.contentView)).getText().toString().equals("Just posted."));
        synchronized (AppRun.server().store()) {
            // The card is removed so other tests on the shared store see the wall as before.
            cards.cards.remove(id);
        }
    }

    @Test
    public void aCardsDetailShowsItPlaysItAndListsItsTranslations() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        VoiceWallActivity wall = wall();
        View first = row(list(wall), 1);
        String content = ((TextView) first.findViewById(R.id.contentView)).getText().toString();
        // Clicking the card's text opens its detail screen.
        first.findViewById(R.id.contentView).performClick();
        VoiceCardDetailActivity detail = (VoiceCardDetailActivity) CourseRun.next(wall);
        TextView shown = detail.findViewById(R.id.detailContent);
        AppRun.until(() -> shown.getText().toString().equals(content));

        ImageView play = detail.findViewById(R.id.detailPlay);
        play.performClick();
        // The big pause icon shows at once, and the play icon comes back once the 1500 ms clip
        // ends.
        assertEquals(R.drawable.pause_button_big, icon(play));
        AppRun.until(() -> icon(play) == R.drawable.play_button_big);

        detail.findViewById(R.id.detailOpenTrans).performClick();
        PopupWindow popup = shadowOf(detail.getApplication()).getLatestPopupWindow();
        ListView translations = popup.getContentView().findViewById(R.id.detailTransList);
        // Others' translations show only once the user has written one.
        ((EditText) popup.getContentView().findViewById(R.id.detailTransInput)).setText("早上好");
        popup.getContentView().findViewById(R.id.detailTransSend).performClick();
        // After sending, the list holds one translation, the user's own.
        AppRun.until(() -> translations.getAdapter().getCount() == 1);
        assertEquals("查看1条翻译", ((TextView) popup.getContentView().findViewById(R.id.detailTransCount)).getText().toString());
        row(translations, 0).findViewById(R.id.deleteTrans).performClick();
        // Deleting that translation brings the server's trans_count for the card back to "0".
        AppRun.until(() -> "0".equals(card(content).get("trans_count")));
    }
}
