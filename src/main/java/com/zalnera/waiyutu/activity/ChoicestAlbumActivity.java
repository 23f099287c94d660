/*
 * Shows a paged list of voice cards fetched from the card_list endpoint, in one of two modes
 * picked by the int extra "type". In mode 5 it lists a theme's cards and the header's right button
 * opens an about popup. In mode 6, the default, it shows a fixed title and hides that button.
 * onCreate wires the header, the list, a footer spinner and a scroll listener, then calls
 * loadCards with an empty min_time for the first page. Each loadCards posts a form request; on a
 * successful response it appends the cards to items, records the paging cursor in lastTime and
 * updates hasMore, which drives the footer's visibility.
 */
package com.zalnera.waiyutu.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.adapter.CardAdapter;
import com.zalnera.waiyutu.model.CardTheme;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.UserVoiceCard;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import text.span.builder.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChoicestAlbumActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton backButton;
    private Button rightButton;
    private TextView titleView, popupTitle, popupConfirm;
    private LinearLayout footerView;
    private PopupWindow popupWindow;
    /**
     * Set only when type is 5, from the "content" parcelable extra; the title and loadCards read
     * it only in that mode.
     */
    private CardTheme cardTheme;
    /**
     * Mode flag read once in onCreate; it selects the header setup, the form fields sent and the
     * card field used as the paging cursor.
     */
    private int type;
    /**
     * Package-private, like the fields below and loadCards, so other classes in this package, such
     * as the scroll listener handed this activity, can reach them.
     */
    ListView listView;
    /**
     * Backing list shared with the adapter; loadCards clears it for a first page and appends to it
     * otherwise, then notifies the adapter.
     */
    List<UserVoiceCard> items = new ArrayList<>();
    /**
     * Set at the start of every loadCards and cleared when onReqSuccess runs.
     */
    boolean loading;
    /**
     * Paging cursor taken from the last card of the most recent non-empty page; stays empty until
     * such a page arrives.
     */
    String lastTime = "";
    /**
     * True after a successful response holding at least one card and false after an empty one;
     * unchanged after a non-zero code or a parse error.
     */
    boolean hasMore = false;
    CardAdapter adapter;
    private RequestBody formBody;
    private Request request;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style_album);
        // A missing extra falls back to 6, so cardTheme is only read when the caller passes 5
        // explicitly.
        type = getIntent().getIntExtra("type", 6);
        if (type == 5) {
        cardTheme = getIntent().getParcelableExtra("content");
        }
        backButton = (ImageButton) findViewById(R.id.header_back_button);
        backButton.setOnClickListener(this);
        rightButton = (Button) findViewById(R.id.header_right_button);
        titleView = (TextView) findViewById(R.id.header_title);
        if (type == 5) {
            titleView.setText(cardTheme.theme_name);
            rightButton.setText(R.string.style_album_about);
            rightButton.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
            // The cast requires the right button's parent to be a RelativeLayout; the button is
            // then widened to 80 dp.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
            params.width = AppUtils.dpToPx(this, 80);
            rightButton.setLayoutParams(params);
            rightButton.setTextSize(16);
            rightButton.setOnClickListener(this);
        } else if (type == 6) {
            rightButton.setVisibility(View.GONE);
            rightButton.setOnClickListener(null);
            titleView.setText(R.string.choicest_title);
        }
        listView = (ListView) findViewById(R.id.list_view);
        // Inflated with the list as parent but not attached, so its layout params suit the
        // ListView; it serves as the loading footer.
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.loading_small, listView, false);
        adapter = new CardAdapter(this, items, 0, 1, getSupportFragmentManager());
        // The footer is added before setAdapter, which older ListView versions require for a
        // footer to appear.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        // An empty min_time asks for the first page and makes the success handler clear items
        // before adding.
        loadCards("");
        listView.setOnScrollListener(new ChoicestAlbumScrollListener(this));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorWhite));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back_button:
                finish();
                break;
            case R.id.header_right_button:
                // Built lazily on the first tap and kept in the field, so later taps only show it
                // again.
                if (popupWindow == null) {
                    View layout = getLayoutInflater().inflate(R.layout.popup_choicest, null);
                    popupWindow = new PopupWindow(layout);
                    popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Outside-touchable plus focusable lets a tap outside or the back key dismiss
                    // the popup, which then runs the dismiss listener.
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setOnDismissListener(new ChoicestDismissListener(this));
                    popupTitle = (TextView) layout.findViewById(R.id.choicest_title);
                    popupConfirm = (TextView) layout.findViewById(R.id.choicest_confirm);
                    popupConfirm.getPaint().setFakeBoldText(true);
                    popupConfirm.setOnClickListener(this);
                    // Builds one styled text: a 17 dp black bold heading, then paragraphs
                    // separated by blank lines with two bold lead-ins; popup_5 follows popup_4
                    // with no break.
                    SpannableBuilder builder = new SpannableBuilder();
                    builder.appendWithSpans(getString(R.string.style_album_popup_title), new AbsoluteSizeSpan(AppUtils.dpToPx(this, 17)), new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorBlack)), new StyleSpan(Typeface.BOLD));
                    builder.appendText("\n\n");
                    builder.appendText(getString(R.string.style_album_popup_1));
                    builder.appendText("\n\n");
                    builder.appendWithSpan(getString(R.string.style_album_popup_2), new StyleSpan(Typeface.BOLD));
                    builder.appendText("\n");
                    builder.appendText(getString(R.string.style_album_popup_2_1));
                    builder.appendText("\n");
                    builder.appendText(getString(R.string.style_album_popup_2_2));
                    builder.appendText("\n");
                    builder.appendText(getString(R.string.style_album_popup_2_3));
                    builder.appendText("\n\n");
                    builder.appendText(getString(R.string.style_album_popup_3));
                    builder.appendText("\n\n");
                    builder.appendWithSpan(getString(R.string.style_album_popup_4), new StyleSpan(Typeface.BOLD));
                    builder.appendText(getString(R.string.style_album_popup_5));
                    popupTitle.setText(builder);
                }
                // The isShowing check keeps a second tap from showing it twice; the activity
                // window is dimmed to 0.45 alpha while it shows.
                if (popupWindow != null && !popupWindow.isShowing()) {
                    popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                    AppUtils.setWindowAlpha(0.45f, getWindow());
                }
                break;
            case R.id.choicest_confirm:
                // Tapping the popup's confirm text closes it.
                AppUtils.dismissPopup(popupWindow);
                break;
        }
    }

    /**
     * min_time is the paging cursor: empty for the first page, otherwise the cursor from an
     * earlier page. Type 5 also sends the theme id, and both modes send the user credentials and
     * the type. The request body and the request are kept in fields and rebuilt on every call.
     */
    final void loadCards(String min_time) {
        loading = true;
        if (type == 5) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", AppConfig2.userId);
            builder.add("access_token", AppConfig2.userToken);
            builder.add("theme_id", cardTheme.theme_id);
            builder.add("min_time", min_time);
            builder.add("type", String.valueOf(type));
            formBody = builder.build();
        } else if (type == 6) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", AppConfig2.userId);
            builder.add("access_token", AppConfig2.userToken);
            builder.add("min_time", min_time);
            builder.add("type", String.valueOf(type));
            formBody = builder.build();
        }
        Request.Builder builder = new Request.Builder();
        builder.url(ApiUrls.apiUrl("card_list"));
        builder.post(formBody);
        request = builder.build();
        final Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String response = (String) result;
                loading = false;
                if (!AppUtils.isEmpty(response)) {
                    try {
                        // This local named type hides the int field, which is why the mode checks
                        // below go through ChoicestAlbumActivity.this.type.
                        Type type = new TypeToken<JSONResult<List<UserVoiceCard>>>() {
                        }.getType();
                        JSONResult<List<UserVoiceCard>> r = new Gson().fromJson(response, type);
                        if (r != null && r.code == 0) {
                            // A first-page response replaces the list instead of appending to it.
                            if (AppUtils.isEmpty(min_time)) {
                                items.clear();
                            }
                            boolean hasMore = false;
                            if (r.data != null && r.data.size() > 0) {
                                items.addAll(r.data);
                                hasMore = true;
                                // The cursor comes from the last card. In mode 5, a card whose
                                // status is "waiting" gives edit_time and any other status gives
                                // post_time; in mode 6, like_time is used. For example, a page
                                // ending in a waiting card sets lastTime to that card's edit_time.
                                if(r.data.size() - 1 > -1 && (ChoicestAlbumActivity.this.type == 5)) {
                                    lastTime = r.data.get(r.data.size() - 1).status.equals("waiting")? r.data.get(r.data.size() - 1).edit_time : r.data.get(r.data.size() - 1).post_time;
                                } else if(r.data.size() - 1 > -1 && (ChoicestAlbumActivity.this.type == 6)) {
                                    lastTime = r.data.get(r.data.size() - 1).like_time;
                                }
                            }
                            // The block-local hasMore shadows the field, so the result is copied
                            // to the field here.
                            ChoicestAlbumActivity.this.hasMore = hasMore;
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                    // Outside that block hasMore means the field again, so after a non-zero code
                    // or a parse error the footer keeps its earlier state; this and the notify run
                    // for any non-empty response.
                    AppUtils.setLayoutVisible(hasMore, footerView, ChoicestAlbumActivity.this);
                    adapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onReqFailed(Object errorString) {
                // A failed request leaves the list and the cursor as they were.
                String error = (String) errorString;
            }
        };
        call.enqueue(new CallbackWrapper<>(callback));
    }
}
