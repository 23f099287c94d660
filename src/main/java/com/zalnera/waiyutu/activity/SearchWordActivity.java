/*
 * Searches the local word book and pages the results into a list. onCreate opens
 * StudyDatabaseHelper on the user's database and wires up the edit box, list and dictionary
 * button. SearchEditorActionListener starts a search, and searchWords reads one page of matches,
 * appends it to wordList and advances pageIndex. onScroll calls searchWords again once the last
 * row is visible and the previous page was full, so the list grows by up to 20 rows at a time.
 * Tapping a row opens WordDetailActivity; the dictionary button toggles a popup whose four entries
 * open DocumentActivity with the typed text and a source number.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.WordBook;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

/**
 * Searches the user's word book (the language given as "lang") for words containing the typed
 * text, a page of 20 at a time as the list scrolls, and opens a found word's detail. A popup
 * offers the typed text to outside dictionaries (iciba, Youdao, Bing, Baidu), which
 * DocumentActivity shows.
 */
public class SearchWordActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Rows per query. It is also the threshold for hasMore, so any page shorter than this ends
     * paging.
     */
    private static final int PAGE_SIZE = 20;

    /** The next page to read; the editor action resets it with wordList. */
    int pageIndex = 0;
    /**
     * Collects every page read so far. ResultAdapter and onItemClick both index into it, so a list
     * position equals an index here.
     */
    List<WordBook> wordList = new ArrayList<>();
    /**
     * Built on the first dictionary tap and reused after that.
     */
    PopupWindow popupWindow;

    private String lang;
    /**
     * Set true only after a full page. onScroll clears it before loading, so one burst of scroll
     * events triggers only one query.
     */
    private boolean hasMore;
    private EditText searchEdit;
    private TextView emptyText;
    private ResultAdapter adapter;
    private StudyDatabaseHelper dbHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_word);
        lang = getIntent().getStringExtra("lang");
        // A missing or empty "lang" falls back to "1". The value is later passed through
        // Integer.parseInt for DocumentActivity, so it has to be numeric.
        if (AppUtils.isEmpty(lang)) {
            lang = "1";
        }
        dbHelper = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.wordSchema());

        findViewById(R.id.search_word_back).setOnClickListener(this);
        findViewById(R.id.search_word_dict).setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.search_word_edit);
        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
        emptyText = (TextView) findViewById(R.id.search_word_empty);
        ListView listView = (ListView) findViewById(R.id.search_word_list);
        adapter = new ResultAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        listView.setOnTouchListener(new SearchTouchListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // popupWindow is still null here if the dictionary button was never tapped.
        AppUtils.dismissPopup(popupWindow);
    }

    /**
     * Reads the page pageIndex of the words containing the typed text, newest first, and adds it
     * to wordList. An empty text only shows a notice.
     */
    final void searchWords() {
        // The text is trimmed, so input of only spaces counts as empty.
        String keyword = searchEdit.getText().toString().trim();
        if (AppUtils.isEmpty(keyword)) {
            AppUtils.showSneaker(this, getString(R.string.the_text_can_not_empty), R.color.orange);
            return;
        }
        Map<String, Object> where = new HashMap<>();
        where.put("text", keyword);
        where.put("lang", lang);
        // Asks for at most PAGE_SIZE rows at offset pageIndex * PAGE_SIZE. For example, pageIndex
        // 2 gives offset 40, which is rows 41 to 60 of the matches. The where map holds the
        // trimmed text and the search language.
        List<Map<String, Object>> rows = dbHelper.queryLikePage(where, "text", "lang", "update_time", 1,
                PAGE_SIZE, pageIndex * PAGE_SIZE);
        for (Map<String, Object> row : rows) {
            WordBook book = new WordBook();
            // Every missing column gets a default: text and another become empty, lang takes the
            // search language, and type, update_time and upload become "0".
            book.text = row.get("text") == null ? "" : row.get("text").toString();
            book.lang = row.get("lang") == null ? lang : row.get("lang").toString();
            // Defaulting type to "0" matters because onItemClick and getView both parse it as an
            // int.
            book.type = row.get("type") == null ? "0" : row.get("type").toString();
            book.another = row.get("another") == null ? "" : row.get("another").toString();
            book.update_time = row.get("update_time") == null ? "0" : row.get("update_time").toString();
            book.upload = row.get("upload") == null ? "0" : row.get("upload").toString();
            wordList.add(book);
        }
        // A full page means more rows may exist. A short page, including an empty one, stops
        // further loads. With exactly 20 matches, the second query returns nothing and only then
        // turns hasMore false.
        hasMore = rows.size() >= PAGE_SIZE;
        // Advanced even after an empty page. The counter goes back to 0 only where the editor
        // action resets it.
        pageIndex++;
        // The notice depends on all rows read so far, not just this page, so it shows only while
        // wordList has nothing.
        emptyText.setVisibility(wordList.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WordBook book = wordList.get(position);
        Intent intent = new Intent(this, WordDetailActivity.class);
        intent.putExtra("detail", book);
        // The stored type string is parsed here. Rows without the column carry "0" from
        // searchWords.
        intent.putExtra("type", Integer.parseInt(book.type));
        // This is the row's index in wordList, which equals its list position.
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible. totalItemCount > 0 keeps an empty list from loading,
        // and clearing hasMore first stops further onScroll calls from repeating the query before
        // searchWords sets the flag again.
        if (hasMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            hasMore = false;
            searchWords();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_word_back:
                finish();
                break;
            case R.id.search_word_dict:
                // The popup and its item listeners are built once, on the first tap.
                if (popupWindow == null) {
                    View popupView = getLayoutInflater().inflate(R.layout.popup_search_dict, null, false);
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    int[] ids = {R.id.search_dict_iciba, R.id.search_dict_youdao, R.id.search_dict_bing, R.id.search_dict_baidu};
                    // The tag is the "from" number DocumentActivity reads: 0 iciba, 1 Youdao, 2
                    // Bing, 3 Baidu.
                    for (int i = 0; i < ids.length; i++) {
                        View item = popupView.findViewById(ids[i]);
                        item.setTag(i);
                        item.setOnClickListener(this);
                    }
                }
                // The same button toggles the popup: a second tap closes it.
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.showAsDropDown(v);
                }
                break;
            case R.id.search_dict_iciba:
            case R.id.search_dict_youdao:
            case R.id.search_dict_bing:
            case R.id.search_dict_baidu:
                // The same emptiness check as searchWords. When the text is blank, no lookup
                // starts and the popup stays open.
                String keyword = searchEdit.getText().toString().trim();
                if (AppUtils.isEmpty(keyword)) {
                    AppUtils.showSneaker(this, getString(R.string.the_text_can_not_empty), R.color.orange);
                    return;
                }
                AppUtils.dismissPopup(popupWindow);
                Intent intent = new Intent(this, DocumentActivity.class);
                intent.putExtra("type", "trans");
                intent.putExtra("content", keyword);
                // The Integer tag set when the popup was built. Only these four views carry it.
                intent.putExtra("from", (Integer) v.getTag());
                // lang is sent as an int here, although this activity keeps it as a string.
                intent.putExtra("lang", Integer.parseInt(lang));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private class ResultAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final String[] typeNames;

        ResultAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Indexed by the word's type: 0, 1 and 2 map to these three labels in order.
            typeNames = new String[]{getString(R.string.word_live), getString(R.string.word_hide), getString(R.string.word_did)};
        }

        @Override
        public int getCount() {
            return wordList.size();
        }

        @Override
        public Object getItem(int position) {
            return wordList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_search_word_item, parent, false);
            }
            WordBook book = wordList.get(position);
            TextView wordView = (TextView) convertView.findViewById(R.id.search_item_word);
            TextView typeView = (TextView) convertView.findViewById(R.id.search_item_type);
            // Shows another when it is set, otherwise text.
            wordView.setText(AppUtils.isEmpty(book.another) ? book.text : book.another);
            int type = Integer.parseInt(book.type);
            // A type outside 0 to 2 shows no label instead of indexing past the array.
            typeView.setText(type >= 0 && type < typeNames.length ? typeNames[type] : "");
            return convertView;
        }
    }
}
