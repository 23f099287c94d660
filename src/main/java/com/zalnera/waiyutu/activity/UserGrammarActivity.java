/*
 * Shows the signed-in user's grammar entries in a pull-to-refresh list, and lets one entry be
 * added to or removed from favorites from a popup. loadGrammarPage posts the page number to the
 * grammar-list endpoint. Its callback fills the shared grammars list, records loadedPage and
 * hasMore, resizes the footer through updateFooter and has GrammarAdapter redraw. onCreate
 * requests page 1 and then attaches the scroll and item-click listeners, which are given this
 * activity. initPopup creates the popup views and sends their cancel and favorite clicks back to
 * onClick, so it must run before those views are used.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.UserGrammar;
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
import java.util.Collection;
import java.util.List;

public class UserGrammarActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton backButton;
    private Button actionButton;
    private TextView titleView;

    private PullToRefreshListView pullToRefreshListView;
    private ListView listView;
    private LinearLayout footerView;

    private GrammarAdapter adapter;
    PopupWindow popupWindow;
    private TextView popupTitleView;
    TextView popupContentView;
    TextView popupLabelView;
    private TextView popupCancelView;
    RelativeLayout favoriteLayout;
    ImageView favoriteIcon;
    TextView favoriteText;

    UserGrammar currentGrammar;

    String sentenceId;

    /**
     * Last page that returned at least one item. It is reset to 0 whenever page 1 is requested, so
     * 0 means no page has been loaded yet.
     */
    int loadedPage = 0;
    /**
     * Page of the most recent request; the success callback copies it into loadedPage.
     */
    private int currentPage = 1;
    /**
     * True when the last successful page held 20 or more items, the page size this code assumes.
     * It also decides whether the footer is shown.
     */
    boolean hasMore = false;
    /**
     * Backing list for GrammarAdapter. It is cleared only when a page-1 response succeeds, so the
     * old rows stay visible while a refresh is in flight.
     */
    List<UserGrammar> grammars = new ArrayList<>();
    boolean favoritePending = false;

    /**
     * 是否正在加载中的标志
     */
    boolean loading;

    private Request request;
    private RequestBody requestBody;

    /**
     * Binds each entry of grammars to a row. It reads the activity's list directly, so a
     * notifyDataSetChanged call is enough after the list changes.
     */
    private class GrammarAdapter extends BaseAdapter {

        private Context context = UserGrammarActivity.this;
        private UserGrammar currentItem;
        private SpannableBuilder spannable;

        @Override
        public int getCount() {
            return null == grammars ? 0 : grammars.size();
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
            GrammarViewHolder viewHolder;
            // A row and its holder are inflated only when no recycled view is offered. A recycled
            // row reuses the holder kept in its tag, which avoids repeating the findViewById
            // lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_grammar_item, parent, false);
                viewHolder = new GrammarViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GrammarViewHolder) convertView.getTag();
            }
            currentItem = grammars.get(position);
            viewHolder.titleView.setText(currentItem.grammar_title);
            viewHolder.contentView.setText(currentItem.content);
            // Builds "course | lesson" on one line. Only the separator is coloured text_dark_gray;
            // the two names keep the TextView's own colour.
            spannable = new SpannableBuilder();
            spannable.append(currentItem.course_name);
            spannable.append(" | ",
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_dark_gray)));
            spannable.append(currentItem.lesson_title);
            viewHolder.courseView.setText(spannable);
            return convertView;
        }

        /**
         * Caches the three text views of a row, and draws the title in fake bold through its
         * Paint.
         */
        protected class GrammarViewHolder {
            private TextView titleView;
            private TextView contentView;
            private TextView courseView;

            public GrammarViewHolder(View view) {
                titleView = (TextView) view.findViewById(R.id.grammar_title_view);
                titleView.getPaint().setFakeBoldText(true);
                contentView = (TextView) view.findViewById(R.id.content_view);
                courseView = (TextView) view.findViewById(R.id.course_view);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_grammar);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(R.string.my_grammars);

        actionButton = (Button) findViewById(R.id.action_button);
        actionButton.setVisibility(View.GONE);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_list_view);
        listView = (ListView) pullToRefreshListView.getRefreshableView();
        footerView = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.layout_listview_footer, listView, false);

        adapter = new GrammarAdapter();
        // The footer is added before setAdapter, so ListView wraps the adapter with footer
        // support, which older Android versions require.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        loadGrammarPage(1);

        listView.setOnScrollListener(new UserGrammarScrollListener(this));

        listView.setOnItemClickListener(new UserGrammarItemClickListener(this));
    }

    /**
     * Requests one page. Page 1 replaces the list on success, and later pages append to it.
     * Nothing is sent while userId is empty.
     */
    final void loadGrammarPage(final int pageNumber) {
        // loading is set before the request and cleared by either callback, so callers can tell
        // whether a page is in flight.
        loading = true;
        currentPage = pageNumber;
        // Requesting page 1 drops loadedPage to 0 at once, so a refresh starts from an empty count
        // before any response arrives.
        if (currentPage == 1) {
            loadedPage = 0;
        }
        if (!AppUtils.isEmpty(AppConfig2.userId)) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("user_id", AppConfig2.userId);
            formBuilder.add("access_token", AppConfig2.userToken);
            formBuilder.add("page", currentPage + "");
            requestBody = formBuilder.build();
            request = new Request.Builder()
                    .url(ApiUrls.apiUrl("user_grammar_list"))
                    .post(requestBody)
                    .build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqSuccess(Object data) {
                    String jsonString = (String) data;
                    if (!AppUtils.isEmpty(jsonString)) {
                        // loading is cleared here only when the body is non-empty. An empty body
                        // returns without touching the list or the footer.
                        loading = false;
                        try {
                            // Gson needs a full generic Type, taken from the token object, to
                            // build result.data as the list that is cast to Collection and List
                            // below.
                            Type type = new UserGrammarListTypeToken(this).getType();
                            JSONResult result = new Gson().fromJson(jsonString, type);
                            if (result != null) {
                                // Only code 0 changes the list. Any other code leaves grammars,
                                // loadedPage and hasMore as they were, but the footer and rows are
                                // still refreshed below.
                                if (result.code == 0) {
                                    if (pageNumber == 1) {
                                        grammars.clear();
                                    }
                                    if (result.data != null) {
                                        grammars.addAll((Collection) result.data);
                                        // An empty page leaves loadedPage unchanged, so it keeps
                                        // pointing at the last page that had data.
                                        if (((List) result.data).size() > 0) {
                                            loadedPage = currentPage;
                                        }
                                        // A full page means more may follow. For example, 20 items
                                        // gives true, 7 gives false, and an empty page gives
                                        // false.
                                        hasMore = ((List) result.data).size() >= 20;
                                    } else {
                                        hasMore = false;
                                    }
                                }
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                        // This runs even after a JSON parse error, so the footer and rows show
                        // whatever state the earlier steps left.
                        updateFooter(UserGrammarActivity.this, hasMore);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onReqFailed(Object data) {
                    String jsonString = (String) data;
                    // A failed request only clears loading; the list and the footer stay as they
                    // were.
                    loading = false;
                }
            });
            call.enqueue(callback);
        }
    }

    /**
     * Takes the activity as a parameter because it is static. It builds a popup at full width and
     * at two thirds of the screen height less 30 dp, focusable and closed by touches outside it.
     * It then stores each popup view in the activity's fields. Example: a screenHeight of 1920,
     * with 30 dp equal to 90 px, gives 1280 - 90 = 1190.
     */
    static void initPopup(final UserGrammarActivity activity) {
        View popupView = activity.getLayoutInflater().inflate(R.layout.layout_popup_grammar_view, null);

        activity.popupWindow = new PopupWindow(popupView);
        activity.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        activity.popupWindow.setHeight(WytApplication.screenHeight * 2 / 3 - AppUtils.dpToPx(activity, 30));
        activity.popupWindow.setFocusable(true);
        activity.popupWindow.setOutsideTouchable(true);

        activity.popupTitleView = (TextView) popupView.findViewById(R.id.popup_title_view);
        activity.popupContentView = (TextView) popupView.findViewById(R.id.popup_content_view);
        activity.popupLabelView = (TextView) popupView.findViewById(R.id.popup_label_view);
        activity.popupCancelView = (TextView) popupView.findViewById(R.id.popup_cancel_view);

        activity.popupTitleView.getPaint().setFakeBoldText(true);
        activity.popupContentView.getPaint().setFakeBoldText(true);

        // Cancel and favorite clicks go to the activity's onClick, which tells them apart by view
        // id.
        activity.popupCancelView.setOnClickListener(activity);

        activity.popupWindow.setOnDismissListener(new UserGrammarDismissListener(activity));

        activity.favoriteLayout = (RelativeLayout) popupView.findViewById(R.id.favorite_layout);
        activity.favoriteIcon = (ImageView) popupView.findViewById(R.id.favorite_icon);
        activity.favoriteText = (TextView) popupView.findViewById(R.id.favorite_text);

        activity.favoriteLayout.setOnClickListener(activity);
    }

    /**
     * While more pages may exist, the footer is shown at 55 dp. Otherwise it is hidden and its
     * height is shrunk to 1 dp. The height is changed on the footer's existing LayoutParams
     * object.
     */
    static void updateFooter(final UserGrammarActivity activity, boolean hasMore) {
        ViewGroup.LayoutParams lp = activity.footerView.getLayoutParams();
        if (hasMore) {
            lp.height = AppUtils.dpToPx(activity, 55);
            activity.footerView.setVisibility(View.VISIBLE);
        } else {
            activity.footerView.setVisibility(View.GONE);
            lp.height = AppUtils.dpToPx(activity, 1);
        }
    }

    /**
     * Redraws the rows from grammars; the canvas is not used.
     */
    final void draw(Canvas canvas) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // Reports RESULT_OK to the caller before closing.
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.popup_cancel_view:
                AppUtils.dismissPopup(popupWindow);
                break;

            case R.id.favorite_layout:

                // The favorite layout's tag holds the current state. A tag of 0 means not a
                // favorite, so the request asks to add it (flag 1); any other value asks to remove
                // it (flag 0).
                favoritePending = true;
                final int flag = (int) v.getTag() == 0 ? 1 : 0;
                if (!AppUtils.isEmpty(AppConfig2.userId)) {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("user_id", AppConfig2.userId);
                    formBuilder.add("access_token", AppConfig2.userToken);
                    // sentenceId identifies the entry to add or remove, and is read at the moment
                    // of the click.
                    formBuilder.add("sentence_id", sentenceId);
                    formBuilder.add("flag", String.valueOf(flag));
                    requestBody = formBuilder.build();
                    request = new Request.Builder().url(ApiUrls.apiUrl("grammar_addto_favorites")).post(requestBody).build();
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                        @Override
                        public void onReqSuccess(Object data) {
                            String jsonString = (String) data;
                            if (!AppUtils.isEmpty(jsonString)) {
                                JSONResult result = JSONCommonResult.fromJsonString(jsonString);
                                if (result != null) {
                                    if (result.code == 0) {
                                        // On success the icon, label and colour switch to the new
                                        // state. The tag is updated as well, so the next click
                                        // sends the opposite flag.
                                        if (flag > 0) {// 添加收藏成功
                                            favoriteIcon.setImageResource(R.drawable.ic_favorite_checked);
                                            favoriteText.setText(R.string.have_added_to_favorites);
                                            favoriteText.setTextColor(ContextCompat.getColor(UserGrammarActivity.this, R.color.blue_button));
                                        } else {
                                            favoriteIcon.setImageResource(R.drawable.ic_favorite_unchecked);
                                            favoriteText.setText(R.string.add_to_favorites);
                                            favoriteText.setTextColor(ContextCompat.getColor(UserGrammarActivity.this, R.color.gray));
                                        }
                                        favoriteLayout.setTag(flag);
                                        User user = User.getCurrentUser();
                                        int count = user.getGp_count();
                                        // Keeps the user's stored count in step: adding increments
                                        // it and removing decrements it. A count already at 0 is
                                        // left unchanged rather than going negative.
                                        if (flag == 1) {
                                            count++;
                                        } else {
                                            if (count <= 0) {
                                                return;
                                            }
                                            count--;
                                        }
                                        user.setGp_count(count);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onReqFailed(Object data) {
                            // A failed favorite request leaves the popup showing its previous
                            // state.
                            String jsonString = (String) data;
                        }
                    });
                    call.enqueue(callback);
                }

                break;

            default:
                break;
        }
    }
}
