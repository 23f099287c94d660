/*
 * Lets the user pick one of their card albums, in a mode set by the integer "type" extra. Types 2
 * and 3 open a private chat carrying the chosen album. Every other type posts the card named by
 * "card_id" into the chosen album through card_addto_album. onCreate reads the extras, registers a
 * local broadcast receiver and builds the list, then loadAlbums fetches the albums into the albums
 * field; CardAlbumAdapter reads that field directly, so each reload only needs
 * notifyDataSetChanged. An ADD_ALBUM local broadcast makes the list reload, and leaving by the
 * back button or back key in types 1 and 4 first sends QUITE_CHOSE_ALBUM and sets RESULT_OK.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.CardAlbum;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;

/**
 * 卡片专辑选择界面
 */
public class CardAlbumActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        WytBroadcastReceiver.OnReceiveListener
{
    private ImageButton closeButton;
    private TextView titleView;
    private TextView hintView;
    private TextView tipButton;
    private ListView listView;
    private TextView addAlbumButton;

    /**
     * Mode from the "type" extra, defaulting to 0 when missing. It is read in onCreate,
     * onItemClick, onKeyDown, the back button handler and the adapter: 2 and 3 are the
     * send-to-chat modes, 1 and 4 announce quitting on exit, and 0 also carries the card's current
     * album_id.
     */
    private int type;
    /**
     * Set only for type 2; its nickname, avatar and uid are forwarded to PrivateChatActivity.
     */
    private UserVoiceCard voiceCard;
    /**
     * Set only for type 3; only its uid is forwarded to the chat.
     */
    private CardAlbum cardAlbum;
    /**
     * Set for every type except 2 and 3, and sent as card_id in the add request and its
     * broadcasts.
     */
    private String cardId;
    /**
     * Read only for type 0: the album the card is already in. When it is empty the add request
     * uses action "0", otherwise "1", and tapping that same album is refused.
     */
    private String albumId;

    private CardAlbumAdapter adapter;
    /**
     * Shared with CardAlbumAdapter and indexed by list position in onItemClick. loadAlbums
     * replaces the whole list rather than editing it in place, and only with non-null data, so it
     * stays non-null.
     */
    private List<CardAlbum> albums = new ArrayList<>();

    private User currentUser;
    private PopupWindow tipPopup;
    private TextView tipTitleView;
    private TextView tipCloseView;

    /**
     * formBody and request hold whichever request was built last by loadAlbums or onItemClick;
     * each call overwrites both.
     */
    private RequestBody formBody;
    private Request request;

    /**
     * One field reused for every outgoing Intent, including those built inside network callbacks.
     */
    private Intent intent;

    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the header back and tip buttons, the add-album button, and the close label inside
     * the tip popup, which is wired to this same listener when the popup is built.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.header_bar_tip:
                // The popup is built on the first tap and kept in tipPopup, so later taps only
                // show it again.
                if (tipPopup == null)
                {
                    View popView = getLayoutInflater().inflate(R.layout.tip_popup, null);
                    tipPopup = new PopupWindow(popView);
                    tipPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    tipPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Focusable together with outside-touchable lets a tap outside the popup or
                    // the back key dismiss it.
                    tipPopup.setOutsideTouchable(true);
                    tipPopup.setFocusable(true);
                    tipPopup.setTouchable(true);
                    tipPopup.setOnDismissListener(new CardAlbumDismissListener(CardAlbumActivity.this));

                    tipTitleView = (TextView) popView.findViewById(R.id.tip_title);
                    tipCloseView = (TextView) popView.findViewById(R.id.tip_close);
                    tipCloseView.getPaint().setFakeBoldText(true);
                    tipCloseView.setOnClickListener(this);

                    // The tip text is one spannable: a 17dp bold title in the title color, then
                    // explanation paragraphs separated by blank lines, with the two section labels
                    // in bold.
                    SpannableBuilder titleBuilder = new SpannableBuilder();
                    titleBuilder.appendWithSpans(
                            getString(R.string.tip_where_to_create_card),
                            new AbsoluteSizeSpan(AppUtils.dpToPx(this, 17.0F)),
                            new ForegroundColorSpan(ContextCompat.getColor(this, R.color.color_text_title)),
                            new StyleSpan(Typeface.BOLD)
                    );
                    titleBuilder.append("\n\n");
                    titleBuilder.append(getString(R.string.tip_create_card_explain));
                    titleBuilder.append("\n\n");
                    titleBuilder.append(getString(R.string.tip_create_card_way_text), new StyleSpan(Typeface.BOLD));
                    titleBuilder.append("\n");
                    titleBuilder.append(getString(R.string.tip_create_card_way_step_one));
                    titleBuilder.append("\n");
                    titleBuilder.append(getString(R.string.tip_create_card_way_step_two));
                    titleBuilder.append("\n");
                    titleBuilder.append(getString(R.string.tip_create_card_way_step_three));
                    titleBuilder.append("\n\n");
                    titleBuilder.append(getString(R.string.tip_mix_and_choose));
                    titleBuilder.append("\n\n");
                    titleBuilder.append(getString(R.string.tip_session_way_text), new StyleSpan(Typeface.BOLD));
                    titleBuilder.append(getString(R.string.tip_session_way_explain));
                    tipTitleView.setText(titleBuilder);
                }

                if (tipPopup != null && !tipPopup.isShowing())
                {
                    tipPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                    // Dims the activity window to 45% opacity while the tip is showing.
                    AppUtils.setWindowAlpha(0.45f, getWindow());
                }
                break;

            case R.id.tip_close:
                AppUtils.dismissPopup(tipPopup);
                break;

            case R.id.album_add:
                intent = new Intent(this, CreateAlbumActivity.class);
                startActivity(intent);
                break;

            case R.id.header_bar_back:
                // Types 1 and 4 tell local listeners the choice was abandoned and return
                // RESULT_OK. onKeyDown repeats these exact steps for the hardware back key, so the
                // two exits must be changed together.
                if (type == 1 || type == 4)
                {
                    intent = new Intent();
                    intent.setAction("com.zalnera.waiyutu.QUITE_CHOSE_ALBUM");
                    LocalBroadcastManager.getInstance(CardAlbumActivity.this).sendBroadcast(intent);
                    CardAlbumActivity.this.setResult(RESULT_OK);
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_album);

        // A missing extra gives 0, which falls to the else branch and reads both card_id and
        // album_id.
        type = getIntent().getIntExtra("type", 0);
        if (type == 2)
        {
            voiceCard = getIntent().getParcelableExtra("content");
        }
        else if (type == 3)
        {
            cardAlbum = getIntent().getParcelableExtra("content");
        }
        else
        {
            // Types 0, 1, 4 and any other value land here, since the add request needs card_id.
            cardId = getIntent().getStringExtra("card_id");
            if (type == 0)
                albumId = getIntent().getStringExtra("album_id");
        }

        // Registered here and unregistered in onDestroy. Only ADD_ALBUM passes the filter, and
        // onBroadcast answers it by reloading the list.
        receiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalnera.waiyutu.ADD_ALBUM");
        broadcastManager.registerReceiver(receiver, filter);

        closeButton = (ImageButton) findViewById(R.id.header_bar_back);
        closeButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.header_bar_title);
        titleView.setText(R.string.chose_target_album);

        hintView = (TextView) findViewById(R.id.hint_info);

        tipButton = (TextView) findViewById(R.id.header_bar_tip);
        tipButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.album_list);

        addAlbumButton = (TextView) findViewById(R.id.album_add);
        addAlbumButton.setOnClickListener(this);

        // Send-to-chat modes swap in a different hint and hide the add-album button, so no album
        // can be created from them.
        if (type == 2 || type == 3)
        {
            hintView.setText(R.string.send_to_album_hint);
            addAlbumButton.setVisibility(View.GONE);
        }

        // The adapter is attached while albums is still empty; loadAlbums fills it asynchronously
        // afterwards.
        adapter = new CardAlbumAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        currentUser = User.getCurrentUser();

        loadAlbums();
    }

    /**
     * Posts the user's id and token to card_album_list. Only a parseable response with code 0 and
     * non-null data replaces albums; a parse error or non-zero code keeps the previous list, yet
     * the adapter is refreshed either way. A request failure shows a warning sneaker instead.
     */
    private void loadAlbums()
    {
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("user_id", AppConfig2.userId);
        formBodyBuilder.add("access_token", AppConfig2.userToken);
        formBody = formBodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("card_album_list"));
        requestBuilder.post(formBody);
        request = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback()
        {
            @Override
            public void onReqSuccess(Object result)
            {
                String res = (String) result;
                try
                {
                    // Gson needs the full generic Type for JSONResult<List<CardAlbum>> because of
                    // erasure, and the token object supplies it.
                    Type jsonType = new CardAlbumListToken(this).getType();
                    Gson gson = new Gson();
                    JSONResult<List<CardAlbum>> jsonResult = gson.fromJson(res, jsonType);
                    if (jsonResult != null && jsonResult.code == 0)
                    {
                        if (jsonResult.data != null)
                            albums = jsonResult.data;
                    }
                }
                catch (JsonParseException e)
                {
                    e.printStackTrace();
                }

                // Runs even after a parse error, so the list simply redraws its current contents.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onReqFailed(Object errString)
            {
                String res = (String) errString;
                AppUtils.showSneaker(CardAlbumActivity.this, "专辑列表加载失败", R.color.color_text_warn);
            }
        });
        call.enqueue(callback);
    }

    /**
     * Reloads the list whenever a new album is announced; a null or other action does nothing.
     */
    @Override
    public void onBroadcast(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action == null)
        {
            return;
        }

        if (action.equals("com.zalnera.waiyutu.ADD_ALBUM"))
        {
            loadAlbums();
        }
    }

    /**
     * getItemId returns the position, so the id indexes albums directly. Types 2 and 3 open a chat
     * only for albums holding at least one card: card_count "3" opens PrivateChatActivity with
     * from=4, while "0" or null shows a warning. Every other type posts card_id and the album's
     * album_id to card_addto_album.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        int selectedIndex = (int) id;
        if (selectedIndex > -1)
        {
            if (type == 2 || type == 3)
            {
                if (albums.get(selectedIndex).card_count != null &&
                        Integer.parseInt(albums.get(selectedIndex).card_count) > 0)
                {
                    if (type == 2)
                    {
                        intent = new Intent(this, PrivateChatActivity.class);
                        intent.putExtra("content", albums.get(selectedIndex));
                        intent.putExtra("from", 4);
                        intent.putExtra("nickname", voiceCard.nickname);
                        intent.putExtra("avatar", voiceCard.avatar);
                        intent.putExtra("user_id", voiceCard.uid);
                    }
                    else if (type == 3)
                    {
                        // Type 3 only has the album owner's uid, so nickname and avatar go out as
                        // empty strings.
                        intent = new Intent(this, PrivateChatActivity.class);
                        intent.putExtra("content", albums.get(selectedIndex));
                        intent.putExtra("from", 4);
                        intent.putExtra("user_id", cardAlbum.uid);
                        intent.putExtra("nickname", "");
                        intent.putExtra("avatar", "");
                    }
                    else
                    {
                        return;
                    }

                    startActivity(intent);
                    return;
                }

                AppUtils.showSneaker(this, "该专辑下没有发布的语音卡片", R.color.color_text_warn);
                return;
            }

            // For example, in type 0 with albumId "12", tapping album "12" shows the
            // already-in-album notice and sends no request.
            if (!AppUtils.isEmpty(albumId) && albumId.equals(albums.get(selectedIndex).album_id))
            {
                AppUtils.showSneaker(this, getString(R.string.card_already_in_this), R.color.color_text_warn);
                return;
            }

            // Tells the server whether the card already had an album: "0" when albumId is empty,
            // "1" otherwise.
            String action = AppUtils.isEmpty(albumId) ? "0" : "1";

            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            formBodyBuilder.add("user_id", AppConfig2.userId);
            formBodyBuilder.add("access_token", AppConfig2.userToken);
            formBodyBuilder.add("card_id", cardId);
            formBodyBuilder.add("album_id", albums.get(selectedIndex).album_id);
            formBodyBuilder.add("action", action);
            formBody = formBodyBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.post(formBody);
            requestBuilder.url(ApiUrls.apiUrl("card_addto_album"));
            request = requestBuilder.build();

            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback()
            {
                @Override
                public void onReqSuccess(Object result)
                {
                    String res = (String) result;
                    try
                    {
                        // The response data is parsed as a string map, and only its "result" entry
                        // is read.
                        Type jsonType = new AlbumStatusMapToken(this).getType();
                        Gson gson = new Gson();
                        JSONResult<Map<String, String>> jsonResult = gson.fromJson(res, jsonType);
                        if (jsonResult != null && jsonResult.code == 0)
                        {
                            if (jsonResult.data != null)
                            {
                                Map<String, String> dataMap = jsonResult.data;
                                if (dataMap.get("result") != null)
                                {
                                    // A positive result counts as success and lowers the local
                                    // draft count by one, never below zero.
                                    if (Integer.parseInt(dataMap.get("result").toString()) > 0)
                                    {
                                        // 语音卡片草稿数见减
                                        if (CardAlbumActivity.this.currentUser.getDrafts() > 0)
                                        {
                                            CardAlbumActivity.this.currentUser
                                                    .setDrafts(CardAlbumActivity.this.currentUser.getDrafts() - 1);
                                        }

                                        AppUtils.showSneaker(CardAlbumActivity.this, getString(R.string.add_card_to_album_success),
                                                R.color.color_text_normal);
                                    }
                                    else if (CardAlbumActivity.this.type == 5)
                                    {
                                        // For type 5, a non-positive result shows a notice
                                        // limiting wall posts to one card per minute instead of
                                        // the generic failure text.
                                        AppUtils.showSneaker(CardAlbumActivity.this, "每隔1分钟可贴一张卡片到语音墙", R.color.color_text_normal);
                                    }
                                    else
                                    {
                                        AppUtils.showSneaker(CardAlbumActivity.this, getString(R.string.add_card_to_album_failed),
                                                R.color.color_text_normal);
                                    }

                                    // ADDTO_ALBUM is broadcast whenever a result entry is present,
                                    // positive or not, carrying the card id and the chosen album's
                                    // title and id.
                                    intent = new Intent();
                                    intent.setAction("com.zalnera.waiyutu.ADDTO_ALBUM");
                                    intent.putExtra("card_id", cardId);
                                    intent.putExtra("title", CardAlbumActivity.this.albums.get(selectedIndex).title);
                                    intent.putExtra("album_id", CardAlbumActivity.this.albums.get(selectedIndex).album_id);
                                    LocalBroadcastManager.getInstance(CardAlbumActivity.this).sendBroadcast(intent);
                                }

                                // 延迟后自动退出
                                Handler quiteHandler = new Handler();
                                // Posted whenever data is present, but the runnable checks type
                                // itself, so only types 1 and 4 close after the 1500 ms delay and
                                // other types stay open.
                                Runnable quiteRunnable = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (type == 1 || type == 4)
                                            CardAlbumActivity.this.finish();
                                    }
                                };
                                quiteHandler.postDelayed(quiteRunnable, 1500);
                            }
                            else
                            {
                                // Code 0 with null data takes this path: REMOVETO_ALBUM is
                                // broadcast with the same card and album fields and the screen
                                // closes at once.
                                intent = new Intent();
                                intent.setAction("com.zalnera.waiyutu.REMOVETO_ALBUM");
                                intent.putExtra("card_id", cardId);
                                intent.putExtra("album_id", CardAlbumActivity.this.albums.get(selectedIndex).album_id);
                                intent.putExtra("title", CardAlbumActivity.this.albums.get(selectedIndex).title);
                                LocalBroadcastManager.getInstance(CardAlbumActivity.this).sendBroadcast(intent);
                                CardAlbumActivity.this.finish();
                            }
                        }

                    }
                    catch (JsonParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onReqFailed(Object errString)
                {
                    String res = (String) errString;
                    AppUtils.showSneaker(CardAlbumActivity.this, getString(R.string.add_card_to_album_failed),
                            R.color.color_text_warn);
                }
            });
            call.enqueue(callback);
        }
    }

    /**
     * Consumes the back key so that types 1 and 4 send the quit broadcast and RESULT_OK before
     * finishing; every other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (type == 1 || type == 4)
            {
                intent = new Intent();
                intent.setAction("com.zalnera.waiyutu.QUITE_CHOSE_ALBUM");
                LocalBroadcastManager.getInstance(CardAlbumActivity.this).sendBroadcast(intent);
                CardAlbumActivity.this.setResult(RESULT_OK);
            }
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate, so the local manager keeps no receiver tied to
        // a destroyed activity.
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Holds no list of its own and reads the outer albums and type fields, so replacing albums and
     * calling notifyDataSetChanged is enough to redraw.
     */
    private class CardAlbumAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;

        /**
         * Scratch reference to the album being bound; it only has meaning during a getView call.
         */
        private CardAlbum currentAlbum;

        public CardAlbumAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return albums == null ? 0 : albums.size();
        }

        @Override
        public Object getItem(int position)
        {
            return albums == null ? null : albums.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, which onItemClick relies on to index albums.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.album_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            currentAlbum = albums.get(position);
            holder.titleView.setText(currentAlbum.title);
            holder.titleView.getPaint().setFakeBoldText(true);
            holder.countView.setText(currentAlbum.card_count + "语音");

            holder.statusView.getPaint().setFakeBoldText(true);

            int colorId;
            // In send-to-chat modes the status text is grayed for albums with no cards, matching
            // the rule onItemClick uses to refuse them.
            if (type == 2 || type == 3)
            {
                if (currentAlbum.card_count != null && Integer.parseInt(currentAlbum.card_count) > 0)
                {
                    colorId = R.color.color_text_normal;
                }
                else
                {
                    colorId = R.color.color_text_gray;
                }
            }
            else
            {
                colorId = R.color.color_text_normal;
            }

            holder.statusView.setTextColor(ContextCompat.getColor(context, colorId));

            // The cover URL is kept as the image view's tag, so a recycled row already showing the
            // same cover skips the image load, while a new row or a different URL triggers
            // displayImage.
            if (holder.cover.getTag() == null || !holder.cover.getTag().equals(currentAlbum.cover))
            {
                ImageLoader.getInstance().displayImage(currentAlbum.cover, holder.cover);
                holder.cover.setTag(currentAlbum.cover);
            }

            return convertView;
        }

        /**
         * Caches the four row views, looked up once for each inflated row.
         */
        private class ViewHolder
        {
            private RoundedImageView cover;
            private TextView titleView;
            private TextView countView;
            private TextView statusView;

            public ViewHolder(View itemView)
            {
                cover = (RoundedImageView) itemView.findViewById(R.id.album_list_item_cover);
                titleView = (TextView) itemView.findViewById(R.id.album_list_item_title);
                countView = (TextView) itemView.findViewById(R.id.album_list_item_count);
                statusView = (TextView) itemView.findViewById(R.id.album_list_item_status);
            }
        }
    }
}
