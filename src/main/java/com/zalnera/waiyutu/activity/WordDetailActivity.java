/*
 * Shows one word of the user's word book and lets the user move it between review states or change
 * its spelling. onCreate takes the WordBook from the intent, picks the starting type, opens the
 * user's database helper when a user database is named, fills in the dictionary entry if the word
 * has none yet, wires the views, then draws the word and asks for its voice cards. changeType and
 * saveSpelling both follow one order: write the row, update the in-memory book, broadcast the
 * change, redraw, then call uploadWord. The book, the current type, the player and both popups are
 * shared state across these steps, and the static helpers reach that state through the activity
 * passed to them.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.Achievement;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.model.WordBook;
import com.zalnera.waiyutu.utils.AppInitializer;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;
import text.span.builder.SpannableBuilder;

/**
 * One word of the word book: its spelling, phonetics and meaning from the dictionary, the review
 * state it is in (0 to 2, as the word book's types), and the first voice card that uses it. The
 * user moves the word to another state or edits its spelling here; each change goes to the Word
 * table, to the word book (local broadcasts) and to the server (data_upload), after which the
 * achievements are checked for a reward to show.
 */
public class WordDetailActivity extends AppCompatActivity implements View.OnClickListener {

    Map<String, Object> extras;
    List<Achievement> achievements;
    List<UserVoiceCard> userVoiceCards;
    /**
     * Anchor that showRewardPopup uses to place the reward popup over this screen.
     */
    LinearLayout footerLayout;
    SpannableBuilder spannableBuilder;
    TextView footerTitleText;
    ImageView footerButton;
    /**
     * Replaced on each showRewardPopup call after the previous one is dismissed; onDestroy
     * dismisses whatever is left.
     */
    PopupWindow rewardPopup;
    /**
     * Built on the first edit tap and reused after that, so its input field and listeners are set
     * up once.
     */
    PopupWindow inputPopup;

    /**
     * The word being shown; lookUp, changeType and saveSpelling change it in place, and it is then
     * sent in broadcasts and uploads.
     */
    private WordBook book;
    /**
     * Index of the selected review state, 0 to 2, which is also the index into typeViews.
     */
    private int type;
    /**
     * Stays null when no user database name is set; row writes are then skipped, but broadcasts
     * and uploads still go out.
     */
    private StudyDatabaseHelper dbHelper;
    private TextView wordText;
    private TextView phoneticText;
    private TextView meaningText;
    /**
     * Entry i stands for type i, and each view's tag holds that i for onClick.
     */
    private TextView[] typeViews;
    private EditText inputEdit;
    /**
     * At most one player is kept; it is released before a new one is made and again in onDestroy.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_detail);

        // The "detail" extra must be present, because its fields are read on the next line.
        book = getIntent().getParcelableExtra("detail");
        // The word book passes the type of the list it shows; otherwise the word's own type.
        type = getIntent().getIntExtra("type", AppUtils.isEmpty(book.type) ? 0 : Integer.parseInt(book.type));
        if (!AppUtils.isEmpty(AppConfig2.userDbName)) {
            dbHelper = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.wordSchema());
        }
        // A word opened before any lookup (e.g. from the search) is looked up here.
        if (AppUtils.isEmpty(book.word)) {
            // An edited spelling (another) takes priority over the original text, as it does in
            // showWord and showInputPopup.
            lookUp(AppUtils.isEmpty(book.another) ? book.text : book.another);
        }

        findViewById(R.id.word_detail_back).setOnClickListener(this);
        findViewById(R.id.word_detail_edit).setOnClickListener(this);
        findViewById(R.id.word_detail_content).setOnTouchListener(new WordTouchListener(this));
        wordText = (TextView) findViewById(R.id.word_detail_text);
        wordText.getPaint().setFakeBoldText(true);
        phoneticText = (TextView) findViewById(R.id.word_detail_phonetic);
        meaningText = (TextView) findViewById(R.id.word_detail_meaning);
        typeViews = new TextView[]{
                (TextView) findViewById(R.id.word_detail_type0),
                (TextView) findViewById(R.id.word_detail_type1),
                (TextView) findViewById(R.id.word_detail_type2)
        };
        // The tag set here is read back in onClick as changeType's target; for example a tap on
        // word_detail_type2 gives changeType(2).
        for (int i = 0; i < typeViews.length; i++) {
            typeViews[i].setTag(i);
            typeViews[i].setOnClickListener(this);
        }
        footerLayout = (LinearLayout) findViewById(R.id.word_detail_footer);
        footerTitleText = (TextView) findViewById(R.id.word_detail_footer_title);
        footerButton = (ImageView) findViewById(R.id.word_detail_footer_play);
        footerButton.setOnClickListener(this);
        // showWord needs the views found above, so it runs after them; loadCards only enqueues a
        // request and returns.
        showWord();
        loadCards();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both popups are dismissed here so that neither stays attached to a window that is going
        // away.
        AppUtils.dismissPopup(rewardPopup);
        AppUtils.dismissPopup(inputPopup);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Shows the edited spelling if there is one, else the text, then the UK and US phonetics
     * (either is left out when empty) and the meaning or a fallback. Only the view whose index
     * equals type is selected; with type 1, only typeViews[1] is marked.
     */
    private void showWord() {
        wordText.setText(AppUtils.isEmpty(book.another) ? book.text : book.another);
        SpannableBuilder phonetic = new SpannableBuilder();
        if (!AppUtils.isEmpty(book.ps)) {
            phonetic.append(getString(R.string.word_phonetic_uk, book.ps));
        }
        if (!AppUtils.isEmpty(book.ps_kk)) {
            phonetic.append(getString(R.string.word_phonetic_us, book.ps_kk));
        }
        phoneticText.setText(phonetic);
        meaningText.setText(AppUtils.isEmpty(book.ex_cn) ? getString(R.string.word_no_meaning) : book.ex_cn);
        for (int i = 0; i < typeViews.length; i++) {
            typeViews[i].setSelected(i == type);
        }
    }

    /**
     * Fills the book's phonetics and meaning from the dictionary in use, looked up by the
     * lower-cased spelling; an entry the dictionary lacks gets empty ones. Without a dictionary
     * nothing changes.
     */
    private void lookUp(String spelling) {
        // With no dictionary file the book is left unchanged, so showWord shows whatever phonetics
        // and meaning it already had.
        if (AppUtils.isEmpty(AppInitializer.dictFileName)) {
            return;
        }
        // The dictionary is opened for this one query and closed at the end of the method.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppInitializer.dictDir + "/" + AppInitializer.dictFileName, null);
        // Matching uses the lower-cased form, so "Apple" is looked up as "apple"; only the first
        // row found is read.
        Cursor cursor = db.rawQuery("SELECT ps, ps_kk, ex_cn FROM Word WHERE word = ?", new String[]{spelling.toLowerCase()});
        // The fields are cleared before the read so a miss does not keep a previous spelling's
        // values; book.word becomes non-empty, which the check in onCreate treats as already
        // looked up.
        book.word = book.text;
        book.ps = "";
        book.ps_kk = "";
        book.ex_cn = "";
        if (cursor.moveToFirst()) {
            book.ps = cursor.getString(0);
            book.ps_kk = cursor.getString(1);
            book.ex_cn = cursor.getString(2);
        }
        cursor.close();
        db.close();
    }

    /**
     * Asks for the voice cards that use the word; WordDetailCardCallback shows the first one.
     */
    private void loadCards() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        // Cards are requested by the original text, not by the edited spelling.
        builder.add("word", book.text);
        Request request = new Request.Builder().url(ApiUrls.apiUrl("word_card_list")).post(builder.build()).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new WordDetailCardCallback(this)));
    }

    /**
     * Moves the word to another review state: the row gets the new type and is marked for upload,
     * the word book moves it (UPDATE_WORD_TYPE), and the server is told.
     */
    private void changeType(int newType) {
        // Tapping the state that is already selected writes, broadcasts and uploads nothing.
        if (newType == type) {
            return;
        }
        // Seconds since the epoch; 1,500,000,000,123 ms becomes 1,500,000,000. The same value goes
        // to the row and to book.update_time, so the local copy and the upload agree.
        int time = (int) (System.currentTimeMillis() / 1000);
        if (dbHelper != null) {
            Map<String, Object> row = new HashMap<>();
            row.put("text", book.text);
            row.put("type", newType);
            row.put("upload", 0);
            row.put("update_time", time);
            dbHelper.updateRow(row, "text");
        }
        // The in-memory book is updated to match the row so the broadcast and uploadWord carry the
        // new values.
        book.type = String.valueOf(newType);
        book.update_time = String.valueOf(time);
        book.upload = "0";
        Intent intent = new Intent("com.zalnera.waiyutu.UPDATE_WORD_TYPE");
        intent.putExtra("type", newType);
        intent.putExtra("content", book);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // type is assigned before showWord so the selection moves to the new view.
        type = newType;
        showWord();
        // Runs last because uploadWord reads book.type and book.update_time, which were set above.
        uploadWord();
    }

    /**
     * Keeps the edited spelling in `another`, looks it up again and tells the word book
     * (UPDATE_WORD_ORIGINAL) and the server.
     */
    private void saveSpelling() {
        // Surrounding spaces are trimmed off; if nothing is left, a message is shown, the popup
        // stays open and nothing is saved.
        String spelling = inputEdit.getText().toString().trim();
        if (AppUtils.isEmpty(spelling)) {
            AppUtils.showSneaker(this, getString(R.string.the_text_can_not_empty), R.color.orange);
            return;
        }
        int time = (int) (System.currentTimeMillis() / 1000);
        if (dbHelper != null) {
            Map<String, Object> row = new HashMap<>();
            // The row is found by the original text, which never changes here; only another is
            // replaced.
            row.put("text", book.text);
            row.put("another", spelling);
            row.put("upload", 0);
            row.put("update_time", time);
            dbHelper.updateRow(row, "text");
        }
        book.another = spelling;
        book.update_time = String.valueOf(time);
        book.upload = "0";
        // The lookup runs before showWord so the new spelling's phonetics and meaning are shown at
        // once.
        lookUp(spelling);
        showWord();
        AppUtils.dismissPopup(inputPopup);
        // Unlike UPDATE_WORD_TYPE, this broadcast carries the book under "data" and passes the
        // unchanged current type.
        Intent intent = new Intent("com.zalnera.waiyutu.UPDATE_WORD_ORIGINAL");
        intent.putExtra("data", book);
        intent.putExtra("type", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        uploadWord();
    }

    /** Sends the word's row to the server; WordDetailUpdateCallback handles the reply. */
    private void uploadWord() {
        Map<String, Object> item = new HashMap<>();
        item.put("text", book.text);
        item.put("lang", book.lang);
        item.put("type", book.type);
        // A missing edited spelling is sent as an empty string rather than null.
        item.put("another", book.another == null ? "" : book.another);
        item.put("update_time", book.update_time);
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(item);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        builder.add("t", "w");
        // data is a JSON array with a single object, and t is "w".
        builder.add("data", new Gson().toJson(items));
        Request request = new Request.Builder().url(ApiUrls.apiUrl("data_upload")).post(builder.build()).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new WordDetailUpdateCallback(this)));
    }

    private void showInputPopup(View anchor) {
        if (inputPopup == null) {
            View popupView = getLayoutInflater().inflate(R.layout.popup_input_bottom_wordbank, null, false);
            inputPopup = new PopupWindow(popupView);
            inputPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            inputPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            inputPopup.setFocusable(true);
            inputEdit = (EditText) popupView.findViewById(R.id.word_input_edit);
            // The hint is set only when the popup is first built, so it uses the text as it was at
            // that point.
            inputEdit.setHint(getString(R.string.word_original_hint, book.text));
            ((Button) popupView.findViewById(R.id.word_input_button)).setOnClickListener(this);
            popupView.findViewById(R.id.word_input_close_layout).setOnClickListener(this);
        }
        // Filled with the current spelling on every open, with the cursor placed at the end.
        inputEdit.setText(AppUtils.isEmpty(book.another) ? book.text : book.another);
        inputEdit.setSelection(inputEdit.getText().length());
        // Shown only if it is not already showing, so a repeat tap does not show it a second time.
        if (!inputPopup.isShowing()) {
            inputPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Asks the server for the user's achievements; WordDetailCallback shows a reward that is new.
     */
    static void fetchAchievements(WordDetailActivity activity) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        // Only the user id and token are sent.
        Request request = new Request.Builder().url(ApiUrls.apiUrl("user_achievement_list")).post(builder.build()).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new WordDetailCallback(activity)));
    }

    /**
     * Shows the reward for a word achievement ("W", its stars) or a new level ("L", the level); a
     * touch on it closes it.
     */
    static void showRewardPopup(WordDetailActivity activity, String prefix, int value) {
        // Nothing is shown for an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        View view = activity.getLayoutInflater().inflate(R.layout.popup_word_reward, null, false);
        TextView text = (TextView) view.findViewById(R.id.word_reward_text);
        // "W" picks the stars text and any other prefix picks the level text; for example ("W", 3)
        // formats 3 into word_reward_stars.
        text.setText(activity.getString("W".equals(prefix) ? R.string.word_reward_stars : R.string.word_reward_level, value));
        view.setOnTouchListener(new WordDetailTouchListener(activity));
        // The old popup is closed first so that only one reward is on screen and the field points
        // to it.
        AppUtils.dismissPopup(activity.rewardPopup);
        // Full-screen and centred, using the footer only to reach this screen's window.
        activity.rewardPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.rewardPopup.showAtLocation(activity.footerLayout, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.word_detail_back:
                finish();
                break;
            case R.id.word_detail_edit:
                showInputPopup(v);
                break;
            case R.id.word_input_button:
                saveSpelling();
                break;
            case R.id.word_input_close_layout:
                AppUtils.dismissPopup(inputPopup);
                break;
            case R.id.word_detail_type0:
            case R.id.word_detail_type1:
            case R.id.word_detail_type2:
                // The tag is the Integer set in onCreate, so its value is the type number.
                changeType((Integer) v.getTag());
                break;
            case R.id.word_detail_footer_play:
                // The tag holds the audio of the card shown, set by WordDetailCardCallback.
                if (v.getTag() != null && !AppUtils.isEmpty(v.getTag().toString())) {
                    play(v.getTag().toString());
                }
                break;
            default:
                break;
        }
    }

    private void play(String audio) {
        // The previous player is released before the field is overwritten, so only one plays at a
        // time.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(audio);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs asynchronously and playback starts in onPrepared; an IOException
            // from setDataSource is only printed, and nothing plays.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
