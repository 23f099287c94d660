/*
 * Shows the user's saved words as a list split into three tabs, where the tab index is also the
 * word `type` stored in a local SQLite table. When the view is created, the fragment registers for
 * local broadcasts and starts a dictionary version check. If a local table and a network are both
 * present, it also downloads the words changed since the newest local `update_time`. Only after
 * that download finishes or fails does `initData` build one `WordBook` list per type into
 * `wordBookLists`. The adapter renders the list for `current_type`; each row flips between the
 * word and its `ex_cn` text, which is filled lazily from an external dictionary file. Broadcasts
 * add words or move them between tabs in memory, and scrolling toggles a pinned copy of the tab
 * bar.
 */
package com.zalnera.waiyutu.fragment;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.Api;
import cn.zalnera.CommonMethod;
import cn.zalnera.Constants;
import cn.zalnera.DensityUtils;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;

import com.binaryfork.spanny.Spanny;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.WordDetailActivity;
import com.zalnera.waiyutu.activity.WytBroadcastReceiver;
import com.zalnera.waiyutu.model.ExternalWords;
import com.zalnera.waiyutu.model.UpdateWord;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.WordBook;
import com.zalnera.waiyutu.utils.AminUtils;
import com.zalnera.waiyutu.utils.DBManager;
import com.zalnera.waiyutu.utils.DownloadUtil;
import com.zalnera.waiyutu.utils.SQLiteManager;
import util.StringUtils;
import com.zalnera.waiyutu.utils.UIHandler;
import com.zalnera.waiyutu.views.MyProgress;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Acts as its own listener for several inputs: tab taps from both tab bars, local broadcasts, the
 * dictionary-update button and list scrolling.
 */
public class WordsFragment extends Fragment implements OnTabSelectListener, WytBroadcastReceiver.OnWytBroadcastReceiveListener, View.OnClickListener, ListView.OnScrollListener {

    private LocalBroadcastManager mLocalBroadcastManager;
    private WytBroadcastReceiver mWytBroadcastReceiver;
    private ListView listview;
    private TextView nav_tit;
    /**
     * Holds placeholder slots only; `onViewCreated` replaces the array with the three localized
     * tab titles.
     */
    private String[] mTitles = new String[3];
    /**
     * `words_tab` lives in the list header and scrolls away with it, while `words_tab_fix` is a
     * pinned copy shown by `onScroll`; every selection is applied to both so they stay in step.
     */
    private SegmentTabLayout words_tab, words_tab_fix;
    private WordsAdapter mWordsAdapter;
    /**
     * A scratch map reused for query and insert arguments, including inside the network callback
     * that rebuilds rows.
     */
    private Map<String, Object> map;
    /**
     * Reassigned for each message that the network and download callbacks post to `handler`.
     */
    private Message msg;
    private LinearLayout words_tab_fix_LL;
    private List<Map<String, Object>> search_data;
    private List<Map<String, Object>> list_arr = new ArrayList<>();
    /**
     * Indexed by word type (0 to 2) and filled by `initData`; the adapter reads
     * `wordBookLists.get(current_type)` directly.
     */
    private List<List<WordBook>> wordBookLists = new ArrayList<>();
    private List<WordBook> wordBook_arr = new ArrayList<>();
    private User current_user;
    /**
     * Opened on the external dictionary file just before each `getExternalWords` call and closed
     * right after it.
     */
    private SQLiteDatabase mSQLiteDatabase;
    /**
     * Stays null when `Constants.database` is empty; in that case no sync runs and `initData` adds
     * no lists, so the adapter shows nothing.
     */
    private SQLiteManager WordSQLiteManager;
    /**
     * The selected tab, which doubles as the key into `wordBookLists`; it is reset to 0 by
     * `initData`.
     */
    private int current_type;
    /**
     * The last `WordBook` bound by `setTextView` or chosen with the more button; it is the object
     * sent to the detail screen.
     */
    private WordBook current_word;
    private String Audio_path = "";
    private LinearLayout linearLayout;
    private SharedPreferences mSharedPreferences;
    /**
     * The dictionary version already installed, read from preferences with a default of 1.
     */
    private int ver_code = 1;
    private TextView word_update;
    private MyProgress word_update_progress;
    private TextView word_update_progress_tv;
    /**
     * Wraps the update button and the progress views; it becomes visible only when the server
     * reports a newer dictionary.
     */
    private RelativeLayout word_update_RL;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_words, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The receiver is registered here and unregistered in `onDestroyView`, so broadcasts are
        // handled only while the view exists.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mWytBroadcastReceiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.UPDATE_WORD_TYPE");
        intentFilter.addAction("com.zalnera.waiyutu.FRAGMENT_REFRESH");
        intentFilter.addAction("com.zalnera.waiyutu.ADD_WORD");
        intentFilter.addAction("com.zalnera.waiyutu.WORD_FLOP");
        mLocalBroadcastManager.registerReceiver(mWytBroadcastReceiver, intentFilter);
        listview = (ListView) view.findViewById(R.id.words_refreshlistview);


        words_tab_fix = (SegmentTabLayout) view.findViewById(R.id.words_tab_fix);
        words_tab_fix_LL = (LinearLayout) view.findViewById(R.id.words_tab_fix_LL);
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        // The header is inflated against `listview` for layout params but not attached, because
        // `addHeaderView` attaches it below.
        linearLayout = (LinearLayout) mInflater.inflate(R.layout.fragment_words_head, listview, false);
        words_tab = (SegmentTabLayout) linearLayout.findViewById(R.id.words_tab);
        nav_tit = (TextView) linearLayout.findViewById(R.id.nav_tit);
        nav_tit.setText(R.string.tab_words);

        mWordsAdapter = new WordsAdapter(getActivity());
        // The header is added before `setAdapter` because older platform versions reject
        // `addHeaderView` after an adapter is set.
        listview.addHeaderView(linearLayout);
        listview.setAdapter(mWordsAdapter);
        listview.setOnScrollListener(this);

        word_update = (TextView) view.findViewById(R.id.word_update);
        word_update_progress = (MyProgress) view.findViewById(R.id.word_update_progress);
        word_update_progress_tv = (TextView) view.findViewById(R.id.word_update_progress_tv);
        word_update_RL = (RelativeLayout) view.findViewById(R.id.word_update_RL);
        word_update.setOnClickListener(this);
        // Runs asynchronously; its result reaches the UI later through `handler`.
        initUpdate();
        mTitles = new String[]{getString(R.string.seg_tab1), getString(R.string.seg_tab2), getString(R.string.seg_tab3)};
        words_tab.setTabData(mTitles);
        words_tab_fix.setTabData(mTitles);
        words_tab.setOnTabSelectListener(this);
        words_tab_fix.setOnTabSelectListener(this);

        // Both bars start on tab 0 to match the default `current_type`.
        words_tab.setCurrentTab(0);
        words_tab_fix.setCurrentTab(0);

        Audio_path = Constants.Audio_path;
        // Audio files are kept per user: when a user id is stored, its folder name is appended,
        // e.g. base + id + "/".
        if (!StringUtils.isEmpty(Constants.sharedP_user_id)) {
            Audio_path = Audio_path + Constants.sharedP_user_id + "/";
        }

        // The manager is built only once, and only when a database name is configured;
        // `CreateTable` prepares the table described by `Constants.WordData()`.
        if (WordSQLiteManager == null) {
            if (!StringUtils.isEmpty(Constants.database)) {
                WordSQLiteManager = new SQLiteManager(getActivity(), Constants.database, null, 1, Constants.WordData());
                WordSQLiteManager.CreateTable();
            }
        }

        current_user = User.getCurrentUser();
        // Sync needs both the local table and a connection; otherwise the list is loaded straight
        // from local rows.
        if (WordSQLiteManager != null && CommonMethod.isNetworkConnected(getActivity())) {
            map = new HashMap<>();
            // The first row returned for `update_time` is taken as the newest local timestamp;
            // with no rows or a null value, `time` stays 0, which asks the server for everything.
            // For example, a newest local value of 1500 sends `time=1500`.
            search_data = WordSQLiteManager.SearchDataMax(map, null, null, "update_time");
            int max_time = 0;
            if (search_data != null && search_data.size() > 0) {
                Object obj_time = search_data.get(0).get("update_time");
                if (obj_time != null) {
                    // A non-numeric stored value would throw `NumberFormatException` here, before
                    // any request is sent.
                    max_time = Integer.parseInt(obj_time.toString());
                }
            }
            requestBody = new FormBody.Builder().
                    add("user_id", current_user.getUser_id())
                    .add("access_token", current_user.getAccess_token())
                    .add("t", "w")
                    .add("time", String.valueOf(max_time))
                    .build();
            request = new Request.Builder().url(Api.getURLForApi("data_download"))
                    .post(requestBody)
                    .build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            // Both the failure path and the response path end in `initData`, so the local words
            // are still shown when the download fails or returns an error.
            call.enqueue(new UIHandler(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    initData();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String response_body = response.body().string();
                        try {
                            String jsonString = response_body;
                            Type type = new TypeToken<JSONResult<List<WordBook>>>() {
                            }.getType();
                            JSONResult<List<WordBook>> result = new Gson().fromJson(jsonString, type);
                            // Only a parsed result with code 0 changes the table; any other code
                            // leaves local rows untouched.
                            if (result != null && result.code == 0) {
                                if (result.data != null) {
                                    for (int i = 0; i < result.data.size(); i++) {
                                        WordBook wordBook = result.data.get(i);
                                        map = new HashMap<>();
                                        map.put("text", wordBook.text);
                                        // Each server word replaces the local row with the same
                                        // text by deleting it and then adding it again. This keeps
                                        // one row per text and stores the server's `type` and
                                        // `update_time`.
                                        WordSQLiteManager.Delete(map, "text");
                                        map = new HashMap<>();
                                        map.put("text", wordBook.text);
                                        map.put("lang", wordBook.lang);
                                        map.put("type", wordBook.type);
                                        // Downloaded rows are stored with `upload` set to 1,
                                        // unlike the "0" that `initData` substitutes when the
                                        // column is missing.
                                        map.put("upload", 1);
                                        map.put("update_time", wordBook.update_time);
                                        WordSQLiteManager.ADD(map);
                                    }
                                }
                            }
                        } catch (JsonParseException e) {
                            // Malformed JSON is only logged, and the list is still built from
                            // whatever rows exist.
                            e.printStackTrace();
                        }
                    }
                    initData();
                }
            }));
        } else {
            initData();
        }
    }

    @Override
    public void onDestroyView() {
        mLocalBroadcastManager.unregisterReceiver(mWytBroadcastReceiver);
        super.onDestroyView();
    }

    private Request request;
    private RequestBody requestBody;
    private UpdateWord mUpdateWord;
    /**
     * Message codes that `handler` switches on to change the update panel's visibility and
     * progress text.
     */
    private final int NEED_DOWNLOAD = 1;
    private final int FAIL_OR_UNNEED_DOWNLOAD = 2;
    private final int DOWNLOADING = 3;

    private RequestParams mRequestParams;

    /**
     * 检查词库是否有新版本
     */
    private void initUpdate() {
        // With the default of 1, any server version above 1 triggers the update prompt on first
        // run.
        mSharedPreferences = getActivity().getSharedPreferences(
                Constants.WORD_UPDATE, Context.MODE_PRIVATE);
        ver_code = mSharedPreferences.getInt(Constants.WORD_VER_CODE, 1);

        // This request takes its credentials from `Constants` rather than `current_user`, and asks
        // about `lang` "1".
        requestBody = new FormBody.Builder().
                add("user_id", Constants.sharedP_user_id)
                .add("access_token", Constants.sharedP_access_token)
                .add("lang", "1")
                .build();
        request = new Request.Builder().url(Api.getURLForApi("dict_check"))
                .post(requestBody)
                .build();
        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        // This plain `Callback` runs off the UI thread, so every outcome is posted to `handler`
        // instead of touching views directly.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                msg = new Message();
                msg.what = FAIL_OR_UNNEED_DOWNLOAD;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String response_body = response.body().string();
                    try {
                        String jsonString = response_body;
                        Type type = new TypeToken<JSONResult<UpdateWord>>() {
                        }.getType();
                        JSONResult<UpdateWord> result = new Gson().fromJson(jsonString, type);
                        if (result != null && result.code == 0) {
                            UpdateWord word = result.data;
                            // A download is offered only when the server version is numeric,
                            // higher than the stored one and has a file. For example, stored 3
                            // with server "4" posts `NEED_DOWNLOAD`, while server "3" hides the
                            // panel.
                            if (!StringUtils.isEmpty(word.ver_code) && Integer.parseInt(word.ver_code) > ver_code
                                    && !StringUtils.isEmpty(word.file)) {
                                msg = new Message();
                                msg.what = NEED_DOWNLOAD;

                                Bundle bundle = new Bundle();
                                // The `UpdateWord` travels as a parcelable; `handler` stores it as
                                // the button's tag, and `onClick` reads it back from there.
                                bundle.putParcelable("data", word);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            } else {
                                msg = new Message();
                                msg.what = FAIL_OR_UNNEED_DOWNLOAD;
                                handler.sendMessage(msg);
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    // No message is posted for an unsuccessful response or a nonzero code, so the
                    // panel keeps its layout's initial visibility.
                    response.close();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.word_update) {
            // The button is replaced by the progress bar and percentage text for the rest of the
            // download.
            word_update.setVisibility(View.GONE);
            word_update_progress.setVisibility(View.VISIBLE);
            word_update_progress_tv.setVisibility(View.VISIBLE);
            // The tag is set by `handler` on `NEED_DOWNLOAD`, and the button becomes reachable
            // only after that panel is shown.
            UpdateWord ww = (UpdateWord) v.getTag();

            // The target file is named after the last URL path segment, e.g. ".../dict/words.db"
            // becomes `words.db` in `DBManager.DB_PATH`.
            File file = new File(DBManager.DB_PATH, ww.file.substring(ww.file.lastIndexOf("/") + 1));
            DownloadUtil.get().download(ww.file, file.toString(), new DownloadUtil.OnDownloadListener() {
                @Override
                @SuppressLint("WrongConstant")
                public void onDownloadSuccess() {
                    // The new version number is saved only after a successful download, so an
                    // incomplete one is offered again on the next check.
                    mSharedPreferences = getActivity().getSharedPreferences(Constants.WORD_UPDATE, Context.MODE_APPEND);
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putInt(Constants.WORD_VER_CODE, Integer.parseInt(ww.ver_code));
                    editor.apply();
                    word_update_RL.setVisibility(View.GONE);
                }

                @Override
                public void onDownloading(int progress) {
                    word_update_progress.setProgress(progress);
                    msg = new Message();
                    msg.what = DOWNLOADING;
                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", progress);
                    // The bar's maximum travels with the progress value so `handler` can turn it
                    // into a percentage.
                    bundle.putInt("max", word_update_progress.getMax());
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }

                @Override
                public void onDownloadFailed() {
                }
            });
        }
    }

    /**
     * Runs on the thread that created the fragment; it is the single place where the async update
     * results change the update panel.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case NEED_DOWNLOAD:
                    word_update_RL.setVisibility(View.VISIBLE);
                    word_update_progress.setVisibility(View.GONE);
                    word_update_progress_tv.setVisibility(View.GONE);
                    mUpdateWord = msg.getData().getParcelable("data");
                    word_update.setTag(mUpdateWord);
                    break;
                case FAIL_OR_UNNEED_DOWNLOAD:
                    word_update_RL.setVisibility(View.GONE);
                    break;
                case DOWNLOADING:
                    // Multiplying before dividing keeps integer precision: progress 50 with max
                    // 200 gives 50*100/200 = 25%. A max of 0 would throw `ArithmeticException`.
                    int mm = msg.getData().getInt("progress") * 100 / msg.getData().getInt("max");
                    word_update_progress_tv.setText(String.valueOf(mm) + "%");
                    break;
            }
        }
    };

    /**
     * For each type 0, 1 and 2, loads that type's rows ordered by `update_time` (direction
     * argument 1), converts them to `WordBook` objects and stores the list at the type's index.
     */
    private void initData() {
        for (int i = 0; i < 3; i++) {
            if (WordSQLiteManager != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("type", i);
                list_arr = WordSQLiteManager.SearchDataOrderBy(map, "type", null, "update_time", 1);
                wordBook_arr = new ArrayList<>();
                if (list_arr != null && list_arr.size() > 0) {
                    for (int j = 0; j < list_arr.size(); j++) {
                        Map<String, Object> bookInfo = list_arr.get(j);
                        WordBook wordBook = new WordBook();
                        // Missing columns fall back to fixed defaults: text "", lang "1",
                        // update_time "0", type "0" and upload "0".
                        wordBook.text = (bookInfo.get("text") == null) ? "" : bookInfo.get("text").toString();
                        wordBook.lang = (bookInfo.get("lang") == null) ? "1" : bookInfo.get("lang").toString();
                        wordBook.update_time = (bookInfo.get("update_time") == null) ? "0" : bookInfo.get("update_time").toString();
                        wordBook.type = (bookInfo.get("type") == null) ? "0" : bookInfo.get("type").toString();
                        wordBook.upload = (bookInfo.get("upload") == null) ? "0" : bookInfo.get("upload").toString();
                        wordBook_arr.add(wordBook);
                    }
                }
                // `add(i, …)` puts type i at index i as long as `wordBookLists` starts empty,
                // because the indices are added in order 0, 1, 2.
                wordBookLists.add(i, wordBook_arr);
            }
        }
        // Loading always returns the view to the first tab, resetting both bars and the adapter's
        // `current_type`.
        current_type = 0;
        words_tab.setCurrentTab(0);
        words_tab_fix.setCurrentTab(0);
        mWordsAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up `text` in lower case in the `Word` table of the already-open `mSQLiteDatabase`, so
     * callers must open it first. If several rows match, the last one read wins; no match, or a
     * null cursor, returns null.
     */
    private ExternalWords getExternalWords(String text) {
        String sql_word = "SELECT * FROM Word WHERE word =  ?";
        ExternalWords externalWords = null;
        Cursor cursor_word = mSQLiteDatabase.rawQuery(sql_word, new String[]{text.toLowerCase()});
        if (cursor_word != null) {
            cursor_word.getCount();
            if (cursor_word.moveToFirst()) {
                do {
                    externalWords = new ExternalWords();
                    externalWords.word = cursor_word.getString(cursor_word.getColumnIndex("word"));
                    externalWords.ps = cursor_word.getString(cursor_word.getColumnIndex("ps"));
                    externalWords.ex_cn = cursor_word.getString(cursor_word.getColumnIndex("ex_cn"));
                    externalWords.ex_en = cursor_word.getString(cursor_word.getColumnIndex("ex_en"));
                } while (cursor_word.moveToNext());
            }
            cursor_word.close();
            return externalWords;
        } else {
            return null;
        }
    }

    @Override
    public void onTabSelect(int position) {
        // Selecting a tab only changes which list the adapter reads; then the other bar is moved
        // to the same position.
        if (position > -1) {
            current_type = position;
            mWordsAdapter.notifyDataSetChanged();
            words_tab_fix.setCurrentTab(position);
            words_tab.setCurrentTab(position);
        }
    }

    @Override
    public void onTabReselect(int position) {

    }

    @Override
    public void onWytBroadcastReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            // Inserts the broadcast word at the top of the list for its `type` extra, defaulting
            // to the current tab; an out-of-range type is ignored but the list still refreshes.
            case "com.zalnera.waiyutu.ADD_WORD":
                words_tab.setCurrentTab(current_type);
                int ii = intent.getIntExtra("type", current_type);
                if (wordBookLists != null && ii < wordBookLists.size() && wordBookLists.get(ii) != null) {
                    WordBook wordBook = intent.getParcelableExtra("content");
                    wordBookLists.get(ii).add(0, wordBook);
                }
                mWordsAdapter.notifyDataSetChanged();
                break;
            // Moves a word whose type changed: it is inserted at the top of list `u` and the first
            // case-insensitive text match is removed from the current tab. When `u` equals
            // `current_type`, the lists are left as they are.
            case "com.zalnera.waiyutu.UPDATE_WORD_TYPE":
                words_tab.setCurrentTab(current_type);
                if (current_type < wordBookLists.size() && wordBookLists.get(current_type) != null) {
                    int u = intent.getIntExtra("type", current_type);
                    WordBook wordBook = intent.getParcelableExtra("content");
                    if (u != current_type) {
                        wordBookLists.get(u).add(0, wordBook);
                        for (int i = 0; i < wordBookLists.get(current_type).size(); i++) {
                            if (wordBookLists.get(current_type).get(i).text.equalsIgnoreCase(wordBook.text)) {
                                wordBookLists.get(current_type).remove(i);
                                break;
                            }
                        }
                    }
                }
                mWordsAdapter.notifyDataSetChanged();
                break;
            // Only redraws, so each row picks up its stored `direction` and shows the matching
            // card face.
            case "com.zalnera.waiyutu.WORD_FLOP":
                mWordsAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Estimates how far the list has scrolled. Once past the first item, the first visible
        // child's height is subtracted and a fixed 129sp is added.
        int scroll = CommonMethod.getScrollY(listview);
        if (listview.getChildAt(0) != null && firstVisibleItem > 0) {
            scroll = scroll - listview.getChildAt(0).getHeight() + DensityUtils.sp2px(getActivity(), 129);
        }
        int statusBarHeight = CommonMethod.getStatusBarHeight(getActivity());
        int flag_top = DensityUtils.dip2px(getActivity(), statusBarHeight);
        // The pinned bar appears once the scroll plus the status-bar offset, minus 20, reaches the
        // header bar's top. For example, scroll 300 plus offset 60 minus 20 gives 340, which is at
        // least 330 and so shows it.
        if (((scroll + flag_top) - 20) >= words_tab.getTop()) {
            words_tab_fix_LL.setVisibility(View.VISIBLE);
        } else {
            words_tab_fix_LL.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the enclosing fragment's `wordBookLists` and `current_type` directly, so changing the
     * tab and calling `notifyDataSetChanged` is enough to swap contents.
     */
    private class WordsAdapter extends BaseAdapter {
        private ItemClick mItemClick;
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private ObjectAnimator animator1, animator2, animator1a;

        public WordsAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // Returns 0 until `initData` has filled at least one list; otherwise it returns the
            // size of the current tab's list.
            int size = 0;
            if (wordBookLists != null && wordBookLists.size() > 0) {
                if (wordBookLists.get(current_type) != null) {
                    size = wordBookLists.get(current_type).size();
                } else {
                    size = 1;
                }
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            // Rows are fetched from `wordBookLists` inside `getView`, not through this method.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Row views are recycled, and the `ViewHolder` stored in the tag avoids repeating
            // `findViewById`.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.fragment_words_list_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            WordBook wordBook = wordBookLists.get(current_type).get(position);
            // `direction` 0 shows the front face with the word; any other value shows the back
            // face with the `ex_cn` text.
            if (wordBook.direction == 0) {
                viewHolder.word_rl_one.setVisibility(View.VISIBLE);
                viewHolder.word_rl_two.setVisibility(View.GONE);
                viewHolder.word_text.setText(wordBook.text);

                // Rotations are reset on every bind, because a recycled row may still carry the
                // previous word's flip state. The visible face lies flat and the hidden one is
                // turned edge-on.
                viewHolder.word_rl_one.setRotationX(0);
                viewHolder.word_rl_two.setRotationX(-90);
            } else {
                viewHolder.word_rl_one.setVisibility(View.GONE);
                viewHolder.word_rl_two.setVisibility(View.VISIBLE);
                setTextView(wordBook, viewHolder.word_text_two);

                viewHolder.word_rl_one.setRotationX(90);
                viewHolder.word_rl_two.setRotationX(0);
            }
            // A fresh listener is built on each bind, so clicks act on the word now shown rather
            // than one from an earlier binding of this recycled row.
            mItemClick = new ItemClick(viewHolder, wordBook, position, convertView);
            viewHolder.word_rl_one.setTag(position);
            viewHolder.word_rl_one.setOnClickListener(mItemClick);
            viewHolder.word_rl_two.setOnClickListener(mItemClick);
            viewHolder.word_more_btn.setOnClickListener(mItemClick);

            return convertView;
        }

        /**
         * Handles three targets in one row: the more button, the front face and the back face.
         */
        private class ItemClick implements View.OnClickListener {

            private WordBook _wordbook;
            private View mView;
            private ViewHolder holder;
            private int position;

            public ItemClick(ViewHolder viewHolder, WordBook wordbook, int ii, View view) {
                _wordbook = wordbook;
                holder = viewHolder;
                position = ii;
                mView = view;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.word_more_btn:
                        // Before opening the detail screen, a word with empty `word` fields is
                        // filled from the dictionary file. When there is no match, it falls back
                        // to its own text with empty `ps`, `ex_cn` and `ex_en`.
                        current_word = _wordbook;
                        String text = _wordbook.text;
                        if(StringUtils.isEmpty(current_word.word)){
                            // The dictionary file is opened only for this lookup and closed
                            // straight after it.
                            mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/Enzxcvb.db", null);
                            ExternalWords externalWords = getExternalWords(text);
                            if (externalWords != null) {
                                current_word.word = externalWords.word;
                                current_word.ps = externalWords.ps;
                                current_word.ex_cn = externalWords.ex_cn;
                                current_word.ex_en = externalWords.ex_en;
                            } else {
                                current_word.word = text;
                                current_word.ps = "";
                                current_word.ex_cn = "";
                                current_word.ex_en = "";
                            }
                            mSQLiteDatabase.close();
                        }
                        if (current_word != null) {
                            Intent mIntent = new Intent(mContext, WordDetailActivity.class);
                            mIntent.putExtra("detail", current_word);
                            startActivity(mIntent);
                        }
                        break;
                    case R.id.word_rl_one:
                        // The back text is set before `direction` changes and the flip starts, so
                        // the definition is already in place when the back face turns in.
                        setTextView(_wordbook, holder.word_text_two);
                        // `direction` is stored on the `WordBook` itself, so `getView` redraws the
                        // flipped face correctly after rows scroll away and back.
                        _wordbook.direction = 1;
                        AminUtils.FlipAnimatorXViewShow(holder.word_rl_one, holder.word_rl_two, holder.word_rl_bg, 200, 1);
                        break;
                    case R.id.word_rl_two:
                        holder.word_text.setText(_wordbook.text);
                        _wordbook.direction = 0;
                        // Mirrors the front-face click: it restores the word text, sets
                        // `direction` to 0 and flips back with mode 2 over 200 ms.
                        AminUtils.FlipAnimatorXViewShow(holder.word_rl_two, holder.word_rl_one, holder.word_rl_bg, 200, 2);
                        break;
                }
            }
        }

        /**
         * Also sets `current_word` as a side effect. The dictionary is queried only when both
         * `ex_cn` and `word` are empty, so a word filled by a successful lookup skips the database
         * on later binds. A word with no match is looked up again each time it is shown.
         */
        private void setTextView(WordBook wordbook, TextView textView) {
            current_word = wordbook;
            String text;
            if(current_word.ex_cn==null || (current_word.ex_cn!=null && StringUtils.isEmpty(current_word.ex_cn))){
                text = wordbook.text;
                if (StringUtils.isEmpty(current_word.word)) {
                    mSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/Enzxcvb.db", null);
                    ExternalWords externalWords = getExternalWords(text);
                    if (externalWords != null) {
                        current_word.word = externalWords.word;
                        current_word.ps = externalWords.ps;
                        current_word.ex_cn = externalWords.ex_cn;
                        current_word.ex_en = externalWords.ex_en;
                    }
                    mSQLiteDatabase.close();
                }
            }
            Spanny spanny = new Spanny();
            if (current_word.ex_cn!=null && !StringUtils.isEmpty(current_word.ex_cn)) {
                spanny.append(current_word.ex_cn);
            } else {
                // Words without an `ex_cn` text show a grey placeholder instead of a blank face.
                spanny.append("(暂无释义)", new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_999)));
            }
            textView.setText(spanny);
        }

        /**
         * Holds both card faces, their text views and the `word_rl_bg` view that the flip
         * animation receives along with the two faces.
         */
        class ViewHolder {
            TextView word_text;
            Button word_more_btn;
            RelativeLayout word_rl_one, word_rl_two;
            TextView word_text_two, word_rl_bg;

            public ViewHolder(View view) {
                word_text = (TextView) view.findViewById(R.id.word_text);
                word_more_btn = (Button) view.findViewById(R.id.word_more_btn);
                word_rl_one = (RelativeLayout) view.findViewById(R.id.word_rl_one);
                word_rl_two = (RelativeLayout) view.findViewById(R.id.word_rl_two);
                word_text_two = (TextView) view.findViewById(R.id.word_text_two);
                word_rl_bg = (TextView) view.findViewById(R.id.word_rl_bg);
            }
        }
    }
}
