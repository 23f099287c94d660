/*
 * Shows one voice-card album: a header with cover, title and card and follower counts, and a paged
 * list of the album's cards below it. onCreate wires the views and a local broadcast receiver,
 * then loadDetail(1) fetches the album, and only a public album leads on to loadCards for the
 * first page. Scrolling to the bottom fetches further pages, using the last card's create_time as
 * the cursor. The header actions depend on the loaded album: its owner gets edit and delete, other
 * users get favorite and chat. Every request posts user_id and access_token from AppConfig2, and
 * all but the chat-list request overwrite the shared request and requestBody fields.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.adapter.CardAdapter;
import com.zalnera.waiyutu.model.CardAlbum;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.alertview.AlertView;
import com.zalnera.waiyutu.views.alertview.OnItemClickListener;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the click listener for the back, action, edit, favorite and chat views, and as the
 * listener that WytBroadcastReceiver reports album edits and card deletions to.
 */
public class AlbumActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.OnReceiveListener {
    View toolbarView;
    private LinearLayout titleLayout;
    ImageButton backButton;
    Button actionButton;
    Button editButton;
    TextView titleText;

    private LinearLayout headerLayout;
    private ImageView coverImage;
    private TextView albumTitle;
    private TextView countText;
    private TextView favoriteText;
    private TextView chatButton;
    private View emptyView;
    private View placeholderView;

    String placeholderText = "";
    /**
     * Passed to CardAdapter when it is created; onScroll reads its size and last element, and
     * onItemClick maps list positions back into it.
     */
    List<UserVoiceCard> voiceCards = new ArrayList<>();

    CardAdapter adapter;
    private PullToRefreshListView pullToRefreshList;
    ListView listView;
    LinearLayout footerLayout;
    /**
     * Set true by onScroll and by loadCards before a page request, so later onScroll calls at the
     * bottom do not start a second request while one is pending.
     */
    boolean loadingMore;
    /**
     * A list holding fewer than 20 cards is treated as complete: reaching the bottom then shows
     * the footer instead of requesting another page.
     */
    int pageSize = 20;

    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver broadcastReceiver;

    private Request request;
    private RequestBody requestBody;

    /**
     * Null until loadDetail succeeds; checkChatStatus, openPrivateChat and the action-button
     * branch of onClick all read album.uid, so they rely on the detail having loaded.
     */
    CardAlbum album;

    boolean initialized = false;
    private String albumId;

    /**
     * Sent as "flag" by toggleFavorite: "1" while the album is not yet favorited and "0" while it
     * is. loadDetail sets it from fav_flag, and each successful toggle flips it.
     */
    private String favoriteFlag;

    /**
     * Becomes 1 when the album owner's uid is in chatUids; nothing in this class sets it back to
     * 0.
     */
    private int chatUserFlag;

    private SharedPreferences cardInfoPreferences;
    /**
     * Comma-separated uids, read from preferences at creation and extended from the chat-list
     * response in onClick.
     */
    private String chatUids = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_card_album_wall);

        // Every album request (detail, cards, favorite, delete) posts this id as album_id.
        albumId = getIntent().getStringExtra("album_id");

        // The preferences file name includes the user id, so each account keeps its own list;
        // userId "42" gives the file "42_card_info_save".
        cardInfoPreferences = getSharedPreferences(AppConfig2.userId + "_" + "card_info_save", Context.MODE_PRIVATE);
        chatUids = cardInfoPreferences.getString("card_chat_uids", "");

        // 初始化广播监听
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastReceiver = new WytBroadcastReceiver(this);
        // Both actions lead to loadDetail(0), which refreshes the header without reloading the
        // card list; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalnera.waiyutu.EDIT_ALBUM");
        filter.addAction("com.zalnera.waiyutu.CARD_DEL");
        broadcastManager.registerReceiver(broadcastReceiver, filter);

        backButton = (ImageButton) findViewById(R.id.actionbar_back);
        backButton.setImageResource(R.drawable.ic_back_white);
        backButton.setOnClickListener(this);

        // The edit button's click listener is only attached once loadDetail finds that the viewer
        // owns the album. The action button starts with empty text until loadDetail sets it to
        // delete or favorite.
        editButton = (Button) findViewById(R.id.actionbar_action);
        editButton.setText(R.string.edit);
        editButton.setTextColor(ContextCompat.getColor(this, R.color.title_text1));
        actionButton = (Button) findViewById(R.id.actionbar_action_text);
        actionButton.setText("");
        actionButton.setTextColor(ContextCompat.getColor(this, R.color.title_text1));
        editButton.setTextSize(16.0F);
        actionButton.setTextSize(16.0F);

        placeholderView = findViewById(R.id.empty_text);
        placeholderView.setVisibility(View.GONE);

        toolbarView = findViewById(R.id.actionbar);
        titleLayout = (LinearLayout) findViewById(R.id.actionbar_title_layout);
        // The status bar height is passed through dpToPx, so it is treated as dp. A value of 24
        // gives padding dpToPx(24) and a toolbar height of dpToPx(72), which keeps the title below
        // the status bar.
        titleLayout.setPadding(0, AppUtils.dpToPx(this, AppUtils.getStatusBarHeight(this)),
                0, 0);
        ViewGroup.LayoutParams layoutParams = toolbarView.getLayoutParams();
        layoutParams.height = AppUtils.dpToPx(this, AppUtils.getStatusBarHeight(this) + 48);
        toolbarView.setLayoutParams(layoutParams);
        titleText = (TextView) findViewById(R.id.actionbar_title);
        titleText.getPaint().setFakeBoldText(true);

        chatButton = (TextView) findViewById(R.id.chat_button);
        chatButton.setOnClickListener(this);

        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.card_list);
        listView = pullToRefreshList.getRefreshableView();

        LayoutInflater inflater = getLayoutInflater();
        // Inflating with listView as the parent but attachToRoot false gives the header and footer
        // list layout params without attaching them; addHeaderView and addFooterView attach them
        // below.
        headerLayout = (LinearLayout) inflater.inflate(R.layout.list_header_card_album_wall, listView, false);
        footerLayout = (LinearLayout) inflater.inflate(R.layout.list_footer_default, listView, false);

        coverImage = (ImageView) headerLayout.findViewById(R.id.cover_image);
        albumTitle = (TextView) headerLayout.findViewById(R.id.title);
        albumTitle.getPaint().setFakeBoldText(true);
        countText = (TextView) headerLayout.findViewById(R.id.count);
        favoriteText = (TextView) headerLayout.findViewById(R.id.favorite);
        favoriteText.setOnClickListener(this);
        // Passed to setTranslucentStatusBar once the album loads.
        emptyView = headerLayout.findViewById(R.id.empty_view);

        adapter = new CardAdapter(this, voiceCards, 0, 0,
                getSupportFragmentManager());

        // The header and footer are added before setAdapter, as older Android versions require.
        // With one header, list position 1 is voiceCards[0].
        listView.addHeaderView(headerLayout);
        listView.addFooterView(footerLayout);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //判断当前滑动状态：非加载更多状态 && 滑动到底部，进行加载更多
                if (!loadingMore && (firstVisibleItem + visibleItemCount == totalItemCount) && voiceCards.size() > 0) {
                    // A full page (size at least pageSize) suggests more cards exist, so the next
                    // page is requested after the last card's create_time; a short list shows the
                    // footer instead.
                    if (voiceCards.size() >= pageSize) {
                        loadingMore = true;
                        UserVoiceCard voiceCard = voiceCards.get(voiceCards.size() - 1);
                        loadCards(AlbumActivity.this, voiceCard.create_time);
                    } else {
                        footerLayout.setVisibility(View.VISIBLE);
                    }
                } else if (voiceCards.isEmpty() || voiceCards.size() < pageSize) {
                    footerLayout.setVisibility(View.GONE);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerViewCount = listView.getHeaderViewsCount();
                // The header and footer rows report id -1, so they are skipped. The position check
                // also excludes anything past the last card. For example, position 3 with one
                // header opens voiceCards[2].
                if (id != -1 && position < voiceCards.size() + headerViewCount) {
                    // The card detail screen is VoiceCardDetailActivity.
                    Intent intent = new Intent(AlbumActivity.this, VoiceCardDetailActivity.class);
                    intent.putExtra("from", 1);
                    intent.putExtra("content", voiceCards.get(position - headerViewCount));
                    startActivity(intent);
                }
            }
        });

        // Action 1 marks the first load, so a public album also fetches its first page of cards.
        loadDetail(1);

    }

    /**
     * Splits the cached list on commas and does an exact match against the album owner's uid; for
     * example, "7,12" with uid "12" sets the flag. With no cached uids it leaves the flag
     * unchanged.
     */
    private void checkChatStatus() {
        if (!AppUtils.isEmpty(chatUids)) {
            List<String> cardChatUidsList = Arrays.asList(chatUids.split(","));
            if (cardChatUidsList.contains(album.uid)) {
                chatUserFlag = 1;
            }
        }
    }

    /**
     * Sends the current favoriteFlag. Only on a response with code 0 does it flip the flag, switch
     * both button labels and adjust fav_count locally; no reload happens.
     */
    private void toggleFavorite() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("user_id", AppConfig2.userId);
        bodyBuilder.add("access_token", AppConfig2.userToken);
        bodyBuilder.add("album_id", albumId);
        bodyBuilder.add("flag", favoriteFlag);
        requestBody = bodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("card_album_addfavorite"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        call.enqueue(new CallbackWrapper(new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String response = (String) result;
                JSONResult jsonResult = JSONCommonResult.fromJsonString(response);
                if (jsonResult != null && jsonResult.code == 0) {
                    if (favoriteFlag.equals("1")) {
                        actionButton.setText(R.string.cancel_favorite);
                        favoriteText.setText(R.string.cancel_favorite);
                        // An empty count becomes "1"; "5" becomes "6".
                        album.fav_count = String.valueOf(AppUtils.isEmpty(album.fav_count) ?
                                1 : (Integer.parseInt(album.fav_count) + 1));
                        favoriteFlag = "0";
                    } else {
                        actionButton.setText(R.string.favorite);
                        favoriteText.setText(R.string.favorite2);
                        // The count drops by one only when it is above zero: "6" becomes "5",
                        // while "0" or an empty count stays as it was.
                        album.fav_count = (AppUtils.isEmpty(album.fav_count) ?
                                0 : Integer.parseInt(album.fav_count)) > 0 ?
                                String.valueOf(Integer.parseInt(album.fav_count) - 1) : album.fav_count;
                        favoriteFlag = "1";
                    }
                    // Rebuilds the count line in the same form loadDetail uses: the card count and
                    // the follower count joined by a bold dot.
                    SpannableBuilder spannableBuilder = new SpannableBuilder();
                    spannableBuilder.append(album.card_count + " 语音 ");
                    spannableBuilder.append(" · ", new StyleSpan(Typeface.BOLD));
                    spannableBuilder.append(album.fav_count + " 关注 ");
                    countText.setText(spannableBuilder);
                }
            }

            @Override
            public void onReqFailed(Object errorString) {
                String error = (String) errorString;
            }
        }));
    }

    /**
     * Action 1 is the first load from onCreate; action 0 comes from broadcasts and refreshes the
     * header only. The header, status bar, favorite state and buttons are all filled from the one
     * detail response.
     */
    private void loadDetail(final int action) {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("user_id", AppConfig2.userId);
        bodyBuilder.add("access_token", AppConfig2.userToken);
        bodyBuilder.add("album_id", albumId);
        requestBody = bodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("card_album_detail"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        call.enqueue(new CallbackWrapper(new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String response = (String) result;
                if (!AppUtils.isEmpty(response)) {
                    try {
                        // Gson needs the full generic type JSONResult<CardAlbum> so that data is
                        // built as a CardAlbum.
                        Type type = new AlbumCardAlbumTypeToken(this).getType();
                        Gson gson = new Gson();
                        JSONResult<CardAlbum> jsonResult = gson.fromJson(response, type);
                        if (jsonResult != null) {
                            if (jsonResult.code == 0) {
                                if (jsonResult.data != null) {
                                    album = jsonResult.data;
                                    albumTitle.setText(album.title);
                                    if (!AppUtils.isEmpty(album.cover)) {
                                        // 加载封面
                                        if (coverImage.getTag() == null || !coverImage.getTag().equals(album.cover)) ImageLoader.getInstance().displayImage(album.cover, coverImage);
                                        coverImage.setTag(album.cover);
                                    }
                                    CommonUtils.setTranslucentStatusBar(AlbumActivity.this, 0, emptyView);
                                    CommonUtils.setDarkStatusBar(AlbumActivity.this);

                                    SpannableBuilder spannableBuilder = new SpannableBuilder();
                                    spannableBuilder.append(album.card_count + " 语音 ");
                                    spannableBuilder.append(" · ", new StyleSpan(Typeface.BOLD));
                                    spannableBuilder.append(album.fav_count + " 关注 ");
                                    countText.setText(spannableBuilder);
                                    // A positive fav_flag means the viewer already favorites the
                                    // album, so the next toggle sends "0" to cancel. An empty or
                                    // zero value means the next toggle sends "1".
                                    if (!AppUtils.isEmpty(album.fav_flag) && (Integer.parseInt(album.fav_flag) > 0)) {
                                        favoriteFlag = "0";
                                    } else {
                                        favoriteFlag = "1";
                                    }

                                    // An empty or non-zero flag marks the album as not public. A
                                    // warning is shown, favorite and chat are hidden, and the
                                    // action button gets no listener. No cards are loaded either.
                                    if (AppUtils.isEmpty(album.flag) || Integer.parseInt(album.flag) != 0) {
                                        AppUtils.showSneaker(AlbumActivity.this, getString(R.string.w_album_not_public),
                                                R.color.alert);
                                        favoriteText.setVisibility(View.GONE);
                                        chatButton.setVisibility(View.GONE);
                                    } else {
                                        // An empty userId, meaning no one is logged in, always
                                        // takes the non-owner branch. The owner gets edit and
                                        // delete in place of favorite and chat.
                                        if (!AppUtils.isEmpty(AppConfig2.userId) &&
                                                album.uid.equals(AppConfig2.userId)) {
                                            favoriteText.setVisibility(View.GONE);
                                            editButton.setVisibility(View.VISIBLE);
                                            actionButton.setText(R.string.delete);
                                            editButton.setOnClickListener(AlbumActivity.this);
                                            chatButton.setVisibility(View.GONE);
                                        } else {
                                            favoriteText.setVisibility(View.VISIBLE);
                                            editButton.setVisibility(View.GONE);
                                            if (favoriteFlag.equals("0")) {
                                                actionButton.setText(R.string.cancel_favorite);
                                                favoriteText.setText(R.string.cancel_favorite);
                                            } else {
                                                actionButton.setText(R.string.favorite);
                                                favoriteText.setText(R.string.favorite2);
                                            }
                                            chatButton.setVisibility(View.VISIBLE);
                                        }
                                        // The action button is wired only for public albums.
                                        // onClick decides between favorite and delete on each
                                        // click by comparing album.uid with the current user.
                                        actionButton.setOnClickListener(AlbumActivity.this);
                                        // 只有第一次打开，才加载卡
                                        if (action == 1) loadCards(AlbumActivity.this, "");
                                    }
                                }
                            } else if (jsonResult.code == 11) {
                                // Code 11 means the album no longer exists: the loading view is
                                // hidden and a one-second message is shown.
                                findViewById(R.id.loading_view).setVisibility(View.GONE);
                                AppUtils.showSneakerWithDuration(
                                        AlbumActivity.this,
                                        "此专辑已不存在！",
                                        R.color.alert,
                                        1000);
                                // Runs FinishActivityRunnable once the one-second message has had
                                // time to show.
                                new Handler().postDelayed(new FinishActivityRunnable(AlbumActivity.this), 1000);

                            }
                        }
                    } catch (JsonParseException je) {
                        // Only JSON parse errors are caught here; the header is then left as it
                        // was.
                        je.printStackTrace();
                    }
                }
            }

            @Override
            public void onReqFailed(Object errorString) {
                String error = (String) errorString;
                // A null error is shown as an empty message.
                AppUtils.showSneaker(AlbumActivity.this, error != null ? error : "", R.color.alert);
            }
        }));
    }

    /**
     * Passes the album and the owner's uid to PrivateChatActivity with "from" set to 5.
     */
    private void openPrivateChat() {
        Intent intent = new Intent(AlbumActivity.this, PrivateChatActivity.class);
        intent.putExtra("content", album);
        intent.putExtra("from", 5);
        intent.putExtra("user_id", album.uid);
        startActivity(intent);
    }

    /**
     * 加载卡片列表
     */
    static void loadCards(final AlbumActivity context, final String createTime) {
        // Static, with the activity passed in explicitly. An empty createTime requests the first
        // page; a card's create_time requests the cards after that point. loadingMore is set
        // before the request is built.
        context.loadingMore = true;
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("user_id", AppConfig2.userId);
        bodyBuilder.add("access_token", AppConfig2.userToken);
        bodyBuilder.add("album_id", context.albumId);
        bodyBuilder.add("min_time", createTime);
        context.requestBody = bodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("card_album_cards"));
        requestBuilder.post(context.requestBody);
        context.request = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(context.request);
        // The callback receives the activity and the cursor it was asked for.
        call.enqueue(new CallbackWrapper(new VoiceWallLoadCallback(context, createTime)));
    }

    @Override
    public void onBroadcast(Context police, Intent intent) {
        // Both registered actions refresh the album detail with action 0; any other action is
        // ignored.
        switch (intent.getAction()) {
            case "com.zalnera.waiyutu.EDIT_ALBUM":
            case "com.zalnera.waiyutu.CARD_DEL":
                loadDetail(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_action_text:
                // A logged-out viewer or a non-owner toggles the favorite. The owner instead gets
                // a confirmation dialog before the album is deleted.
                if (AppUtils.isEmpty(AppConfig2.userId) ||
                        !album.uid.equals(AppConfig2.userId)) {
                    toggleFavorite();
                } else {
                    AlertView alertView = new AlertView.Builder()
                            .setContext(this)
                            .setStyle(AlertView.Style.Alert)
                            .setTitle(getString(R.string.alert))
                            .setMessage(getString(R.string.delete_album_msg))
                            .setCancelText("")
                            .setDestructive(getString(R.string.ok), getString(R.string.cancel))
                            .setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    // Position 0 is the confirm button and deletes; the screen
                                    // closes only on code 0. Position 1 cancels and leaves the
                                    // screen open.
                                    if (position == 0) {
                                        FormBody.Builder bodyBuilder = new FormBody.Builder();
                                        bodyBuilder.add("user_id", AppConfig2.userId);
                                        bodyBuilder.add("access_token", AppConfig2.userToken);
                                        bodyBuilder.add("album_id", albumId);
                                        requestBody = bodyBuilder.build();

                                        Request.Builder requestBuilder = new Request.Builder();
                                        requestBuilder.url(ApiUrls.apiUrl("card_album_delete"));
                                        requestBuilder.post(requestBody);
                                        request = requestBuilder.build();

                                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                                        call.enqueue(new CallbackWrapper(new RequestCallback() {
                                            @Override
                                            public void onReqSuccess(Object result) {
                                                String response = (String) result;
                                                if (!AppUtils.isEmpty(response)) {
                                                    JSONResult jsonResult = JSONCommonResult.fromJsonString(response);
                                                    // The screen closes only when the server confirms
                                                    // the deletion with code 0; other responses leave it
                                                    // open without a message.
                                                    if (jsonResult != null && jsonResult.code == 0) {
                                                        finish();
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onReqFailed(Object errorString) {
                                                String error = (String) errorString;
                                            }
                                        }));
                                    } else if (position == 1) {
                                        // Cancel: keep the album screen open.
                                    }
                                }
                            })
                            .build();

                    alertView.show();
                }
                break;

            case R.id.actionbar_back:
                finish();
                break;

            case R.id.favorite:
                toggleFavorite();
                break;

            case R.id.chat_button:
                // Chat opens directly when the owner is already in the cached uid list. Otherwise
                // the chat list is fetched first, and the check is repeated against the updated
                // list.
                checkChatStatus();

                if (chatUserFlag > 0) {
                    openPrivateChat();
                } else {
                    FormBody.Builder bodyBuilder = new FormBody.Builder();
                    bodyBuilder.add("user_id", AppConfig2.userId);
                    bodyBuilder.add("access_token", AppConfig2.userToken);
                    FormBody formBody = bodyBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(ApiUrls.apiUrl("user_chat_start_list"));
                    requestBuilder.post(formBody);
                    Request request = requestBuilder.build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    call.enqueue(new CallbackWrapper(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String response = (String) result;
                            if (!AppUtils.isEmpty(response)) {
                                try {
                                    Type type = new StringListTypeToken(this).getType();
                                    Gson gson = new Gson();
                                    JSONResult<List<String>> jsonResult = gson.fromJson(response, type);
                                    if (jsonResult != null && jsonResult.code == 0) {
                                        if (jsonResult.data != null) {
                                            // Appends each returned uid, with a comma before it
                                            // when the list is not empty: "7" with data
                                            // ["12","30"] becomes "7,12,30".
                                            for (int i = 0; i < jsonResult.data.size(); i++) {
                                                if (!AppUtils.isEmpty(chatUids))
                                                    chatUids += ",";
                                                chatUids += jsonResult.data.get(i);
                                            }
                                            // apply() writes the merged list asynchronously, so
                                            // later screens and launches can skip the fetch.
                                            SharedPreferences.Editor editor = cardInfoPreferences.edit();
                                            editor.putString("card_chat_uids", chatUids);
                                            editor.apply();
                                        }
                                    }
                                } catch (JsonParseException je) {
                                    je.printStackTrace();
                                }
                            }

                            // Runs after any success response, even an empty or unparsable one, so
                            // the fallback below is still reached.
                            checkChatStatus();
                            if (chatUserFlag > 0) {
                                openPrivateChat();
                            } else {
                                // When the owner is still not in the list, the album is handed to
                                // CardAlbumActivity with type 3.
                                Intent intent = new Intent(AlbumActivity.this, CardAlbumActivity.class);
                                intent.putExtra("type", 3);
                                intent.putExtra("content", album);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onReqFailed(Object errorString) {
                            String error = (String) errorString;
                        }
                    }));

                }
                break;

            case R.id.actionbar_action:
                // 编辑专题
                Intent editIntent = new Intent(this, CreateAlbumActivity.class);
                // Opens CreateAlbumActivity with the loaded album. An edit is then reported back
                // through the EDIT_ALBUM broadcast, which leads to loadDetail(0).
                editIntent.putExtra("content", album);
                startActivity(editIntent);

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both null checks guard the unregister call.
        if (broadcastReceiver != null && broadcastManager != null) {
            // 移除广播接收器
            broadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

}
