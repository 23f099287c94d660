/*
 * Drives the card album screens end to end against the shared stub server. Each test seeds albums,
 * cards, likes or rewards straight into the store, signs in through albumTab(), then opens the
 * screen under test with an intent built by open(). Its list helpers unwrap pull-to-refresh lists,
 * scroll a row into view and page to the end. Each test then checks both the views, through
 * shows(), and the stub store, to see that each action reached the server.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.stub.Cards;
import com.zalnera.stub.StubServer;
import com.zalnera.waiyutu.activity.AlbumActivity;
import com.zalnera.waiyutu.activity.AlbumTagsActivity;
import com.zalnera.waiyutu.activity.CardAlbumActivity;
import com.zalnera.waiyutu.activity.ChoicestAlbumActivity;
import com.zalnera.waiyutu.activity.CreateAlbumActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The card albums: the album tab, an album, choosing, creating and tagging albums, choicest cards. */
@RunWith(RobolectricTestRunner.class)
public class CardAlbumsTest {
    /**
     * All tests share one stub server and its store, so the albums and cards one test adds are
     * still there for the others.
     */
    private final StubServer server = AppRun.server();
    private final Cards cards = server.store().cards;
    /**
     * The demo user is the account that the session written in albumTab() signs in as.
     */
    private final com.zalnera.stub.Store.User demo = server.store().users.get(StubServer.DEMO_USER_ID);

    /** Signs in from MainActivity with the demo session and opens the album tab of HomeActivity. */
    private HomeActivity albumTab() {
        // commit() writes the session synchronously, so MainActivity finds it when it starts and
        // forwards to HomeActivity instead of a sign-in screen.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", StubServer.DEMO_USER_ID).putString("access_token", StubServer.DEMO_TOKEN).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        // HomeActivity is built from the intent MainActivity started, keeping any extras
        // MainActivity put on it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildAt(2).performClick();
        // The tab at child index 2 is clicked just before; the album list exists only once that
        // tab's content has been created.
        AppRun.until(() -> home.findViewById(R.id.album_list_view) != null);
        return home;
    }

    /**
     * The intent is given its target class here, so callers pass only the extras; the intent
     * passed in is changed in place.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static ListView list(Activity a, int id) {
        View v = a.findViewById(id);
        // A PullToRefreshListView wraps the real ListView, which holds the adapter and rows.
        return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
    }

    /** The laid-out row of the list at adapter position, scrolled into view. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        AppRun.until(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // A ListView keeps children only for visible rows, so the child index is offset by the
        // first visible position. For example, position 5 with first visible 3 gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Keeps scrolling the list to its end, as a reader would, until it holds count rows. */
    private static void scrollUntil(ListView list, int count) {
        // Each poll selects the last row again, which makes the list ask for its next page.
        // Polling stops only when the count is exactly count, not when it is merely at least that.
        AppRun.until(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() == count;
        });
    }

    private static boolean shows(View v, String text) {
        // Only a TextView currently shown can match, and it matches on a substring, so hidden
        // views with the text don't count.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) return true;
        // Groups are searched depth first; the first match anywhere in the tree returns true.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    private String newAlbum(com.zalnera.stub.Store.User owner, String title, int cardCount) {
        // Album and cards are added under the store's lock, so other code that locks the store
        // sees them together. The cards get times 1001, 1002 and so on after the album's 1000.
        synchronized (server.store()) {
            String id = cards.addAlbum(owner, title, "", 1000);
            for (int i = 1; i <= cardCount; i++) cards.addCard(owner, id, title + " card " + i, "test", "9", 1000 + i);
            return id;
        }
    }

    @Test
    public void albumTabShowsTheUserAndTheirAlbumsAndOpensOne() {
        String albumId = newAlbum(demo, "Tab album", 1);
        HomeActivity home = albumTab();
        AppRun.until(() -> shows(home, "Tab album"));
        assertEquals("兔兔同学", ((TextView) home.findViewById(R.id.user_nickname_text)).getText().toString());
        ListView albums = list(home, R.id.album_list_view);
        int position = 1; // the newest album follows the header
        // A click with the laid-out row view and its item id, as a tap would give, so the list's
        // item listener runs.
        albums.performItemClick(
row(albums, position), position, albums.getItemIdAtPosition(position));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(albumId, started.getStringExtra("album_id"));
        // The gems button on the user header leads to the pay screen.
        home.findViewById(R.id.user_gems_btn).performClick();
        assertEquals("com.zalnera.waiyutu.activity.PayActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void claimingTheRewardAddsItsGems() {
        synchronized (server.store()) {
            // A pending reward of 3 gems is stored for the demo user before the album tab loads
            // it.
            cards.rewards.put(demo.id, 3);
        }
        // The gem count is read before claiming; the server must add exactly 3 to it.
        int before = ((Number) demo.profile.get("gems")).intValue();
        HomeActivity home = albumTab();
        TextView reward = home.findViewById(R.id.course_reward);
        AppRun.until(reward::isShown);
        assertEquals("领取3颗宝石", reward.getText().toString());
        reward.performClick();
        // The confirmation shows in a popup window, not a dialog, so the latest popup's content is
        // searched.
        AppRun.until(() -> shadowOf(home.getApplication()).getLatestPopupWindow() != null
                && shows(shadowOf(home.getApplication()).getLatestPopupWindow().getContentView(), "获得3颗宝石"));
        assertEquals(before + 3, ((Number) demo.profile.get("gems")).intValue());
    }

    @Test
    public void anAlbumPagesItsCardsAndCanBeFollowed() {
        // 23 cards is more than one first load of 20: the list first holds at least 1 + 20 + 1
        // rows. After scrolling it holds 1 + 23 + 1 = 25, so the remaining 3 came from a second
        // page.
        String albumId = newAlbum(cards.teacher, "Paged album", 23);
        albumTab();
        AlbumActivity album = open(AlbumActivity.class, new Intent().putExtra("album_id", albumId));
        ListView cardList = list(album, R.id.card_list);
        AppRun.until(() -> cardList.getAdapter().getCount() >= 1 + 20 + 1);
        scrollUntil(cardList, 1 + 23 + 1);

        TextView follow = album.findViewById(R.id.favorite);
        // The demo user does not yet follow the teacher's album, so the button offers to follow.
        assertEquals("+ 关注", follow.getText().toString());
        follow.performClick();
        AppRun.until(() -> follow.getText().toString().equals("取消关注"));
        // The follow is checked on the server side too, along with the follower count shown on the
        // screen.
        assertTrue(cards.favorites.get(albumId).contains(demo.id));
        assertTrue(((TextView) album.findViewById(R.id.count)).getText().toString().contains("1 关注"));
    }

    @Test
    public void theOwnerDeletesTheirAlbum() {
        // The demo user owns this album, which is why the action bar offers deletion once the
        // album has loaded.
        String albumId = newAlbum(demo, "Album to delete", 0);
        albumTab();
        AlbumActivity album = open(AlbumActivity.class, new Intent().putExtra("album_id", albumId));
        TextView action = album.findViewById(R.id.actionbar_action_text);
        AppRun.until(() -> action.getText().toString().equals("删除"));
        action.performClick();
        // Cancel keeps the album and its screen.
        AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the dialog; the album must survive and its screen stay
        // open.
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.until(() -> !cancel.isShowing());
        assertFalse(album.isFinishing());
        action.performClick();
        // A second click shows a new dialog, so the latest dialog is fetched again, not reused.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(album::isFinishing);
        // The album is gone from the stub store only after the confirmed delete.
        assertFalse(cards.albums.containsKey(albumId));
    }

    @Test
    public void aCardIsLikedAndPlayed() {
        // Every source reports a 2500 ms duration, so playback of the card's audio ends on its
        // own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        String albumId = newAlbum(cards.teacher, "Card to like", 1);
        albumTab();
        AlbumActivity album = open(AlbumActivity.class, new Intent().putExtra("album_id", albumId));
        ListView cardList = list(album, R.id.card_list);
        // One card plus the header and footer rows counted as in the paging test gives 3.
        AppRun.until(() -> cardList.getAdapter().getCount() == 3);
        View card = row(cardList, 1);
        TextView like = card.findViewById(R.id.btn_like_render);
        like.performClick();
        AppRun.until(() -> like.getText().toString().equals("1"));
        String cardId = null;
        // The card's id is found by scanning the store for the card in this album; the screen does
        // not expose it.
        for (Map<String, Object> c : cards.cards.values()) if (albumId.equals(c.get("album_id"))) cardId = (String) c.get("card_id");
        assertTrue(cards.likes.get(cardId).containsKey(demo.id));

        ImageView play = card.findViewById(R.id.play_button);
        play.performClick();
        // While playing, the button shows the pause icon.
        assertEquals(R.drawable.ic_card_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        ViewGroup wave = card.findViewById(R.id.wave_container);
        // The test waits for playback to end, which turns the icon back to play; the wave
        // container then holds one child.
        AppRun.until(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_me_play);
        assertEquals(1, wave.getChildCount());
    }

    @Test
    public void anAuthorsBriefAndPhotosOpenFromTheirCard() {
        String albumId = newAlbum(cards.teacher, "Author album", 1);
        albumTab();
        AlbumActivity album = open(AlbumActivity.class, new Intent().putExtra("album_id", albumId));
        ListView cardList = list(album, R.id.card_list);
        AppRun.until(() -> cardList.getAdapter().getCount() == 3);
        row(cardList, 1).findViewById(R.id.card_avatar).performClick();
        // Tapping the avatar opens a popup with the author's brief, which loads its name and photo
        // count from the server.
        View popup = shadowOf(album.getApplication()).getLatestPopupWindow().getContentView();
        AppRun.until(() -> shows(popup, "Lily老师") && shows(popup, "2张相片"));
        popup.findViewById(R.id.send_photo_text).performClick();
        AppRun.until(() -> shadowOf(album).peekNextStartedActivity() != null);
        Intent photos = shadowOf(album).getNextStartedActivity();
        assertEquals("com.zalnera.waiyutu.activity.OriginalPhotoActivity", photos.getComponent().getClassName());
        // The photo screen receives both of the author's photos in its content extra.
        assertEquals(2, photos.getParcelableArrayListExtra("content").size());
    }

    @Test
    public void aCardIsAddedToTheChosenAlbum() {
        // Both albums belong to the demo user; the card starts in from and must end up in to.
        String from = newAlbum(demo, "Card source", 1), to = newAlbum(demo, "Card target", 0);
        String cardId = null;
        for (Map<String, Object> c : cards.cards.values()) if (from.equals(c.get("album_id"))) cardId = (String) c.get("card_id");
        albumTab();
        // Type 1 with a card id and its current album opens the chooser for moving that card.
        CardAlbumActivity choose = open(CardAlbumActivity.class,
                new Intent().putExtra("type", 1).putExtra("card_id", cardId).putExtra("album_id", from));
        ListView albums = list(choose, R.id.album_list);
        AppRun.until(() -> shows(choose, "Card target"));
        int position = 0;
        while (!cards.albums.get(to).get("title").equals(((TextView) row(albums, position).findViewById(R.id.album_list_item_title)).getText().toString())) position++;
        albums.performItemClick(row(albums, position), position, albums.getItemIdAtPosition(position));
        AppRun.until(choose::isFinishing);
        // The move is checked in the store: the card's album_id now names the target.
        assertEquals(to, cards.cards.get(cardId).get("album_id"));
    }

    @Test
    public void anAlbumIsCreatedWithANameACoverAndATag() throws Exception {
        albumTab();
        CardAlbumActivity choose = open(CardAlbumActivity.class, new Intent().putExtra("type", 1).putExtra("card_id", "1"));
        choose.findViewById(R.id.album_add).performClick();
        CreateAlbumActivity create = open(CreateAlbumActivity.class, shadowOf(choose).getNextStartedActivity());
        // Saving with no name must show the prompt and go no further.
        create.findViewById(R.id.btn_action).performClick();
        assertTrue("an empty name is refused", shows(create, "请输入专辑名称"));

        create.findViewById(R.id.tags_layout).performClick();
        ShadowActivity.IntentForResult tagsRequest = shadowOf(create).getNextStartedActivityForResult();
        AlbumTagsActivity tags = open(AlbumTagsActivity.class, tagsRequest.intent);
        AppRun.until(() -> shows(tags, "旅行"));
        ListView groups = list(tags, R.id.tag_list_view);
        // Group row 1 and its tag at index 1 are chosen; the saved album's tags must then read 旅行.
        ViewGroup scenes = row(groups, 1).findViewById(R.id.tag_flow_layout);
        scenes.getChildAt(1).performClick();
        tags.findViewById(R.id.title_right).performClick();
        assertTrue(tags.isFinishing());
        // The tags screen was built on its own, so its result intent is handed to the create
        // screen by hand, as Android would on return.
        shadowOf(create).receiveResult(tagsRequest.intent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());

        // Storage permission is granted first so the cover button opens the picker, not a
        // permission request.
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        create.findViewById(R.id.choose_image_text).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        // A 4 by 4 PNG in the cache stands in as the picked image; its Uri comes back as the
        // picker's result.
        File png = new File(create.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ImageView cover = create.findViewById(R.id.cover_image);
        AppRun.until(() -> cover.getDrawable() != null);

        ((EditText) create.findViewById(R.id.album_title)).setText("My new album");
        // The next card_album_edit call to the stub fails, so the first save must show the network
        // error and keep the screen.
        AppRun.server().failNext("card_album_edit");
        create.findViewById(R.id.btn_action).performClick();
        AppRun.until(() -> shows(create, create.getString(R.string.bad_network)));
        assertFalse("a failed save keeps the screen", create.isFinishing());
        // The retry succeeds, and the screen finishes.
        create.findViewById(R.id.btn_action).performClick();
        AppRun.until(create::isFinishing);
        Map<String, Object> made = null;
        for (Map<String, Object> a : cards.albums.values()) if ("My new album".equals(a.get("title"))) made = a;
        assertEquals("旅行", made.get("tags"));
        // The cover field starts with files/; that prefix is cut off to get the store's key for
        // the uploaded file.
        assertTrue(server.store().files.containsKey(made.get("cover").toString().substring("files/".length())));
    }

    @Test
    public void choicestCardsScrollForMore() {
        // 21 cards are liked by the demo user, so they fill more than one first load of 20
        // choicest cards.
        String albumId = newAlbum(cards.teacher, "Liked cards", 21);
        synchronized (server.store()) {
            long t = System.currentTimeMillis();
            for (Map<String, Object> c : cards.cards.values()) {
                if (albumId.equals(c.get("album_id"))) {
                    // The counter t goes up by one for each like, so every like gets its own time.
                    cards.likes.computeIfAbsent((String) c.get("card_id"), k -> new java.util.HashMap<>()).put(demo.id, t++);
                }
            }
        }
        albumTab();
        ChoicestAlbumActivity choicest = open(ChoicestAlbumActivity.class, new Intent().putExtra("type", 6));
        ListView cardList = list(choicest, R.id.list_view);
        // The first load holds at least 20 cards plus one extra row; scrolling must bring it to 21
        // + 1 = 22.
        AppRun.until(() -> cardList.getAdapter().getCount() >= 20 + 1);
        scrollUntil(cardList, 21 + 1);

    }
}
