/*
 * Breaks a card's text into candidate words shown as tags, then saves the word shown in wordView
 * to the local word book and binds it to the card on the server. onCreate reads the "content",
 * "card_id" and "lang" extras, opens the per-user study database when a name is set, tokenizes the
 * content and hands the words to CardToWordsTagAdapter. On send, the word is inserted and
 * announced with ADD_WORD only if no matching row exists, and it is posted to word_card_bind in
 * every case.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnera.waiyutu.R;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.WordBook;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zalnera.waiyutu.utils.TableSchema;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

public class CardToWordsActivity extends AppCompatActivity implements View.OnClickListener
{
    private ImageView backView;
    TextView wordView;
    TagFlowLayout tagLayout;
    private TextView submitButton;

    private TagAdapter tagAdapter;
    private StudyDatabaseHelper dbHelper;

    private String cardId;
    private String content;
    private String lang;

    /**
     * The content split on single spaces; repeated spaces give empty pieces, which produce no
     * words.
     */
    private String[] tokens;
    /**
     * Non-empty tokens in content order; duplicates are kept.
     */
    private List<String> words = new ArrayList<>();

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.chat_back:
                finish();
                break;

            case R.id.chat_send:
                // The word saved is whatever wordView shows at the moment of the tap.
                String word = wordView.getText().toString();
                if (AppUtils.isEmpty(word))
                {
                    AppUtils.showSneaker(CardToWordsActivity.this,
                            getString(R.string.please_choose_word), R.color.color_text_warn);
                }
                else
                {
                    boolean wordExist = false;

                    HashMap<String, Object> where = new HashMap<>();
                    where.put("text", word);
                    List<Map<String, Object>> rows = null;
                    if (dbHelper != null)
                        rows = dbHelper.queryQuoted(where, "text", " COLLATE NOCASE");
                    if (rows != null && rows.size() > 0)
                    {
                        wordExist = true;
                    }

                    // Seconds since the epoch, stored as update_time in both the row and the
                    // broadcast WordBook.
                    int currentTime = (int) (System.currentTimeMillis() / 1000);
                    if (!wordExist && dbHelper != null)
                    {
                        // New words are stored with upload 0; the WordBook mirrors the row with
                        // string fields and adds type "0".
                        HashMap<String, Object> row = new HashMap<>();
                        row.put("text", word);
                        row.put("upload", 0);
                        row.put("update_time", currentTime);
                        row.put("lang", lang);
                        dbHelper.insertRow(row);

                        WordBook newWord = new WordBook();
                        newWord.text = word;
                        newWord.lang = lang;
                        newWord.upload = "0";
                        newWord.update_time = String.valueOf(currentTime);
                        newWord.type = "0";

                        // ADD_WORD carries type 0 and the new WordBook, and is sent only for a
                        // newly inserted word, never for an existing word or when no database is
                        // open.
                        Intent intent = new Intent();
                        intent.setAction("com.zalnera.waiyutu.ADD_WORD");
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 0);
                        bundle.putParcelable("content", newWord);
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(CardToWordsActivity.this).sendBroadcast(intent);
                    }

                    // The success sneaker appears even when the word already existed or no
                    // database was open.
                    AppUtils.showSneaker(this, new StringBuilder().append(word)
                                    .append(getString(R.string.add_history_word_success)).toString(),
                            R.color.color_text_normal);

                    // The bind request goes out for every non-empty word, and both callbacks
                    // discard the response.
                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    formBodyBuilder.add("user_id", AppConfig2.userId);
                    formBodyBuilder.add("access_token", AppConfig2.userToken);
                    formBodyBuilder.add("card_id", cardId);
                    formBodyBuilder.add("word", word);
                    FormBody formBody = formBodyBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.post(formBody);
                    requestBuilder.url(ApiUrls.apiUrl("word_card_bind"));

                    Request request = requestBuilder.build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback()
                    {
                        @Override
                        public void onReqSuccess(Object result)
                        {
                            String res = (String) result;
                        }

                        @Override
                        public void onReqFailed(Object errString)
                        {
                            String res = (String) errString;
                        }
                    });
                    call.enqueue(callback);
                }
                break;
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_to_word);

        content = getIntent().getStringExtra("content");
        cardId = getIntent().getStringExtra("card_id");
        lang = getIntent().getStringExtra("lang");
        // An empty or missing lang falls back to "1", which is what gets stored with the word.
        if (AppUtils.isEmpty(lang))
            lang = "1";

        backView = (ImageView) findViewById(R.id.chat_back);
        backView.setOnClickListener(this);
        wordView = (TextView) findViewById(R.id.chat_nickname);
        wordView.getPaint().setFakeBoldText(true);
        tagLayout = (TagFlowLayout) findViewById(R.id.chat_tagLayout);
        submitButton = (TextView) findViewById(R.id.chat_send);
        submitButton.setOnClickListener(this);

        // The database name is taken from AppConfig2.userDbName as it stands, at schema version
        // 1. When that value is empty no helper is created and dbHelper stays null.
        if (!AppUtils.isEmpty(AppConfig2.userDbName))
        {
            String DATABASE_NAME = AppConfig2.userDbName;
            TableSchema schema = AppConfig2.wordSchema();
            dbHelper = new StudyDatabaseHelper(this, DATABASE_NAME, null, 1, schema);
            dbHelper.createTables();
        }

        // For example, "Hello, world!  don't" splits into "Hello,", "world!", "" and "don't", and
        // the delimiter set yields Hello, world and don't. Apostrophes, hyphens, digits, tabs and
        // newlines are not delimiters, so such text stays inside one token.
        if (content != null && !AppUtils.isEmpty(content))
        {
            tokens = content.split(" ");
            for (int i = 0; i < tokens.length; i++)
            {
                String str = tokens[i];
                String delim_normal = AppConfig2.appVersion;
                StringTokenizer tokenizer = new StringTokenizer(str, "\"\\/#@$%^&*()|<>:;,.?!~`_+=[]{}");
                while (tokenizer.hasMoreTokens())
                {
                    String word = tokenizer.nextToken();
                    if (!AppUtils.isEmpty(word))
                        words.add(word);
                }
            }
        }

        // The flow layout receives the collected words through CardToWordsTagAdapter.
        tagAdapter = new CardToWordsTagAdapter(this, words);
        tagLayout.setAdapter(tagAdapter);
    }
}
