/*
 * Shows the user's saved words as date-grouped lists with pinned headers, one list per word type
 * (three in all), and keeps them in step with a local user database, the server and a per-language
 * dictionary file. onViewCreated pulls newer words from the server into the database, then
 * refreshWordGroups rebuilds the per-type lists. WordAdapter renders them as flip cards whose back
 * side is looked up in the dictionary through queryWordInfo, using the shared db field opened
 * around each lookup. checkDictUpdate and startDictDownload talk to the server about the
 * dictionary and report back to the update bar through numbered handler messages. Local broadcasts
 * and the add/edit input popup patch the lists in place before calling notifyDataSetChanged.
 */
package com.zalnera.waiyutu.course;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.irozon.sneaker.Sneaker;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.SearchWordActivity;
import com.zalnera.waiyutu.activity.WordDetailActivity;
import com.zalnera.waiyutu.activity.WytBroadcastReceiver;
import com.zalnera.waiyutu.model.AppConfig;
import com.zalnera.waiyutu.model.ExternalWords;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Languages;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.UpdateWord;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.WordBook;
import com.zalnera.waiyutu.model.WordItem;
import com.zalnera.waiyutu.model.WordType;
import com.zalnera.waiyutu.utils.AppInitializer;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.SentenceDownloader;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zalnera.waiyutu.utils.ViewTouchHelper;
import com.zalnera.waiyutu.views.MyProgress;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import de.halfbit.pinnedsection.PinnedSectionListView;

import text.span.builder.SpannableBuilder;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own click, tab, scroll and broadcast listener. Its fields hold the state
 * that the adapters, popups and network callbacks read and write, chiefly langId, currentType and
 * wordGroups.
 */
public class WordBookFragment extends Fragment implements OnTabSelectListener, WytBroadcastReceiver.OnReceiveListener, View.OnClickListener, AbsListView.OnScrollListener {
    private TextView updateText;
    private TextView progressText;
    private RelativeLayout updateLayout;
    private RelativeLayout anchorLayout;
    private TextView langText;
    private TextView typeText;
    private ImageView addButton;
    private ImageView langArrow;
    private ImageView typeArrow;
    private LinearLayout searchHeader;
    private MyProgress progressBar;

    /**
     * Display names of the three word types, indexed by type number. They are filled from string
     * resources in onViewCreated and used for the type label and to build wordTypes.
     */
    private String[] typeNames = new String[3];
    /**
     * Number of the shown type. It selects the list inside wordGroups and is compared with
     * WordType.type in the chooser. It is set from the tab position, the type chooser or broadcast
     * extras.
     */
    private int currentType;
    /**
     * Rows of the type last queried by refreshWordGroups; each of its three passes overwrites
     * them.
     */
    private List<Map<String,Object>> cachedWords = new ArrayList<>();
    /**
     * One flat display list per word type, where position i is built for type i. Each list
     * interleaves date header items (WordItem.type 1) with word items (type 0), and the add and
     * broadcast paths insert new words at the front.
     */
    private List<List<WordItem>> wordGroups = new ArrayList<>();
    /**
     * Scratch list that refreshWordGroups fills for one type before storing it in wordGroups.
     */
    private List<WordItem> currentItems = new ArrayList<>();

    private Request request;
    private RequestBody formBody;
    /**
     * Sent as v to dict_check. It is "2" when the language's dictionary file exists locally and
     * "0" when it does not, and it also decides how the reply is parsed.
     */
    private String dbState = "0";

    private StudyDatabaseHelper dbHelper;
    /**
     * Column/value map handed to StudyDatabaseHelper. Each use builds a fresh HashMap, so the
     * field holds only the last query or row.
     */
    private Map<String,Object> wordMap;

    /**
     * Dictionary database handle shared by bindMeaning, the detail click, checkDictUpdate and the
     * incremental update. queryWordInfo reads through it, so callers open it just before a lookup.
     */
    private SQLiteDatabase db;
    /**
     * Lazily built popups: the language/type chooser, the bottom word input, and the full-screen
     * loading view of an incremental dictionary update. The chooser's dismiss listener sets it
     * back to null, so each opening rebuilds it.
     */
    private PopupWindow optionPopup;
    private PopupWindow inputPopup;
    private PopupWindow dictPopup;

    private PinnedSectionListView wordListView;
    private ListView optionList;
    private ListView listView;
    private LinearLayout listHeader;

    /**
     * Mode the chooser was in when it was last closed or switched. The dismiss listener compares
     * it with optionMode to pick which arrow to rotate back.
     */
    private int lastMode = -1;

    private int optionMode; // 0为语言 1为分类
    private List<Languages> languages;
    private List<WordType> wordTypes;
    private OptionAdapter optionAdapter;
    private String userBaseUrl = "";
    /**
     * Id of the selected language, "1" by default. It names the dictionary file (<langId>.db3) and
     * the prefs file word_update_<langId>, and it filters word rows by their lang column.
     */
    private String langId = "1";
    private String langName = "英语";
    /**
     * Either "add" or "edit". It is set before the input popup is shown, and fillInputField
     * branches on it.
     */
    private String inputMode;
    /**
     * Text preloaded into the input field: cleared in add mode, and set to the word's current form
     * in edit mode.
     */
    private String inputText = "";
    /**
     * Stored text of the word being edited, shown in the edit hint.
     */
    private String originalWord = "";

    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver receiver;
    private EditText inputEdit;
    private Button inputConfirmButton;
    private WordAdapter wordAdapter;
    /**
     * WordBook last passed to bindMeaning or opened for details. Lookups cache their dictionary
     * fields on it.
     */
    private WordBook currentBook;

    /**
     * Largest last_time in the local dictionary's Word table, read by checkDictUpdate and posted
     * to dict_check and dict_upgrade. It is not reset when a language has no dictionary file, so
     * it then keeps its earlier value.
     */
    private int lastTime = 0;

    private SharedPreferences prefs;
    private UpdateWord updateWord;
    /**
     * Receives numbered messages from the dictionary check and download callbacks and applies them
     * to the update bar. 1 offers a full download, 2 hides the bar, 3 shows the percent, 4
     * installs a finished download and 5 offers an incremental update.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    updateLayout.setVisibility(View.VISIBLE);
                    updateText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    // The UpdateWord parcel built by checkDictUpdate carries ver_code, file and
                    // size.
                    updateWord = msg.getData().getParcelable("data");
                    // 把返回结果存储在标题的Tag，下载的时候需要用到之里面的下载地址
                    updateText.setTag(updateWord);

                    // Outside language "1" the dictionary name is cleared while a full download is
                    // on offer. bindMeaning, the front-side click and the detail click then treat
                    // the dictionary as absent.
                    if (!langId.equals("1")){
                        AppInitializer.dictFileName = "";
                    }
                    // The size field fills the placeholder of the word_has_update string.
                    updateText.setText(String.format(getString(R.string.word_has_update),updateWord.size));
                    break;
                case 2:
                    updateLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    // Percent from the downloader's raw progress and the bar's max, in integer
                    // arithmetic. For example, progress 37 of max 50 gives 3700 / 50 = 74, so the
                    // label reads 74%.
                    int progress = msg.getData().getInt("progress") * 100 / msg.getData().getInt("max");
                    progressText.setText(String.valueOf(progress) + "%");
                    break;
                case 4:
                    // A finished full download replaces any existing <langId>.db3. The old file is
                    // removed first, then the downloaded file is renamed to the path sent by
                    // onSuccess, and dictFileName is pointed at the new name.
                    if (!AppUtils.isEmpty(AppInitializer.dictFileName)) {
                        File oldFile = new File(AppInitializer.dictDir, langId + ".db3");
                        AppUtils.deleteRecursively(oldFile);
                    }
                    File localFile = new File(msg.getData().getString("old"));
                    localFile.renameTo(new File(msg.getData().getString("new")));
                    AppUtils.deleteRecursively(localFile);
                    AppInitializer.dictFileName = langId + ".db3";
                    AppUtils.showSneaker(getActivity(), getString(R.string.state_word_dict_downloaded),R.color.white);
                    break;
                case 5:
                    updateLayout.setVisibility(View.VISIBLE);
                    updateText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    // Same layout as message 1, but the bar now offers the incremental update of
                    // an existing dictionary.
                    progressText.setVisibility(View.GONE);
                    // No full download is on offer now: the tag of an earlier one is dropped.
                    updateText.setTag(null);
                    updateText.setText(R.string.word_download);
                    break;
            }
        }
    };

    private List<Map<String, Object>> cachedList;
    private Message message;
    AnimationDrawable dictAnimation;

    /**
     * Rebuilds wordGroups from the user database for the current langId. For each type 0..2 it
     * queries the rows of that type and language ordered by update_time and walks them, opening a
     * header item whenever the formatted date changes. Example: rows dated D1, D1, D2 give [header
     * D1, word, word, header D2, word]. t == 0 also resets the shown type to 0, while t == 1 keeps
     * it. Nothing is built for a type when dbHelper is null.
     */
    static void refreshWordGroups(WordBookFragment fragment, int t){
        for (int i = 0; i < 3; i++) {
            if (fragment.dbHelper != null) {
                Map<String, Object> _wordMap = new HashMap<>();
                _wordMap.put("type", i);
                _wordMap.put("lang",fragment.langId);
                fragment.cachedWords = fragment.dbHelper.queryOrdered(_wordMap, "type", "lang", "update_time", 1);
                fragment.currentItems = new ArrayList<>();
                // The date starts as "0", so the first row opens a header unless its formatted
                // date is literally "0".
                String _date = "0";
                if (fragment.cachedWords != null && fragment.cachedWords.size() > 0) {
                    for (int j = 0; j < fragment.cachedWords.size(); j++) {
                        Map<String, Object> _map = fragment.cachedWords.get(j);
                        WordBook book = new WordBook();
                        // Missing columns get defaults: empty text and another, lang "1", and "0"
                        // for update_time, type and upload.
                        book.text = (_map.get("text") == null) ? "" : _map.get("text").toString();
                        book.lang = (_map.get("lang") == null) ? "1" : _map.get("lang").toString();
                        book.update_time = (_map.get("update_time") == null) ? "0" : _map.get("update_time").toString();
                        book.type = (_map.get("type") == null) ? "0" : _map.get("type").toString();
                        book.upload = (_map.get("upload") == null) ? "0" : _map.get("upload").toString();
                        book.another = (_map.get("another") == null) ? "" : _map.get("another").toString();

                        String date0 = CommonUtils.formatUnixDateChinese(book.update_time);
                        // Rows with the same formatted date share one header. Headers and words
                        // both carry that date in tit, which the add paths later compare against.
                        if (date0.equals(_date)) {
                            WordItem content = new WordItem();
                            content.type = 0;
                            content.tit = date0;
                            content.wordbook = book;
                            fragment.currentItems.add(content);
                        } else {
                            WordItem title = new WordItem();
                            title.type = 1;
                            title.tit = date0;
                            fragment.currentItems.add(title);
                            WordItem content = new WordItem();
                            content.type = 0;
                            content.tit = date0;
                            content.wordbook = book;
                            fragment.currentItems.add(content);
                            _date = date0;
                        }
                    }
                }
                // List.add(i, …) inserts rather than replaces, so this type's new list ends up at
                // position i.
                fragment.wordGroups.add(i, fragment.currentItems);
            }
        }
        if (t == 0) {
            fragment.currentType = 0;
        }
        // Relies on wordAdapter, which onViewCreated creates before any call here.
        fragment.wordAdapter.notifyDataSetChanged();
    }

    /**
     * Looks a word up in the dictionary's Word table through fragment.db, which the caller must
     * have opened. The word is lowercased and matched exactly, and if several rows match, the last
     * one read wins. No match yields an entry holding the lowercased word with empty ps, ex_cn and
     * ps_kk. A null cursor yields null. Example: "Apple" with no row returns word "apple" and
     * three empty strings.
     */
    static ExternalWords queryWordInfo(WordBookFragment fragment, String wd){
        String word = wd.toLowerCase();
        ExternalWords worditem;
        Cursor cursor = fragment.db.rawQuery("SELECT * FROM Word WHERE word = ?", new String[]{word});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    worditem = new ExternalWords();
                    worditem.word = cursor.getString(cursor.getColumnIndex("word"));
                    worditem.ps = cursor.getString(cursor.getColumnIndex("ps"));
                    worditem.ex_cn = cursor.getString(cursor.getColumnIndex("ex_cn"));
                    worditem.ps_kk = cursor.getString(cursor.getColumnIndex("ps_kk"));
                }while(cursor.moveToNext());
            } else {
                worditem = new ExternalWords();
                worditem.word = word;
                worditem.ps = "";
                worditem.ex_cn = "";
                worditem.ps_kk = "";
            }
            // The cursor is closed on both the match and the no-match path; fragment.db stays open
            // for the caller to close.
            cursor.close();
        }else{
            worditem = null;
        }
        return worditem;
    }

    /**
     * Renders the shown type's list from wordGroups: header items as pinned date rows, and word
     * items as swipeable cards that flip between the word (front) and its dictionary meaning
     * (back). Each WordBook's direction field remembers which side is up, so recycled rows come
     * back the way they were left.
     */
    private class WordAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private Context context;
        private LayoutInflater inflater;
        private WordClickListener clickListener;

        public WordAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Puts a meaning into textView, looking it up in the dictionary when needed and caching
         * ps, ex_cn and ps_kk on the WordBook. type 1 always looks up again, as after an edit
         * changed the word. type 0 looks up only when both ex_cn and word are empty, so a filled
         * word marks a lookup as done. The lookup key is another when set, else text.
         */
        private void bindMeaning(WordBook book, TextView textView,int type ){

            // Without a dictionary file nothing is looked up or written, and textView keeps
            // whatever text it had.
            if(AppUtils.isEmpty(AppInitializer.dictFileName)){
                return;
            }

            SpannableBuilder builder;
            // Side effect: the book becomes the fragment's currentBook, and every field written
            // below lands on that same object.
            currentBook = book;
            ExternalWords externalWords;

            if(type == 1){
                String word;
                word = book.text;
                if (!AppUtils.isEmpty(book.another)) {
                    word = book.another;
                }
                // The file is opened for this one lookup and closed right after, so db is only
                // valid inside this block.
                db = SQLiteDatabase.openOrCreateDatabase(AppInitializer.dictDir + "/" + AppInitializer.dictFileName, null);
                if (db != null) {
                    externalWords = queryWordInfo(WordBookFragment.this,word);
                    if (externalWords != null) {
                        currentBook.word = book.text;
                        currentBook.ps = externalWords.ps;
                        currentBook.ex_cn = externalWords.ex_cn;
                        currentBook.ps_kk = externalWords.ps_kk;
                    }
                    db.close();
                }
            }else {
                // Example of the caching: a word missing from the dictionary comes back with its
                // word set and ex_cn empty. word then gets book.text, so the next bind skips the
                // query and shows the placeholder.
                if (currentBook.ex_cn == null || (currentBook.ex_cn != null && AppUtils.isEmpty(currentBook.ex_cn))) {
                    String word = book.text;
                    if (!AppUtils.isEmpty(book.another)) {
                        word = book.another;
                    }

                    if (AppUtils.isEmpty(currentBook.word)) {
                        db = SQLiteDatabase.openOrCreateDatabase(AppInitializer.dictDir + "/" + AppInitializer.dictFileName, null);
                        if (db != null) {
                            externalWords = queryWordInfo(WordBookFragment.this,word);
                            if (externalWords != null) {
                                // word is left empty only when the matched dictionary row itself
                                // has an empty word, in which case a later bind queries again.
                                if (!AppUtils.isEmpty(externalWords.word)) {
                                    currentBook.word = book.text;
                                } else {
                                    currentBook.word = "";
                                }
                                currentBook.ps = externalWords.ps;
                                currentBook.ex_cn = externalWords.ex_cn;
                                currentBook.ps_kk = externalWords.ps_kk;
                            }
                            db.close();
                        }
                    }
                }
            }

            builder = new SpannableBuilder();
            // A non-empty ex_cn is shown as is. Otherwise a placeholder is drawn in the deputy
            // text colour.
            if (currentBook != null && currentBook.ex_cn != null && !AppUtils.isEmpty(currentBook.ex_cn)) {
                builder.append(currentBook.ex_cn);
            } else {
                builder.append("(暂无释义)", new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColorDeputy)));
            }
            textView.setText(builder);

        }
        @Override
        public int getCount() {
            // 0 until refreshWordGroups has filled wordGroups. Otherwise the count is the size of
            // the shown type's list, headers included.
            if(wordGroups == null || wordGroups.size() <= 0){
                return 0;
            }else {
                return (wordGroups.get(currentType) == null) ? 1 : wordGroups.get(currentType).size();
            }
        }

        @Override
        public Object getItem(int position) {
            return wordGroups.get(currentType).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // The item's type doubles as the view type, 0 for a word card and 1 for a date header,
            // which matches getViewTypeCount of 2.
            return wordGroups.get(currentType).get(position).type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WordHolder holder;
            if(convertView == null){
                // Both view types inflate the same layout and toggle its title and content parts,
                // so the holder fits either kind.
                convertView = inflater.inflate(R.layout.view_list_wordbank,parent,false);
                holder = new WordHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (WordHolder) convertView.getTag();
            }
            WordItem item = (WordItem) getItem(position);
            switch (getItemViewType(position)){
                default:
                    holder.titleLayout.setVisibility(View.GONE);
                    holder.contentLayout.setVisibility(View.VISIBLE);

                    WordBook _wordbook = item.wordbook;
                    // Visibility and rotations are reset on every bind so a recycled card shows
                    // the face that direction asks for, whatever the previous item left up. The
                    // hidden face is kept turned 90 degrees away.
                    if (_wordbook.direction == 0) {
                        // 正面
                        holder.frontLayout.setVisibility(View.VISIBLE);
                        holder.backLayout.setVisibility(View.GONE);
                        // The edited form another is shown in preference to the stored text.
                        if (!AppUtils.isEmpty(_wordbook.another)){
                            holder.wordText.setText(_wordbook.another);
                        }else{
                            holder.wordText.setText(_wordbook.text);
                        }
                        holder.frontLayout.setRotationX(0);
                        holder.backLayout.setRotationX(-90);
                    }else{
                        // 反面
                        holder.frontLayout.setVisibility(View.GONE);
                        holder.backLayout.setVisibility(View.VISIBLE);
                        // A card that was left on its back gets its meaning bound again, using the
                        // cached fields when a lookup is already recorded.
                        bindMeaning(_wordbook, holder.otherText, 0);
                        holder.frontLayout.setRotationX(90);
                        holder.backLayout.setRotationX(0);
                    }
                    // A new listener per bind captures this row's holder, WordBook, position and
                    // view.
                    clickListener = new WordClickListener(holder,_wordbook,position,convertView);

                    // 翻转相关
                    holder.frontLayout.setTag(position);
                    holder.backLayout.setTag(position);
                    holder.frontLayout.setOnClickListener(clickListener);
                    holder.backLayout.setOnClickListener(clickListener);
                    holder.detailButton.setOnClickListener(clickListener);
                    holder.editButton.setOnClickListener(clickListener);
                    break;
                case 1:
                    holder.titleLayout.setVisibility(View.VISIBLE);
                    holder.contentLayout.setVisibility(View.GONE);
                    String _date = item.tit;
                    holder.titleText.setText(_date);
                    break;
            }

            return convertView;
        }

        @Override
        public boolean isItemViewTypePinned(int i) {
            boolean ret;

            ret = i == 1;

            return ret;
        }

        /**
         * Handles the clicks on one row's card: flipping front and back, opening the edit popup,
         * opening the detail screen and confirming an edit. While editing, it is also set on the
         * input popup's confirm button, which is how that button reaches the word_input_button
         * case here rather than the fragment's add path.
         */
        private class WordClickListener implements View.OnClickListener{
            private WordBook book;
            private WordHolder holder;
            private int position;
            private View itemView;

            @Override
            public void onClick(View v) {
                SwipeMenuLayout wswipeLayout;
                switch(v.getId()){
                    case R.id.word_item_clicker_front:
                        // Flipping to the meaning needs the dictionary. Without it, a banner asks
                        // for the download and the card stays on its front.
                        if (AppUtils.isEmpty(AppInitializer.dictFileName)) {
                            showSneaker(getString(R.string.word_dict_download_msg), R.color.orange);
                            return;
                        }
                        bindMeaning(book, holder.otherText, 0);
                        // direction is stored on the WordBook so that getView shows the back when
                        // this row is rebound.
                        book.direction = 1;
                        CommonUtils.flipViews(holder.frontLayout,holder.backLayout,holder.phoneticText,200L,1);
                        break;
                    case R.id.word_item_clicker_back:
                        if (!AppUtils.isEmpty(book.another)){
                            holder.wordText.setText(book.another);
                        }else{
                            holder.wordText.setText(book.text);
                        }
                        book.direction = 0;
                        CommonUtils.flipViews(holder.backLayout,holder.frontLayout,holder.phoneticText,200L,2);
                        break;
                    case R.id.item_swipe_left_edit:
                        // The swipe menu is closed before edit mode is prepared. The field gets
                        // the word's current form, and originalWord feeds the hint.
                        wswipeLayout = holder.swipeLayout;
                        wswipeLayout.quickClose();
                        inputMode = "edit";
                        if (!AppUtils.isEmpty(book.another)){
                            inputText = book.another;
                        }else{
                            inputText = book.text;
                        }
                        originalWord = book.text;

                        // createInputPopup fills the field itself, so an existing popup only needs
                        // refilling.
                        if(inputPopup == null){
                            createInputPopup();
                        }else{
                            fillInputField();
                        }

                        if(inputPopup != null && !inputPopup.isShowing()){
                            inputPopup.showAtLocation(v, Gravity.BOTTOM,0,0);
                            AppUtils.toggleKeyboard(context);
                            inputEdit.requestFocus();
                        }
                        // This listener is set after fillInputField, which in edit mode leaves the
                        // button's listener alone. Confirm therefore goes to this row's listener
                        // instead of the fragment's add path.
                        clickListener = new WordClickListener(holder,book,position,itemView);
                        inputConfirmButton.setOnClickListener(clickListener);
                        break;
                    case R.id.item_swipe_find:
                        // Looks the word up when no lookup is cached yet, filling currentBook,
                        // then opens WordDetailActivity with it. Without a dictionary file only
                        // the download banner is shown. The position sent is the adapter position,
                        // headers included.
                        if(book == null) return;
                        currentBook = book;
                        // The key is another if set, else text, else empty. An empty key skips the
                        // lookup.
                        String _word = "";
                        if (!AppUtils.isEmpty(book.text)){
                            _word = book.text;
                        }
                        if (!AppUtils.isEmpty(book.another)){
                            _word = book.another;
                        }

                        if (AppUtils.isEmpty(currentBook.word)) {
                            if (!AppUtils.isEmpty(AppInitializer.dictFileName) && !AppUtils.isEmpty(_word)) {
                                db = SQLiteDatabase.openOrCreateDatabase(AppInitializer.dictDir + "/" + AppInitializer.dictFileName, null);
                                if (db != null) {
                                    ExternalWords externalWords = queryWordInfo(WordBookFragment.this,_word);
                                    // A hit and a miss both record word, so the detail screen
                                    // always gets a filled book, with empty fields for a miss.
                                    if (externalWords != null) {
                                        currentBook.word = book.text;
                                        currentBook.ps = externalWords.ps;
                                        currentBook.ex_cn = externalWords.ex_cn;
                                        currentBook.ps_kk = externalWords.ps_kk;
                                        currentBook.another = (AppUtils.isEmpty(book.another))?"":book.another;
                                    } else {
                                        currentBook.word = book.text;
                                        currentBook.ps = "";
                                        currentBook.ex_cn = "";
                                        currentBook.ps_kk = "";
                                        currentBook.another = (AppUtils.isEmpty(book.another))?"":book.another;
                                    }
                                    db.close();
                                }
                            }
                        }
                        if (AppUtils.isEmpty(AppInitializer.dictFileName)) {
                            showSneaker(getString(R.string.word_dict_download_msg), R.color.orange);
                        } else {
                            if (currentBook != null) {
                                Intent intent = new Intent(context, WordDetailActivity.class);
                                intent.putExtra("detail", currentBook);
                                intent.putExtra("type", currentType);
                                intent.putExtra("position", position);
                                startActivity(intent);
                            }
                        }
                        break;
                    case R.id.word_input_button:
                        // Saves the edit. The row keyed by the stored text gets another set to the
                        // new input, upload reset to 0 and update_time set to the current Unix
                        // seconds. The meaning is then looked up again for the new form, and
                        // refreshWordGroups(…, 1) rebuilds the lists without changing the shown
                        // type, which moves the word under today's date.
                        String word = inputEdit.getText().toString().trim();
                        if(AppUtils.isEmpty(word)){
                            showSneaker(getString(R.string.the_text_can_not_empty),R.color.orange);
                            return;
                        }
                        int time = (int)(System.currentTimeMillis()/1000);
                        wordMap = new HashMap<>();
                        wordMap.put("text",book.text);
                        wordMap.put("another",word);
                        wordMap.put("upload",0);
                        wordMap.put("update_time",time);
                        // The row is keyed by text, so the original word stays its identity while
                        // another holds the edited form.
                        dbHelper.updateRow(wordMap,"text");
                        book.another = word;
                        AppUtils.dismissPopup(inputPopup);
                        bindMeaning(book, holder.otherText, 1);
                        refreshWordGroups(WordBookFragment.this,1);
                        break;
                }
            }

            public WordClickListener(WordHolder holder, WordBook wordBook,int position, View itemView){
                this.book = wordBook;
                this.holder = holder;
                this.position = position;
                this.itemView = itemView;
            }
        }

        class WordHolder{
            TextView wordText;
            Button detailButton;
            RelativeLayout frontLayout;
            RelativeLayout backLayout;
            TextView otherText;
            TextView phoneticText;
            Button editButton;
            SwipeMenuLayout swipeLayout;
            TextView titleText;
            RelativeLayout contentLayout;
            LinearLayout titleLayout;

            public WordHolder(View view) {
                wordText = (TextView) view.findViewById(R.id.word_item_text);
                detailButton = (Button) view.findViewById(R.id.item_swipe_find);
                frontLayout = (RelativeLayout) view.findViewById(R.id.word_item_clicker_front);
                backLayout = (RelativeLayout) view.findViewById(R.id.word_item_clicker_back);
                otherText = (TextView) view.findViewById(R.id.detail_action_search);
                phoneticText = (TextView) view.findViewById(R.id.word_item_phonetic);
                editButton = (Button) view.findViewById(R.id.item_swipe_left_edit);
                swipeLayout = (SwipeMenuLayout) view.findViewById(R.id.swipe_word_item);
                titleText = (TextView) view.findViewById(R.id.word_item_title_text);
                contentLayout = (RelativeLayout) view.findViewById(R.id.item_swipe);
                titleLayout = (LinearLayout) view.findViewById(R.id.word_item_title_layout);
            }
        }
    }

    /**
     * Feeds the chooser popup. In optionMode 0 it lists languages and in mode 1 the three word
     * types, drawing the selected entry in white and the others in the hint colour. A click on an
     * entry applies it and closes the popup.
     */
    private class OptionAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        private LayoutInflater inflater;

        public OptionAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if(optionMode == 0){
                return (languages == null)?0:languages.size();
            }else{
                return (wordTypes == null)?0:wordTypes.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionHolder holder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.view_option_word,parent,false);
                holder = new OptionHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (OptionHolder) convertView.getTag();
            }
            holder.labelText.getPaint().setFakeBoldText(true);
            if(optionMode == 0){
                Languages lang = languages.get(position);
                holder.labelText.setText(lang.name);
                holder.labelText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                // The selected language is found by comparing lang_id with langId as strings.
                if (!lang.lang_id.equals(langId)){
                    holder.labelText.setTextColor(ContextCompat.getColor(context, R.color.textColorHint));
                }else{
                    holder.labelText.setTextColor(ContextCompat.getColor(context,R.color.white));
                }
            }else{
                holder.labelText.setGravity(Gravity.CENTER);
                WordType type = wordTypes.get(position);
                holder.labelText.setText(type.type_name);
                // The selected type is found by comparing WordType.type with currentType.
                if (type.type != currentType) {
                    holder.labelText.setTextColor(ContextCompat.getColor(context, R.color.textColorHint));
                }else{
                    holder.labelText.setTextColor(ContextCompat.getColor(context,R.color.white));
                }
            }

            holder.labelText.setOnClickListener(this);
            // The tag carries the row position to onClick.
            holder.labelText.setTag(position);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int _position = (Integer) v.getTag();
            if (optionMode == 0){
                Languages languages1 = languages.get(_position);
                // Both values are set before checkDictUpdate, which builds the file name and
                // request from langId.
                langId = languages1.lang_id;
                langName = languages1.name;
                // Switching language points dictFileName at the new language's dictionary, if
                // any, and queries the server for it. The lists are then rebuilt for the new
                // langId while the shown type is kept.
                checkDictUpdate();
                refreshWordGroups(WordBookFragment.this,1);
                langText.setText(langName);
            }else{
                WordType wordType = wordTypes.get(_position);
                // Only the shown list changes; wordGroups already holds all three types.
                currentType = wordType.type;
                typeText.setText(wordType.type_name);
            }

            // The mode is recorded before dismissing, so the dismiss listener rotates back the
            // arrow of the mode just used.
            lastMode = optionMode;
            AppUtils.dismissPopup(optionPopup);

            // Rebinds the word list for the new type or language.
            wordAdapter.notifyDataSetChanged();
        }

        protected class OptionHolder{
            private TextView labelText;

            public OptionHolder(View view){
                labelText = (TextView) view.findViewById(R.id.word_option_label);
            }
        }
    }

    /**
     * Handles the header controls and, in add mode, the input confirm button. The add button opens
     * the input popup, the language and type labels toggle the chooser, and the update text starts
     * a dictionary download or update. The search header opens SearchWordActivity for the current
     * language, and the confirm button adds a new word.
     */
    @Override
    public void onClick(final View v) {

        Animation am;

        switch(v.getId()){
            default:
                break;
            case R.id.word_add_button:
                // inputMode must be set before fillInputField runs, because it decides whether the
                // fragment becomes the confirm button's listener.
                inputMode = "add";

                if(inputPopup == null){
                    createInputPopup();
                }else{
                    fillInputField();
                }

                if(inputPopup != null && !inputPopup.isShowing()){
                    inputPopup.showAtLocation(v, Gravity.BOTTOM,0,0);
                    AppUtils.toggleKeyboard(getActivity());
                    inputEdit.requestFocus();
                }
                break;
            case R.id.word_select_lang:
            case R.id.word_select_lang_arrow:
                // A tap while the chooser is shown closes it. The old mode is saved for the
                // dismiss listener, the new mode is set, and the else branch dismisses. Because
                // the dismiss listener nulls optionPopup, the next tap builds a new popup in the
                // new mode.
                if(optionPopup != null && optionPopup.isShowing()){
                    lastMode = optionMode;
                }
                optionMode = 0;
                if(optionPopup == null){
                    createOptionPopup();
                }

                if(optionPopup != null && !optionPopup.isShowing()){
                    optionPopup.showAsDropDown(anchorLayout,0,0);
                    // Turns the arrow from 0 to -180 degrees over 500 ms and holds the end state.
                    // The dismiss listener plays the reverse.
                    am = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//以自身为中心旋转
                    am.setFillAfter(true);
                    am.setDuration(500);
                    am.setInterpolator(new AccelerateInterpolator());
                    am.setFillAfter(true);
                    langArrow.startAnimation(am);
                } else {
                    AppUtils.dismissPopup(optionPopup);
                }

                break;
            case R.id.word_select_type:
            case R.id.word_select_type_arrow:
                if(optionPopup != null && optionPopup.isShowing()){
                    lastMode = optionMode;
                }
                optionMode = 1;

                // wordTypes is built once from typeNames, which onViewCreated has already filled.
                if(wordTypes == null) {
                    wordTypes = new ArrayList<>();
                    WordType t0 = new WordType();
                    t0.type = 0; t0.type_name = typeNames[0]; wordTypes.add(t0);
                    WordType t1 = new WordType();
                    t1.type = 1; t1.type_name = typeNames[1]; wordTypes.add(t1);
                    WordType t2 = new WordType();
                    t2.type = 2; t2.type_name = typeNames[2]; wordTypes.add(t2);
                }

                if(optionPopup == null){
                    createOptionPopup();
                }

                if(optionPopup != null && !optionPopup.isShowing()){
                    optionPopup.showAsDropDown(anchorLayout,0,0);
                    am = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//以自身为中心旋转
                    am.setFillAfter(true);
                    am.setDuration(500);
                    am.setInterpolator(new AccelerateInterpolator());
                    am.setFillAfter(true);
                    typeArrow.startAnimation(am);
                } else {
                    AppUtils.dismissPopup(optionPopup);
                }

                break;
            case R.id.database_update_button:

                // When runtime permissions apply, missing storage access is requested first with
                // code 2. onRequestPermissionsResult then resumes the same download once access is
                // granted.
                if (AppUtils.isAtLeastMarshmallow()) {
                    if (AppUtils.lacksPermission("android.permission.WRITE_EXTERNAL_STORAGE", getActivity())) {
                        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 2);
                    } else {
                        startDictDownload(v);
                    }
                } else {
                    startDictDownload(v);
                }
                break;
            case R.id.word_search_header:
                Intent intent0 = new Intent(getActivity(), SearchWordActivity.class);
                intent0.putExtra("lang",langId);
                startActivity(intent0);
                break;
            case R.id.word_input_button:
                // Adds a new word. The duplicate check matches text case-insensitively over every
                // row, whatever its language or type, so "Apple" is refused when "apple" exists.
                String word = inputEdit.getText().toString().trim();
                String msg;
                if(AppUtils.isEmpty(word)){
                    msg = getString(R.string.the_text_can_not_empty);
                    showSneaker(msg,R.color.orange);
                    return;
                }

                wordMap = new HashMap<>();
                wordMap.put("text",word);
                List<Map<String,Object>> result = dbHelper.queryQuoted(wordMap,"text", " COLLATE NOCASE");

                if(result != null && result.size() > 0){
                    String tips = getString(R.string.word_exist_tips);
                    msg = new StringBuilder(word).append(tips).toString();
                    showSneaker(msg,R.color.orange);
                }else{
                    // The row is stored with upload 0, the current Unix seconds and the current
                    // language. The in-memory copy is placed in the type 0 list.
                    int timestamp = (int)(System.currentTimeMillis()/1000);
                    wordMap = new HashMap<>();
                    wordMap.put("text",word);
                    wordMap.put("upload",0);
                    wordMap.put("update_time",timestamp);
                    wordMap.put("lang", langId);
                    dbHelper.insertRow(wordMap);
                    WordBook book = new WordBook();
                    book.text = word;
                    book.lang = langId;
                    book.type = "0";
                    book.update_time = String.valueOf(timestamp);
                    book.upload = "0";
                    book.another = "";
                    WordItem content;
                    WordItem title;
                    // Prepends the word to the type 0 list. If the list is empty or its first item
                    // is not dated today, the word and then a new header go in front. Otherwise
                    // today's header is removed, the word is added and the header is put back.
                    // Example: [header T, w1] with today T becomes [header T, new, w1]. This needs
                    // wordGroups already built by refreshWordGroups.
                    if (wordGroups.get(0) == null || wordGroups.get(0).size() <= 0 || !wordGroups.get(0).get(0).tit.equals(CommonUtils.formatUnixDateChinese(book.update_time))) {
                        content = new WordItem();
                        content.type = 0;
                        content.tit = CommonUtils.formatUnixDateChinese(book.update_time);
                        content.wordbook = book;
                        wordGroups.get(0).add(0, content);
                        title = new WordItem();
                        title.type = 1;
                        title.tit = CommonUtils.formatUnixDateChinese(book.update_time);
                        wordGroups.get(0).add(0, title);
                    } else {
                        wordGroups.get(0).remove(0);
                        content = new WordItem();
                        content.type = 0;
                        content.tit = CommonUtils.formatUnixDateChinese(book.update_time);
                        content.wordbook = book;

                        wordGroups.get(0).add(0, content);
                        title = new WordItem();
                        title.type = 1;
                        title.tit = CommonUtils.formatUnixDateChinese(book.update_time);
                        wordGroups.get(0).add(0, title);

                    }
                    AppUtils.dismissPopup(inputPopup);
                    wordAdapter.notifyDataSetChanged();
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDictDownload(updateText);
            } else {
                AppUtils.showToast(getActivity(), "请在应用管理中打开APP访问存储权限！", 0);
            }
        }
    }

    /**
     * Runs the action offered on the update bar, after switching the bar to progress display. A
     * tag holding an UpdateWord (set by message 1) means a full download of the dictionary file. A
     * null tag (message 5) means fetching changed entries from dict_upgrade and writing them into
     * the existing file.
     */
    private void startDictDownload(final View v) {
        updateText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        if (v.getTag() != null) {
            // 存在tag的话就是下载的功能
            final UpdateWord update = (UpdateWord) v.getTag();
            final String _file = update.file;
            // The downloaded file is expected at dictDir/<last path segment of update.file>; for
            // example, a file of "dicts/x7.db3" gives dictDir/x7.db3.
            final String _name = _file.substring(_file.lastIndexOf("/") + 1);
            final File localFile = new File(AppInitializer.dictDir, _name);
            SentenceDownloader.getInstance().download(
                    update.file,
                    AppInitializer.dictDir + "/",
                    "",
                    "",
                    new SentenceDownloader.DownloadListener() {
                        @Override
                        public void onFailed() {
                        }

                        @Override
                        public void onProgress(int progress) {
                            // Progress goes to the bar directly and, as message 3, to the percent
                            // label.
                            progressBar.setProgress(progress);
                            message = new Message();
                            message.what = 3;
                            Bundle arg = new Bundle();
                            arg.putInt("progress", progress);
                            arg.putInt("max", progressBar.getMax());
                            message.setData(arg);
                            handler.sendMessage(message);

                        }

                        @SuppressLint("WrongConstant")
                        @Override
                        public void onSuccess(String result) {
                            // Stores the downloaded version in the prefs file word_update_<langId>
                            // under word_ver_code. ver_code must parse as an int, which
                            // checkDictUpdate already required before offering the download.
                            prefs = getActivity().getSharedPreferences("word_update_" + langId, Context.MODE_APPEND);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("word_ver_code", Integer.parseInt(update.ver_code));
                            editor.apply();
                            updateLayout.setVisibility(View.GONE);

                            message = new Message();
                            message.what = 4;
                            Bundle arg = new Bundle();
                            arg.putString("old", localFile.toString());
                            // Message 4 renames dictDir/<name> to dictDir/<langId>.db3. For
                            // example, langId "2" with "x7.db3" targets dictDir/2.db3.
                            arg.putString("new", localFile.toString().replace(_name, langId + ".db3"));
                            message.setData(arg);
                            handler.sendMessage(message);
                        }
                    });
        } else {
            // 否则就是更新功能
            if (dictPopup == null) {
                // Built once and reused: a full-screen, focusable popup that ignores outside
                // touches while the update runs. The animation drawable is taken from its image
                // view.
                final View contentView = getLayoutInflater().inflate(R.layout.popup_dict_download_loading, null);
                dictPopup = new PopupWindow(contentView);
                dictPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                dictPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                dictPopup.setFocusable(true);
                dictPopup.setOutsideTouchable(false);

                ImageView animImage = (ImageView) contentView.findViewById(R.id.dict_anim_image);
                dictAnimation = (AnimationDrawable) animImage.getDrawable();
                dictPopup.setOnDismissListener(new PopupDismissListener(WordBookFragment.this));

                animImage.post(new PlayStartRunnable(WordBookFragment.this));
            }

            if (dictPopup != null && !dictPopup.isShowing()) {
                dictPopup.showAtLocation(anchorLayout, Gravity.CENTER, 0, 0);
                // Dims the activity window to 0.4 alpha behind the popup.
                AppUtils.setWindowAlpha(0.4f, getActivity().getWindow());
            }

            // Asks dict_upgrade for entries, sending lastTime, the largest last_time that
            // checkDictUpdate found.
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id",AppConfig2.userId);
            builder.add("access_token",AppConfig2.userToken);
            builder.add("lang",langId);
            builder.add("last_time",String.valueOf(lastTime));
            formBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("dict_upgrade"));
            requestBuilder.post(formBody);
            request = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqSuccess(Object response) {
                    String result = (String)response;
                    if(!AppUtils.isEmpty(result)) {
                        try {
                            Type type = new ExternalWordsResultType().getType();
                            JSONResult<List<ExternalWords>> result2 = new Gson().fromJson(result, type);
                            // Each returned entry replaces any row with the same word by a delete
                            // followed by an insert, all inside one transaction so the batch
                            // commits together. last_time must parse as an int.
                            if(result2 != null && result2.code == 0 && result2.data != null){
                                List<ExternalWords> words = result2.data;
                                db = SQLiteDatabase.openOrCreateDatabase(AppInitializer.dictDir + "/" + AppInitializer.dictFileName, null);
                                db.beginTransaction();
                                for(int i = 0; i < words.size(); i++) {
                                    ExternalWords ew = words.get(i);
                                    db.delete("Word","word=?",new String[]{ew.word});
                                    ContentValues cv = new ContentValues();
                                    cv.put("word",ew.word);
                                    cv.put("ps",ew.ps);
                                    cv.put("ps_kk",ew.ps_kk);
                                    cv.put("ex_cn",ew.ex_cn);
                                    cv.put("last_time",Integer.valueOf(ew.last_time));
                                    db.insert("Word",null,cv);
                                }
                                db.setTransactionSuccessful();
                                db.endTransaction();
                                db.close();
                                AppUtils.showSneaker(getActivity(),getString(R.string.word_dict_download_success),R.color.white);
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The loading popup closes on any reply. Its dismiss listener stops the
                    // animation.
                    AppUtils.dismissPopup(dictPopup);
                }

                @Override
                public void onReqFailed(Object errorMsg) {
                    // A failed request also closes the loading popup, so the window never stays
                    // dimmed behind it.
                    AppUtils.dismissPopup(dictPopup);
                }
            });
            call.enqueue(callback);

        }
    }

    /**
     * Builds the chooser popup around a fresh OptionAdapter. The close area records the mode and
     * dismisses the popup.
     */
    private void createOptionPopup() {
        final View popupView = getLayoutInflater().inflate(R.layout.popup_option_word, null, false);
        optionPopup = new PopupWindow(popupView);
        optionPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        optionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        optionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Animation am;
                am = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//以自身为中心旋转
                am.setFillAfter(true);
                am.setDuration(500);
                am.setInterpolator(new AccelerateInterpolator());
                am.setFillAfter(true);
                // Picks the arrow to turn back. Example: with the language list open (optionMode
                // 0), a tap on the type label sets lastMode to 0 and optionMode to 1 before
                // dismissing; lastMode differs and is 0, so the language arrow turns back. Closing
                // after a type choice leaves lastMode and optionMode both 1, so the type arrow
                // turns.
                if((lastMode == optionMode && optionMode == 0) || (lastMode != optionMode && lastMode == 0)){
                    langArrow.startAnimation(am);
                }else{
                    typeArrow.startAnimation(am);
                }
                // Cleared so the next opening creates a fresh popup.
                optionPopup = null;
            }
        });

        optionList = (ListView) popupView.findViewById(R.id.word_option_list);
        optionList.setPadding(AppUtils.dpToPx(getActivity(), 12.0f),0,AppUtils.dpToPx(getActivity(), 12.0f),0);
        optionAdapter = new OptionAdapter(getActivity());
        optionList.setAdapter(optionAdapter);
        popupView.findViewById(R.id.word_option_close_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(optionPopup != null && optionPopup.isShowing()){
                    lastMode = optionMode;
                }
                AppUtils.dismissPopup(optionPopup);
            }
        });
    }

    /**
     * Builds the bottom input popup once. It is focusable and resizes for the soft keyboard.
     * fillInputField then applies the current mode, so inputMode must be set before the first
     * call.
     */
    private void createInputPopup() {
        View popupView = getLayoutInflater().inflate(R.layout.popup_input_bottom_wordbank, null, false);
        inputPopup = new PopupWindow(popupView);
        inputPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        inputPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        inputPopup.setFocusable(true);
        inputPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        inputPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        inputEdit = (EditText) popupView.findViewById(R.id.word_input_edit);
        inputConfirmButton = (Button) popupView.findViewById(R.id.word_input_button);
        popupView.findViewById(R.id.word_input_close_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.dismissPopup(inputPopup);
            }
        });
        fillInputField();
    }

    /**
     * Points dictFileName at <langId>.db3 if that file exists (else clears it), then asks the
     * server about it. If the file exists, v is "2" and the reply is a map whose update_number > 0
     * offers an incremental update (message 5). If there is no file, v is "0" and the reply is an
     * UpdateWord whose ver_code and file announce a full download (message 1). Every other
     * outcome, including a failed request, posts 2 to hide the bar.
     */
    private void checkDictUpdate() {
        prefs = getActivity().getSharedPreferences("word_update_" + langId, Context.MODE_PRIVATE);
        // dictFileName is set before the existence test and cleared again below when the file is
        // missing.
        AppInitializer.dictFileName = langId + ".db3";
        File file = new File(AppInitializer.dictDir + "/" + AppInitializer.dictFileName);
        if(file.exists()){
            dbState = "2";
            db = SQLiteDatabase.openOrCreateDatabase(AppInitializer.dictDir + "/" + AppInitializer.dictFileName, null);
            if (db != null) {
                // lastTime becomes the newest last_time in Word. The handle is left in db.
                Cursor cursor = db.rawQuery("SELECT MAX(last_time) AS last_time FROM Word", null);
                if (cursor != null) {
                    if(cursor.moveToFirst()){
                        do{
                            lastTime = cursor.getInt(cursor.getColumnIndex("last_time"));
                        }while(cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }else {
            // Without a local file, dictFileName is cleared, so lookups are skipped until a full
            // download installs one.
            dbState = "0";
            AppInitializer.dictFileName = "";
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id",AppConfig2.userId);
        builder.add("access_token",AppConfig2.userToken);
        builder.add("lang",langId);
        builder.add("v",dbState);
        builder.add("last_time",String.valueOf(lastTime));
        formBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("dict_check"));
        requestBuilder.post(formBody);
        request = requestBuilder.build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqSuccess(Object response) {
                String result = (String)response;

                if(!AppUtils.isEmpty(result)) {
                    try {
                        Type type;
                        JSONResult result2;
                        // In state "2" the reply is expected to be a map. An update_number above 0
                        // offers an incremental update through message 5; otherwise message 2
                        // hides the bar.
                        if (!AppUtils.isEmpty(dbState)) {
                            if (dbState.equals("2")) {
                                type = new StringMapResultType().getType();
                                result2 = new Gson().fromJson(result, type);
                                if (result2 != null && result2.code == 0 && result2.data != null) {
                                    Map<String, String> map = (Map<String, String>) result2.data;
                                    String updateNumber = map.get("update_number");
                                    if (!AppUtils.isEmpty(updateNumber) && Integer.parseInt(updateNumber) > 0) {
                                        message = new Message();
                                        message.what = 5;
                                        handler.sendMessage(message);
                                    } else {
                                        message = new Message();
                                        message.what = 2;
                                        handler.sendMessage(message);
                                    }
                                }
                                // Returning here keeps a map reply from being parsed as an
                                // UpdateWord. A reply whose code is not 0 posts no message.
                                return;
                            }
                        }
                        type = new UpdateWordResultType().getType();
                        result2 = new Gson().fromJson(result,type);
                        if(result2 != null && result2.code == 0){
                            UpdateWord updateWord = (UpdateWord)result2.data;
                            // A full download is offered only with a positive ver_code and a
                            // non-empty file. For example, ver_code "3" with file "dicts/x7.db3"
                            // posts message 1, while ver_code "0" posts 2.
                            if(!AppUtils.isEmpty(updateWord.ver_code) && Integer.parseInt(updateWord.ver_code) > 0 && !AppUtils.isEmpty(updateWord.file)){
                                // 发现新词库
                                message = new Message();
                                message.what = 1;
                                Bundle arg = new Bundle();
                                arg.putParcelable("data",updateWord);
                                message.setData(arg);
                                handler.sendMessage(message);
                            }else{
                                message = new Message();
                                message.what = 2;
                                handler.sendMessage(message);
                            }

                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onReqFailed(Object errorMsg) {
                message = new Message();
                message.what = 2;
                handler.sendMessage(message);
            }
        });
        call.enqueue(callback);
    }

    private void fillInputField(){
        // == compares references. It matches here because inputMode is only ever assigned the
        // literals "add" and "edit", which Java interns. Add mode clears the text and makes the
        // fragment the confirm listener, while edit mode keeps the listener set by the row's edit
        // click and shows the stored word in the hint.
        if(inputMode == "add"){
            inputText = "";
            inputEdit.setHint(R.string.word_input_hint);
            inputConfirmButton.setOnClickListener(this);
        }else{
            inputEdit.setHint(new StringBuilder("原词为").append(originalWord).toString());
        }
        // An empty inputText clears the field. Otherwise the text is set and the cursor is placed
        // at its end.
        if(AppUtils.isEmpty(inputText)){
            inputEdit.setText("");
        }else{
            inputEdit.setText(inputText);
            inputEdit.setSelection(inputText.length());
        }
    }

    /**
     * Shows an auto-hiding banner with the message as its title and the given background colour.
     */
    private void showSneaker(String message,int color) {
        Sneaker.with(getActivity())
                .setTitle(message,R.color.sneakerText)
                .setMessage("")
                .autoHide(true)
                .setIcon(R.drawable.icon_sneaker, R.color.sneakerText, false)
                .sneak(color);
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        switch(action){
            case "com.zalnera.waiyutu.UPDATE_WORD_ORIGINAL":
                WordBook book = intent.getParcelableExtra("data");
                int bFrom = intent.getIntExtra("from",0);
                int sType;
                // from 1 takes the type from the book itself. Any other origin takes the intent's
                // type and also switches the shown list to it.
                if(bFrom == 1) {
                    sType = (book.type == null) ? 0 : Integer.parseInt(book.type);
                }else{
                    sType = intent.getIntExtra("type",0);
                    currentType = sType;
                }

                // Updates the first word in that list whose text matches ignoring case. The date
                // grouping is left as it is.
                for (int i = 0; i < wordGroups.get(sType).size(); i++) {
                    WordItem _item = wordGroups.get(sType).get(i);
                    if (_item.type == 0) {
                        WordBook bk = _item.wordbook;
                        if (bk.text.equalsIgnoreCase(book.text)) {
                            bk.another = book.another;
                            bk.ps = book.ps;
                            bk.ex_cn = book.ex_cn;
                            bk.ps_kk = book.ps_kk;
                            break;
                        }
                    }
                }
                break;
            case "com.zalnera.waiyutu.UPDATE_WORD_TYPE":
                // Moves a word to another type. It is put at the front of the target list under
                // its date header, by the same rule as adding, then removed from the shown list,
                // and headers left without words are dropped. Nothing changes when the target
                // equals the shown type.
                if(wordGroups.get(currentType) == null){
                    break;
                }
                int _toType = intent.getIntExtra("type",currentType);
                WordBook _book = intent.getParcelableExtra("content");

                if (_toType != currentType) {
                    WordItem item;
                    WordItem title;
                    if (wordGroups.get(_toType).size() <= 0 || !wordGroups.get(_toType).get(0).tit.equals(CommonUtils.formatUnixDateChinese(_book.update_time))) {
                        item = new WordItem();
                        item.type = 0;
                        item.tit = CommonUtils.formatUnixDateChinese(_book.update_time);
                        item.wordbook = _book;
                        wordGroups.get(_toType).add(0,item);
                        title = new WordItem();
                        title.type = 1;
                        title.tit = CommonUtils.formatUnixDateChinese(_book.update_time);
                        wordGroups.get(_toType).add(0,title);
                    } else {
                        wordGroups.get(_toType).remove(0);
                        item = new WordItem();
                        item.type = 0;
                        item.tit = CommonUtils.formatUnixDateChinese(_book.update_time);
                        item.wordbook = _book;
                        wordGroups.get(_toType).add(0,item);
                        title = new WordItem();
                        title.type = 1;
                        title.tit = CommonUtils.formatUnixDateChinese(_book.update_time);
                        wordGroups.get(_toType).add(0,title);
                    }

                    // 在当前的列表中删除，能遍历说明列表不为空
                    for (int i = 0; i < wordGroups.get(currentType).size(); i++) {
                        WordItem item1 = wordGroups.get(currentType).get(i);
                        if (item1.type == 0) {
                            if (item1.wordbook.text.equalsIgnoreCase(_book.text)) {
                                wordGroups.get(currentType).remove(i);
                                break;
                            }
                        }
                    }
                    // 清理空的类型标题
                    for(int i=0;i<wordGroups.get(currentType).size();i++){
                        WordItem item1 = wordGroups.get(currentType).get(i);
                        if((i == wordGroups.get(currentType).size() - 1 && item1.type == 1) || (item1.type == 1 && wordGroups.get(currentType).get(i + 1).type == 1)){
                            wordGroups.get(currentType).remove(i);
                        }
                    }

                }
                break;
            case "com.zalnera.waiyutu.ADD_WORD":
                // Inserts a word added elsewhere at the front of the given type's list (the shown
                // type by default). The first header is reused when it already has the word's
                // date.
                int sType1 = intent.getIntExtra("type",currentType);
                if (wordGroups != null && wordGroups.get(sType1) != null) {
                    WordBook book1 = intent.getParcelableExtra("content");
                    WordItem item;
                    WordItem title;
                    if (wordGroups.get(sType1).size() <= 0 || !wordGroups.get(sType1).get(0).tit.equals(CommonUtils.formatUnixDateChinese(book1.update_time))) {
                        item = new WordItem();
                        item.type = 0;
                        item.tit = CommonUtils.formatUnixDateChinese(book1.update_time);
                        item.wordbook = book1;
                        wordGroups.get(sType1).add(0,item);
                        title = new WordItem();
                        title.type = 1;
                        title.tit = CommonUtils.formatUnixDateChinese(book1.update_time);
                        wordGroups.get(sType1).add(0,title);
                    } else {
                        wordGroups.get(sType1).remove(0);
                        item = new WordItem();
                        item.type = 0;
                        item.tit = CommonUtils.formatUnixDateChinese(book1.update_time);
                        item.wordbook = book1;
                        wordGroups.get(sType1).add(0,item);
                        title = new WordItem();
                        title.type = 1;
                        title.tit = CommonUtils.formatUnixDateChinese(book1.update_time);
                        wordGroups.get(sType1).add(0,title);
                    }
                }
                break;
            // WORD_FLOP changes no list and only triggers the refresh below.
            case "com.zalnera.waiyutu.WORD_FLOP":
                break;
            default:
                return;
        }

        wordAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTabSelect(int position) {

        if(position > -1) {
            currentType = position;
            wordAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wordbook, container, false);
    }

    @Override
    public void onDestroyView() {
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        receiver = new WytBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalnera.waiyutu.UPDATE_WORD_TYPE");
        filter.addAction("com.zalnera.waiyutu.FRAGMENT_REFRESH");
        filter.addAction("com.zalnera.waiyutu.ADD_WORD");
        filter.addAction("com.zalnera.waiyutu.WORD_FLOP");
        filter.addAction("com.zalnera.waiyutu.UPDATE_WORD_ORIGINAL");
        broadcastManager.registerReceiver(receiver,filter);

        anchorLayout = (RelativeLayout)view.findViewById(R.id.word_select_layout);
        langText = (TextView) view.findViewById(R.id.word_select_lang);
        typeText = (TextView) view.findViewById(R.id.word_select_type);
        addButton = (ImageView) view.findViewById(R.id.word_add_button);
        langArrow = (ImageView)view.findViewById(R.id.word_select_lang_arrow);
        typeArrow = (ImageView)view.findViewById(R.id.word_select_type_arrow);
        languages = AppConfig.getAppConfig().getLanguages();
        // The language chooser is only offered when more than one language is configured.
        if(languages != null && languages.size() > 1){
            langText.getPaint().setFakeBoldText(true);
            langText.setOnClickListener(this);
            langArrow.setOnClickListener(this);
        }else{
            langText.setVisibility(View.GONE);
            langArrow.setVisibility(View.GONE);
        }
        typeText.getPaint().setFakeBoldText(true);
        typeText.setOnClickListener(this);
        typeArrow.setOnClickListener(this);
        addButton.setOnClickListener(this);
        wordListView = (PinnedSectionListView) view.findViewById(R.id.word_list_view);
        listView = (ListView) view.findViewById(R.id.word_list_view_main);
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        listHeader = (LinearLayout) layoutInflater.inflate(R.layout.view_header_wordbank, listView, false);
        searchHeader = (LinearLayout)listHeader.findViewById(R.id.word_search_header);
        searchHeader.setOnClickListener(this);
        wordAdapter = new WordAdapter(getActivity());
        // The search header scrolls as the first row of the pinned list.
        wordListView.addHeaderView(listHeader);
        wordListView.setAdapter(wordAdapter);
        wordListView.setShadowVisible(false);
        wordListView.setOnScrollListener(this);
        // Touches on listView close the input popup.
        ViewTouchHelper helper = new ViewTouchHelper(listView, getActivity());
        helper.setActionListener(new ViewTouchHelper.ActionListener() {
            @Override
            public void onAction(int action) {
            }

            @Override
            public void onTouched() {
                AppUtils.dismissPopup(inputPopup);
            }
        });

        updateText = (TextView) view.findViewById(R.id.database_update_button);
        progressBar = (MyProgress) view.findViewById(R.id.database_download_progress);
        progressText = (TextView) view.findViewById(R.id.database_download_percent);
        updateLayout = (RelativeLayout) view.findViewById(R.id.database_update_layout);
        updateText.setOnClickListener(this);
        // Type names come from resources, with the index equal to the type number.
        typeNames = new String[]{
                getString(R.string.word_live),
                getString(R.string.word_hide),
                getString(R.string.word_did)
        };
        typeText.setText(typeNames[0]);
        langText.setText(langName);

        userBaseUrl = AppConfig2.filesDir;
        if(!AppUtils.isEmpty(AppConfig2.userId)){
            userBaseUrl = userBaseUrl + AppConfig2.userId + "/";
        }

        // The user word database file is named from AppConfig2.userDbName, which falls back to
        // "user_<nickname>.db" when empty.
        if (dbHelper == null) {
            if (AppUtils.isEmpty(AppConfig2.userDbName)) {
                // The fallback name is built from AppConfig2.userId.
                AppConfig2.userDbName = "user_" + AppConfig2.userId + ".db";
            }
            dbHelper = new StudyDatabaseHelper(getActivity(), AppConfig2.userDbName, null, 1, AppConfig2.wordSchema());
            dbHelper.createTables();
        }
        User.getCurrentUser();
        if(AppUtils.isNetworkAvailable(getActivity())) {

            wordMap = new HashMap<>();
            // 取当前客户端最新时间
            cachedList = dbHelper.queryLatest(wordMap, null, null, "update_time");
            int lastUpdate = 0;
            if (cachedList != null && cachedList.size() > 0) {
                Map<String, Object> latest = cachedList.get(0);
                Object updateTime = latest.get("update_time");
                if (updateTime != null) {
                    lastUpdate = Integer.parseInt(updateTime.toString());
                }
            }
            // 去服务器拉取更新
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", AppConfig2.userId);
            builder.add("access_token", AppConfig2.userToken);
            builder.add("t", "w");
            builder.add("time", String.valueOf(lastUpdate));

            formBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("data_download"));
            requestBuilder.post(formBody);
            request = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqSuccess(Object response) {
                    String result = (String) response;
                    if (!AppUtils.isEmpty(result)) {
                        try {
                            Type type = new WordBookListType().getType();
                            JSONResult<List<WordBook>> result2 = new Gson().fromJson(result, type);
                            if (result2 != null && result2.code == 0 && result2.data != null) {
                                // Each server word replaces the local row with the same text,
                                // deleted then inserted, and is marked upload 1. The server's
                                // lang, type, another and update_time are kept.
                                for (int i = 0; i < result2.data.size(); i++) {
                                    WordBook wordBook = result2.data.get(i);
                                    wordMap = new HashMap<>();
                                    wordMap.put("text", wordBook.text);
                                    dbHelper.deleteRow(wordMap, "text");
                                    wordMap = new HashMap<>();
                                    wordMap.put("text", wordBook.text);
                                    wordMap.put("lang", wordBook.lang);
                                    wordMap.put("type", wordBook.type);
                                    wordMap.put("another", wordBook.another);
                                    wordMap.put("upload",1);
                                    wordMap.put("update_time", wordBook.update_time);
                                    dbHelper.insertRow(wordMap);
                                }
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // The lists are built after the merge, on both success and failure, so the
                    // server rows are included when they arrived.
                    refreshWordGroups(WordBookFragment.this, 0);
                }

                @Override
                public void onReqFailed(Object errorMsg) {
                    String result = (String) errorMsg;
                    refreshWordGroups(WordBookFragment.this, 0);
                }
            });
            call.enqueue(callback);
        } else {
            // Offline the lists are built from local data at once.
            refreshWordGroups(WordBookFragment.this, 0);
        }
        // Runs whether or not the network is up. A failed request posts message 2, which hides the
        // bar.
        checkDictUpdate();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change closes the input popup.
        AppUtils.dismissPopup(inputPopup);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        AppUtils.getListViewScrollY(listView);

        // 最大高度
        if (listView.getChildAt(0) != null && firstVisibleItem > 0) {
            listView.getChildAt(0).getHeight();
            AppUtils.dpToPx(getActivity(), 129.0f);
        }

        int statusBarHeight = AppUtils.getStatusBarHeight(getActivity());
        AppUtils.dpToPx(getActivity(), statusBarHeight);
    }

}
