/*
 * Shows a scrolling wall of voice cards fetched from the card_list endpoint. A dropdown of wall
 * tabs is built in onCreate, a separate drafts view is kept as tab 4, and on tab 0 an extra grid
 * row of card themes comes from card_theme. CardListAdapter binds each card and handles its
 * actions: audio playback through one shared SimpleExoPlayer, likes, review and posting, and
 * popups for translations, the author's profile and a like animation. Every request is an OkHttp
 * form POST built from the current user's form body, and replies are parsed with Gson into
 * JSONResult and checked for code 0. Local broadcasts reload the current tab or patch the shared
 * cards list in place, and selectedTab, cards, themes and chatUids are shared by the activity and
 * its inner classes.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigItems;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CardTheme;
import com.zalnera.waiyutu.model.CardTrans;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.UserBrief;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.model.WallType;
import com.zalnera.waiyutu.views.AudioWaveView;
import com.zalnera.waiyutu.decoration.CourseItemDecoration;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;
import util.StringUtils;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;
import cn.zalnera.OKHttpClientFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves both as the click listener for the top bar and list header views and as the
 * IntentCallback that WytBroadcastReceiver reports local broadcasts to, so one instance handles
 * both taps and broadcast-driven reloads.
 */
public class VoiceWallActivity extends AppCompatActivity implements View.OnClickListener, WytBroadcastReceiver.IntentCallback {
    /**
     * Values 0 to 3 are indexes into wallTypes and are sent as the card_list type; 4 is the drafts
     * view, which has no entry in wallTypes and is entered through the draft count labels.
     */
    int selectedTab = 0;
    /**
     * The last tab picked in the type popup; tapping the tab title while in the drafts view
     * restores it, and entering drafts leaves it untouched so that way back stays available.
     */
    private int lastTab = 0;
    String lastId = "";
    /**
     * Read from preferences under "rtime" with "0" as the default; it must hold a whole number
     * because loadCards parses it with Integer.parseInt, and it is only sent for tab 0 when above
     * zero.
     */
    String rtime = "";
    /**
     * One preferences file per user, named by the user id followed by "_card_info_save"; it holds
     * rtime and the comma-separated card_chat_uids list that the chat flows extend and save back.
     */
    SharedPreferences prefs;
    // 底部弹出和定位popup
    PopupWindow typePopup;
    /**
     * Built lazily by initLikePopup on the first successful like and reused afterwards; it hosts
     * the animated likeImage.
     */
    PopupWindow imagePopup;
    /**
     * Built lazily by initTranslationPopup the first time a card's translation count is tapped,
     * then reused for every card.
     */
    PopupWindow translationPopup;
    // 当前Tab类型
    private WallType selectedType;

    /**
     * theme_id of the last theme in the most recent non-empty card_theme reply; the moreThemes
     * label sends it as last_id to fetch the following page.
     */
    private String lastThemeId = "";
    PullToRefreshListView pullList;
    ListView listView;
    private ListView typeList;
    RelativeLayout rootLayout;
    private TextView tabTitle;
    ImageView arrowTop;
    private ImageButton backButton;
    private ImageButton createButton;
    private TextView draftCount;
    ImageView arrowHeader;
    private TextView headerTabTitle;
    private TextView headerDraftCount;
    private LinearLayout headerView;

    boolean refreshing = false;
    /**
     * Set to true whenever a card_list request is sent from loadCards.
     */
    boolean loading;
    /**
     * Raw list of UserVoiceCard shared by the activity and every inner adapter; it is cleared
     * before a tab's first page loads, and CardClickListener looks cards up in it by index when a
     * row is bound.
     */
    ArrayList cards = new ArrayList();
    private User currentUser;
    /**
     * One player for the whole wall: created on the first tap of a play icon, stopped and released
     * when a different card is played, and released and nulled in onDestroy.
     */
    SimpleExoPlayer player;
    /**
     * Created together with each new player and reused for every media source of that player;
     * mediaSource holds the source last prepared from a card's audio URL.
     */
    private DataSource.Factory dataSourceFactory;
    private MediaSource mediaSource;
    /**
     * Replaced, not appended to, by each non-empty card_theme reply; ThemeAdapter reads this field
     * directly, so a newly assigned list is visible as soon as that adapter rebinds.
     */
    private List<CardTheme> themes = new ArrayList<>();
    CardListAdapter cardAdapter;
    // Broadcast managers
    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver receiver;
    /**
     * Both stay null until the theme row of tab 0 is first inflated in CardListAdapter.getView,
     * which creates them and replaces them whenever that row is inflated again.
     */
    private ThemeAdapter themeAdapter;
    private HeaderAndFooterRecyclerViewAdapter headerAdapter;

    /**
     * Comma-separated user ids loaded from card_chat_uids; updateDataModeForUid tests card authors
     * against it, and ids from user_chat_start_list replies are appended to it and saved back.
     */
    private String chatUids = "";
    /**
     * 1 when the last card checked by updateDataModeForUid has its uid in chatUids, otherwise 0;
     * the chat flows open PrivateChatActivity directly when it is above zero.
     */
    private int dataMode;

    /**
     * Every request in this class is built into these two shared fields just before being
     * enqueued, so they only hold the most recently started call.
     */
    Request request;
    RequestBody requestBody;

    /**
     * onDestroy and the pause paths remove progressRunnable from handler, after checking one of
     * them for null first.
     */
    Handler handler;
    Runnable progressRunnable;

    /**
     * Order matters here: preferences and the broadcast receiver come first, wallTypes is filled
     * before any view needs it, and every label is found before refreshDraftCounts and refreshTabs
     * write to them; the list adapter and header are attached only after the first card request
     * has been sent.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131427422);
        // Requires User.getCurrentUser() to be non-null at this point, since its user id names the
        // preferences file.
        prefs = getSharedPreferences(User.getCurrentUser().getUser_id() + "_card_info_save", MODE_PRIVATE);
        // With these defaults loadCards sends rtime "0" and updateDataModeForUid yields 0 until
        // the preferences are written.
        rtime = prefs.getString("rtime", "0");
        chatUids = prefs.getString("card_chat_uids", "");

        // Registers for seven actions that onIntentReceived switches on; EDIT_ALBUM is registered
        // but reaches that switch's default branch. The receiver is unregistered in onDestroy, so
        // delivery stops with the activity.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.EDIT_ALBUM");
        intentFilter.addAction("com.zalnera.waiyutu.CARD_DEL");
        intentFilter.addAction("com.zalnera.waiyutu.ADDTO_ALBUM");
        intentFilter.addAction("com.zalnera.waiyutu.REMOVETO_ALBUM");
        intentFilter.addAction("com.zalnera.waiyutu.EDIT_CARD");
        intentFilter.addAction("com.zalnera.waiyutu.QUITE_CHOSE_ALBUM");
        intentFilter.addAction("com.zalnera.waiyutu.POST_CARD_OK");
        broadcastManager.registerReceiver(receiver, intentFilter);

        currentUser = User.getCurrentUser();

        // Each WallType gets a position equal to its index in wallTypes; WallTypeAdapter.onClick
        // relies on that when it calls wallTypes.get(selectedTab) with the tapped row position.
        selectedType = new WallType();
        selectedType.position = 0;
        selectedType.name = getString(R.string.wall_type_all);
        wallTypes.add(selectedType);

        selectedType = new WallType();
        selectedType.position = 1;
        selectedType.name = getString(R.string.wall_type_hot);
        wallTypes.add(selectedType);

        selectedType = new WallType();
        selectedType.position = 2;
        selectedType.name = getString(R.string.wall_type_mine);
        wallTypes.add(selectedType);

        // The review tab, position 3, is added only for a user whose reviewer flag is above zero,
        // so other users see three entries in the type popup.
        if (currentUser != null && currentUser.getIs_reviewer() > 0) {
            selectedType = new WallType();
            selectedType.position = 3;
            selectedType.name = getString(R.string.wall_type_review);
            wallTypes.add(selectedType);
        }

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        rootLayout.setAlpha(0);
        pullList = (PullToRefreshListView) findViewById(R.id.pullList);

        TextView titleView = (TextView) findViewById(R.id.titleView);

        tabTitle = (TextView) findViewById(R.id.tabTitle);
        tabTitle.setOnClickListener(this);
        tabTitle.getPaint().setFakeBoldText(true);

        arrowTop = (ImageView) findViewById(R.id.arrowTop);
        arrowTop.setOnClickListener(this);

        draftCount = (TextView) findViewById(R.id.draftCount);
        draftCount.setOnClickListener(this);
        draftCount.getPaint().setFakeBoldText(true);

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        createButton = (ImageButton) findViewById(R.id.createButton);
        backButton.setOnClickListener(this);
        createButton.setOnClickListener(this);

        // Cards are shown in the ListView wrapped by the pull-to-refresh view; the header, the
        // adapter and the scroll listener all go on this inner list.
        listView = (ListView) pullList.getRefreshableView();

        // Inflated against listView with attachToRoot false so it receives list layout params
        // without being attached; addHeaderView attaches it later. It repeats the tab title, arrow
        // and draft count of the top bar, and both copies are kept in step.
        headerView = (LinearLayout) LayoutInflater.from(this).inflate(2131427423, listView, false);
        LinearLayout footerView = (LinearLayout) getLayoutInflater().inflate(2131427517, listView, false);
        headerTabTitle = (TextView) headerView.findViewById(R.id.headerTabTitle);
        headerTabTitle.getPaint().setFakeBoldText(true);
        headerTabTitle.setOnClickListener(this);

        headerDraftCount = (TextView) headerView.findViewById(R.id.headerDraftCount);
        headerDraftCount.setOnClickListener(this);
        headerDraftCount.getPaint().setFakeBoldText(true);

        arrowHeader = (ImageView) headerView.findViewById(R.id.arrowHeader);
        arrowHeader.setOnClickListener(this);

        // Both draft labels have to be found before this call, because refreshDraftCounts writes
        // the top bar and header copies together.
        refreshDraftCounts();

        ImageView userBtn = (ImageView) headerView.findViewById(R.id.userBtn);
        userBtn.setOnClickListener(this);
        TextView subTitle = (TextView) headerView.findViewById(R.id.titleView);
        subTitle.getPaint().setFakeBoldText(true);
        TextView gotoSquare = (TextView) headerView.findViewById(R.id.gotoSquare);
        gotoSquare.setOnClickListener(this);

        // Runs before cardAdapter exists: it only clears cards, colors the labels and sends a
        // card_list request, none of which touches the adapter synchronously.
        refreshTabs();
        cardAdapter = new CardListAdapter(this);
        listView.addHeaderView(headerView);
        listView.setAdapter(cardAdapter);
        listView.setOnScrollListener(new VoiceWallScrollListener2(this));
        // "0" as min_time asks for a first page; with type 0 it also triggers loadThemes("0") for
        // the theme row.
        loadCards(0, "0");

        pullList.setOnRefreshListener(new VoiceWallRefreshListener(this));

        CommonUtils.setStatusBarColor2(this, 0xfff1f2f3, 0);
        getWindow().setNavigationBarColor(getColor(2131034206));
    }

    @Override
    protected final void onDestroy() {
        // A queued progressRunnable is removed first so it cannot run once the activity is gone.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
        if (player != null) {
            // stop(true) resets the player's position and media, release frees it, and the field
            // is nulled so the play handler builds a new player instead of touching a released
            // one.
            player.stop(true);
            player.release();
            player = null;
        }
        // Both are set in onCreate; the null check covers a destroy that happens before they were
        // assigned.
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * 一秒后结束下拉刷新状态
     */
    final void postRefreshComplete() {
        // View.postDelayed runs VoiceWallReloadTask on the UI thread, 1000 ms after this call.
        pullList.postDelayed(new VoiceWallReloadTask(this), 1000L);
    }

    @Override
    public final void onIntentReceived(Intent intent) {
        // A string switch on a null action throws NullPointerException, so every intent delivered
        // here is expected to carry an action.
        switch (intent.getAction()) {
            // Posting, adding to an album or deleting can change both the draft total and the
            // current tab's contents, so the labels are refreshed and the tab reloads from its
            // first page.
            case "com.zalnera.waiyutu.POST_CARD_OK":
            case "com.zalnera.waiyutu.ADDTO_ALBUM":
            case "com.zalnera.waiyutu.CARD_DEL":
                refreshDraftCounts();
                loadCards(selectedTab, "0");
                break;
            // An edited card is refetched from card_detail, and CardDetailCallback copies its new
            // text into the matching list entry, which keeps the scroll position instead of
            // reloading the tab.
            case "com.zalnera.waiyutu.EDIT_CARD": {
                String cardId = intent.getStringExtra("card_id");
                FormBody.Builder cardBody = User.getCurrentUser().getFormBodyBuilder();
                cardBody.add("card_id", cardId);
                requestBody = cardBody.build();
                request = new Request.Builder().url(ApiUrls.apiUrl("card_detail")).post(requestBody).build();
                OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new CardDetailCallback(this, cardId)));
                break;
            }
            // Moving a card to another album is applied locally: the first card whose card_id
            // matches gets the new album id and title and the list redraws; with no match nothing
            // changes and no request is sent.
            case "com.zalnera.waiyutu.REMOVETO_ALBUM": {
                String cardId = intent.getStringExtra("card_id");
                String albumId = intent.getStringExtra("album_id");
                String albumTitle = intent.getStringExtra("title");
                if (cards != null) {
                    for (int j = 0; j < cards.size(); j++) {
                        UserVoiceCard item = (UserVoiceCard) cards.get(j);
                        if (item.card_id.equals(cardId)) {
                            item.album_id = albumId;
                            item.album_title = albumTitle;
                            cardAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
                break;
            }
            // Only the drafts view reloads on this action; every other tab ignores it.
            case "com.zalnera.waiyutu.QUITE_CHOSE_ALBUM":
                if (selectedTab == 4) {
                    refreshDraftCounts();
                    loadCards(selectedTab, "0");
                }
                break;
            default:
                break;
        }
    }

    /**
     * card_detail after the card was edited elsewhere: its new text takes the old one's place in the
     * list.
     */
    final class CardDetailCallback implements RequestCallback {
        /**
         * Id of the edited card, matched against card_id in cards when the reply arrives.
         */
        private final String cardId;

        CardDetailCallback(VoiceWallActivity activity, String cardId) {
            this.cardId = cardId;
        }

        @Override
        public void onReqSuccess(Object result) {
            // The reply string is parsed with the type from UserVoiceCardTypeToken2; a null
            // result, a non-zero code or a missing data object ends here without changing the
            // list.
            try {
                JSONResult<UserVoiceCard> jsonResult = new Gson().fromJson((String) result, new UserVoiceCardTypeToken2().getType());
                if (jsonResult == null || jsonResult.code != 0 || jsonResult.data == null) {
                    return;
                }
                // Only content and source are copied, and only into the first matching card; its
                // likes, counts and album stay as they were loaded.
                for (int j = 0; j < cards.size(); j++) {
                    UserVoiceCard item = (UserVoiceCard) cards.get(j);
                    if (item.card_id.equals(cardId)) {
                        item.content = jsonResult.data.content;
                        item.source = jsonResult.data.source;
                        cardAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (JsonParseException e) {
                // Malformed JSON is logged and the list is left unchanged.
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object result) {
        }
    }

    /**
     * Handles the top bar and list header views; the popup's tab rows and the card rows have their
     * own listeners.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The top-bar back button and the header's user button both just close the activity.
            case R.id.backButton:
            case R.id.userBtn:
                finish();
                break;
            case R.id.arrowHeader:
            case R.id.tabTitle:
            case R.id.arrowTop:
            case R.id.headerTabTitle:
                // In the drafts view the tab title acts as a way back: it restores lastTab and
                // reloads that tab instead of opening the type popup.
                if (selectedTab == 4) {
                    selectedTab = lastTab;
                    refreshTabs();
                    break;
                }
                // The popup is inflated once and kept; later taps only show or dismiss it, and its
                // list is driven by WallTypeAdapter over wallTypes.
                if (typePopup == null) {
                    View popupView = getLayoutInflater().inflate(2131427602, null, false);
                    typePopup = new PopupWindow(popupView);
                    typePopup.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
                    typePopup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
                    typePopup.setOnDismissListener(new VoiceWallDismissListener(this));
                    typeList = (ListView) popupView.findViewById(R.id.typeList);
                    WallTypeAdapter typeAdapter = new WallTypeAdapter(this);
                    typeList.setAdapter(typeAdapter);
                    popupView.findViewById(R.id.closePopup).setOnClickListener(new VoiceWallClickListener(this));
                }
                // A tap while the popup is showing dismisses it, so the same four views toggle it
                // open and closed.
                if (typePopup != null && !typePopup.isShowing()) {
                    // A tap on an arrow anchors the popup under the matching title so it lines up
                    // the same way whichever of the pair was tapped; taps on a title anchor to
                    // that title.
                    if (view.getId() == R.id.arrowTop) {
                        typePopup.showAsDropDown(tabTitle, 0, 0);
                    } else if (view.getId() == R.id.arrowHeader) {
                        typePopup.showAsDropDown(headerTabTitle, 0, 0);
                    } else {
                        typePopup.showAsDropDown(view, 0, 0);
                    }

                    // A half turn from 0 to -180 degrees around each arrow's center over 500 ms;
                    // fill-after keeps the arrows flipped once it ends, and the same animation
                    // object drives both arrows.
                    RotateAnimation rotateAnimation = new RotateAnimation(
                            0f, -180f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f
                    );
                    rotateAnimation.setFillAfter(true);
                    rotateAnimation.setDuration(500);
                    rotateAnimation.setInterpolator(new AccelerateInterpolator());
                    rotateAnimation.setFillAfter(true);
                    arrowTop.startAnimation(rotateAnimation);
                    arrowHeader.startAnimation(rotateAnimation);
                } else {
                    AppUtils.dismissPopup(typePopup);
                }
                break;
            // Switching to drafts dismisses the popup if it is open and leaves lastTab as it was,
            // so tapping the title later returns to the previous tab.
            case R.id.draftCount:
            case R.id.headerDraftCount:
                AppUtils.dismissPopup(typePopup);
                selectedTab = 4;
                refreshTabs();
                break;
            // The top-bar create button and the header's square link both open VoiceCardActivity
            // with type 1.
            case R.id.createButton:
            case R.id.gotoSquare: {
                Intent cardIntent = new Intent(this, VoiceCardActivity.class);
                cardIntent.putExtra("type", 1);
                startActivity(cardIntent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Declared after onCreate in the source, but as a field initializer it is created when the
     * activity object is constructed, before onCreate adds the tab entries.
     */
    private ArrayList wallTypes = new ArrayList();

    /**
     * type is the tab number and lastId is sent as min_time, with "0" meaning a first page; the
     * reply goes to CardListCallback along with both values. Example: with rtime "1500",
     * loadCards(0, "0") sends rtime 1500 and also requests themes, while loadCards(2, "0") sends
     * rtime 0 and no theme request.
     */
    void loadCards(int type, String lastId) {
        if (type == 0 && lastId.equals("0")) {
            loadThemes("0");
        }
        String dataRtime = "0";
        if (type == 0 && Integer.parseInt(rtime) > 0) {
            dataRtime = rtime;
        }
        loading = true;
        FormBody.Builder cardBody = User.getCurrentUser().getFormBodyBuilder();
        cardBody.add("type", String.valueOf(type));
        cardBody.add("min_time", lastId);
        cardBody.add("rtime", dataRtime);
        requestBody = cardBody.build();
        request = new Request.Builder().url(ApiUrls.apiUrl("card_list")).post(requestBody).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new CardListCallback(type, this, lastId)));
    }

    /**
     * lastId "0" fetches the first theme page and lastThemeId a later one; failures are ignored,
     * and an empty or unparsable reply keeps the previous themes and lastThemeId.
     */
    private void loadThemes(final String lastId) {
        FormBody.Builder cardThemeBody = User.getCurrentUser().getFormBodyBuilder();
        cardThemeBody.add("last_id", lastId);
        requestBody = cardThemeBody.build();
        request = new Request.Builder().url(ApiUrls.apiUrl("card_theme")).post(requestBody).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqFailed(Object result) { }

            @Override
            public void onReqSuccess(Object result) {
                String json = (String) result;
                if (!StringUtils.isEmpty(json)) {
                    try {
                        Type type = new CardThemeListTypeToken().getType();
                        JSONResult jsonResult = (JSONResult) new Gson().fromJson(json, type);
                        // data is treated as a List of CardTheme, and the size check guarantees
                        // that themes.get(size - 1) below has an element.
                        if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null && ((List) jsonResult.data).size() > 0) {
                            themes = (List<CardTheme>) jsonResult.data;
                            // Example: a page of themes with ids 4, 8 and 15 leaves lastThemeId at
                            // "15" for the next moreThemes tap.
                            lastThemeId = themes.get(themes.size() - 1).theme_id;
                            // A later page can only be asked for from the theme row, which creates
                            // themeAdapter, so the adapter exists and is told to redraw; the first
                            // page sends no notification here.
                            if (!lastId.equals("0")) {
                                themeAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * Clears cards, then colors the tab title, arrow and draft labels, top bar and header alike,
     * in the tab style for 0 to 3 or the drafts style for 4, and finally loads the first page of
     * selectedTab.
     */
    private void refreshTabs() {
        cards.clear();
        if (selectedTab < 4) {
            tabTitle.setTextColor(getColor(2131034271));
            arrowTop.setImageResource(2131165295);
            headerTabTitle.setTextColor(getColor(2131034271));
            arrowHeader.setImageResource(2131165295);

            draftCount.setTextColor(getColor(2131034184));
            headerDraftCount.setTextColor(getColor(2131034184));
        } else if (selectedTab == 4) {
            // Entering the drafts view refreshes the draft count text first, since that label
            // becomes the highlighted one.
            refreshDraftCounts();
            tabTitle.setTextColor(getColor(2131034171));
            arrowTop.setImageResource(2131165294);
            headerTabTitle.setTextColor(getColor(2131034171));
            arrowHeader.setImageResource(2131165294);

            draftCount.setTextColor(getColor(2131034271));
            headerDraftCount.setTextColor(getColor(2131034271));
        }
        loadCards(selectedTab, "0");
    }

    /**
     * Reads the count from the User object cached in onCreate; a positive count is inserted into
     * the draft_count format and zero inserts an empty string. Example: 3 drafts give the format
     * with "3" filled in, 0 drafts leave that spot blank.
     */
    void refreshDraftCounts() {
        if (currentUser.getDrafts() > 0) {
            draftCount.setText(String.format(getString(R.string.draft_count), "" + currentUser.getDrafts()));
            headerDraftCount.setText(String.format(getString(R.string.draft_count), "" + currentUser.getDrafts()));
        } else {
            draftCount.setText(String.format(getString(R.string.draft_count), ""));
            headerDraftCount.setText(String.format(getString(R.string.draft_count), ""));
        }
    }

    /**
     * Grid adapter for the theme row on tab 0; it reads the activity's themes list directly and
     * lays each theme out as one of two cells per row.
     */
    private final class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeHolder> implements View.OnClickListener {

        private Context context;
        private LayoutInflater inflater;

        public ThemeAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(ThemeAdapter.ThemeHolder holder, int position) {
            CardTheme theme = themes.get(position);

            ViewGroup.LayoutParams params = holder.layout.getLayoutParams();
            WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            // Each cell is half the screen width after 24 px is taken off, e.g. a 1080 px wide
            // display gives (1080 - 24) / 2 = 528 px; the height is fixed at 40 dp.
            params.width = (point.x - 24) / 2;
            params.height = AppUtils.dpToPx(context, 40.0F);
            holder.layout.setLayoutParams(params);

            // The theme rides on the cell as its tag, so the single adapter-wide click listener
            // can tell which cell was tapped.
            holder.layout.setTag(theme);
            holder.layout.setOnClickListener(this);

            holder.title.setText(theme.theme_name);
        }

        @Override
        public void onClick(View view) {
            // Opens ChoicestAlbumActivity with type 5 and the tapped CardTheme as the "content"
            // extra.
            if (view.getId() == R.id.themeLayout) {
                CardTheme theme = (CardTheme) view.getTag();
                Intent intent = new Intent(context, ChoicestAlbumActivity.class);
                intent.putExtra("type", 5);
                intent.putExtra("content", theme);
                startActivity(intent);
            }
        }

        @Override
        public ThemeAdapter.ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThemeAdapter.ThemeHolder(inflater.inflate(2131427504, parent, false));
        }

        @Override
        public int getItemCount() {
            return themes == null ? 0 : themes.size();
        }

        protected final class ThemeHolder extends RecyclerView.ViewHolder {
            private LinearLayout layout;
            private TextView title;

            public ThemeHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.themeLayout);
                title = (TextView) itemView.findViewById(R.id.themeTitle);
            }
        }
    }

    /**
     * Rows of the tab popup, one per WallType in wallTypes; getItem returns null, so row data
     * always comes from wallTypes by position.
     */
    private final class WallTypeAdapter extends BaseAdapter implements View.OnClickListener {

        private Context context;
        private LayoutInflater inflater;

        /**
         * Scratch reference, reassigned on each getView call.
         */
        private WallType wallType;

        public WallTypeAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return wallTypes == null ? 0 : wallTypes.size();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a WallTypeHolder kept in the view's tag, so findViewById runs
         * once per inflated row.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            WallTypeHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(2131427500, parent, false);
                holder = new WallTypeHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (WallTypeHolder) convertView.getTag();
            }

            wallType = (WallType) wallTypes.get(position);

            holder.label.setText(wallType.name);
            holder.label.getPaint().setFakeBoldText(true);
            // The row whose position equals selectedTab gets the highlight color; in the drafts
            // view, tab 4, no row matches.
            if (wallType.position == selectedTab) {
                holder.label.setTextColor(context.getColor(2131034271));
            } else {
                holder.label.setTextColor(context.getColor(2131034171));
            }
            holder.label.setOnClickListener(this);
            // The row's list position is stored as its tag, and onClick uses it as the new tab
            // number, which works because every WallType's position equals its index.
            holder.label.setTag(position);
            return convertView;
        }

        /**
         * Switching tabs clears the list, records the tab in both selectedTab and lastTab, writes
         * its name to both titles and loads its first page. Colors are not reset here: the popup
         * only opens outside the drafts view, where the labels already use the tab style.
         */
        @Override
        public final void onClick(View view) {
            cards.clear();
            selectedTab = (int) view.getTag();
            lastTab = selectedTab;
            String title = ((WallType) wallTypes.get(selectedTab)).name;
            tabTitle.setText(title);
            headerTabTitle.setText(title);
            AppUtils.dismissPopup(typePopup);
            loadCards(selectedTab, "0");
        }

        protected final class WallTypeHolder {
            private TextView label;

            public WallTypeHolder(View layout) {
                this.label = (TextView) layout.findViewById(R.id.typeLabel);
            }
        }
    }

    /**
     * List adapter for the wall. Besides binding card rows and the tab 0 theme row, it owns the
     * playback state for the shared player, the translation popup with its paged list, the author
     * profile popup and the like animation.
     */
    final class CardListAdapter extends BaseAdapter implements View.OnClickListener {
        Context context;
        private LayoutInflater inflater;
        /**
         * Scratch fields reused across getView calls and callbacks; they carry no per-row state
         * between binds.
         */
        private UserVoiceCard currentCard;
        private CardClickListener cardClickListener;
        private Type waveFormMapType;
        private Map<String, Object> waveFormMap;
        List<Double> waveformList;
        private AudioWaveView waveView;
        private Drawable genderDrawable;
        private Drawable vipDrawable;

        /**
         * card_id of the card whose translation popup was last opened; sending, deleting and
         * listing translations all use it.
         */
        String cardId;
        /**
         * Id of the card last started or paused through its play icon, null until the first play;
         * getView and the play handler compare it with each card's id.
         */
        String playingCardId;
        private UserVoiceCard playingCard;
        /**
         * Row holder of that card; timeHandler writes the elapsed time into its playTimeView.
         */
        private CardHolder playingHolder;
        /**
         * Kept so it can be removed from a player that is about to be released.
         */
        private Player.EventListener playerListener;
        /**
         * True while a card_translation_list request is in flight.
         */
        boolean loadingMore;

        public CardListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * chatUids is a comma-separated list of user ids. A match sets dataMode to 1, and no match
         * sets it to 0.
         */
        private void updateDataModeForUid(UserVoiceCard content) {
            // Example: with chatUids "12,40" a card from uid "40" sets 1, while uid "4" sets 0,
            // because the split items are compared whole.
            dataMode = 0;
            if (!StringUtils.isEmpty(chatUids)) {
                List<String> strings = Arrays.asList(chatUids.split(","));
                if (strings.contains(content.uid)) {
                    dataMode = 1;
                }
            }
        }

        final VoiceWallActivity activity = VoiceWallActivity.this;

        VoiceWallActivity getActivity() {
            return VoiceWallActivity.this;
        }

        /**
         * Full-screen popup hosting likeImage, which the like handler animates; built once and
         * then reused.
         */
        final void initLikePopup() {
            View popupView = getActivity().getLayoutInflater().inflate(2131427594, null, false);
            imagePopup = new PopupWindow(popupView);
            imagePopup.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
            imagePopup.setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
            likeImage = (ImageView) popupView.findViewById(R.id.likeImage);
        }

        /**
         * Builds the translation popup once. It is focusable so translationInput can take the
         * keyboard, and a touch outside it is allowed to dismiss it; the footer goes into the list
         * before setAdapter and starts hidden.
         */
        final void initTranslationPopup() {
            translationPopupView = getActivity().getLayoutInflater().inflate(2131427595, null, false);
            translationPopup = new PopupWindow(translationPopupView);
            translationPopup.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
            translationPopup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
            translationPopup.setFocusable(true);
            translationPopup.setOutsideTouchable(true);
            translationPopup.setOnDismissListener(new WallDismissListener(this));
            panelLayout = (FrameLayout) translationPopupView.findViewById(2131230957);
            translationList = (ListView) translationPopupView.findViewById(R.id.translationList);
            RelativeLayout headerLayout = (RelativeLayout) translationPopupView.findViewById(2131230958);
            hintIcon = translationPopupView.findViewById(2131231363);
            translationInput = (EditText) translationPopupView.findViewById(R.id.translationInput);
            ((TextView) translationPopupView.findViewById(R.id.translationSend)).setOnClickListener(this);
            translationFooter = (LinearLayout) getActivity().getLayoutInflater().inflate(2131427517, translationList, false);
            ((TextView) translationPopupView.findViewById(2131230964)).getPaint().setFakeBoldText(true);
            closeBtn = (TextView) translationPopupView.findViewById(R.id.closeTranslation);
            closeBtn.getPaint().setFakeBoldText(true);
            closeBtn.setOnClickListener(this);
            contentView = (TextView) translationPopupView.findViewById(2131230961);
            countView = (TextView) translationPopupView.findViewById(R.id.countView);
            countView.getPaint().setFakeBoldText(true);
            countView.setOnClickListener(this);
            emptyView = (TextView) translationPopupView.findViewById(2131230962);
            translationAdapter = new TranslationAdapter();
            translationList.addFooterView(translationFooter);
            translationList.setAdapter(translationAdapter);
            // The footer stays hidden until loadTranslations gets a full page of 20 and another
            // page may follow.
            setTranslationFooter(false);
            translationInput.setOnFocusChangeListener(new VoiceWallFocusListener(this));
            translationList.setOnScrollListener(new VoiceWallScrollListener(this));
            translationList.setOnItemLongClickListener(new WallItemLongClickListener(this));
        }

        /**
         * Builds the author profile popup once; its buttons route to this adapter's onClick, which
         * reads the card that the avatar handler stores in their tags.
         */
        final void initProfilePopup() {
            View popupView = getActivity().getLayoutInflater().inflate(R.layout.popup_card_profile, null, false);
            profilePopup = new PopupWindow(popupView);
            profilePopup.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
            profilePopup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
            profilePopup.setFocusable(true);
            profilePopup.setOutsideTouchable(true);
            profilePopup.setOnDismissListener(new ProfilePopupDismissListener());

            avatarView = (RoundedImageView) popupView.findViewById(R.id.avatarView);
            nameView = (TextView) popupView.findViewById(R.id.nameView);
            gemView = (TextView) popupView.findViewById(R.id.gemView);
            photoView = (TextView) popupView.findViewById(R.id.viewPhotos);
            chatView = (TextView) popupView.findViewById(R.id.gotoChat);
            giveGemView = (TextView) popupView.findViewById(R.id.giveGemView);
            closeView = (TextView) popupView.findViewById(2131231614);
            closeView.getPaint().setFakeBoldText(true);
            giveGemView.getPaint().setFakeBoldText(true);
            chatView.getPaint().setFakeBoldText(true);
            nameView.getPaint().setFakeBoldText(true);
            photoView.getPaint().setFakeBoldText(true);
            photoView.setOnClickListener(this);
            giveGemView.setOnClickListener(this);
            closeView.setOnClickListener(this);
            chatView.setOnClickListener(this);
        }

        /**
         * Creates a Timer and, when none exists, a VoiceWallTimerTask; when a timer already exists
         * nothing changes, so repeated calls keep a single pair.
         */
        final void startProgressTimer() {
            if (progressTimer == null) {
                progressTimer = new Timer();
                if (progressTask == null) {
                    progressTask = new VoiceWallTimerTask(this);
                }
            }
        }

        /**
         * Cancels and drops both the timer and the task, then records position as playPosition;
         * the play handler passes 0 when it starts a card, so the shown elapsed time restarts from
         * zero.
         */
        final void stopProgressTimer(long position) {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
            if (progressTask != null) {
                progressTask.cancel();
                progressTask = null;
            }
            playPosition = position;
        }

        /**
         * Opens PrivateChatActivity with the card as "content" and from set to 3.
         */
        final void openPrivateChat(UserVoiceCard card) {
            Intent chatIntent = new Intent(context, PrivateChatActivity.class);
            chatIntent.putExtra("content", card);
            chatIntent.putExtra("from", 3);
            getActivity().startActivity(chatIntent);
        }

        /**
         * Row 1 of tab 0 is the theme grid and every other row is a card. Example with 5 cards on
         * tab 0: the rows are card 0, themes, then cards 1 to 4.
         */
        @Override
        public final int getItemViewType(int position) {
            if (selectedTab == 0 && position == 1) {
                return 1;
            }
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            CardHolder holder = null;
            CardHeaderHolder cardHeaderHolder = null;
            // The theme row builds its grid once per inflated view: a new ThemeAdapter wrapped in
            // HeaderAndFooterRecyclerViewAdapter, a two-column GridLayoutManager, and two
            // CourseItemDecoration passes with 24 as their second argument.
            if (type == 1) {
                if (convertView == null) {
                    convertView = inflater.inflate(2131427510, parent, false);
                    cardHeaderHolder = new CardHeaderHolder(convertView);
                    convertView.setTag(cardHeaderHolder);

                    themeAdapter = new ThemeAdapter(context);
                    headerAdapter = new HeaderAndFooterRecyclerViewAdapter(themeAdapter);
                    cardHeaderHolder.themeList.setAdapter(headerAdapter);
                    cardHeaderHolder.themeList.setLayoutManager(new GridLayoutManager(context, 2));

                    CourseItemDecoration dividerItemDecoration = new CourseItemDecoration(
                            1,
                            24,
                            context.getColor(2131034424));
                    cardHeaderHolder.themeList.addItemDecoration(dividerItemDecoration);

                    CourseItemDecoration hDividerItemDecoration = new CourseItemDecoration(
                            0,
                            24,
                            context.getColor(2131034424));
                    cardHeaderHolder.themeList.addItemDecoration(hDividerItemDecoration);
                } else {
                    cardHeaderHolder = (CardHeaderHolder) convertView.getTag();
                }
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(2131427509, parent, false);
                    holder = new CardHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (CardHolder) convertView.getTag();
                }
            }

            // The "more themes" label routes to this adapter's onClick, which loads the page after
            // lastThemeId.
            if (type == 1) {
                cardHeaderHolder.titleView.setOnClickListener(this);
            } else {
                // Header item taken off!!! :P
                if (selectedTab <= 0 && position != 0) {
                    // On tab 0 the rows after the theme row sit one ahead of their card, so row 2
                    // maps to cards[1] while row 0 maps to cards[0].
                    position = position - 1;
                }

                currentCard = (UserVoiceCard) cards.get(position);

                // The waveform JSON is parsed only once per card: its "left" list is cached on the
                // card in waveform_arr and reused by later binds. Gson reads JSON numbers inside a
                // Map<String, Object> as Double, which matches the List<Double> cast.
                if (currentCard.waveform_arr != null && currentCard.waveform_arr.size() > 0) {
                    holder.waveLayout.removeAllViews();
                    waveView = new AudioWaveView(context);
                } else {
                    waveFormMapType = new MapTypeToken().getType();
                    waveFormMap = (Map<String, Object>) new Gson().fromJson(currentCard.waveform, waveFormMapType);
                    holder.waveLayout.removeAllViews();
                    waveView = new AudioWaveView(context);
                    waveformList = (List<Double>) waveFormMap.get("left");
                    currentCard.waveform_arr = waveformList;
                }
                // Progress is the saved milliseconds over the duration in seconds times 1000; e.g.
                // play_time 4500 with duration "9" draws the wave at 0.5.
                waveView.addData(currentCard.waveform_arr, currentCard.play_time / (Float.valueOf(currentCard.duration) * 1000.0F));
                holder.waveLayout.addView(waveView);
                // Duration is a string of seconds rounded to whole seconds, e.g. "9.4" becomes
                // 9000 ms before formatting.
                holder.durationView.setText(CommonUtils.formatMediaTime(Long.valueOf(Math.round(Float.valueOf(currentCard.duration)) * 1000)));
                // The elapsed part comes from the adapter-wide playPosition, followed by a slash
                // that sits in front of the duration view.
                holder.playTimeView.setText(CommonUtils.formatMediaTime(Long.valueOf(playPosition)) + "/");

                // A recycled row may still show the icon from another card, so each row gets the
                // same icon the pause path sets unless the player is running this very card.
                if (player == null || !player.getPlayWhenReady() || !(playingCardId.equals(currentCard.card_id))) {
                    holder.playIcon.setImageResource(2131165344);
                }

                // Drafts hide the waveform, the like count and the status icon and show the draft
                // label, whose tap posts the draft or asks for an album first.
                if (selectedTab == 4) {
                    holder.waveContainer.setVisibility(View.GONE);
                    holder.statusView.setText(R.string.card_post_draft);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.likeCountView.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                } else {
                    holder.waveContainer.setVisibility(View.VISIBLE);

                    // The avatar URL is kept as the view's tag so a recycled row reloads the image
                    // only when the URL differs.
                    if (holder.avatar.getTag() == null || !holder.avatar.getTag().equals(currentCard.avatar)) {
                        ImageLoader.getInstance().displayImage(currentCard.avatar, holder.avatar);
                        holder.avatar.setTag(currentCard.avatar);
                    }

                    // The VIP badge goes left of the nickname and the gender icon right; gender
                    // "M" picks one drawable and any other value the other, and a null or zero
                    // is_vip means no badge.
                    if (!StringUtils.isEmpty(currentCard.nickname)) {
                        holder.nicknameView.setText(currentCard.nickname);
                        holder.nicknameView.setCompoundDrawablePadding(4);
                        genderDrawable = null;
                        vipDrawable = null;
                        if (currentCard.gender.equals("M")) {
                            genderDrawable = getResources().getDrawable(2131165512);
                        } else {
                            genderDrawable = getResources().getDrawable(2131165491);
                        }
                        genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14.0F), AppUtils.dpToPx(context, 14.0F));
                        if (currentCard.is_vip != null && Integer.parseInt(currentCard.is_vip) > 0) {
                            vipDrawable = getResources().getDrawable(2131165549);
                            vipDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 24.0F), AppUtils.dpToPx(context, 24.0F));
                        }
                        holder.nicknameView.setCompoundDrawables(vipDrawable, null, genderDrawable, null);
                    }

                    holder.postTimeView.setText(CommonUtils.formatRelativeTime(currentCard.post_time, true));
                    // is_hot and the counts below are numeric strings; an empty or zero value
                    // hides the hot icon or blanks the count.
                    if (!StringUtils.isEmpty(currentCard.is_hot) && Integer.parseInt(currentCard.is_hot) > 0) {
                        holder.hotIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.hotIcon.setVisibility(View.GONE);
                    }
                    // The waiting label shows only for reviewers on tab 3, in place of the like
                    // count; tapping it opens the review dialog.
                    if (currentCard.status != null && currentCard.status.equals("waiting") && User.getCurrentUser().getIs_reviewer() > 0 && selectedTab == 3) {
                        holder.statusView.setText(R.string.card_status_waiting);
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.statusIcon.setVisibility(View.GONE);
                    } else {
                        holder.statusView.setText("");
                        holder.statusView.setVisibility(View.GONE);
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                }

                holder.contentView.setText(currentCard.content);
                holder.sourceView.setText(currentCard.source);
                final CardHolder finalHolder = holder;
                // The line count is only known after layout, so the check runs in a posted
                // Runnable. Longer texts are cut to previewLines lines with the expand label shown
                // and the source hidden; e.g. 5 lines at 40 px become 120 px, while 2 lines stay
                // 80 px with the source shown.
                holder.contentView.post(new Runnable() {
                    @Override
                    public final void run() {

                        int lines = finalHolder.contentView.getLineCount();
                        finalHolder.expandView.setVisibility(previewLines < lines ? View.VISIBLE : View.GONE);

                        int lineHeight = finalHolder.contentView.getLineHeight();
                        if (lines > previewLines) {
                            finalHolder.contentView.setHeight(previewLines * lineHeight);
                            finalHolder.sourceView.setVisibility(View.GONE);
                        } else {
                            finalHolder.contentView.setHeight(lines * lineHeight);
                            finalHolder.sourceView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                holder.sourceView.setText(currentCard.source);
                if (!StringUtils.isEmpty(currentCard.like_count) && Integer.parseInt(currentCard.like_count) > 0) {
                    holder.likeCountView.setText(currentCard.like_count);
                } else {
                    holder.likeCountView.setText("");
                }
                if (!StringUtils.isEmpty(currentCard.trans_count) && Integer.parseInt(currentCard.trans_count) > 0) {
                    holder.transCountView.setText(currentCard.trans_count);
                } else {
                    holder.transCountView.setText("");
                }

                // The album label is shown only when the card has an album title.
                holder.albumView.setText(currentCard.album_title);
                if (!StringUtils.isEmpty(currentCard.album_title)) {
                    holder.albumView.setVisibility(View.VISIBLE);
                } else {
                    holder.albumView.setVisibility(View.GONE);
                }

                // These two views carry the card itself as tag, which is how
                // CardListAdapter.onClick learns which card was tapped.
                holder.statusView.setOnClickListener(this);
                holder.statusView.setTag(currentCard);

                holder.albumView.setOnClickListener(this);
                holder.albumView.setTag(currentCard);

                // A new CardClickListener per bind captures this row's holder and the card at the
                // adjusted index, so later taps act on the card bound here.
                cardClickListener = new CardClickListener(holder, position);
                holder.likeCountView.setOnClickListener(cardClickListener);
                holder.transCountView.setOnClickListener(cardClickListener);
                holder.playIcon.setOnClickListener(cardClickListener);
                holder.avatar.setOnClickListener(cardClickListener);
                holder.expandView.setOnClickListener(cardClickListener);
                holder.actionLayout.setOnClickListener(cardClickListener);
                holder.contentView.setOnClickListener(cardClickListener);
                // A long press on the text opens CardToWordsActivity for this card.
                holder.contentView.setOnLongClickListener(new CardLongClickListener(currentCard));

                // The like icon reflects like_flag; genderDrawable is only reused here as scratch.
                if (currentCard.like_flag != null && Integer.parseInt(currentCard.like_flag) > 0) {
                    genderDrawable = getResources().getDrawable(2131165342);
                } else {
                    genderDrawable = getResources().getDrawable(2131165341);
                }
                genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 25.0F), AppUtils.dpToPx(context, 25.0F));
                holder.likeCountView.setCompoundDrawables(genderDrawable, null, null, null);
            }
            return convertView;
        }

        /**
         * Tab 0 adds one row for the theme grid but only when there is at least one card, so an
         * empty tab 0 shows neither; e.g. 5 cards give 6 rows.
         */
        @Override
        public final int getCount() {
            if (selectedTab == 0) {
                return cards != null && cards.size() > 0 ? cards.size() + 1 : 0;
            } else {
                return cards != null ? cards.size() : 0;
            }
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            // Two view types exist only on tab 0, where the theme row is type 1.
            return selectedTab == 0 ? 2 : 1;
        }

        /**
         * Hiding sets the footer to GONE with a 1 dp height; showing gives it 55 dp and makes it
         * visible.
         */
        final void setTranslationFooter(boolean show) {
            ViewGroup.LayoutParams params = translationFooter.getLayoutParams();
            if (show) {
                params.height = AppUtils.dpToPx(context, 55.0F);
                translationFooter.setVisibility(View.VISIBLE);
            } else {
                translationFooter.setVisibility(View.GONE);
                params.height = AppUtils.dpToPx(context, 1.0F);
            }
        }

        /**
         * 正在播放的条目滚出屏幕时暂停播放
         */
        public final void setPauseForScroll(ListView listView, int currentPosition) {
            // Nothing happens unless the player is running. A position outside the visible range,
            // or with no child at its offset from the first visible position, counts as scrolled
            // away: playback pauses once, guarded by autoPaused, and the current position is saved
            // into the card at currentPosition - 3 when that index is not negative. Example:
            // visible rows 10 to 15 and position 8 pause.
            if (player != null && player.getPlayWhenReady()) {
                int firstPosition = listView.getFirstVisiblePosition();
                int lastPosition = listView.getLastVisiblePosition();
                View view = null;
                if (currentPosition < firstPosition || currentPosition > lastPosition) {
                    view = null;
                } else {
                    view = listView.getChildAt(currentPosition - firstPosition);
                }
                if (view == null) {
                    if (!autoPaused) {
                        autoPaused = true;
                        if (progressRunnable != null) {
                            handler.removeCallbacks(progressRunnable);
                        }
                        if (currentPosition - 3 >= 0) {
                            ((UserVoiceCard) cards.get(currentPosition - 3)).play_time = player.getCurrentPosition();
                        }
                        player.setPlayWhenReady(false);
                    }
                }
            }
        }

        /**
         * Handles views in card rows that carry the card as a tag, the theme row's label, and the
         * buttons of the translation and profile popups.
         */
        @Override
        public final void onClick(View view) {
            // card is only a UserVoiceCard for views given one as tag; the close, send and
            // more-themes views get no tag here, so it is null for them.
            final UserVoiceCard card = (UserVoiceCard) view.getTag();
            switch (view.getId()) {
                case R.id.statusView:
                    if (card != null) {
                        // A draft in the drafts view is posted directly only when it already has
                        // an album, meaning album_id is non-empty and not "0"; otherwise
                        // CardAlbumActivity opens with type 5 for the card.
                        if (card.status.equals("draft") && selectedTab == 4) {
                            if (!StringUtils.isEmpty(card.album_id) && !card.album_id.equals("0")) {
                                FormBody.Builder cardBody = User.getCurrentUser().getFormBodyBuilder();
                                cardBody.add("card_id", card.card_id);
                                requestBody = cardBody.build();
                                request = new Request.Builder().url(ApiUrls.apiUrl("card_post")).post(requestBody).build();
                                OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                                    @Override
                                    public void onReqFailed(Object result) { }

                                    @Override
                                    public void onReqSuccess(Object result) {
                                        String json = (String) result;
                                        if (!StringUtils.isEmpty(json)) {
                                            try {
                                                Type type = new VoiceWallMapTypeToken(this).getType();
                                                JSONResult jsonResult = (JSONResult) new Gson().fromJson(json, type);
                                                if (jsonResult == null) {
                                                    return;
                                                }
                                                // On success the tab reloads and the cached draft
                                                // count drops by one, never below zero, before both
                                                // labels are redrawn.
                                                if (jsonResult.code == 0) {
                                                    getActivity().loadCards(selectedTab, "0");
                                                    if (getActivity().currentUser.getDrafts() > 0) {
                                                        getActivity().currentUser.setDrafts(getActivity().currentUser.getDrafts() - 1);
                                                    }
                                                    refreshDraftCounts();
                                                } else if (jsonResult.code == 20030) {
                                                    if (jsonResult.data != null) {
                                                        String timeDiff = CommonUtils.formatDuration((int) Float.parseFloat((((Map) jsonResult.data).get("wait").toString())));
                                                        if (!StringUtils.isEmpty(timeDiff)) {
                                                            // 判断当前登陆账号 != null 再判断是否是会员
                                                            if (User.getCurrentUser() != null && User.getCurrentUser().getIs_vip() == 0) {
                                                                Intent intent = new Intent(getActivity(), PayActivity.class);
                                                                intent.putExtra("pay_step", 1);
                                                                intent.putExtra("pay_type", "vip");
                                                                intent.putExtra("pay_action", "post_card");
                                                                intent.putExtra("time", timeDiff);
                                                                getActivity().startActivity(intent);
                                                            } else {
                                                                String message = String.format(getActivity().getString(R.string.post_card_wait), timeDiff);
                                                                AppUtils.showSneaker(getActivity(), message, 2131034201);
                                                            }
                                                        }
                                                    }
                                                } else if (jsonResult.code == 20011) {
                                                    AppUtils.showSneaker(getActivity(), "您发布的卡片含有敏感词！", 2131034201);
                                                }
                                            } catch (JsonParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }));
                                break;
                            }
                            Intent intent = new Intent(context, CardAlbumActivity.class);
                            intent.putExtra("card_id", card.card_id);
                            intent.putExtra("type", 5);
                            getActivity().startActivity(intent);
                            break;
                        }
                        // A waiting card tapped by a reviewer opens a four-choice review dialog; a
                        // card with any other status that reaches here does nothing.
                        if (card.status.equals("waiting") && currentUser != null && currentUser.getIs_reviewer() > 0) {
                            final String[] items = new String[]{
                                    getActivity().getString(R.string.review_pass),
                                    getActivity().getString(R.string.review_recommend),
                                    getActivity().getString(R.string.review_reject),
                                    getActivity().getString(R.string.review_delete)
                            };
                            // The dialog's title, items and cancel button are styled through the
                            // ConfigTitle, ConfigItems and ConfigNegative callbacks, with text
                            // sizes converted by spToPx.
                            new CircleDialog.Builder()
                                    .setTitle(getActivity().getString(R.string.card_review_title))
                                    .configTitle(new ConfigTitle() {
                                        @Override
                                        public final void onConfig(TitleParams params) {
                                            params.textColor = getActivity().getResources().getColor(2131034184);
                                            params.textSize = AppUtils.spToPx(context, 14.0F);
                                        }
                                    })
                                    .setSubTitle("")
                                    .configSubTitle(new ConfigSubTitle() {
                                        @Override
                                        public final void onConfig(SubTitleParams params) {
                                            // The empty subtitle is drawn as a strip 1 high in the
                                            // given background color below the title.
                                            params.height = 1;
                                            params.backgroundColor = getResources().getColor(2131034139);
                                        }
                                    })
                                    .setItems(items, new AdapterView.OnItemClickListener() {
                                        @Override
                                        public final void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                            FormBody.Builder reviewBody = User.getCurrentUser().getFormBodyBuilder();
                                            reviewBody.add("card_id", card.card_id);
                                            // The action sent is the tapped item's id plus one, so
                                            // an id of 0 sends action 1; a successful reply
                                            // reloads the tab from its first page.
                                            reviewBody.add("action", String.valueOf((int) id + 1));
                                            requestBody = reviewBody.build();
                                            request = new Request.Builder().url(ApiUrls.apiUrl("card_review")).post(requestBody).build();
                                            OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                                                @Override
                                                public void onReqFailed(Object result) { }

                                                @Override
                                                public void onReqSuccess(Object result) {
                                                    JSONResult jsonResult = JSONCommonResult.fromJsonString((String) result);
                                                    if (jsonResult != null && jsonResult.code == 0) {
                                                        loadCards(selectedTab, "0");
                                                    }
                                                }
                                            }));
                                        }
                                    })
                                    .configItems(new ConfigItems() {
                                        @Override
                                        public final void onConfig(ItemsParams params) {
                                            params.textColor = getActivity().getResources().getColor(2131034271);
                                            params.textSize = AppUtils.spToPx(context, 18.0F);
                                        }
                                    })
                                    .setNegative(getActivity().getString(R.string.cancel), null)
                                    .configNegative(new ConfigButton() {
                                        @Override
                                        public final void onConfig(ButtonParams params) {
                                            params.textColor = getActivity().getResources().getColor(2131034271);
                                            params.textSize = AppUtils.spToPx(context, 18.0F);
                                        }
                                    })
                                    .show(getActivity().getSupportFragmentManager());
                        }
                    }
                    break;
                // Opens AlbumActivity for the card's album_id.
                case R.id.albumTitle: {
                    Intent intent = new Intent(context, AlbumActivity.class);
                    intent.putExtra("album_id", card.album_id);
                    getActivity().startActivity(intent);
                    break;
                }
                case R.id.closeTranslation:
                    AppUtils.dismissPopup(translationPopup);
                    break;
                // Hides the keyboard and reloads translations from page 1 with clear set, so the
                // card's trans_count in the wall is updated from the reply's total.
                case R.id.countView: {
                    AppUtils.hideKeyboard(context, translationInput);
                    loadTranslations(1, 1);
                    break;
                }
                case R.id.translationSend: {
                    String content = translationInput.getText().toString();
                    // Only an exactly empty input is rejected; the text is sent with the popup's
                    // cardId and v2 set to "1", and VoiceCardCommentCallback handles the reply.
                    if (content.equals("")) {
                        AppUtils.showSneaker(getActivity(), getActivity().getString(R.string.trans_input_empty), 2131034201);
                        break;
                    }
                    FormBody.Builder transBody = User.getCurrentUser().getFormBodyBuilder();
                    transBody.add("card_id", cardId);
                    transBody.add("content", content);
                    transBody.add("v2", "1");
                    requestBody = transBody.build();
                    request = new Request.Builder().url(ApiUrls.apiUrl("card_translation_edit")).post(requestBody).build();
                    OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new VoiceCardCommentCallback(CardListAdapter.this)));
                    break;
                }
                case R.id.moreThemes:
                    // Fetches the next page of themes, which replaces the shown ones.
                    loadThemes(lastThemeId);
                    break;
                // The same numeric id finds closeView in initProfilePopup, so this case closes the
                // profile popup.
                case 2131231614:
                    AppUtils.dismissPopup(profilePopup);
                    break;
                // card is the one stored in the popup buttons' tags when the avatar was tapped.
                case R.id.giveGemView: {
                    Intent intent = new Intent(getActivity(), PayActivity.class);
                    intent.putExtra("pay_type", "give_gem");
                    intent.putExtra("pay_step", 7);
                    intent.putExtra("pay_action", "give_gem");
                    intent.putExtra("uid", card.uid);
                    getActivity().startActivity(intent);

                    AppUtils.dismissPopup(profilePopup);
                    break;
                }
                case R.id.viewPhotos: {
                    // Asks user_photo_list for all photos of the card's author; on success
                    // OriginalPhotoActivity opens at the first photo with type 3. The popup is
                    // dismissed after a failure, a success or malformed JSON alike.
                    FormBody.Builder photoBody = User.getCurrentUser().getFormBodyBuilder();
                    photoBody.add("all", "1");
                    photoBody.add("uid", card.uid);
                    requestBody = photoBody.build();
                    request = new Request.Builder().url(ApiUrls.apiUrl("user_photo_list")).post(requestBody).build();
                    OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqFailed(Object result) {
                            AppUtils.dismissPopup(profilePopup);
                        }

                        @Override
                        public void onReqSuccess(Object result) {
                            String json = (String) result;
                            if (!StringUtils.isEmpty(json)) {
                                try {
                                    Type type = new VoiceWallUserPhotoListTypeToken(this).getType();
                                    JSONResult jsonResult = (JSONResult) new Gson().fromJson(json, type);
                                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                        Intent albumIntent = new Intent(context, OriginalPhotoActivity.class);
                                        albumIntent.putExtra("type", 3);
                                        albumIntent.putParcelableArrayListExtra("content", (ArrayList) jsonResult.data);
                                        albumIntent.putExtra("position", 0);
                                        getActivity().startActivity(albumIntent);
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            AppUtils.dismissPopup(profilePopup);
                        }
                    }));
                    break;
                }
                case R.id.gotoChat: {
                    // If the author is already a known chat partner the chat opens at once.
                    // Otherwise user_chat_start_list is fetched, each returned id is appended
                    // comma-separated to chatUids and saved, and the check runs again, e.g. "5"
                    // plus ["9"] becomes "5,9". A second miss opens CardAlbumActivity with type 2
                    // instead of the chat.
                    updateDataModeForUid(card);
                    if (dataMode > 0) {
                        Intent chatIntent = new Intent(context, PrivateChatActivity.class);
                        chatIntent.putExtra("content", card);
                        chatIntent.putExtra("from", 3);
                        getActivity().startActivity(chatIntent);
                        AppUtils.dismissPopup(profilePopup);
                    } else {
                        requestBody = User.getCurrentUser().getFormBodyBuilder().build();
                        request = new Request.Builder().url(ApiUrls.apiUrl("user_chat_start_list")).post(requestBody).build();
                        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                            @Override
                            public void onReqFailed(Object result) {
                                AppUtils.dismissPopup(profilePopup);
                            }

                            @Override
                            public void onReqSuccess(Object result) {
                                String json = (String) result;
                                if (!StringUtils.isEmpty(json)) {
                                    try {
                                        Type type = new VoiceWallStringListTypeToken(this).getType();
                                        JSONResult jsonResult = (JSONResult) new Gson().fromJson(json, type);
                                        if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                            for (int j = 0; j < ((List) jsonResult.data).size(); j++) {
                                                if (!StringUtils.isEmpty(getActivity().chatUids)) {
                                                    getActivity().chatUids += ",";
                                                }
                                                getActivity().chatUids += (String) ((List) jsonResult.data).get(j);
                                            }
                                            SharedPreferences.Editor editor = getActivity().prefs.edit();
                                            editor.putString("card_chat_uids", getActivity().chatUids);
                                            editor.apply();
                                        }
                                    } catch (JsonParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                updateDataModeForUid(card);
                                if (getActivity().dataMode > 0) {
                                    openPrivateChat(card);
                                } else {
                                    Intent albumIntent = new Intent(context, CardAlbumActivity.class);
                                    albumIntent.putExtra("type", 2);
                                    albumIntent.putExtra("content", card);
                                    getActivity().startActivity(albumIntent);
                                }
                                AppUtils.dismissPopup(profilePopup);
                            }
                        }));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /** Closing the author popup brings the window back to full opacity. */
        private final class ProfilePopupDismissListener implements PopupWindow.OnDismissListener {
            @Override
            public void onDismiss() {
                AppUtils.setWindowAlpha(1f, getActivity().getWindow());
            }
        }

        /**
         * Opens CardToWordsActivity with the card's text and id on a long press of the text;
         * returning false leaves the event unconsumed.
         */
        private final class CardLongClickListener implements View.OnLongClickListener {

            private UserVoiceCard card;

            public CardLongClickListener(UserVoiceCard card) {
                this.card = card;
            }

            @Override
            public final boolean onLongClick(View view) {
                switch (view.getId()) {
                    case R.id.contentView:
                        Intent intent = new Intent(getActivity(), CardToWordsActivity.class);
                        intent.putExtra("content", card.content);
                        intent.putExtra("card_id", card.card_id);
                        getActivity().startActivity(intent);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }

        /**
         * Holder for converting card view to an object
         */
        protected final class CardHolder {
            private ImageView statusIcon;
            private ImageView hotIcon;
            private RoundedImageView avatar;
            private TextView statusView;
            private TextView nicknameView;
            private TextView contentView;
            private TextView sourceView;
            private TextView postTimeView;
            private TextView transCountView;
            private TextView likeCountView;
            TextView playTimeView;
            private TextView durationView;
            private TextView expandView;
            private TextView albumView;
            ImageView playIcon;
            LinearLayout waveLayout;
            private LinearLayout actionLayout;
            private RelativeLayout waveContainer;

            public CardHolder(View layout) {
                this.avatar = (RoundedImageView) layout.findViewById(R.id.avatar);
                this.nicknameView = (TextView) layout.findViewById(R.id.nicknameView);
                this.postTimeView = (TextView) layout.findViewById(R.id.postTimeView);

                this.contentView = (TextView) layout.findViewById(R.id.contentView);
                this.sourceView = (TextView) layout.findViewById(R.id.sourceView);

                this.albumView = (TextView) layout.findViewById(R.id.albumTitle);
                this.likeCountView = (TextView) layout.findViewById(R.id.likeCountView);
                this.transCountView = (TextView) layout.findViewById(R.id.transCountView);

                this.statusIcon = (ImageView) layout.findViewById(R.id.statusIcon);
                this.statusView = (TextView) layout.findViewById(R.id.statusView);
                this.hotIcon = (ImageView) layout.findViewById(R.id.hotIcon);

                this.waveContainer = (RelativeLayout) layout.findViewById(R.id.waveContainer);
                this.waveLayout = (LinearLayout) layout.findViewById(R.id.waveLayout);
                this.playIcon = (ImageView) layout.findViewById(R.id.playIcon);
                this.expandView = (TextView) layout.findViewById(R.id.expandView);
                this.durationView = (TextView) layout.findViewById(R.id.durationView);
                this.playTimeView = (TextView) layout.findViewById(R.id.playTimeView);

                this.actionLayout = (LinearLayout) layout.findViewById(R.id.actionLayout);
            }

        }

        /**
         * Holder for card header view
         */
        private final class CardHeaderHolder {

            private RecyclerView themeList;
            private TextView titleView;

            public CardHeaderHolder(View layout) {
                this.titleView = (TextView) layout.findViewById(R.id.moreThemes);
                this.themeList = (RecyclerView) layout.findViewById(R.id.themeList);

                TextView title = (TextView) layout.findViewById(2131231004);
                title.getPaint().setFakeBoldText(true);
            }

        }

        /* *
         * 针对于每个 Card 的逻辑处理
         * */
        final class CardClickListener implements View.OnClickListener {

            /**
             * holder and card are fixed at bind time; newLikeFlag is the flag a like request sends
             * and its reply handler reads back.
             */
            CardHolder holder;
            private int position;
            private int newLikeFlag = 0;
            UserVoiceCard card;

            // position 参数表示在 cards 中的位置
            public CardClickListener(CardHolder holder, int position) {
                this.position = position;
                this.holder = holder;
                // The card is looked up once, so a later change to cards does not change which
                // card this listener acts on.
                this.card = (UserVoiceCard) cards.get(position);
            }

            @Override
            public final void onClick(final View view) {
                switch (view.getId()) {
                    // Chat from the status icon follows the same path as the profile's chat
                    // button, except that chatting with yourself is refused first and a failed
                    // request does nothing.
                    case R.id.statusIcon: {
                        if (card.uid.equals(User.getCurrentUser().getUser_id())) {
                            AppUtils.showSneaker(getActivity(), getActivity().getString(R.string.cant_chat_with_self), 2131034201);
                            break;
                        }

                        updateDataModeForUid(card);
                        if (getActivity().dataMode > 0) {
                            openPrivateChat(card);
                            break;
                        }
                        requestBody = User.getCurrentUser().getFormBodyBuilder().build();
                        request = new Request.Builder().url(ApiUrls.apiUrl("user_chat_start_list")).post(requestBody).build();
                        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                            @Override
                            public void onReqFailed(Object result) { }

                            @Override
                            public void onReqSuccess(Object result) {
                                String json = (String) result;
                                if (!StringUtils.isEmpty(json)) {
                                    try {
                                        Type type = new VoiceWallStringListTypeToken(this).getType();
                                        JSONResult jsonResult = (JSONResult) new Gson().fromJson(json, type);
                                        if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                            for (int j = 0; j < ((List) jsonResult.data).size(); j++) {
                                                if (!StringUtils.isEmpty(chatUids)) {
                                                    chatUids += ",";
                                                }
                                                chatUids += (String) ((List) jsonResult.data).get(j);
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("card_chat_uids", chatUids);
                                            editor.apply();
                                        }
                                    } catch (JsonParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                updateDataModeForUid(card);
                                if (dataMode > 0) {
                                    openPrivateChat(card);
                                } else {
                                    Intent albumIntent = new Intent(context, CardAlbumActivity.class);
                                    albumIntent.putExtra("type", 2);
                                    albumIntent.putExtra("content", card);
                                    getActivity().startActivity(albumIntent);
                                }
                            }
                        }));
                        break;
                    }
                    case R.id.likeCountView: {
                        // Example: like_flag "1" sends flag 0 and on success like_count "3"
                        // becomes "2"; a null or "0" like_flag sends 1 and "3" becomes "4". A
                        // count that reaches 0 shows blank text.
                        if (card.like_flag != null && Integer.parseInt(card.like_flag) > 0) {
                            newLikeFlag = 0;
                        } else {
                            newLikeFlag = 1;
                        }
                        FormBody.Builder cardLikeB = User.getCurrentUser().getFormBodyBuilder();
                        cardLikeB.add("card_id", card.card_id);
                        cardLikeB.add("flag", String.valueOf(newLikeFlag));
                        requestBody = cardLikeB.build();
                        request = new Request.Builder().url(ApiUrls.apiUrl("card_like")).post(requestBody).build();
                        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                            @Override
                            public void onReqFailed(Object result) { }

                            @Override
                            public void onReqSuccess(Object result) {
                                JSONResult jsonResult = JSONCommonResult.fromJsonString((String) result);
                                if (jsonResult != null && jsonResult.code == 0) {
                                    if (newLikeFlag == 0) {
                                        Drawable srcDrawable = getActivity().getResources().getDrawable(2131165341);
                                        srcDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 25.0F), AppUtils.dpToPx(context, 25.0F));
                                        holder.likeCountView.setCompoundDrawables(srcDrawable, null, null, null);
                                        card.like_count = String.valueOf(Integer.parseInt(card.like_count) - 1);
                                    } else {
                                        /* 加入手动 post 一个 Animator 的动画来实现卡片的点赞效果 */
                                        if (getActivity().imagePopup == null) {
                                            initLikePopup();
                                        }

                                        // The like popup is shown centered on the tapped view only
                                        // when it is not already showing.
                                        if (getActivity().imagePopup != null && !getActivity().imagePopup.isShowing()) {
                                            getActivity().imagePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
                                        }

                                        // Alpha from 0 to 1 and scale from 0.5 to 1.2 around the
                                        // image center run together for 400 ms; FadeOutRunnable is
                                        // posted at 400 ms and VoiceWallViewRunnable at 600 ms.
                                        AnimationSet animationSet = new AnimationSet(true);
                                        Animation animation = new AlphaAnimation(0.0f, 1.0f);
                                        animation.setDuration(400);
                                        animation.setRepeatMode(Animation.REVERSE);
                                        animationSet.addAnimation(animation);
                                        Animation scaleAnimation = new ScaleAnimation(0.5f, 1.2f, 0.5f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                        scaleAnimation.setDuration(400);
                                        scaleAnimation.setRepeatMode(Animation.REVERSE);
                                        scaleAnimation.setStartOffset(0);
                                        scaleAnimation.setInterpolator(context, android.R.anim.decelerate_interpolator);
                                        animationSet.addAnimation(scaleAnimation);

                                        likeImage.startAnimation(animationSet);

                                        new Handler().postDelayed(new FadeOutRunnable(CardListAdapter.this), 400L);
                                        new Handler().postDelayed(new VoiceWallViewRunnable(CardListAdapter.this), 600L);

                                        Drawable srcDrawable = getActivity().getResources().getDrawable(2131165342);
                                        srcDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 25.0F), AppUtils.dpToPx(context, 25.0F));
                                        holder.likeCountView.setCompoundDrawables(srcDrawable, null, null, null);
                                        card.like_count = String.valueOf(Integer.parseInt(card.like_count) + 1);
                                    }
                                    card.like_flag = String.valueOf(newLikeFlag);
                                    if (!StringUtils.isEmpty(card.like_count) && Integer.parseInt(card.like_count) > 0) {
                                        holder.likeCountView.setText(card.like_count);
                                    } else {
                                        holder.likeCountView.setText("");
                                    }
                                }
                            }
                        }));
                        break;
                    }
                    case R.id.playIcon: {
                        // Three cases follow: another card's audio is loaded, so the player is
                        // torn down and rebuilt; this card is playing, so it pauses; or this card
                        // is paused or ended, so it resumes.
                        SimpleExoPlayer player = getActivity().player;
                        if (player != null && !StringUtils.isEmpty(playingCardId) && !playingCardId.equals(card.card_id)) {
                            player.stop();
                            player.removeListener(playerListener);
                            player.release();
                            getActivity().player = null;
                        }
                        // A fresh player gets a data source factory with the app's user agent, a
                        // default track selector and a PlayerStateListener, remembered in
                        // playerListener for later removal.
                        if (getActivity().player == null) {
                            dataSourceFactory = new DefaultDataSourceFactory(context, getActivity().getString(R.string.user_agent));
                            getActivity().player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
                            PlayerStateListener listener = new PlayerStateListener(this);
                            playerListener = listener;
                            getActivity().player.addListener(listener);
                        }
                        // Starting a new card resets the progress timer and autoPaused, prepares
                        // the card's audio URL and seeks to any saved play_time before playing,
                        // then records it as the playing card.
                        if (StringUtils.isEmpty(playingCardId) || !playingCardId.equals(card.card_id)) {
                            stopProgressTimer(0);
                            autoPaused = false;

                            // 当前的卡片需要重新 Reset 一下
                            getActivity().player.setPlayWhenReady(false);
                            holder.playIcon.setImageResource(2131165343);
                            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(Uri.parse(card.audio));

                            getActivity().player.prepare(mediaSource);
                            if (card.play_time > 0L) {
                                getActivity().player.seekTo(card.play_time);
                                playPosition = card.play_time;
                            }
                            getActivity().player.setPlayWhenReady(true);

                            playingCardId = card.card_id;
                            playingHolder = holder;
                            playingCard = card;
                        } else {
                            // Pausing stores the player's position on the card so a later resume
                            // or rebind continues from there.
                            if (getActivity().player.getPlayWhenReady()) {
                                autoPaused = true;
                                if (progressRunnable != null) {
                                    handler.removeCallbacks(progressRunnable);
                                }

                                holder.playIcon.setImageResource(2131165344);
                                card.play_time = getActivity().player.getCurrentPosition();
                                getActivity().player.setPlayWhenReady(false);

                                playingCardId = card.card_id;
                                playingHolder = holder;
                                playingCard = card;
                            } else {
                                stopProgressTimer(0);
                                autoPaused = false;

                                holder.playIcon.setImageResource(2131165343);
                                holder.playTimeView.setText(CommonUtils.formatMediaTime(Long.valueOf(playPosition)) + "/");

                                // A player in STATE_ENDED is prepared again with the same audio so
                                // that resuming starts playback once more.
                                if (getActivity().player.getPlaybackState() == Player.STATE_ENDED) {
                                    mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                                            .createMediaSource(Uri.parse(card.audio));
                                    getActivity().player.prepare(mediaSource);
                                }

                                if (card.play_time > 0) {
                                    getActivity().player.seekTo(card.play_time);
                                    playPosition = card.play_time;
                                }
                                getActivity().player.setPlayWhenReady(true);

                                playingCardId = card.card_id;
                                playingHolder = holder;
                                playingCard = card;
                            }
                        }
                        break;
                    }
                    case R.id.transCountView: {
                        // Opening translations sets cardId for the popup's later requests, dims
                        // the window to 0.8 and fills the card text and count label; e.g.
                        // trans_count "4" puts "4条" into the wall_translations format. The list
                        // itself is filled by loadTranslations, which the count label's click
                        // calls.
                        cardId = card.card_id;
                        if (translationPopup == null) {
                            initTranslationPopup();
                        }
                        if (translationPopup != null && !translationPopup.isShowing()) {
                            translationPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                            AppUtils.setWindowAlpha(0.8f, getActivity().getWindow());

                            contentView.setText(card.content);

                            if (!StringUtils.isEmpty(card.trans_count) && Integer.parseInt(card.trans_count) > 0) {
                                countView.setText(String.format(getActivity().getString(R.string.wall_translations), card.trans_count + "条"));
                            } else {
                                countView.setText(String.format(getActivity().getString(R.string.wall_translations), ""));
                            }

                            countView.setTag(card);
                        }
                        break;
                    }
                    case R.id.avatar: {
                        final String uid = card.uid;
                        if (!StringUtils.isEmpty(uid)) {
                            // Tapping your own avatar only shows a message. Otherwise the profile
                            // popup opens with the card in its button tags, and user_brief is
                            // requested on each tap to fill it.
                            if (uid.equals(User.getCurrentUser().getUser_id())) {
                                AppUtils.showSneaker(getActivity(), getActivity().getString(R.string.avatar_is_self), 2131034201);
                                break;
                            }

                            if (profilePopup == null) {
                                initProfilePopup();
                            }

                            if (profilePopup != null && !profilePopup.isShowing()) {
                                profilePopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                                AppUtils.setWindowAlpha(0.8f, getActivity().getWindow());

                                photoView.setTag(card);
                                giveGemView.setTag(card);
                                chatView.setTag(card);
                            }

                            FormBody.Builder userBriefB = User.getCurrentUser().getFormBodyBuilder();
                            userBriefB.add("uid", uid);
                            requestBody = userBriefB.build();
                            request = new Request.Builder().url(ApiUrls.apiUrl("user_brief")).post(requestBody).build();
                            OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                                @Override
                                public void onReqFailed(Object result) { }

                                @Override
                                public void onReqSuccess(Object result) {
                                    String json = (String) result;
                                    if (!StringUtils.isEmpty(json)) {
                                        Type type = new UserBriefTypeToken(this).getType();
                                        JSONResult jsonResult = (JSONResult) new Gson().fromJson(json, type);
                                        if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                            UserBrief userBrief = (UserBrief) jsonResult.data;
                                            // The avatar and nickname are set only when present,
                                            // so an empty value leaves what the popup showed
                                            // before.
                                            if (!StringUtils.isEmpty(userBrief.avatar)) {
                                                ImageLoader.getInstance().displayImage(userBrief.avatar, avatarView);
                                            }
                                            if (!StringUtils.isEmpty(userBrief.nickname)) {
                                                nameView.setText(userBrief.nickname);
                                                nameView.setCompoundDrawablePadding(4);
                                                genderDrawable = null;
                                                vipDrawable = null;
                                                if (userBrief.gender.equals("M")) {
                                                    genderDrawable = getActivity().getResources().getDrawable(2131165512);
                                                    genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14.0F), AppUtils.dpToPx(context, 14.0F));
                                                } else {
                                                    genderDrawable = getActivity().getResources().getDrawable(2131165491);
                                                    genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14.0F), AppUtils.dpToPx(context, 14.0F));
                                                }
                                                if (userBrief.is_vip != null && Integer.parseInt(userBrief.is_vip) > 0) {
                                                    vipDrawable = getActivity().getResources().getDrawable(2131165549);
                                                    vipDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 24.0F), AppUtils.dpToPx(context, 24.0F));
                                                }
                                                nameView.setCompoundDrawables(vipDrawable, null, genderDrawable, null);
                                            }

                                            // gem_num goes into the profile_gems format as it
                                            // arrives.
                                            gemView.setText(String.format(getActivity().getString(R.string.profile_gems), userBrief.gem_num));

                                            // The photo label is profile_photos in one color,
                                            // followed in another color by "    ·    N张相片" when
                                            // photo_num is above zero, e.g. six photos give "    ·
                                            // 6张相片".
                                            SpannableBuilder builder = new SpannableBuilder();
                                            String lang = getActivity().getString(R.string.profile_photos);

                                            builder.appendStyled(new ForegroundColorSpan(context.getColor(2131034171)), lang);

                                            if (!StringUtils.isEmpty(userBrief.photo_num) && Integer.parseInt(userBrief.photo_num) > 0) {
                                                String photoNum = "    ·    " + userBrief.photo_num + "张相片";

                                                builder.appendStyled(new ForegroundColorSpan(context.getColor(2131034184)), photoNum);
                                            }

                                            photoView.setText(builder);
                                        }
                                    }
                                }
                            }));
                        }
                        break;
                    }
                    case R.id.expandView: {
                        // Expanding restores the source line and hides the expand label; the full
                        // height is set after layout, when the real line count is known.
                        holder.contentView.setText(card.content);
                        holder.sourceView.setVisibility(View.VISIBLE);
                        holder.sourceView.setText(card.source);

                        holder.expandView.setVisibility(View.GONE);
                        holder.contentView.post(new Runnable() {
                            @Override
                            public final void run() {
                                int lines = holder.contentView.getLineCount();
                                int lineHeight = holder.contentView.getLineHeight();
                                holder.contentView.setHeight(lines * lineHeight);
                            }
                        });
                        break;
                    }
                    case R.id.actionLayout:
                    case R.id.contentView: {
                        // Opening a card's detail pauses any running playback and resets this
                        // row's icon, but keeps the player.
                        SimpleExoPlayer player = getActivity().player;
                        if (player != null) {
                            holder.playIcon.setImageResource(2131165344);
                            player.setPlayWhenReady(false);
                        }

                        Intent intent = new Intent(context, VoiceCardDetailActivity.class);
                        intent.putExtra("card_id", card.card_id);
                        context.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }

            final CardListAdapter getParentAdapter() {
                return CardListAdapter.this;
            }

        }

        /**
         * Rows of the translation popup, one per CardTrans in translations; only your own
         * translations get a delete button.
         */
        final class TranslationAdapter extends BaseAdapter implements View.OnClickListener {
            private CardTrans trans;
            private Drawable leftDrawable;
            private Drawable vipDrawable;

            @Override
            public int getCount() {
                return translations == null ? 0 : translations.size();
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
                TranslationHolder holder;

                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(2131427601, parent, false);
                    holder = new TranslationHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (TranslationHolder) convertView.getTag();
                }

                trans = (CardTrans) translations.get(position);

                if (!StringUtils.isEmpty(trans.avatar)) {
                    ImageLoader.getInstance().displayImage(trans.avatar, holder.avatarView);
                }
                if (!StringUtils.isEmpty(trans.nickname)) {
                    holder.nicknameView.setText(trans.nickname);
                    holder.nicknameView.setCompoundDrawablePadding(4);
                    leftDrawable = null;
                    vipDrawable = null;
                    if (trans.gender.equals("M")) {
                        leftDrawable = getActivity().getResources().getDrawable(2131165512);
                        leftDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14.0F), AppUtils.dpToPx(context, 14.0F));
                    } else {
                        leftDrawable = getActivity().getResources().getDrawable(2131165491);
                        leftDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14.0F), AppUtils.dpToPx(context, 14.0F));
                    }
                    if (trans.is_vip != null && Integer.parseInt(trans.is_vip) > 0) {
                        vipDrawable = getActivity().getResources().getDrawable(2131165549);
                        vipDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 24.0F), AppUtils.dpToPx(context, 24.0F));
                    }
                    holder.nicknameView.setCompoundDrawables(vipDrawable, null, leftDrawable, null);
                }

                // isowner above zero shows the owner tag.
                if (!StringUtils.isEmpty(trans.isowner) && Integer.parseInt(trans.isowner) > 0) {
                    holder.ownerTag.setVisibility(View.VISIBLE);
                } else {
                    holder.ownerTag.setVisibility(View.GONE);
                }

                holder.contentView.setText(trans.content);
                if (!StringUtils.isEmpty(trans.edit_time)) {
                    holder.editTimeView.setText(CommonUtils.formatRelativeTime(trans.edit_time, true));
                }

                // The listener is cleared on others' rows so a recycled view cannot keep a delete
                // action from an earlier bind.
                if (!StringUtils.isEmpty(trans.uid) && trans.uid.equals(User.getCurrentUser().getUser_id())) {
                    holder.deleteView.setVisibility(View.VISIBLE);
                    holder.deleteView.setOnClickListener(this);
                    holder.deleteView.setTag(position);
                } else {
                    holder.deleteView.setVisibility(View.GONE);
                    holder.deleteView.setOnClickListener(null);
                }

                return convertView;
            }

            @Override
            public void onClick(View view) {
                // The row position tag is only checked for being non-negative; the request sends
                // cardId alone, and success shows trans_deleted and reloads page 1 with clear set.
                if (view.getId() == R.id.deleteTrans && (int) view.getTag() > -1) {
                    FormBody.Builder transDelB = User.getCurrentUser().getFormBodyBuilder();
                    transDelB.add("card_id", cardId);
                    requestBody = transDelB.build();
                    request = new Request.Builder().url(ApiUrls.apiUrl("card_translation_delete")).post(requestBody).build();
                    OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqFailed(Object result) { }

                        @Override
                        public void onReqSuccess(Object result) {
                            String json = (String) result;
                            if (!StringUtils.isEmpty(json)) {
                                JSONResult jsonResult = JSONCommonResult.fromJsonString(json);
                                if (jsonResult != null && jsonResult.code == 0) {
                                    AppUtils.showSneaker(getActivity(), getActivity().getString(R.string.trans_deleted), 2131034271);
                                    loadTranslations(1, 1);
                                }
                            }
                        }
                    }));
                }
            }

            /**
             * Holder for converting trans view to an object
             */
            protected final class TranslationHolder {
                private RoundedImageView avatarView;
                private TextView nicknameView;
                private TextView contentView;
                private TextView editTimeView;
                private TextView deleteView;
                private TextView ownerTag;

                public TranslationHolder(View layout) {
                    this.avatarView = (RoundedImageView) layout.findViewById(2131231934);
                    this.nicknameView = (TextView) layout.findViewById(2131231935);
                    this.contentView = (TextView) layout.findViewById(2131231930);
                    this.editTimeView = (TextView) layout.findViewById(R.id.editTimeView);
                    this.deleteView = (TextView) layout.findViewById(R.id.deleteTrans);
                    deleteView.getPaint().setFakeBoldText(true);
                    this.ownerTag = (TextView) layout.findViewById(R.id.ownerTag);
                }

            }
        }

        /**
         * page is the page to fetch, and clear above zero copies the reply's total into the
         * matching card's trans_count. nextPage remembers the requested page for the reply, and
         * page 1 resets loadedPage.
         */
        void loadTranslations(int page, final int clear) {
            loadingMore = true;
            nextPage = page;
            if (page == 1) {
                loadedPage = 0;
            }

            FormBody.Builder transListB = User.getCurrentUser().getFormBodyBuilder();
            transListB.add("card_id", cardId);
            transListB.add("page", String.valueOf(page));
            requestBody = transListB.build();

            request = new Request.Builder().url(ApiUrls.apiUrl("card_translation_list")).post(requestBody).build();
            OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqFailed(Object result) {
                    // A failure clears the in-flight flag and shows the returned text unless it is
                    // blank.
                    loadingMore = false;
                    if (!AppUtils.isBlank((String) result)) {
                        AppUtils.showSneaker(getActivity(), (String) result, R.color.sneaker_color_error);
                    }
                }

                @Override
                public void onReqSuccess(Object result) {
                    String json = (String) result;
                    try {
                        Type type = new VoiceWallCardTransListTypeToken(this).getType();
                        JSONResult jsonResult = (JSONResult) new Gson().fromJson(json, type);
                        if (jsonResult != null && jsonResult.code == 0) {
                            // Page 1 clears the list and reads info: doneIt keeps its old value
                            // when done_it is absent, and only a positive doneIt sizes the list to
                            // two fifths of the screen height, e.g. 2000 px gives 800 px, and
                            // rewrites the count label.
                            if (nextPage == 1) {
                                translations.clear();

                                Map info = jsonResult.info;
                                if (info != null) {
                                    if (info.get("done_it") != null && !StringUtils.isEmpty(info.get("done_it").toString())) {
                                        doneIt = Integer.parseInt(info.get("done_it").toString());
                                    }
                                    if (doneIt > 0) {
                                        ViewGroup.LayoutParams params = translationList.getLayoutParams();
                                        params.height = WytApplication.screenHeight * 2 / 5;
                                        translationList.setLayoutParams(params);
                                        emptyView.setVisibility(View.VISIBLE);

                                        String translationCount = "0";
                                        if (!StringUtils.isEmpty(info.get("total").toString())) {
                                            translationCount = info.get("total").toString();
                                        }
                                        SpannableBuilder builder = new SpannableBuilder();
                                        // With a positive total the literal 查看 is removed from the
                                        // formatted label; with none, the empty-count form is
                                        // used.
                                        if (Integer.parseInt(translationCount) > 0) {
                                            String tabTranslations = String.format(getActivity().getString(R.string.wall_translations), info.get("total").toString() + "条");
                                            tabTranslations = tabTranslations.replace("查看", "");
                                            builder.appendStyled(new ForegroundColorSpan(context.getColor(2131034171)), tabTranslations);
                                        } else {
                                            String tabTranslations = String.format(getActivity().getString(R.string.wall_translations), "");
                                            builder.appendStyled(new ForegroundColorSpan(context.getColor(2131034171)), tabTranslations);
                                        }
                                        countView.setText(builder);

                                        if (clear > 0 && getActivity().cards != null) {
                                            for (int j = 0; j < getActivity().cards.size(); j++) {
                                                UserVoiceCard card = (UserVoiceCard) getActivity().cards.get(j);
                                                if (card.card_id.equals(cardId)) {
                                                    card.trans_count = translationCount;
                                                    getActivity().cardAdapter.notifyDataSetChanged();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // loadedPage advances only when the page returned items; a page of 20
                            // or more sets loadingTranslations, which shows the footer.
                            if (doneIt > 0 && jsonResult.data != null) {
                                if (((List) jsonResult.data).size() > 0) {
                                    loadedPage = nextPage;
                                }
                                loadingTranslations = ((List) jsonResult.data).size() >= 20;
                                translations.addAll((Collection) jsonResult.data);
                            } else {
                                loadingTranslations = false;
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }

                    loadingMore = false;
                    // Without doneIt the list is not shown and trans_need_own is displayed
                    // instead.
                    if (doneIt > 0) {
                        setTranslationFooter(loadingTranslations);
                        translationAdapter.notifyDataSetChanged();
                    } else {
                        AppUtils.showSneaker(getActivity(), getActivity().getString(R.string.trans_need_own), 2131034201);
                    }
                }
            }));
        }

        /**
         * True when the last page was full, so another page may exist.
         */
        boolean loadingTranslations = false;
        ArrayList translations = new ArrayList();
        TranslationAdapter translationAdapter;
        /**
         * loadedPage is the last page that returned items, and nextPage the page of the request in
         * flight.
         */
        int loadedPage = 0;
        int nextPage = 1;
        private PopupWindow profilePopup;
        private View translationPopupView;
        /**
         * Views of the profile and translation popups, found once when those popups are built and
         * null until then.
         */
        private TextView nameView, gemView, photoView, closeView, chatView, giveGemView, emptyView, contentView, closeBtn;
        TextView countView;
        EditText translationInput;
        // The translation popup's card panel, collapsed while typing, and the icon beside the count.
        FrameLayout panelLayout;
        View hintIcon;
        private RoundedImageView avatarView;
        private ListView translationList;
        private LinearLayout translationFooter;
        /**
         * Positive once the server's done_it info was positive; the list is shown only then.
         */
        private int doneIt = 0;
        ImageView likeImage;

        /**
         * Number of lines a collapsed card text keeps before the expand label appears.
         */
        private int previewLines = 3;
        /**
         * Elapsed milliseconds shown in the playTimeView of bound rows, set when playback starts,
         * seeks or stops.
         */
        long playPosition = 0L;
        Timer progressTimer;
        TimerTask progressTask;
        /**
         * Set when playback was paused by scrolling away or by a tap, so setPauseForScroll pauses
         * only once per run.
         */
        boolean autoPaused = false;
        /**
         * Created while the adapter is constructed in onCreate, so the no-argument constructor
         * binds it to the main thread's looper. Message 1 carries "time" in its bundle, which
         * becomes the playing row's elapsed text; playingHolder must already be set when one
         * arrives.
         */
        Handler timeHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: {
                        Bundle bundle = msg.getData();
                        long timeLine = bundle.getLong("time");
                        playingHolder.playTimeView.setText(CommonUtils.formatMediaTime(Long.valueOf(timeLine)) + "/");
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }
}
