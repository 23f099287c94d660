/*
 * Loads one voice card from the card_detail API, shows it with its recording waveform, and opens
 * two popups on demand: the card's paged translations, and its author's profile. Every API call
 * sets the shared requestBody field and then calls post, which reads that field, so each call
 * needs a fresh body first. The popups are built once, on first open, and reused after that. Each
 * popup records the card it was opened for in selectedCard, and the chat and photo actions read
 * that field. Server callbacks update the paging fields (page, hasMore, loading, doneIt) and the
 * list behind the translation adapter.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CardTrans;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.AudioWaveView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import cn.zalnera.AppUtils;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import helper.CommonHelper;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One voice card (card_detail): its text and author, its recording with the waveform
 * (PlayToggleListener), and its translations in a popup (card_translation_list, _edit, _delete).
 * Tapping the author opens a popup to chat with them or see their photos. Started with the card's
 * "card_id".
 */
public class VoiceCardDetailActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Stays null until card_detail answers; the translation and profile clicks do nothing before
     * then.
     */
    UserVoiceCard voiceCard;
    private String cardId;
    /**
     * Set just before each post call, which sends whatever body this field holds at that moment.
     */
    RequestBody requestBody;
    Request request;

    private ImageView avatarView;
    private TextView nicknameView;
    private TextView postTimeView;
    private TextView contentView;
    private TextView sourceView;
    private TextView totalView;
    private TextView openTransView;
    ImageView playButton;
    TextView durationText;
    LinearLayout waveLayout;

    // Playback, driven by PlayToggleListener: the waveform redraws every 10 ms and the time every second.
    SimpleExoPlayer player;
    DataSource.Factory dataSourceFactory;
    MediaSource mediaSource;
    /**
     * Length of the recording in milliseconds, rounded to whole seconds in showCard.
     */
    long durationMs;
    Handler progressHandler;
    Runnable progressRunnable;
    Type waveType;
    Map waveData;
    List leftWave;
    /**
     * The Timer and its task are created together and dropped together; elapsed is the count they
     * advance.
     */
    Timer scheduler;
    TimerTask progressTask;
    long elapsed;
    /**
     * A message with what equal to 1 carries an elapsed time in milliseconds under "time", and
     * this sets the played-time label from it. Other message codes are ignored.
     */
    final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                durationText.setText(CommonUtils.formatMediaTime(msg.getData().getLong("time")) + "/");
            }
        }
    };

    // The translations popup. page is the last page loaded; a full page of 20 means more may follow.
    private PopupWindow transPopup;
    View panelLayout;
    TextView transCountText;
    View hintIcon;
    EditText commentInput;
    private ListView translationList;
    final ArrayList translations = new ArrayList();
    TranslationAdapter translationAdapter;
    /**
     * Stays 0 until a page with at least one row arrives, then holds that page number.
     */
    int page = 0;
    /**
     * True from the moment a page request goes out until its callback answers, whether it succeeds
     * or fails.
     */
    boolean loading;
    boolean hasMore;
    /**
     * Read from page 1's info. It stays in force for later pages, because only page 1 updates it.
     */
    private int doneIt;
    // The card whose translations or author popup is open.
    private UserVoiceCard selectedCard;

    private PopupWindow profilePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_card_detail);
        cardId = getIntent().getStringExtra("card_id");
        // AlbumActivity sends the whole card under "content" rather than an id, so the id is taken
        // from that card.
        if (cardId == null && getIntent().hasExtra("content")) {
            // AlbumActivity hands over the card itself.
            cardId = ((UserVoiceCard) getIntent().getParcelableExtra("content")).card_id;
        }

        findViewById(R.id.detailBack).setOnClickListener(this);
        avatarView = (ImageView) findViewById(R.id.detailAvatar);
        avatarView.setOnClickListener(this);
        nicknameView = (TextView) findViewById(R.id.detailNickname);
        postTimeView = (TextView) findViewById(R.id.detailPostTime);
        contentView = (TextView) findViewById(R.id.detailContent);
        contentView.setOnLongClickListener(new CardToWordsLongClickListener(this));
        sourceView = (TextView) findViewById(R.id.detailSource);
        waveLayout = (LinearLayout) findViewById(R.id.detailWaveLayout);
        playButton = (ImageView) findViewById(R.id.detailPlay);
        playButton.setOnClickListener(new PlayToggleListener(this));
        durationText = (TextView) findViewById(R.id.detailPlayTime);
        totalView = (TextView) findViewById(R.id.detailDuration);
        openTransView = (TextView) findViewById(R.id.detailOpenTrans);
        openTransView.setOnClickListener(this);
        // The card's text and media are filled in only when card_detail answers, in showCard.
        loadCard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timers and the progress callback can still fire after the views are gone, so they
        // are stopped before the player is released.
        stopProgressTimers(this);
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        if (player != null) {
            player.release();
        }
    }

    private FormBody.Builder sessionForm() {
        // Every card call starts from the user's session fields plus this screen's card_id.
        return User.getCurrentUser().getFormBodyBuilder().add("card_id", cardId);
    }

    private void post(String api, RequestCallback callback) {
        // The body is not a parameter: it comes from the requestBody field, which the caller sets
        // just before this call.
        request = CommonHelper.buildRequest(new Request.Builder(), requestBody, api);
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper(callback));
    }

    private void loadCard() {
        requestBody = sessionForm().build();
        post("card_detail", new CardDetailCallback(this));
    }

    /**
     * Runs on the card_detail answer. Besides filling in the views, it keeps the card in
     * voiceCard, which unlocks the translation and author taps.
     */
    final void showCard(UserVoiceCard card) {
        voiceCard = card;
        if (!AppUtils.isEmpty(card.avatar)) {
            ImageLoader.getInstance().displayImage(card.avatar, avatarView);
        }
        nicknameView.setText(card.nickname);
        if (!AppUtils.isEmpty(card.post_time)) {
            postTimeView.setText(CommonUtils.formatRelativeTime(card.post_time, true));
        }
        contentView.setText(card.content);
        sourceView.setText(card.source);
        // The duration arrives as seconds text and is rounded before scaling. For example, "12.6"
        // becomes 13 and then 13000 ms.
        durationMs = Math.round(Float.valueOf(card.duration)) * 1000L;
        totalView.setText(CommonUtils.formatMediaTime(durationMs));
        durationText.setText(CommonUtils.formatMediaTime(0L) + "/");
        // The waveform is a JSON object. Only its "left" channel is drawn, with the progress
        // starting at 0.
        waveData = new Gson().fromJson(card.waveform, new ObjectMapToken(this).getType());
        leftWave = (List) waveData.get("left");
        AudioWaveView waveView = new AudioWaveView(this);
        waveView.addData(leftWave, 0F);
        // Clearing the layout first means a reload replaces the wave view instead of stacking a
        // second one.
        waveLayout.removeAllViews();
        waveLayout.addView(waveView);
        showTransCount();
    }

    private void showTransCount() {
        // An empty or missing count shows as "0".
        String count = AppUtils.isEmpty(voiceCard.trans_count) ? "0" : voiceCard.trans_count;
        openTransView.setText(String.format(getString(R.string.translation_count), count));
    }

    /** Stops the one-second time updates; the next start counts from zero. */
    static void stopProgressTimers(VoiceCardDetailActivity activity) {
        if (activity.scheduler != null) {
            activity.scheduler.cancel();
            activity.scheduler = null;
        }
        if (activity.progressTask != null) {
            activity.progressTask.cancel();
            activity.progressTask = null;
        }
        // Resetting elapsed makes the next run's time count from the start again.
        activity.elapsed = 0;
    }

    /** Makes the timer and its task; the caller schedules them. */
    static void startProgressTimer(VoiceCardDetailActivity activity) {
        // A task is created only together with a new Timer, so a call made while the Timer already
        // exists changes nothing.
        if (activity.scheduler == null) {
            activity.scheduler = new Timer();
            if (activity.progressTask == null) {
                activity.progressTask = new VoiceCardTimerTask(activity);
            }
        }
    }

    /**
     * The author and translation popups both set this, so the chat and photo actions act on the
     * card they were opened for.
     */
    final void resetCardSelection(UserVoiceCard card) {
        selectedCard = card;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detailBack:
                finish();
                break;
            case R.id.detailOpenTrans:
                if (voiceCard != null) {
                    openTranslations();
                }
                break;
            case R.id.detailTransCount:
                // Tapping the count in the popup reloads from page 1, which also refreshes the
                // total.
                loadTranslations(1);
                break;
            case R.id.detailTransSend:
                sendTranslation();
                break;
            case R.id.detailTransClose:
                AppUtils.dismissPopup(transPopup);
                break;
            case R.id.detailAvatar:
                if (voiceCard != null) {
                    openProfile();
                }
                break;
            case R.id.gotoChat:
                startChat();
                break;
            case R.id.viewPhotos:
                // all=1 together with the author's uid asks for that user's full photo list.
                requestBody = User.getCurrentUser().getFormBodyBuilder().add("all", "1").add("uid", selectedCard.uid).build();
                post("user_photo_list", new PhotoListCallback());
                break;
            case R.id.brief_close:
                AppUtils.dismissPopup(profilePopup);
                break;
            default:
                break;
        }
    }

    private void openTranslations() {
        // Built once on first open; later opens reuse the same views, adapter and listeners.
        if (transPopup == null) {
            View popupView = LayoutInflater.from(this).inflate(R.layout.popup_card_detail_translations, null, false);
            transPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            transPopup.setOutsideTouchable(true);
            transPopup.setOnDismissListener(new VoiceCardDismissListener(this));
            panelLayout = popupView.findViewById(R.id.detailTransPanel);
            ((TextView) popupView.findViewById(R.id.detailTransContent)).setText(voiceCard.content);
            transCountText = (TextView) popupView.findViewById(R.id.detailTransCount);
            transCountText.setOnClickListener(this);
            hintIcon = popupView.findViewById(R.id.detailTransHint);
            commentInput = (EditText) popupView.findViewById(R.id.detailTransInput);
            commentInput.setOnFocusChangeListener(new DetailFocusListener(this));
            popupView.findViewById(R.id.detailTransSend).setOnClickListener(this);
            popupView.findViewById(R.id.detailTransClose).setOnClickListener(this);
            translationList = (ListView) popupView.findViewById(R.id.detailTransList);
            translationAdapter = new TranslationAdapter();
            translationList.setAdapter(translationAdapter);
            translationList.setOnScrollListener(new VoiceCardDetailScrollListener(this));
            translationList.setOnItemLongClickListener(new VoiceCardLongClickListener(this));
        }
        resetCardSelection(voiceCard);
        // The popup's count label copies the one on the screen. CardTransListCallback later
        // updates both labels when page 1 brings a total.
        transCountText.setText(openTransView.getText());
        transPopup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        // Dims this activity's window to 0.8 while the popup is up.
        AppUtils.setWindowAlpha(0.8f, getWindow());
        // Each open starts again from page 1, which clears the rows from earlier opens.
        loadTranslations(1);
    }

    final void loadTranslations(int nextPage) {
        // Set before the request goes out. The callback clears it on both success and failure.
        loading = true;
        requestBody = sessionForm().add("page", String.valueOf(nextPage)).build();
        post("card_translation_list", new CardTransListCallback(nextPage));
    }

    private void sendTranslation() {
        String content = commentInput.getText().toString();
        // Only an exactly empty string is refused; a string of spaces is still sent.
        if (content.equals("")) {
            AppUtils.showSneaker(this, getString(R.string.trans_input_empty), R.color.font_blue);
            return;
        }
        // The new translation is sent with v2=1, under the same session and card fields as the
        // other calls.
        requestBody = sessionForm().add("content", content).add("v2", "1").build();
        post("card_translation_edit", new VoiceCardDetailCallback(this));
    }

    private void openProfile() {
        // The self check comes first, so tapping one's own avatar never builds or shows the popup.
        if (voiceCard.uid.equals(User.getCurrentUser().getUser_id())) {
            AppUtils.showSneaker(this, getString(R.string.cant_chat_with_self), R.color.font_blue);
            return;
        }
        if (profilePopup == null) {
            View popupView = LayoutInflater.from(this).inflate(R.layout.popup_card_profile, null, false);
            profilePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            profilePopup.setOutsideTouchable(true);
            profilePopup.setOnDismissListener(new VoiceCardDismissListener2(this));
            popupView.findViewById(R.id.gotoChat).setOnClickListener(this);
            popupView.findViewById(R.id.viewPhotos).setOnClickListener(this);
            popupView.findViewById(R.id.brief_close).setOnClickListener(this);
            // The gem action on this shared profile layout is hidden here.
            popupView.findViewById(R.id.giveGemView).setVisibility(View.GONE);
        }
        // The name and avatar are refreshed on every open, even when the popup already exists.
        View popupView = profilePopup.getContentView();
        ((TextView) popupView.findViewById(R.id.nameView)).setText(voiceCard.nickname);
        if (!AppUtils.isEmpty(voiceCard.avatar)) {
            ImageLoader.getInstance().displayImage(voiceCard.avatar, (ImageView) popupView.findViewById(R.id.avatarView));
        }
        resetCardSelection(voiceCard);
        profilePopup.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        AppUtils.setWindowAlpha(0.8f, getWindow());
    }

    private SharedPreferences cardPrefs() {
        // Each signed-in user has a separate preferences file, named after their user id.
        return getSharedPreferences(User.getCurrentUser().getUser_id() + "_card_info_save", MODE_PRIVATE);
    }

    /** Chats with the author when they are a known chat contact, else offers one of the user's albums to send them. */
    private void startChat() {
        // The cache is a comma-joined list of uids. An empty cache splits to one empty entry, so
        // it matches no real uid.
        String uids = cardPrefs().getString("card_chat_uids", "");
        if (Arrays.asList(uids.split(",")).contains(selectedCard.uid)) {
            openChat(selectedCard);
            return;
        }
        requestBody = User.getCurrentUser().getFormBodyBuilder().build();
        // On a cache miss the server list is fetched, and StringListCallback decides between chat
        // and the album screen.
        post("user_chat_start_list", new StringListCallback());
    }

    private void openChat(UserVoiceCard card) {
        Intent intent = new Intent(this, PrivateChatActivity.class);
        intent.putExtra("content", card);
        // from=3 tells PrivateChatActivity that it was opened from this screen, with the author's
        // card passed as "content".
        intent.putExtra("from", 3);
        startActivity(intent);
        AppUtils.dismissPopup(profilePopup);
    }

    /** card_detail: shows the card, or says why there is none and closes. */
    final class CardDetailCallback implements RequestCallback {
        final VoiceCardDetailActivity activity;

        CardDetailCallback(VoiceCardDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReqSuccess(Object result) {
            try {
                JSONResult<UserVoiceCard> json = new Gson().fromJson((String) result, new UserVoiceCardTypeToken(this).getType());
                // Only code 0 with a non-null card counts as found. Any other answer, or a parse
                // error, falls through to the delayed finish below.
                if (json != null && json.code == 0 && json.data != null) {
                    activity.showCard(json.data);
                    return;
                }
                // A null parse result shows the local not-found text; otherwise the server's own
                // message is shown.
                AppUtils.showSneaker(activity, json == null ? getString(R.string.card_not_found) : json.msg, R.color.font_blue);
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            // The 1.5 s delay keeps the message readable before the screen closes.
            new Handler().postDelayed(new FinishActivityRunnable2(this), 1500L);
        }

        @Override
        public void onReqFailed(Object result) {
        }
    }

    /** One page of card_translation_list. info.done_it is 0 until the user has translated the card. */
    final class CardTransListCallback implements RequestCallback {
        private final int requestedPage;

        CardTransListCallback(int requestedPage) {
            this.requestedPage = requestedPage;
        }

        @Override
        public void onReqSuccess(Object result) {
            // Cleared first, so an early return below still allows the next page request.
            loading = false;
            try {
                JSONResult<List<CardTrans>> json = new Gson().fromJson((String) result, new VoiceCardCardTransListTypeToken(this).getType());
                if (json == null || json.code != 0) {
                    return;
                }
                // Page 1 resets the list and paging, then takes done_it and the total from info.
                if (requestedPage == 1) {
                    translations.clear();
                    page = 0;
                    Map info = json.info;
                    // The numbers are parsed as floats and then truncated, so both "3" and "3.0"
                    // give 3.
                    doneIt = info != null && info.get("done_it") != null ? (int) Float.parseFloat(info.get("done_it").toString()) : 0;
                    if (info != null && info.get("total") != null) {
                        voiceCard.trans_count = String.valueOf((int) Float.parseFloat(info.get("total").toString()));
                        showTransCount();
                        transCountText.setText(openTransView.getText());
                    }
                }
                // Rows are added only once the user has translated the card; until then the list
                // stays empty and a prompt asks for the user's own translation.
                if (doneIt > 0 && json.data != null) {
                    if (json.data.size() > 0) {
                        // An empty page leaves page where it was, so the same page number is asked
                        // for again next time.
                        page = requestedPage;
                    }
                    // A full page means more may follow. For example, 20 rows sets hasMore and 7
                    // rows clears it.
                    hasMore = json.data.size() >= 20;
                    translations.addAll(json.data);
                } else {
                    hasMore = false;
                    AppUtils.showSneaker(VoiceCardDetailActivity.this, getString(R.string.trans_need_own), R.color.font_blue);
                }
                translationAdapter.notifyDataSetChanged();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(Object result) {
            loading = false;
        }
    }

    /** user_chat_start_list: the ids of the users one may chat with, kept in the card prefs. */
    final class StringListCallback implements RequestCallback {
        @Override
        public void onReqSuccess(Object result) {
            try {
                JSONResult<List<String>> json = new Gson().fromJson((String) result, new VoiceCardStringListTypeToken(this).getType());
                if (json != null && json.code == 0 && json.data != null) {
                    // Each returned id is appended to the cached comma list and saved before the
                    // author is checked.
                    String uids = cardPrefs().getString("card_chat_uids", "");
                    for (String uid : json.data) {
                        uids = AppUtils.isEmpty(uids) ? uid : uids + "," + uid;
                    }
                    cardPrefs().edit().putString("card_chat_uids", uids).apply();
                    // If the author is on the fresh list, the chat opens. In every other case,
                    // including a parse error, the album screen below opens instead.
                    if (json.data.contains(selectedCard.uid)) {
                        openChat(selectedCard);
                        return;
                    }
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(VoiceCardDetailActivity.this, CardAlbumActivity.class);
            // type 2 opens the album screen to pick one of the user's albums to send to this
            // author.
            intent.putExtra("type", 2);
            intent.putExtra("content", selectedCard);
            startActivity(intent);
            AppUtils.dismissPopup(profilePopup);
        }

        @Override
        public void onReqFailed(Object result) {
        }
    }

    /** user_photo_list: the author's photos, opened one by one. */
    final class PhotoListCallback implements RequestCallback {
        @Override
        public void onReqSuccess(Object result) {
            try {
                JSONResult json = new Gson().fromJson((String) result, new UserPhotoListTypeToken(this).getType());
                // The photo screen opens only on code 0 with data. The profile popup closes in
                // every case, including a failed request.
                if (json != null && json.code == 0 && json.data != null) {
                    Intent intent = new Intent(VoiceCardDetailActivity.this, OriginalPhotoActivity.class);
                    // The photo viewer starts at the first photo, with type 3 telling it where it
                    // was opened from.
                    intent.putExtra("type", 3);
                    intent.putParcelableArrayListExtra("content", (ArrayList) json.data);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            AppUtils.dismissPopup(profilePopup);
        }

        @Override
        public void onReqFailed(Object result) {
            AppUtils.dismissPopup(profilePopup);
        }
    }

    /** The translations; each one's author may delete it. */
    final class TranslationAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return translations.size();
        }

        @Override
        public Object getItem(int position) {
            return translations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so every field below is set on each call, including the
                // cleared edit time.
                convertView = LayoutInflater.from(VoiceCardDetailActivity.this).inflate(R.layout.item_card_translation, parent, false);
            }
            CardTrans trans = (CardTrans) translations.get(position);
            if (!AppUtils.isEmpty(trans.avatar)) {
                ImageLoader.getInstance().displayImage(trans.avatar, (ImageView) convertView.findViewById(R.id.transAvatar));
            }
            ((TextView) convertView.findViewById(R.id.transNickname)).setText(trans.nickname);
            ((TextView) convertView.findViewById(R.id.transContent)).setText(trans.content);
            TextView editTime = (TextView) convertView.findViewById(R.id.editTimeView);
            editTime.setText(AppUtils.isEmpty(trans.edit_time) ? "" : CommonUtils.formatRelativeTime(trans.edit_time, true));
            // isowner is a numeric string; values above zero show the owner tag.
            boolean owner = !AppUtils.isEmpty(trans.isowner) && Integer.parseInt(trans.isowner) > 0;
            convertView.findViewById(R.id.ownerTag).setVisibility(owner ? View.VISIBLE : View.GONE);
            TextView delete = (TextView) convertView.findViewById(R.id.deleteTrans);
            // The delete button shows only on the current user's own translations. Its listener is
            // removed otherwise, so a recycled row cannot keep a stale one.
            boolean mine = !AppUtils.isEmpty(trans.uid) && trans.uid.equals(User.getCurrentUser().getUser_id());
            delete.setVisibility(mine ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(mine ? this : null);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The delete request carries only the session fields and the card_id.
            requestBody = sessionForm().build();
            post("card_translation_delete", new RequestCallback() {
                @Override
                public void onReqSuccess(Object result) {
                    JSONResult json = JSONCommonResult.fromJsonString((String) result);
                    if (json != null && json.code == 0) {
                        AppUtils.showSneaker(VoiceCardDetailActivity.this, getString(R.string.trans_deleted), R.color.color_link);
                        // After a successful delete, the list reloads from page 1, which also
                        // refreshes the count.
                        loadTranslations(1);
                    }
                }

                @Override
                public void onReqFailed(Object result) {
                }
            });
        }
    }
}
