/*
 * Robolectric tests that drive the app's word screens against the stub server from
 * AppRun.server(), whose Store holds the demo user's words, grammar points and voice cards. Each
 * test starts from wordsTab: it saves the demo session in shared preferences, lets MainActivity
 * start HomeActivity, and clicks the words tab. The helpers then find views by their exact text,
 * lay out lists so their rows exist, and take the dictionary update. Assertions check the screens,
 * the Store's records (demo.words, demo.grammars) and the local databases, waiting on asynchronous
 * work with AppRun.until.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.stub.StubServer;
import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.DocumentActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.activity.SearchWordActivity;
import com.zalnera.waiyutu.activity.UserGrammarActivity;
import com.zalnera.waiyutu.activity.WordDetailActivity;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.WordItem;
import com.zalnera.waiyutu.utils.AppInitializer;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;

/**
 * The words part from the start: the demo account's saved session opens HomeActivity, whose words
 * tab is the word book; from it the word detail and the search; the grammar list.
 */
@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    /**
     * The stub server's Store, shared with the app under test: tests seed it before opening a
     * screen (wordCards, addGrammar) and read it afterwards to see what the app sent.
     */
    private final Store store = AppRun.server().store();
    private final Store.User demo = store.users.get(StubServer.DEMO_USER_ID);

    /** MainActivity with the demo session saved, then the HomeActivity it opens, on the words tab. */
    private HomeActivity wordsTab() {
        // Both preference files are committed before MainActivity is built, so the saved user id,
        // token and agreement version are in place when it starts.
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("user_id", StubServer.DEMO_USER_ID).putString("access_token", StubServer.DEMO_TOKEN).commit();
        app.getSharedPreferences("agreement", Context.MODE_PRIVATE).edit().putInt("agreement_version", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda keep what it saw; getNextStartedActivity hands each
        // started intent out once, so the non-null one must be stored on the call that returns it.
        Intent[] next = new Intent[1];
        AppRun.until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        // HomeActivity is built from MainActivity's own intent, so it gets whatever extras
        // MainActivity put there.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        ((ViewGroup) home.findViewById(R.id.home_tab_layout)).getChildAt(1).performClick();
        // Runs the tasks the tab click posted on the main looper, so the words tab's content is
        // shown before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // If nothing was started, intent is null and the test fails at getComponent rather than
        // building the wrong screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The first view under root whose text is text, or null. */
    private static TextView find(View root, String text) {
        // A depth-first search in child order that matches the whole text exactly, so "hello" does
        // not match a view showing "hello world".
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row (its view, laid out by the list) of the word shown as text. */
    private static View row(ListView list, String text) {
        // A ListView creates its row views only on layout, so the list is measured and laid out at
        // 1080 by 5000 pixels on every call; rows that fall below 5000 pixels are not children and
        // give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        // Children are the laid-out rows, numbered from the first visible one, not adapter
        // positions.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** Waits for the word book's offer of a dictionary update, and takes it (storage allowed). */
    private static void updateDictionary(HomeActivity home) {
        TextView update = home.findViewById(R.id.database_update_button);
        AppRun.until(update::isShown);
        // Storage permission is granted only after the offer shows and before the click, so the
        // update is taken with storage allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        update.performClick();
        // Success is known by the success string appearing anywhere in the window's views.
        AppRun.until(() -> find(home.getWindow().getDecorView(), home.getString(R.string.word_dict_download_success)) != null);
    }

    private static List<Map<String, Object>> wordRows(Context context, String text) {
        Map<String, Object> where = new HashMap<>();
        where.put("text", text);
        // Opens the user's Word table directly, bypassing the screens, and returns the rows whose
        // text field is the given text.
        return new StudyDatabaseHelper(context, AppConfig2.userDbName, null, 1, AppConfig2.wordSchema())
                .queryByFields(where, "text", null);
    }

    @Test
    public void wordBookSyncsTheWordsUpdatesTheDictionaryAndAddsWords() {
        HomeActivity home = wordsTab();
        ListView list = home.findViewById(R.id.word_list_view);
        // Both words come from the demo user's words on the server, so their rows show that the
        // word book has synced.
        AppRun.until(() -> row(list, "hello") != null && row(list, "thank you") != null);
        TextView update = home.findViewById(R.id.database_update_button);
        assertEquals(home.getString(R.string.word_download), update.getText().toString());

        // The dictionary update (dict_upgrade) fills the dictionary, so the card turns to the meaning.
        updateDictionary(home);
        row(list, "hello").findViewById(R.id.word_item_clicker_front).performClick();
        // Only after the update does the dictionary give the meaning shown on the card's back.
        AppRun.until(() -> row(list, "int. 你好；喂") != null);

        // Adding: a new word goes to the list and the Word table; a word already there (any case) does not.
        home.findViewById(R.id.word_add_button).performClick();
        // The popup's content is looked up once and reused for the second add, so the test relies
        // on the add button showing the same content view again.
        View input = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) input.findViewById(R.id.word_input_edit)).setText("apple");
        input.findViewById(R.id.word_input_button).performClick();
        assertNotNull(row(list, "apple"));
        assertEquals("0", wordRows(home, "apple").get(0).get("upload"));
        // It is listed under today's header as a word being learnt (type 0), as it is stored.
        assertEquals("0", ((WordItem) list.getItemAtPosition(list.getHeaderViewsCount() + 1)).wordbook.type);
        home.findViewById(R.id.word_add_button).performClick();
        ((EditText) input.findViewById(R.id.word_input_edit)).setText("Hello");
        input.findViewById(R.id.word_input_button).performClick();
        // The message joins the text as typed with word_exist_tips, so it keeps the capital in
        // "Hello", and no row is written for it.
        assertNotNull(find(home.getWindow().getDecorView(), "Hello" + home.getString(R.string.word_exist_tips)));
        assertTrue(wordRows(home, "Hello").isEmpty());
    }

    @Test
    public void anotherLanguageDownloadsItsWholeDictionary() {
        HomeActivity home = wordsTab();
        home.findViewById(R.id.word_select_lang).performClick();
        ListView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.word_option_list);
        row(options, "日语").performClick();
        TextView update = home.findViewById(R.id.database_update_button);
        // Waits until the offer's text starts with the new-dictionary prefix, which shows that the
        // language switch has been answered.
        AppRun.until(() -> update.isShown() && update.getText().toString().startsWith("发现新词库"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        update.performClick();
        AppRun.until(() -> find(home.getWindow().getDecorView(), home.getString(R.string.state_word_dict_downloaded)) != null);
        // Japanese's dictionary lands as 2.db3 in AppInitializer.dictDir; it is opened read-only
        // so the test can query its Word table without changing it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppInitializer.dictDir + "/2.db3", null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT ex_cn FROM Word WHERE word = ?", new String[]{"ありがとう"});
        assertTrue(cursor.moveToFirst());
        assertEquals("谢谢", cursor.getString(0));
        cursor.close();
        db.close();
        assertEquals("2.db3", AppInitializer.dictFileName);
    }

    @Test
    public void offlineTheWordBookShowsTheStoredWords() {
        HomeActivity home = wordsTab();
        AppRun.until(() -> row(home.findViewById(R.id.word_list_view), "hello") != null);
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline, so a HomeActivity built from the
        // same intent must show the words stored on the device.
        shadowOf(network).setActiveNetworkInfo(null);
        HomeActivity offline = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().get();
        ((ViewGroup) offline.findViewById(R.id.home_tab_layout)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(row(offline.findViewById(R.id.word_list_view), "hello"));
    }

    @Test
    public void theDictionaryOfferFollowsTheLanguage() {
        HomeActivity home = wordsTab();
        TextView update = home.findViewById(R.id.database_update_button);
        AppRun.until(update::isShown);
        View selectLanguage = home.findViewById(R.id.word_select_lang);
        // A language without a dictionary has none in use, even when the server can't be asked.
        AppRun.server().failNext("dict_check");
        selectLanguage.performClick();
        ListView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.word_option_list);
        row(options, "日语").performClick();
        assertEquals("", AppInitializer.dictFileName);
        // The options list found after the first click is reused, since the same popup content is
        // shown again; the second switch gets an answer and the offer.
        selectLanguage.performClick();
        row(options, "日语").performClick();
        AppRun.until(() -> update.isShown() && update.getText().toString().startsWith("发现新词库"));

        // Back to English, the update on offer is English's; a failed one closes its loading popup.
        selectLanguage.performClick();
        row(options, "英语").performClick();
        AppRun.until(() -> update.getText().toString().equals(home.getString(R.string.word_download)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The next dict_upgrade fails, and the loading popup taken just after the click must close
        // on its own.
        AppRun.server().failNext("dict_upgrade");
        update.performClick();
        PopupWindow loading = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AppRun.until(() -> !loading.isShowing());
        // Selecting English again brings the offer back, so the later update succeeds and
        // English's 1.db3 is the one in use.
        selectLanguage.performClick();
        row(options, "英语").performClick();
        updateDictionary(home);
        assertEquals("1.db3", AppInitializer.dictFileName);
    }

    @Test
    public void wordDetailShowsTheMeaningAndCardAndMovesTheWord() {
        // Seeds one voice card for the word before the screens open, so word_card_list returns it
        // for the detail's footer.
        demo.wordCards.put("thank you", List.of(StubServer.map("content", "Thank you for coming.",
                "source", "At the Café", "nickname", "兔兔同学", "audio", "")));
        HomeActivity home = wordsTab();
        ListView list = home.findViewById(R.id.word_list_view);
        AppRun.until(() -> row(list, "thank you") != null);
        updateDictionary(home);
        // The row's find button opens the word detail.
        row(list, "thank you").findViewById(R.id.item_swipe_find).performClick();
        WordDetailActivity detail = started(home, WordDetailActivity.class);
        TextView footer = detail.findViewById(R.id.word_detail_footer_title);
        AppRun.until(footer::isShown);
        assertTrue(footer.getText().toString().contains("Thank you for coming."));
        assertEquals("谢谢你", ((TextView) detail.findViewById(R.id.word_detail_meaning)).getText().toString());

        // Mastering the word: the Word table, the server and the word book follow; the first word
        // mastered earns a reward, and a touch on it closes it.
        detail.findViewById(R.id.word_detail_type2).performClick();
        // Type "2" is mastered; userAchievementList counts mastered words against tasks 1, 10, 50
        // and 100, so one mastered word gives stars = 1, which the reward string is formatted
        // with.
        assertEquals("2", wordRows(detail, "thank you").get(0).get("type"));
        String reward = detail.getString(R.string.word_reward_stars, 1);
        AppRun.until(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && find(popup.getContentView(), reward) != null;
        });
        assertEquals("2", demo.words.get("thank you").get("type"));
        // Mastered words leave the word book, so the row is gone once the change reaches the list.
        assertNull(row(list, "thank you"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A synthetic ACTION_DOWN at (10, 10) on the popup's content stands for the user's touch
        // that closes it.
        popup.getContentView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void searchFindsWordsOpensOneAndHandsTheTextToDictionaries() {
        HomeActivity home = wordsTab();
        ListView words = home.findViewById(R.id.word_list_view);
        AppRun.until(() -> row(words, "hello") != null);
        words.findViewById(R.id.word_search_header).performClick();
        SearchWordActivity search = started(home, SearchWordActivity.class);
        EditText edit = search.findViewById(R.id.search_word_edit);
        ListView results = search.findViewById(R.id.search_word_list);

        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Searching with empty text shows the empty-text message.
        assertNotNull(find(search.getWindow().getDecorView(), search.getString(R.string.the_text_can_not_empty)));
        // "ELL" finds "hello", so the match ignores case and may sit inside a word; the count of 1
        // shows "thank you" is not matched.
        edit.setText("ELL");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNotNull(row(results, "hello"));
        assertEquals(1, results.getCount());
        results.performItemClick(row(results, "hello"), 0, 0);
        assertEquals("hello", ((TextView) started(search, WordDetailActivity.class).findViewById(R.id.word_detail_text)).getText().toString());

        // The dictionary button's popup offers outside dictionaries; the chosen one opens
        // DocumentActivity with the search text exactly as typed ("ELL"), type "trans" and from 1.
        search.findViewById(R.id.search_word_dict).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.search_dict_youdao).performClick();
        Intent dictionary = shadowOf(search).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), dictionary.getComponent().getClassName());
        assertEquals("trans", dictionary.getStringExtra("type"));
        assertEquals("ELL", dictionary.getStringExtra("content"));
        assertEquals(1, dictionary.getIntExtra("from", -1));
    }

    @Test
    public void grammarListLoadsMorePagesAndFavoritesAPoint() {
        // userGrammarList serves 20 per page, newest first, so the 20 points added last make page
        // 1, from Point 19 down to Point 0, and the user's earlier points come on later pages.
        for (int i = 0; i < 20; i++) {
            store.addGrammar(demo, "Everyday English", "Greetings", "Sentence " + i, "Point " + i, "Detail " + i);
        }
        // Run only for its side effect of signing the demo user in; the HomeActivity it returns is
        // not used.
        wordsTab();
        UserGrammarActivity grammar = Robolectric.buildActivity(UserGrammarActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) grammar.findViewById(R.id.pull_list_view)).getRefreshableView();
        AppRun.until(() -> list.getAdapter().getCount() > 0 && row(list, "Point 19") != null);
        // The first page holds 20; scrolling to its end loads the rest (the seeded points among them).
        AppRun.until(() -> {
            // row is called for the layout it does, not its result: each check lays the list out
            // again, bringing its rows up to the end of the page so that the next page can be
            // asked for.
            row(list, "Point 0");
            // Footer views are left out of the adapter's count, so equality means every grammar
            // point of the demo user is listed.
            return list.getAdapter().getCount() - list.getFooterViewsCount() == demo.grammars.size();
        });

        list.performItemClick(row(list, "Point 19"), 0, 0);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Point 19", ((TextView) popup.findViewById(R.id.popup_content_view)).getText().toString());
        popup.findViewById(R.id.favorite_layout).performClick();
        TextView favorite = popup.findViewById(R.id.favorite_text);
        AppRun.until(() -> favorite.getText().toString().equals(grammar.getString(R.string.have_added_to_favorites)));
        // Point 19 was added last, so it is the last entry of demo.grammars; with only it flagged
        // "1", gp_count is 1 on the server and in the app's current user.
        assertEquals("1", demo.grammars.get(demo.grammars.size() - 1).get("flag"));
        assertEquals(1, User.getCurrentUser().getGp_count());
    }
}
