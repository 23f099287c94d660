/*
 * Binds a list of voice cards to list rows and reacts to taps on those rows: playing each card's
 * audio through one shared ExoPlayer, liking, expanding long text, and opening detail, album,
 * chat, photo or payment screens. Three popups (author profile, translations, like animation) are
 * built on first use, then kept and reused; their widgets live in adapter fields and report clicks
 * back to the adapter's own onClick. Server calls are OkHttp form posts that carry user_id and
 * access_token, and their callbacks write into the card objects and the bound views directly.
 * Playback state sits in playingCardId, playingCard, viewHolder, playPosition and manuallyPaused,
 * which getView, the row click listener and pauseIfOffscreen all read and change.
 */
package com.zalnera.waiyutu.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.AlbumActivity;
import com.zalnera.waiyutu.activity.CardAlbumActivity;
import com.zalnera.waiyutu.activity.CardToWordsActivity;
import com.zalnera.waiyutu.activity.OriginalPhotoActivity;
import com.zalnera.waiyutu.activity.PayActivity;
import com.zalnera.waiyutu.activity.PrivateChatActivity;
import com.zalnera.waiyutu.activity.VoiceCardDetailActivity;
import com.zalnera.waiyutu.activity.WytApplication;
import com.zalnera.waiyutu.model.CardTrans;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.UserBrief;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.views.AudioWaveView;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import text.span.builder.SpannableBuilder;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The adapter is also the click listener for the popup widgets: close, submit, translation count,
 * send photo, give gem and chat all arrive in onClick at the bottom.
 */
public class CardAdapter extends BaseAdapter implements View.OnClickListener {
    Context context;
    Activity activity;
    private LayoutInflater inflater;
    /**
     * Holder of the row whose play button was tapped last. It is reassigned only at the end of the
     * play-button branch, and both timeHandler and the waveform redraw runnable draw into it.
     */
    private CardViewHolder viewHolder;
    List<UserVoiceCard> cards = new ArrayList<UserVoiceCard>();
    /**
     * Card most recently bound by getView. It depends on scroll order rather than on which row was
     * tapped, and popupCard only falls back to it when a view carries no card tag.
     */
    UserVoiceCard currentCard;
    /**
     * Scratch request and body fields that each request-building path overwrites before it
     * enqueues the call.
     */
    Request request;
    RequestBody requestBody;
    FragmentManager fragmentManager;
    private CardClickListener clickListener;
    private TextView titleView;
    private TextView closeView;
    private TextView contentView;
    TextView translationCountView;
    TextView viewAllView;
    private LinearLayout footerView;
    /**
     * Value of "done_it" from a page-1 translation response. It decides whether the translation
     * list is shown or a sneaker message appears instead.
     */
    private int doneCount;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private Player.EventListener playerListener;
    private DataSource.Factory dataSourceFactory;
    /**
     * card_id of the card loaded into the player. It becomes "-1" on STATE_IDLE so that no card
     * matches, which makes the next tap prepare the audio from scratch.
     */
    public String playingCardId;
    /**
     * A value above 0 shows the card_title chat button in each row and wires its click listener;
     * otherwise the button is hidden and unwired.
     */
    private int showDelete;
    /**
     * Collapse threshold: rows whose text wraps to more lines than this are cut to this many lines
     * and get an expand arrow.
     */
    private int maxLines = 3;
    private TextView popupNicknameView;
    /**
     * Scratch drawable. getView reuses it for the like icon as well as for the gender icon.
     */
    private Drawable genderDrawable;
    private Drawable vipDrawable;
    private AudioWaveView waveView;
    private Type waveformType;
    private Map<String, Object> waveformMap;
    private List<Double> waveformList;
    private RoundedImageView popupAvatar;
    private SharedPreferences prefs;
    /**
     * Comma-separated uids the user has already chatted with. It is loaded from per-user
     * preferences in the constructor, extended from user_chat_start_list responses and written
     * back, and checkChatStarted splits it to test membership.
     */
    private String chatUids = "";
    /**
     * Set to 1 or 0 by checkChatStarted and read straight after that call, so it is only
     * meaningful right after a check.
     */
    private int chatStarted;

    /**
     * This handler and runnable redraw the playing row's waveform every 10 ms while playback runs;
     * the runnable is removed on pause, on end and when the user switches cards.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;
    /**
     * Card whose waveform and duration the redraw runnable and the STATE_ENDED branch read; it is
     * set together with viewHolder.
     */
    private UserVoiceCard playingCard;

    // 更新当前播放卡片的已播放时间
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A message with what == 1 carries a long under "time"; it is formatted as media time
            // with "/" appended, because the duration text follows it in the row.
            if (msg.what == 1) {
                viewHolder.progressView.setText(CommonUtils.formatMediaTime(Long.valueOf(msg.getData().getLong("time"))) + "/");
            }
        }
    };

    PopupWindow userPopup;
    private TextView briefView;
    private TextView gemView;
    private TextView giveGemView;
    private TextView chatView;
    private TextView userPopupCloseView;
    /**
     * When 1, rows show the card's album title if it has one; any other value hides the album
     * view.
     */
    private int albumMode;

    PopupWindow likePopup;
    ImageView likeImage;

    PopupWindow translationPopup;
    ListView translationList;
    EditText translationInput;
    private TextView submitView;
    TranslationAdapter translationAdapter;
    String cardId;
    /**
     * Paging state for the translation list. loadingTranslations is true while a request is in
     * flight, requestPage is the page last asked for, and loadedPage is the last page that
     * returned rows.
     */
    boolean loadingTranslations;
    int loadedPage = 0;
    int requestPage = 1;
    /**
     * True when the last page returned at least 20 rows; setFooterShown uses it to show or
     * collapse the loading footer.
     */
    boolean hasMore = false;
    List<CardTrans> translations = new ArrayList<CardTrans>();

    /**
     * The timer and task are rebuilt on each start, because resetTimer cancels both and a
     * cancelled Timer cannot schedule again.
     */
    private Timer playTimer;
    private TimerTask playTimerTask;
    /**
     * Playback position in ms shown for the playing card. resetTimer sets it, resuming from a
     * saved play_time sets it, and getView shows it in place of the card's own play_time.
     */
    long playPosition = 0L;
    /**
     * True after the user pauses or the row scrolls off screen. While it is set, STATE_READY does
     * not restart the waveform redraw and shows the play icon instead.
     */
    private boolean manuallyPaused = false;

    /**
     * 创建点赞动画弹窗
     */
    static void createLikePopup(CardAdapter adapter) {
        // Builds a full-screen, non-focusable popup around like_image. It is built once, then
        // shown and dismissed on each like.
        View popupView = adapter.activity.getLayoutInflater().inflate(R.layout.popup_like_anim, null, false);
        adapter.likePopup = new PopupWindow(popupView);
        adapter.likePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        adapter.likePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        adapter.likeImage = (ImageView) popupView.findViewById(R.id.like_image);
    }

    static void createTranslationPopup(CardAdapter adapter) {
        View popupView = LayoutInflater.from(adapter.context).inflate(R.layout.popup_translation, null, false);
        adapter.translationPopup = new PopupWindow(popupView);
        // 在视图加载完后，在布局框内查找子控件，对弹窗中EditText进行事件监听
        adapter.translationPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        adapter.translationPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is focusable so its EditText can take keyboard input; outside touches dismiss
        // it.
        adapter.translationPopup.setFocusable(true);
        adapter.translationPopup.setOutsideTouchable(true);

        // 弹出窗口消失监听
        adapter.translationPopup.setOnDismissListener(new TranslationPopupDismissListener(adapter));

        // Each widget is stored in an adapter field, so later clicks and callbacks reach them
        // without searching the popup view again.
        adapter.translationList = (ListView) popupView.findViewById(R.id.translation_list);
        adapter.translationInput = (EditText) popupView.findViewById(R.id.input_reply);
        adapter.submitView = (TextView) popupView.findViewById(R.id.submit_reply);
        adapter.submitView.setOnClickListener(adapter);

        // The footer is inflated against the list with attachToRoot false so it gets layout
        // params, which setFooterShown changes.
        adapter.footerView = (LinearLayout) adapter.activity.getLayoutInflater().inflate(R.layout.layout_list_foot, adapter.translationList, false);
        adapter.titleView = (TextView) popupView.findViewById(R.id.title);
        adapter.titleView.getPaint().setFakeBoldText(true);

        adapter.closeView = (TextView) popupView.findViewById(R.id.close_popup);
        adapter.closeView.getPaint().setFakeBoldText(true);
        adapter.closeView.setOnClickListener(adapter);

        adapter.contentView = (TextView) popupView.findViewById(2131230900);

        adapter.translationCountView = (TextView) popupView.findViewById(R.id.trans_count);
        adapter.translationCountView.getPaint().setFakeBoldText(true);
        adapter.translationCountView.setOnClickListener(adapter);
        adapter.viewAllView = (TextView) popupView.findViewById(R.id.view_all_translation);

        // TranslationAdapter is an inner class, so it is created through this adapter instance and
        // reads its translations list and cardId.
        adapter.translationAdapter = adapter.new TranslationAdapter();
        // The footer is added before setAdapter, as older ListView versions require.
        adapter.translationList.addFooterView(adapter.footerView);
        adapter.translationList.setAdapter(adapter.translationAdapter);
        // This starts with the footer collapsed; it needs footerView, which is assigned above.
        adapter.setFooterShown(false);

        adapter.translationInput.setOnFocusChangeListener(new TranslationFocusListener(adapter));

        adapter.translationList.setOnScrollListener(new ListScrollListener(adapter));

        adapter.translationList.setOnItemLongClickListener(new TranslationItemLongClickListener(adapter));
    }

    /**
     * Builds the author profile popup once. Its action views get the tapped card as their tag each
     * time the popup opens.
     */
    static void createUserPopup(CardAdapter adapter) {
        View popupView = LayoutInflater.from(adapter.context).inflate(R.layout.popup_card_user, null, false);
        adapter.userPopup = new PopupWindow(popupView);
        adapter.userPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        adapter.userPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        adapter.userPopup.setFocusable(true);
        adapter.userPopup.setOutsideTouchable(true);

        adapter.userPopup.setOnDismissListener(new UserPopupDismissListener(adapter));

        adapter.popupAvatar = (RoundedImageView) popupView.findViewById(2131231375);
        adapter.popupNicknameView = (TextView) popupView.findViewById(2131231378);
        adapter.gemView = (TextView) popupView.findViewById(2131231368);
        adapter.briefView = (TextView) popupView.findViewById(R.id.send_photo_text);
        adapter.chatView = (TextView) popupView.findViewById(R.id.chat_text);
        adapter.giveGemView = (TextView) popupView.findViewById(R.id.give_gem_text);
        adapter.userPopupCloseView = (TextView) popupView.findViewById(2131231376);
        adapter.userPopupCloseView.getPaint().setFakeBoldText(true);
        adapter.giveGemView.getPaint().setFakeBoldText(true);
        adapter.chatView.getPaint().setFakeBoldText(true);
        adapter.popupNicknameView.getPaint().setFakeBoldText(true);
        adapter.briefView.getPaint().setFakeBoldText(true);

        // The send-photo, give-gem, close and chat views all route to the adapter's onClick, which
        // tells them apart by view id.
        adapter.briefView.setOnClickListener(adapter);
        adapter.giveGemView.setOnClickListener(adapter);
        adapter.userPopupCloseView.setOnClickListener(adapter);
        adapter.chatView.setOnClickListener(adapter);
    }

    /**
     * A new instance is made for each bind in getView. It keeps that bind's holder and card, so
     * async callbacks change the card that was tapped even if the row view is later reused.
     */
    class CardClickListener implements View.OnClickListener {
        private int position = -1;
        /**
         * The like flag sent in the latest card_like request; the success callback reads it to
         * pick the icon and the count change.
         */
        private int newLikeFlag = 0;
        private CardViewHolder holder;
        private UserVoiceCard card;

        public CardClickListener(CardViewHolder holder, int position) {
            this.position = position;
            this.holder = holder;
            // The card is read once here, so position must be a valid index into cards at bind
            // time.
            this.card = cards.get(this.position);
        }

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.card_content_detail:
                case R.id.card_detail_container: {
                    // Playback is paused and this row's icon reset before the detail screen opens,
                    // so audio does not keep playing behind it.
                    if (player != null) {
                        holder.playButton.setImageResource(R.drawable.ic_me_play);
                        player.setPlayWhenReady(false);
                    }

                    Intent i = new Intent(context, VoiceCardDetailActivity.class);
                    i.putExtra("card_id", cards.get(position).card_id);
                    context.startActivity(i);

                    break;
                }
                case R.id.card_title: {
                    // AppConfig2.userId is the value sent as user_id in every request, so
                    // this matches cards written by the signed-in user.
                    if (card.uid.equals(AppConfig2.userId)) {
                        AppUtils.showSneaker(activity, context.getString(R.string.cant_chat_myself), 2131034192);
                        break;
                    }

                    // The local uid cache is checked first. If the author is not in it, the server
                    // list is fetched and merged, and the check runs again before deciding between
                    // chat and the album screen.
                    checkChatStarted(card);

                    if (chatStarted > 0) {
                        openChat(card);
                    } else {
                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add("user_id", AppConfig2.userId);
                        builder.add("access_token", AppConfig2.userToken);
                        RequestBody chatBody = builder.build();

                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(ApiUrls.apiUrl("user_chat_start_list"));
                        requestBuilder.post(chatBody);
                        Request chatRequest = requestBuilder.build();

                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(chatRequest);

                        CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String responseText = (String) result;

                                if (!AppUtils.isBlank(responseText)) {
                                    try {
                                        Type type = new TypeToken<JSONResult<List<String>>>() {}.getType();
                                        // The response is parsed as a list of uid strings;
                                        // malformed JSON is caught below and falls through to the
                                        // recheck.
                                        JSONResult jsonResult = (JSONResult) new Gson().fromJson(responseText, type);

                                        if (jsonResult != null && jsonResult.code == 0) {
                                            if (jsonResult.data != null) {
                                                // Each uid is appended with a comma separator,
                                                // except when chatUids is still blank. Example: "a"
                                                // plus ["b","c"] gives "a,b,c"; "" plus ["b"] gives
                                                // "b".
                                                for (int i = 0; i < ((List) jsonResult.data).size(); i++) {
                                                    if (!AppUtils.isBlank(chatUids)) {
                                                        chatUids += ",";
                                                    }

                                                    chatUids += (String) ((List) jsonResult.data).get(i);
                                                }

                                                // The merged list is stored under card_chat_uids in
                                                // the per-user preferences file that the constructor
                                                // opens.
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("card_chat_uids", chatUids);
                                                editor.apply();
                                            }
                                        }
                                    } catch (JsonParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // This recheck also runs when the response was blank or failed to
                                // parse; then the author is still missing and CardAlbumActivity
                                // opens with type 2.
                                checkChatStarted(card);

                                if (chatStarted > 0) {
                                    openChat(card);
                                } else {
                                    Intent intent = new Intent(context, CardAlbumActivity.class);
                                    intent.putExtra("type", 2);
                                    intent.putExtra("content", card);
                                    context.startActivity(intent);
                                }
                            }

                            @Override
                            public void onReqFailed(Object errorString) {
                                String error = (String) errorString;
                            }
                        });

                        call.enqueue(callback);
                    }
                    break;
                }
                // A tap on your own avatar only shows a sneaker. Otherwise the profile popup opens
                // at once and user_brief fills it in when the response arrives.
                case R.id.card_avatar: {
                    String uid = card.uid;

                    if (!AppUtils.isBlank(uid)) {
                        if (uid.equals(AppConfig2.userId)) {
                            AppUtils.showSneaker((Activity) context, context.getString(R.string.cant_chat_self), 2131034192);

                            break;
                        }

                        if (userPopup == null) {
                            createUserPopup(CardAdapter.this);
                        }

                        // The tags tie the popup's actions to this card; popupCard reads them back
                        // in onClick.
                        if (userPopup != null && !userPopup.isShowing()) {
                            userPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

                            AppUtils.setWindowAlpha(0.8f, activity.getWindow());

                            briefView.setTag(card);
                            giveGemView.setTag(card);
                            chatView.setTag(card);
                        }

                        // The brief is requested even when the popup was already showing, so the
                        // fields refresh either way.
                        FormBody.Builder builder = new FormBody.Builder();
                        builder.add("user_id", AppConfig2.userId);
                        builder.add("access_token", AppConfig2.userToken);
                        builder.add("uid", uid);
                        requestBody = builder.build();

                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(ApiUrls.apiUrl("user_brief"));
                        requestBuilder.post(requestBody);
                        request = requestBuilder.build();

                        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

                        CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                            @Override
                            public void onReqSuccess(Object result) {
                                String responseText = (String) result;

                                if (!AppUtils.isBlank(responseText)) {
                                    JSONResult jsonResult = (JSONResult) new Gson().fromJson(responseText, new TypeToken<JSONResult<UserBrief>>() {}.getType());

                                    if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                        UserBrief brief = (UserBrief) jsonResult.data;

                                        if (!AppUtils.isBlank(brief.avatar)) {
                                            ImageLoader.getInstance().displayImage(brief.avatar, popupAvatar);
                                        }

                                        if (!AppUtils.isBlank(brief.nickname)) {
                                            popupNicknameView.setText(brief.nickname);
                                            popupNicknameView.setCompoundDrawablePadding(4);

                                            // Both drawables are cleared first, so a non-VIP
                                            // author shown after a VIP one gets no VIP icon.
                                            genderDrawable = null;
                                            vipDrawable = null;

                                            // Any gender other than "M" gets the female icon.
                                            if (brief.gender.equals("M")) {
                                                genderDrawable = context.getResources().getDrawable(R.drawable.ic_user_male);
                                            } else {
                                                genderDrawable = context.getResources().getDrawable(R.drawable.ic_user_female);
                                            }

                                            // setCompoundDrawables uses the bounds as given, so
                                            // each drawable needs explicit bounds: 14 dp here and
                                            // 24 dp for the VIP badge.
                                            genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14), AppUtils.dpToPx(context, 14));

                                            if (brief.is_vip != null && Integer.parseInt(brief.is_vip) > 0) {
                                                vipDrawable = context.getResources().getDrawable(R.drawable.ic_vip_master);

                                                vipDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));
                                            }

                                            // The VIP badge goes on the left of the nickname and
                                            // the gender icon on the right.
                                            popupNicknameView.setCompoundDrawables(vipDrawable, null, genderDrawable, null);
                                        }

                                        gemView.setText(String.format(context.getString(R.string.User_Gems), brief.gem_num));

                                        // The send-photo label is red; when photo_num is above 0,
                                        // a gray part follows with the separator, the count and
                                        // the suffix from the code, e.g. "5" adds "    ·    5张相片".
                                        SpannableBuilder builder = new SpannableBuilder();
                                        builder.append(context.getString(R.string.send_photo), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.food_tips_red)));

                                        if (!AppUtils.isBlank(brief.photo_num) && Integer.parseInt(brief.photo_num) > 0) {
                                            builder.append(new StringBuilder("    ·    ").append(brief.photo_num).append("张相片").toString(), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.too_cold_gray)));
                                        }

                                        briefView.setText(builder);
                                    }
                                }
                            }

                            @Override
                            public void onReqFailed(Object errorString) {
                                String error = (String) errorString;
                            }
                        });

                        call.enqueue(callback);
                    }

                    break;
                }
                // The card id is stored so that loadTranslations, submit and delete all act on
                // this card. The list itself only loads when the count view is tapped.
                case R.id.translation_button: {
                    cardId = card.card_id;

                    if (translationPopup == null) {
                        createTranslationPopup(CardAdapter.this);
                    }

                    if (translationPopup != null && !translationPopup.isShowing()) {
                        translationPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

                        AppUtils.setWindowAlpha(0.8f, activity.getWindow());

                        contentView.setText(card.content);

                        // A count above 0 goes into the translations format with "条" after it,
                        // e.g. "3" gives "3条"; a blank or zero count passes an empty string.
                        if (!AppUtils.isBlank(card.trans_count) && Integer.parseInt(card.trans_count) > 0) {
                            translationCountView.setText(String.format(context.getString(R.string.translations), new StringBuilder().append(card.trans_count).append("条").toString()));
                        } else {
                            translationCountView.setText(String.format(context.getString(R.string.translations), ""));
                        }

                        translationCountView.setTag(card);
                    }

                    break;
                }
                case R.id.btn_like_render: {
                    // This toggles the like state: a flag above 0 sends 0 (unlike), while null or
                    // "0" sends 1 (like).
                    if (card.like_flag != null && Integer.parseInt(card.like_flag) > 0) {
                        newLikeFlag = 0;
                    } else {
                        newLikeFlag = 1;
                    }

                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                    formBodyBuilder.add("user_id", AppConfig2.userId);
                    formBodyBuilder.add("access_token", AppConfig2.userToken);
                    formBodyBuilder.add("card_id", card.card_id);
                    formBodyBuilder.add("flag", String.valueOf(newLikeFlag));
                    FormBody requestFormBody = formBodyBuilder.build();

                    Request.Builder builder = new Request.Builder();
                    builder.post(requestFormBody);
                    builder.url(ApiUrls.apiUrl("card_like"));
                    Request likeRequest = builder.build();

                    Call likeCall = OKHttpClientFactory.getAsyncHttpClient().newCall(likeRequest);

                    CallbackWrapper likeCallback = new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String responseText = (String) result;

                            JSONResult jsonResult = JSONCommonResult.fromJsonString(responseText);

                            // Icon, count and flag change only after the server returns code 0, so
                            // a failed request leaves the card as it was.
                            if (jsonResult != null && jsonResult.code == 0) {
                                if (newLikeFlag == 0) {
                                    Drawable likeDrawable = context.getResources().getDrawable(R.drawable.ic_un_like);
                                    likeDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 25), AppUtils.dpToPx(context, 25));
                                    holder.likeView.setCompoundDrawables(likeDrawable, null, null, null);

                                    // A blank count counts as 0, so unliking gives -1; the check
                                    // below shows any value of 0 or less as empty text.
                                    card.like_count = String.valueOf((AppUtils.isBlank(card.like_count) ? 0 : Integer.parseInt(card.like_count)) - 1);
                                } else {
                                    if (likePopup == null) {
                                        createLikePopup(CardAdapter.this);
                                    }

                                    // 显示弹窗位置
                                    if (likePopup != null && !likePopup.isShowing()) {
                                        likePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
                                    }

                                    // 给ImageView设置动画
                                    AnimationSet animationSet = new AnimationSet(true);
                                    // Alpha goes from 0 to 1 and scale from 0.5 to 1.2 around the
                                    // image centre, both over 400 ms, with the scale slowing down
                                    // as it ends.
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                                    alphaAnimation.setDuration(400);
                                    alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
                                    animationSet.addAnimation(alphaAnimation);
                                    ScaleAnimation animation = new ScaleAnimation(0.5f, 1.2f, 0.5f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    animation.setDuration(400);
                                    animation.setRepeatMode(AlphaAnimation.REVERSE);
                                    animation.setStartOffset(0);
                                    //减速
                                    animation.setInterpolator(context, android.R.anim.decelerate_interpolator);
                                    animationSet.addAnimation(animation);
                                    likeImage.startAnimation(animationSet);

                                    // The popup is dismissed at 400 ms, when the animation
                                    // finishes.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            likePopup.dismiss();
                                        }
                                    }, 400);

                                    // At 600 ms the popup's animation style is set to 0; the null
                                    // check covers a popup that was never built.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (likePopup != null)
                                                likePopup.setAnimationStyle(0);
                                        }
                                    }, 600);

                                    Drawable likeDrawable = context.getResources().getDrawable(R.drawable.ic_like);
                                    likeDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 25), AppUtils.dpToPx(context, 25));
                                    holder.likeView.setCompoundDrawables(likeDrawable, null, null, null);

                                    // Same rule as the unlike branch: a blank count counts as 0,
                                    // so the first like shows "1".
                                    card.like_count = String.valueOf((AppUtils.isBlank(card.like_count) ? 0 : Integer.parseInt(card.like_count)) + 1);
                                }

                                // The flag is stored as a string so that the next bind shows the
                                // matching icon and the next tap sends the opposite flag.
                                card.like_flag = String.valueOf(newLikeFlag);

                                if (!AppUtils.isBlank(card.like_count) && Integer.parseInt(card.like_count) > 0) {
                                    holder.likeView.setText(card.like_count);
                                } else {
                                    holder.likeView.setText("");
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object errorString) {
                            String error = (String) errorString;
                        }
                    });

                    likeCall.enqueue(likeCallback);

                    break;
                }
                case R.id.card_album: {
                    Intent intent = new Intent(context, AlbumActivity.class);
                    intent.putExtra("album_id", card.album_id);
                    context.startActivity(intent);

                    break;
                }
                case R.id.play_button: {
                    // Tapping a different card than the one loaded releases the whole player; a
                    // fresh player and listener are built below for the new card.
                    if (player != null && !AppUtils.isBlank(playingCardId) && !playingCardId.equals(card.card_id)) {
                        player.stop();
                        player.removeListener(playerListener);
                        player.release();
                        player = null;
                    }

                    if (player == null) {
                        // The user agent given to the data source is the app name string.
                        dataSourceFactory = new DefaultDataSourceFactory(context, context.getString(R.string.app_name));

                        player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());
                        // The listener keeps the holder and card of the row whose tap created this
                        // player, and its state callbacks update that row.
                        playerListener = new Player.EventListener() {
                            @Override
                            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                            }

                            @Override
                            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                            }

                            @Override
                            public void onLoadingChanged(boolean isLoading) {

                            }

                            @Override
                            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                switch (playbackState) {
                                    case Player.STATE_IDLE:
                                        // After IDLE no card id matches, so the next tap takes the
                                        // "other card" branch and prepares the source again.
                                        playingCardId = "-1";

                                        holder.playButton.setImageResource(R.drawable.ic_me_play);

                                        break;
                                    case Player.STATE_BUFFERING:
                                        break;
                                    case Player.STATE_READY:
                                        // 进度计时器
                                        if (!AppUtils.isBlank(playingCardId) && playingCardId.equals(card.card_id)) {
                                            resetTimer(CardAdapter.this, playPosition);
                                        } else {
                                            resetTimer(CardAdapter.this, 0);
                                        }

                                        // resetTimer has just cancelled the old timer, so
                                        // startTimer builds a new Timer and task, which are then
                                        // scheduled every 1000 ms after a 1000 ms delay.
                                        if (playWhenReady) {
                                            startTimer(CardAdapter.this);

                                            if (playTimerTask != null && playTimer != null) {
                                                playTimer.schedule(playTimerTask, 1000, 1000);
                                            }
                                        }

                                        if (progressHandler == null) {
                                            progressHandler = new Handler();
                                        }

                                        // The redraw starts only when the user has not paused. Any
                                        // earlier runnable is removed first, so two loops never
                                        // run at once.
                                        if (!manuallyPaused) {
                                            if (progressRunnable != null) {
                                                progressHandler.removeCallbacks(progressRunnable);
                                            }

                                            progressRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    viewHolder.waveLayout.removeAllViews();
                                                    AudioWaveView waveView = new AudioWaveView(context);
                                                    waveformList = playingCard.waveform_arr;
                                                    // Progress is the position in ms over duration ×
                                                    // 1000, since duration is in seconds: 3500 ms of a
                                                    // "7" second card gives 0.5.
                                                    waveView.addData(waveformList, (float) player.getCurrentPosition() / (Float.valueOf(playingCard.duration) * 1000));
                                                    viewHolder.waveLayout.addView(waveView);
                                                    progressHandler.postDelayed(progressRunnable, 10);
                                                }
                                            };

                                            progressHandler.post(progressRunnable);
                                            // This break skips the play icon below, so READY shows
                                            // the play icon only when manuallyPaused is set.
                                            break;
                                        }

                                        holder.playButton.setImageResource(R.drawable.ic_me_play);
                                        break;
                                    case Player.STATE_ENDED:
                                        // On end the position resets, the redraw stops and the
                                        // progress text returns to 0.
                                        resetTimer(CardAdapter.this, 0);

                                        if(progressRunnable != null && progressHandler != null) {
                                            progressHandler.removeCallbacks(progressRunnable);
                                        }

                                        holder.progressView.setText(CommonUtils.formatMediaTime(Long.valueOf(0)) + "/");

                                        holder.playButton.setImageResource(R.drawable.ic_me_play);
                                        player.setPlayWhenReady(false);

                                        // play_time goes to 0 so the next tap on this card starts
                                        // from the beginning rather than seeking.
                                        card.play_time = 0;

                                        holder.waveLayout.removeAllViews();
                                        AudioWaveView view1 = new AudioWaveView(context);
                                        // The waveform is redrawn with progress 0, so the played
                                        // part is cleared.
                                        waveformList = playingCard.waveform_arr;
                                        view1.addData(waveformList, 0);
                                        holder.waveLayout.addView(view1);
                                        break;
                                }
                            }

                            @Override
                            public void onRepeatModeChanged(int repeatMode) {

                            }

                            @Override
                            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                            }

                            @Override
                            public void onPlayerError(ExoPlaybackException error) {

                            }

                            @Override
                            public void onPositionDiscontinuity(int reason) {

                            }

                            @Override
                            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                            }

                            @Override
                            public void onSeekProcessed() {

                            }
                        };
                        player.addListener(playerListener);
                    }

                    // A tap on the card that is already loaded toggles pause and resume.
                    if (!AppUtils.isBlank(playingCardId) && playingCardId.equals(card.card_id)) {
                        if (player.getPlayWhenReady()) {
                            // Setting manuallyPaused stops STATE_READY from restarting the redraw,
                            // and the current position is saved into play_time for resuming.
                            manuallyPaused = true;

                            if(progressRunnable != null) {
                                progressHandler.removeCallbacks(progressRunnable);
                            }

                            holder.playButton.setImageResource(R.drawable.ic_me_play);
                            card.play_time = player.getCurrentPosition();
                            player.setPlayWhenReady(false);
                        } else {
                            // Resuming clears manuallyPaused so the READY callback restarts the
                            // redraw.
                            resetTimer(CardAdapter.this, 0);

                            manuallyPaused = false;

                            holder.playButton.setImageResource(R.drawable.ic_card_pause);

                            holder.progressView.setText(CommonUtils.formatMediaTime(Long.valueOf(playPosition)) + "/");

                            // A player in STATE_ENDED gets the source again before it can play.
                            if (player.getPlaybackState() == Player.STATE_ENDED) {
                                mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(card.audio));
                                player.prepare(mediaSource);
                            }

                            // The saved position is restored when it is above 0; a card that
                            // finished has play_time 0 and starts from the beginning.
                            if (card.play_time > 0) {
                                player.seekTo(card.play_time);
                                playPosition = card.play_time;
                            }

                            player.setPlayWhenReady(true);
                        }
                    } else {
                        // 停止上一个
                        resetTimer(CardAdapter.this, 0);

                        // Any redraw loop left from the previous card stops before the new one
                        // loads.
                        if (progressRunnable != null && progressHandler != null) {
                            progressHandler.removeCallbacks(progressRunnable);
                        }

                        manuallyPaused = false;
                        // The player is paused before prepare, and playWhenReady is set again
                        // after any seek, so playback starts at the restored position.
                        player.setPlayWhenReady(false);

                        holder.playButton.setImageResource(R.drawable.ic_card_pause);

                        // 音频流
                        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(card.audio));
                        player.prepare(mediaSource);

                        if (card.play_time > 0) {
                            player.seekTo(card.play_time);
                            playPosition = card.play_time;
                        }

                        player.setPlayWhenReady(true);
                    }

                    // The playing state is recorded after either branch; viewHolder and
                    // playingCard now point at this row for timeHandler and the redraw runnable.
                    playingCardId = card.card_id;
                    viewHolder = holder;
                    playingCard = card;

                    break;
                }
                case R.id.expand_arrow: {
                    // Expanding shows the full text and the source and hides the arrow.
                    holder.contentView.setText(card.content);
                    holder.sourceView.setVisibility(View.VISIBLE);
                    holder.sourceView.setText(card.source);
                    holder.expandView.setVisibility(View.GONE);

                    // 展开全部内容
                    holder.contentView.post(new Runnable() {
                        @Override
                        public void run() {
                            int lineCount = holder.contentView.getLineCount();
                            int eachHeight = holder.contentView.getLineHeight();
                            holder.contentView.setHeight(lineCount * eachHeight);
                        }
                    });

                    break;
                }
            }
        }
    }

    private void checkChatStarted(UserVoiceCard card) {
        // 判断是否已发起过对话
        if (!AppUtils.isBlank(chatUids) && Arrays.asList(chatUids.split(",")).contains(card.uid)) {
            chatStarted = 1;
        } else {
            chatStarted = 0;
        }
    }

    /**
     * Opens the private chat with the card as content and "from" set to 3.
     */
    private void openChat(UserVoiceCard card) {
        Intent chatIntent = new Intent(context, PrivateChatActivity.class);
        chatIntent.putExtra("content", card);
        chatIntent.putExtra("from", 3);
        context.startActivity(chatIntent);
    }

    /**
     * Requests one page of translations for cardId. Page 1 clears the list and reads counts from
     * info; later pages append. The response callback reads requestPage, so it sees the page of
     * the latest call.
     */
    final void loadTranslations(int page) {
        loadingTranslations = true;
        requestPage = page;

        // Page 1 resets loadedPage before the response, so a failed refresh leaves it at 0.
        if (page == 1) {
            loadedPage = 0;
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        builder.add("card_id", cardId);
        builder.add("page", String.valueOf(page));
        requestBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("card_translation_list"));
        requestBuilder.post(requestBody);
        request = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

        CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String responseText = (String) result;

                try {
                    Type type = new TypeToken<JSONResult<List<CardTrans>>>() {}.getType();
                    JSONResult jsonResult = (JSONResult) new Gson().fromJson(responseText, type);

                    if (jsonResult != null && jsonResult.code == 0) {
                        if (requestPage == 1) {
                            translations.clear();

                            Map info = jsonResult.info;

                            if (info != null) {
                                // doneCount changes only when "done_it" is present and not blank;
                                // otherwise the previous value stays.
                                if (info.get("done_it") != null && !AppUtils.isBlank(info.get("done_it").toString())) {
                                    doneCount = Integer.parseInt(info.get("done_it").toString());
                                }

                                if (doneCount > 0) {
                                    ViewGroup.LayoutParams layoutParams = translationList.getLayoutParams();
                                    // The list is fixed at two fifths of the screen height, e.g.
                                    // 800 px on a 2000 px screen.
                                    layoutParams.height = WytApplication.screenHeight * 2 / 5;
                                    translationList.setLayoutParams(layoutParams);

                                    viewAllView.setVisibility(View.VISIBLE);

                                    String total = "0";

                                    // total stays "0" when info's "total" is blank, and 0 selects
                                    // the format with no count.
                                    if (!AppUtils.isBlank(info.get("total").toString())) {
                                        total = info.get("total").toString();
                                    }

                                    SpannableBuilder spannableBuilder = new SpannableBuilder();
                                    String countText;

                                    if (Integer.parseInt(total) > 0) {
                                        // The count text gets "条" after the number and has the
                                        // substring "查看" removed.
                                        countText = String.format(context.getString(R.string.translations), info.get("total").toString() + "条").replace("查看", "");
                                    } else {
                                        countText = String.format(context.getString(R.string.translations), "");
                                    }

                                    spannableBuilder.append(countText, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.food_tips_red)));
                                    translationCountView.setText(spannableBuilder);

                                    // 同步列表中该卡片的翻译数
                                    if (cards != null) {
                                        for (int i = 0; i < cards.size(); i++) {
                                            UserVoiceCard card = cards.get(i);

                                            // Only the first card with a matching id is updated,
                                            // and the card list refreshes so its row shows the new
                                            // count.
                                            if (card.card_id.equals(cardId)) {
                                                card.trans_count = total;
                                                notifyDataSetChanged();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Rows are added only while doneCount is above 0; a page that adds rows
                        // becomes loadedPage.
                        if (doneCount > 0 && jsonResult.data != null) {
                            translations.addAll((Collection) jsonResult.data);

                            if (((List) jsonResult.data).size() > 0) {
                                loadedPage = requestPage;
                            }

                            // A page of 20 rows or more means more may follow: 20 gives true, 12
                            // gives false.
                            hasMore = ((List) jsonResult.data).size() >= 20;
                        } else {
                            hasMore = false;
                        }
                    }
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }

                // The loading flag clears after any success response, including one that failed to
                // parse.
                loadingTranslations = false;

                // With doneCount 0 the list is not refreshed and a sneaker message shows instead.
                if (doneCount > 0) {
                    setFooterShown(hasMore);
                    translationAdapter.notifyDataSetChanged();
                } else {
                    AppUtils.showSneaker((Activity) context, context.getString(2131624612), 2131034192);
                }
            }

            @Override
            public void onReqFailed(Object errorString) {
                String error = (String) errorString;

                // On failure the flag clears so another load can start, and any server error text
                // is shown as a warning.
                loadingTranslations = false;

                if (!AppUtils.isBlank(error)) {
                    AppUtils.showSneaker(activity, error, R.color.sneaker_color_warn);
                }
            }
        });

        call.enqueue(callback);
    }

    /**
     * A long press on a row's text opens CardToWordsActivity with the card's content and id. It
     * returns false, so the press is not marked as handled.
     */
    private class CardLongClickListener implements View.OnLongClickListener {
        private UserVoiceCard card;

        public CardLongClickListener(UserVoiceCard card) {
            this.card = card;
        }

        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.card_content_detail:
                    Intent i = new Intent(context, CardToWordsActivity.class);
                    i.putExtra("content", card.content);
                    i.putExtra("card_id", card.card_id);
                    activity.startActivity(i);

                    break;
            }

            return false;
        }
    }

    /**
     * Rows of the translation popup come from the outer translations list. Delete is offered only
     * on the current user's own entries and sends card_translation_delete, then reloads page 1.
     */
    class TranslationAdapter extends BaseAdapter implements View.OnClickListener {
        private CardTrans translation;
        private Drawable genderDrawable;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            TranslationViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.card_translation_list_item, parent, false);

                holder = new TranslationViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (TranslationViewHolder) convertView.getTag();
            }

            translation = translations.get(position);

            if (!AppUtils.isBlank(translation.avatar)) {
                ImageLoader.getInstance().displayImage(translation.avatar, holder.avatarView);
            }

            if (!AppUtils.isBlank(translation.nickname)) {
                holder.nicknameView.setText(translation.nickname);

                holder.nicknameView.setCompoundDrawablePadding(4);

                // Both drawables are cleared per row so a recycled row does not keep the previous
                // author's VIP badge.
                genderDrawable = null;
                vipDrawable = null;

                if (translation.gender.equals("M")) {
                    genderDrawable = context.getResources().getDrawable(R.drawable.ic_user_male);
                } else {
                    genderDrawable = context.getResources().getDrawable(R.drawable.ic_user_female);
                }

                genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14), AppUtils.dpToPx(context, 14));

                if (translation.is_vip != null && Integer.parseInt(translation.is_vip) > 0) {
                    vipDrawable = context.getResources().getDrawable(R.drawable.ic_vip_master);

                    vipDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 24), AppUtils.dpToPx(context, 24));
                }

                holder.nicknameView.setCompoundDrawables(vipDrawable, null, genderDrawable, null);
            }

            // The owner tip shows when isowner is above 0 and hides for blank or 0.
            if (!AppUtils.isBlank(translation.isowner) && Integer.parseInt(translation.isowner) > 0) {
                holder.ownerView.setVisibility(View.VISIBLE);
            } else {
                holder.ownerView.setVisibility(View.GONE);
            }

            holder.contentView.setText(translation.content);

            if (!AppUtils.isBlank(translation.edit_time)) {
                holder.timeView.setText(CommonUtils.formatRelativeTime(translation.edit_time, true));
            }

            // 当前用户才能删除
            if (!AppUtils.isBlank(translation.uid) && translation.uid.equals(AppConfig2.userId)) {
                holder.deleteView.setVisibility(View.VISIBLE);

                // The row position is stored as the tag for onClick; other rows lose the listener
                // so a recycled view never keeps a delete action.
                holder.deleteView.setOnClickListener(this);
                holder.deleteView.setTag(Integer.valueOf(position));
            } else {
                holder.deleteView.setVisibility(View.GONE);
                holder.deleteView.setOnClickListener(null);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.delete_repeat:
                    int position = (Integer) v.getTag();

                    // The check stops on a tag of -1 or below before any request is sent.
                    if (position <= -1) {
                        return;
                    }

                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.userToken);
                    builder.add("card_id", cardId);
                    requestBody = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(ApiUrls.apiUrl("card_translation_delete"));
                    requestBuilder.post(requestBody);
                    request = requestBuilder.build();

                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

                    CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String responseText = (String) result;

                            if (!AppUtils.isBlank(responseText)) {
                                JSONResult jsonResult = JSONCommonResult.fromJsonString(responseText);

                                if (jsonResult != null && jsonResult.code == 0) {
                                    AppUtils.showSneaker(activity, context.getString(R.string.delete_success), 2131034223);

                                    // After the server returns code 0, page 1 reloads, which
                                    // refreshes the list and the count.
                                    loadTranslations(1);
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object errorString) {
                            String error = (String) errorString;
                        }
                    });

                    call.enqueue(callback);
                    break;
            }
        }

        /**
         * Caches the row's child views once per inflated row so getView does not search again on
         * reuse.
         */
        protected class TranslationViewHolder {
            private RoundedImageView avatarView;
            private TextView nicknameView;
            private TextView ownerView;
            private TextView contentView;
            private TextView timeView;
            private TextView deleteView;

            public TranslationViewHolder(View convertView) {
                avatarView = (RoundedImageView) convertView.findViewById(R.id.translation_avatar);
                nicknameView = (TextView) convertView.findViewById(R.id.translation_nickname);
                contentView = (TextView) convertView.findViewById(R.id.translation_content);
                timeView = (TextView) convertView.findViewById(R.id.translation_time);
                deleteView = (TextView) convertView.findViewById(R.id.delete_repeat);
                deleteView.getPaint().setFakeBoldText(true);
                ownerView = (TextView) convertView.findViewById(R.id.translation_owner_tip);
            }
        }
    }

    /**
     * Caches the card row's child views; getView and CardClickListener read and change them
     * through a holder.
     */
    private class CardViewHolder {
        private RoundedImageView avatarView;
        private TextView nicknameView;
        private TextView timeView;
        private TextView contentView;
        private TextView sourceView;
        private TextView albumView;
        private TextView likeView;
        private ImageView chatButton;
        private TextView transView;
        private ImageView hotIcon;
        private LinearLayout waveLayout;
        private ImageView playButton;
        private TextView expandView;
        private TextView durationView;
        private TextView progressView;
        private LinearLayout detailLayout;

        public CardViewHolder(View convertView) {
            avatarView = (RoundedImageView) convertView.findViewById(R.id.card_avatar);
            nicknameView = (TextView) convertView.findViewById(R.id.card_nickname);
            timeView = (TextView) convertView.findViewById(R.id.card_time);
            contentView = (TextView) convertView.findViewById(R.id.card_content_detail);
            sourceView = (TextView) convertView.findViewById(R.id.audio_source);
            albumView = (TextView) convertView.findViewById(R.id.card_album);
            likeView = (TextView) convertView.findViewById(R.id.btn_like_render);
            chatButton = (ImageView) convertView.findViewById(R.id.card_title);
            transView = (TextView) convertView.findViewById(R.id.translation_button);
            TextView transTagView = (TextView) convertView.findViewById(R.id.card_type);
            hotIcon = (ImageView) convertView.findViewById(R.id.card_hot);
            RelativeLayout countContainer = (RelativeLayout) convertView.findViewById(R.id.count_container);
            waveLayout = (LinearLayout) convertView.findViewById(R.id.wave_container);
            playButton = (ImageView) convertView.findViewById(R.id.play_button);
            expandView = (TextView) convertView.findViewById(R.id.expand_arrow);
            durationView = (TextView) convertView.findViewById(R.id.audio_duration);
            progressView = (TextView) convertView.findViewById(R.id.audio_progress);
            detailLayout = (LinearLayout) convertView.findViewById(R.id.card_detail_container);
        }
    }

    /**
     * context must be an Activity, because it is cast here and used to start screens and show
     * sneakers.
     */
    public CardAdapter(Context context, List<UserVoiceCard> cards, int showDelete, int albumMode, FragmentManager fragmentManager) {
        this.context = context;
        this.activity = (Activity) context;

        inflater = LayoutInflater.from(context);
        this.cards = cards;
        this.showDelete = showDelete;
        this.albumMode = albumMode;

        this.fragmentManager = fragmentManager;

        // The preferences file is named after the signed-in user, e.g. "42_card_info_save" for
        // userId "42", so each user keeps separate chat uids.
        prefs = this.context.getSharedPreferences(AppConfig2.userId + "_" + "card_info_save", Context.MODE_PRIVATE);
        chatUids = prefs.getString("card_chat_uids", "");
    }

    @Override
    public int getCount() {
        return cards == null ? 0 : cards.size();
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
        CardViewHolder holder;

        // Rows are recycled: a new view is inflated only when convertView is null, and the holder
        // travels in the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_list_item, parent, false);

            holder = new CardViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (CardViewHolder) convertView.getTag();
        }

        currentCard = cards.get(position);

        // The avatar URL is kept in the image's tag, so the image reloads only when a reused row
        // shows a different avatar.
        if (holder.avatarView.getTag() == null || !holder.avatarView.getTag().equals(currentCard.avatar)) {
            ImageLoader.getInstance().displayImage(currentCard.avatar, holder.avatarView);
            holder.avatarView.setTag(currentCard.avatar);
        }

        if (!AppUtils.isBlank(currentCard.nickname)) {
            holder.nicknameView.setText(currentCard.nickname);

            holder.nicknameView.setCompoundDrawablePadding(4);

            if (currentCard.gender.equals("M")) {
                genderDrawable = context.getResources().getDrawable(R.drawable.ic_user_male);
            } else {
                genderDrawable = context.getResources().getDrawable(R.drawable.ic_user_female);
            }

            genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 14), AppUtils.dpToPx(context, 14));

            holder.nicknameView.setCompoundDrawables(null, null, genderDrawable, null);
        }

        holder.timeView.setText(CommonUtils.formatRelativeTime(currentCard.post_time, true));

        if (!AppUtils.isBlank(currentCard.is_hot) && Integer.parseInt(currentCard.is_hot) > 0) {
            holder.hotIcon.setVisibility(View.VISIBLE);
        } else {
            holder.hotIcon.setVisibility(View.GONE);
        }

        holder.contentView.setText(currentCard.content);

        // The posted runnable runs after layout, when holder and currentCard may already be
        // rebound, so it captures this bind's holder and card.
        final CardViewHolder itemHolder = holder;
        final UserVoiceCard itemCard = currentCard;

        holder.contentView.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = itemHolder.contentView.getLineCount();

                // The arrow shows only when the text wraps past maxLines. For example, 5 lines
                // with maxLines 3 gives a height of 3 × lineHeight and hides the source.
                itemHolder.expandView.setVisibility(maxLines < lineCount ? View.VISIBLE : View.GONE);

                int eachHeight = itemHolder.contentView.getLineHeight();

                // 折叠词条
                if (lineCount > maxLines) {
                    itemHolder.contentView.setHeight(maxLines * eachHeight);
                    itemHolder.sourceView.setVisibility(View.GONE);
                    itemHolder.sourceView.setText("");
                } else {
                    itemHolder.contentView.setHeight(lineCount * eachHeight);
                    itemHolder.sourceView.setVisibility(View.VISIBLE);
                    itemHolder.sourceView.setText(itemCard.source);
                }
            }
        });

        // The parsed waveform is cached in waveform_arr. The first bind parses the card's waveform
        // JSON and takes its "left" list, which Gson fills with doubles.
        if (currentCard.waveform_arr != null && currentCard.waveform_arr.size() > 0) {
            holder.waveLayout.removeAllViews();

            waveView = new AudioWaveView(context);
        } else {
            waveformType = new TypeToken<Map<String, Object>>() {}.getType();
            waveformMap = new Gson().fromJson(currentCard.waveform, waveformType);

            holder.waveLayout.removeAllViews();

            waveView = new AudioWaveView(context);
            waveformList = (List<Double>) waveformMap.get("left");
            currentCard.waveform_arr = waveformList;
        }

        // Progress is play_time over duration × 1000: 2000 ms of an "8" second card draws a
        // quarter played.
        waveView.addData(currentCard.waveform_arr, (float) currentCard.play_time / (Float.valueOf(currentCard.duration) * 1000));
        holder.waveLayout.addView(waveView);

        // Duration is rounded to whole seconds before conversion, e.g. "7.6" gives 8000 ms.
        holder.durationView.setText(CommonUtils.formatMediaTime(Long.valueOf(Math.round(Float.valueOf(currentCard.duration)) * 1000)));
        // The playing card shows the live playPosition; every other card shows its own saved
        // play_time.
        holder.progressView.setText(CommonUtils.formatMediaTime(Long.valueOf(currentCard.card_id.equals(playingCardId) ? playPosition : currentCard.play_time)) + "/");

        // The pause icon stays only on the row of the card that is playing; any other row, or any
        // row while paused, gets the play icon.
        if (player != null && player.getPlayWhenReady() && playingCardId.equals(currentCard.card_id)) {
            // 不用设置
        } else {
            // 要改成未播放
            holder.playButton.setImageResource(R.drawable.ic_me_play);
        }

        if (showDelete > 0) {
            holder.chatButton.setVisibility(View.VISIBLE);
        } else {
            holder.chatButton.setVisibility(View.GONE);
        }

        // The like icon is picked the same way as in the like handler: a flag above 0 shows the
        // liked icon.
        if (currentCard.like_flag != null && Integer.parseInt(currentCard.like_flag) > 0) {
            genderDrawable = context.getResources().getDrawable(R.drawable.ic_like);
        } else {
            genderDrawable = context.getResources().getDrawable(R.drawable.ic_un_like);
        }

        genderDrawable.setBounds(0, 0, AppUtils.dpToPx(context, 25), AppUtils.dpToPx(context, 25));

        holder.likeView.setCompoundDrawables(genderDrawable, null, null, null);

        if (!AppUtils.isBlank(currentCard.like_count) && Integer.parseInt(currentCard.like_count) > 0) {
            holder.likeView.setText(currentCard.like_count);
        } else {
            holder.likeView.setText("");
        }

        if (!AppUtils.isBlank(currentCard.trans_count) && Integer.parseInt(currentCard.trans_count) > 0) {
            holder.transView.setText(currentCard.trans_count);
        } else {
            holder.transView.setText("");
        }

        if (albumMode == 1) {
            holder.albumView.setText(currentCard.album_title);

            if (!AppUtils.isBlank(currentCard.album_title)) {
                holder.albumView.setVisibility(View.VISIBLE);
            } else {
                holder.albumView.setVisibility(View.GONE);
            }
        } else {
            holder.albumView.setVisibility(View.GONE);
        }

        // A fresh listener is made on each bind so the row's clicks act on the card now at this
        // position.
        clickListener = new CardClickListener(holder, position);

        holder.likeView.setOnClickListener(clickListener);

        if (showDelete > 0) {
            holder.chatButton.setOnClickListener(clickListener);
        } else {
            holder.chatButton.setOnClickListener(null);
        }

        holder.playButton.setOnClickListener(clickListener);

        holder.expandView.setOnClickListener(clickListener);
        holder.detailLayout.setOnClickListener(clickListener);
        holder.avatarView.setOnClickListener(clickListener);
        holder.albumView.setOnClickListener(clickListener);
        holder.transView.setOnClickListener(clickListener);
        holder.contentView.setOnClickListener(clickListener);

        holder.contentView.setOnLongClickListener(new CardLongClickListener(currentCard));

        return convertView;
    }

    /**
     * Cancels both the timer and the task, since neither can be scheduled again once cancelled,
     * then stores the given position as playPosition.
     */
    static void resetTimer(CardAdapter cardAdapter, long playedTime) {
        if (cardAdapter.playTimer != null) {
            cardAdapter.playTimer.cancel();
            cardAdapter.playTimer = null;
        }

        if (cardAdapter.playTimerTask != null) {
            cardAdapter.playTimerTask.cancel();
            cardAdapter.playTimerTask = null;
        }

        cardAdapter.playPosition = playedTime;
    }

    /**
     * Creates a Timer and a PlayTimerTask only when no timer exists. The caller schedules the
     * task, so this must follow resetTimer for a fresh start.
     */
    static void startTimer(CardAdapter cardAdapter) {
        if(cardAdapter.playTimer == null) {
            cardAdapter.playTimer = new Timer();

            if(cardAdapter.playTimerTask == null) {
                cardAdapter.playTimerTask = new PlayTimerTask(cardAdapter);
            }
        }
    }

    /**
     * The footer stays in the list and is sized instead: 55 dp when more pages may follow, 1 dp
     * when collapsed.
     */
    void setFooterShown(boolean shown) {
        ViewGroup.LayoutParams params = footerView.getLayoutParams();

        if (shown) {
            params.height = AppUtils.dpToPx(context, 55);
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
            params.height = AppUtils.dpToPx(context, 1);
        }
    }

    /**
     * 滚动时中断非可视区正在播放的动态音频
     * checkPosition 滚动时检查的位置
     * startPosition 列表位置与卡片下标之间的偏移
     */
    public void pauseIfOffscreen(ListView listView, int checkPosition, int startPosition) {
        // Acts only while audio plays. checkPosition is tested against the visible range, and any
        // position outside it counts as off screen.
        if (player != null && player.getPlayWhenReady()) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            View view = (checkPosition >= first && checkPosition <= last) ? listView.getChildAt(checkPosition - first) : null;

            // Example: visible range 3 to 8 and checkPosition 10 gives no view, so playback
            // pauses; with startPosition 1 the position is saved into cards[9].
            if (view == null && !manuallyPaused) {
                manuallyPaused = true;

                if(progressRunnable != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                }

                int position = 0;

                // A negative offset, such as a header position before the first card, skips saving
                // the position but still pauses.
                if ((position = checkPosition - startPosition) >= 0) {
                    cards.get(position).play_time = player.getCurrentPosition();
                }

                player.setPlayWhenReady(false);
            }
        }
    }

    // 用户弹窗为哪张卡片的作者打开
    private UserVoiceCard popupCard(View v) {
        Object tag = v.getTag();
        return tag instanceof UserVoiceCard ? (UserVoiceCard) tag : currentCard;
    }

    @Override
    public void onClick(View v) {
        FormBody.Builder builder;
        Call call;
        CallbackWrapper callback;

        switch (v.getId()) {
            case R.id.close_popup:
                AppUtils.dismissPopup(translationPopup);

                break;
            // The keyboard closes and page 1 loads, which fills the list and the count line.
            case R.id.trans_count:
                AppUtils.hideKeyboard(context, translationInput);

                loadTranslations(1);

                break;
            case R.id.submit_reply:
                String replyText = translationInput.getText().toString();

                // Only an empty string is rejected; text made only of spaces is still sent.
                if (replyText.equals("")) {
                    AppUtils.showSneaker(activity, context.getString(R.string.select_reply_content), 2131034192);

                    break;
                }

                builder = new FormBody.Builder();
                builder.add("user_id", AppConfig2.userId);
                builder.add("access_token", AppConfig2.userToken);
                builder.add("card_id", cardId);
                builder.add("content", replyText);
                builder.add("v2", "1");
                requestBody = builder.build();

                Request.Builder editRequestBuilder = new Request.Builder();
                editRequestBuilder.url(ApiUrls.apiUrl("card_translation_edit"));
                editRequestBuilder.post(requestBody);
                request = editRequestBuilder.build();

                call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

                callback = new CallbackWrapper<>(new TranslationEditCallback(this));

                call.enqueue(callback);

                break;
            // This id is the one used for userPopupCloseView in createUserPopup, so the tap closes
            // the profile popup.
            case 2131231376:
                AppUtils.dismissPopup(userPopup);

                break;
            case R.id.send_photo_text:
                // Requests every photo of the popup card's author. On success the photo viewer
                // opens at index 0, and the popup closes whatever the outcome.
                final UserVoiceCard photoCard = popupCard(v);

                builder = new FormBody.Builder();
                builder.add("user_id", AppConfig2.userId);
                builder.add("access_token", AppConfig2.userToken);
                builder.add("all", "1");
                builder.add("uid", photoCard.uid);
                requestBody = builder.build();

                Request.Builder photoRequestBuilder = new Request.Builder();
                photoRequestBuilder.url(ApiUrls.apiUrl("user_photo_list"));
                photoRequestBuilder.post(requestBody);
                request = photoRequestBuilder.build();

                call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

                callback = new CallbackWrapper<>(new RequestCallback() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String responseText = (String) result;

                        if (!AppUtils.isBlank(responseText)) {
                            try {
                                Type type = new PhotoListTypeToken(this).getType();
                                JSONResult jsonResult = (JSONResult) new Gson().fromJson(responseText, type);

                                if (jsonResult != null && jsonResult.code == 0) {
                                    if (jsonResult.data != null) {
                                        Intent intent = new Intent(context, OriginalPhotoActivity.class);
                                        intent.putExtra("type", 3);
                                        intent.putParcelableArrayListExtra("content", (ArrayList) jsonResult.data);
                                        intent.putExtra("position", 0);
                                        activity.startActivity(intent);
                                    }
                                }
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            }
                        }

                        AppUtils.dismissPopup(userPopup);
                    }

                    @Override
                    public void onReqFailed(Object errorString) {
                        String error = (String) errorString;

                        AppUtils.dismissPopup(userPopup);
                    }
                });

                call.enqueue(callback);

                break;
            case R.id.give_gem_text:
                UserVoiceCard gemCard = popupCard(v);

                // Opens the payment screen for giving gems to the card's author, then closes the
                // profile popup.
                Intent giveIntent = new Intent(context, PayActivity.class);
                int DEFAULT_VALUE = com.zalnera.waiyutu.activity.PayActivity.DEFAULT_VALUE;
                giveIntent.putExtra("pay_type", "give_gem");
                giveIntent.putExtra("pay_step", 7);
                giveIntent.putExtra("pay_action", "give_gem");
                giveIntent.putExtra("uid", gemCard.uid);
                activity.startActivity(giveIntent);

                AppUtils.dismissPopup(userPopup);

                break;

            case R.id.chat_text:
                // Same check-then-fetch flow as the card_title branch: the local uid cache first,
                // then the server list merged and rechecked. Here the profile popup closes in
                // every outcome.
                final UserVoiceCard chatCard = popupCard(v);

                checkChatStarted(chatCard);

                if (chatStarted > 0) {
                    openChat(chatCard);
                    AppUtils.dismissPopup(userPopup);
                } else {
                    builder = new FormBody.Builder();

                    builder.add("user_id", AppConfig2.userId);
                    builder.add("access_token", AppConfig2.userToken);
                    requestBody = builder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(ApiUrls.apiUrl("user_chat_start_list"));
                    requestBuilder.post(requestBody);
                    request = requestBuilder.build();

                    call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);

                    callback = new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object result) {
                            String responseText = (String) result;

                            if (!AppUtils.isBlank(responseText)) {
                                try {
                                    Type type = new TypeToken<JSONResult<List<String>>>() {}.getType();
                                    JSONResult jsonResult = (JSONResult) new Gson().fromJson(responseText, type);

                                    if (jsonResult != null && jsonResult.code == 0) {
                                        if (jsonResult.data != null) {
                                            for (int i = 0; i < ((List) jsonResult.data).size(); i++) {
                                                // The uids are merged the same way as in the
                                                // card_title branch: comma-separated, with no
                                                // leading comma when chatUids is blank.
                                                if (!AppUtils.isBlank(chatUids)) {
                                                    chatUids += ",";
                                                }

                                                chatUids += (String) ((List) jsonResult.data).get(i);
                                            }

                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("card_chat_uids", chatUids);
                                            editor.apply();
                                        }
                                    }
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A blank or unparsable response leaves the author missing, so the
                            // album screen opens with type 2.
                            checkChatStarted(chatCard);

                            if (chatStarted > 0) {
                                openChat(chatCard);
                            } else {
                                Intent intent1 = new Intent(context, CardAlbumActivity.class);
                                intent1.putExtra("type", 2);
                                intent1.putExtra("content", chatCard);
                                activity.startActivity(intent1);
                            }

                            AppUtils.dismissPopup(userPopup);
                        }

                        @Override
                        public void onReqFailed(Object errorString) {
                            String error = (String) errorString;

                            AppUtils.dismissPopup(userPopup);
                        }
                    });

                    call.enqueue(callback);
                }

                break;
        }
    }
}
