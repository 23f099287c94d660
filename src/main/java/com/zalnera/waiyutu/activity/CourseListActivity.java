/*
 * Shows two switchable course views: a category list where each row scrolls its courses sideways,
 * and a vertical list of the courses the user has joined. onCreate wires the tabs, adapters and
 * footer, then calls loadCourses. That method posts one form request for the joined-course list
 * and another for the category list, filtered by the chosen language. Each reply replaces
 * courseDetailsList or categories and refreshes the matching adapter. Tapping a course from either
 * list first merges it with its local database row in syncCourseDetails, then opens
 * CourseDetailActivity with the course attached.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.AppConfig;
import com.zalnera.waiyutu.model.Course;
import com.zalnera.waiyutu.model.CourseDetails;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.Languages;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.ui.CourseItemDecoration;
import com.zalnera.waiyutu.ui.TabEntity;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import text.span.builder.SpannableBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseListActivity extends AppCompatActivity implements
        View.OnClickListener, OnTabSelectListener, AdapterView.OnItemClickListener {

    private ImageButton backButton;
    private CommonTabLayout languageTabLayout;
    private PullToRefreshListView detailsListView;
    private LinearLayout footerView;
    private TextView openUrlView;

    private LanguageAdapter languageAdapter;
    private CourseDetailsAdapter detailsAdapter;

    /**
     * Filled in onCreate from string resources; index 0 is the category tab and index 1 the
     * details tab, matching the positions handled by updateListVisibility.
     */
    private String[] tabTitles = new String[2];
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    /**
     * Current tab position; it starts at 0, so the category list is what shows on open.
     */
    private int selectedTab = 0;

    /**
     * Category rows for CourseCategoryAdapter. It is replaced as a whole when a course_list reply
     * has code 0 and non-null data; on any other reply it keeps its previous contents.
     */
    private List<Course> categories = new ArrayList<>();
    /**
     * Joined courses for CourseDetailsAdapter. It is replaced only by a successful
     * course_uploaded_list reply, and onItemClick reads it by row id.
     */
    private List<CourseDetails> courseDetailsList = new ArrayList<>();
    /**
     * Rows returned by the last local lookup in syncCourseDetails; only the first row is ever
     * read.
     */
    private List<Map<String, Object>> dbRows = new ArrayList<>();
    private CourseDetails selectedCourse;
    private Intent courseIntent;

    PullToRefreshListView categoryListView;
    CourseCategoryAdapter courseAdapter;

    private LinearLayout languageLayout;
    private RecyclerView languageRecyclerView;
    /**
     * Language sent as the "lang" form field of the category request and compared against each
     * language's lang_id to highlight the selected chip; it starts at "1" and changes when a
     * language chip is tapped.
     */
    private String langId = "1";

    private StudyDatabaseHelper localDbHelper;
    /**
     * Rebuilt in syncCourseDetails, first as the lookup filter and then as the full set of column
     * values written back.
     */
    private Map<String, Object> queryParams;

    /**
     * Shared by both branches of loadCourses; each branch builds and enqueues its own call before
     * the next branch overwrites these fields.
     */
    private RequestBody requestBody;
    private Request request;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courses);

        tabTitles[0] = getString(R.string.courses_list);
        tabTitles[1] = getString(R.string.courses_details);

        backButton = (ImageButton) findViewById(R.id.backButton);
        categoryListView = (PullToRefreshListView) findViewById(R.id.courses_list);

        backButton.setOnClickListener(this);

        /* Tab Layout */
        languageTabLayout = (CommonTabLayout) findViewById(R.id.courses_tab);

        for (int i = 0; i < tabTitles.length; i++) {
            tabEntities.add(new TabEntity(tabTitles[i], 0, 0));
        }
        // Both tab entities must be added before setTabData, because the layout builds its tabs
        // from the list it is given.
        languageTabLayout.setTabData(tabEntities);
        languageTabLayout.setOnTabSelectListener(this);
        languageTabLayout.setCurrentTab(selectedTab);
        /* Details ListView */
        detailsListView = (PullToRefreshListView) findViewById(R.id.courses_details_list);

        // The footer goes onto the inner ListView, not the pull-to-refresh wrapper, so it scrolls
        // as the last row of the details list.
        ListView list = detailsListView.getRefreshableView();
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.footer_courses, list, false);
        openUrlView = (TextView) footerView.findViewById(R.id.courses_open_url);
        openUrlView.setOnClickListener(this);

        languageLayout = (LinearLayout) findViewById(R.id.courses_language);
        languageRecyclerView = (RecyclerView) findViewById(R.id.courses_langs);
        languageAdapter = new LanguageAdapter(this);
        languageRecyclerView.setAdapter(languageAdapter);
        // Horizontal layout so the language chips sit in one scrollable row.
        languageRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        /* List visibility */
        updateListVisibility(selectedTab);

        detailsAdapter = new CourseDetailsAdapter(this);

        // The footer is added before setAdapter, which is the order ListView needs for footers on
        // older platform versions.
        list.addFooterView(footerView);
        list.setFooterDividersEnabled(false);
        detailsListView.setAdapter(detailsAdapter);
        detailsListView.setOnItemClickListener(this);

        categoryListView.setOnRefreshListener(new CourseListRefreshListener(this));
        courseAdapter = new CourseCategoryAdapter(this);
        categoryListView.setAdapter(courseAdapter);
        // Passing 1 for both arguments requests the joined-course list and the category list
        // together.
        loadCourses(1, 1);
        categoryListView.setOnRefreshListener(new CourseListLoadMoreListener(this));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                finish();
                break;
            case R.id.courses_open_url:
                // The link comes from the courses_url string resource.
                Uri uri = Uri.parse(getString(R.string.courses_url));
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity returns null when no app can open the link; without this check
                // startActivity would throw, so a toast is shown instead.
                if (urlIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(urlIntent);
                } else {
                    AppUtils.showToast(this, getString(R.string.browser_not_detection), Toast.LENGTH_SHORT);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabSelect(int position) {
        // The position is stored so that onCreate's initial call and later tab changes share the
        // same field.
        selectedTab = position;
        updateListVisibility(position);
    }

    @Override
    public void onTabReselect(int position) {

    }

    /**
     * Position 1 shows the joined-course list and reloads both lists. Position 0 shows the
     * category list and never reloads. INVISIBLE keeps the hidden list's space in the layout,
     * while GONE on the language bar drops it.
     */
    private void updateListVisibility(int position) {
        switch (position) {
            case 1:
                detailsListView.setVisibility(View.VISIBLE);
                categoryListView.setVisibility(View.INVISIBLE);
                languageLayout.setVisibility(View.GONE);
                loadCourses(1, 1);
                break;
            case 0:
                detailsListView.setVisibility(View.INVISIBLE);
                categoryListView.setVisibility(View.VISIBLE);
                // The language bar appears only when the app config has more than one language.
                // With zero or one language, or no config, there is nothing to choose, so the bar
                // is hidden.
                if (AppConfig.getAppConfig() != null && AppConfig.getAppConfig().getLanguages() != null && AppConfig.getAppConfig().getLanguages().size() > 1) {
                    languageLayout.setVisibility(View.VISIBLE);
                } else {
                    languageLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 分类, 课程列表适配器
     */
    class CourseCategoryAdapter extends BaseAdapter {

        /**
         * One adapter instance serves every category row; its courseAdapter and icon fields are
         * overwritten on each getView call.
         */
        private LayoutInflater inflater;
        private Context context;
        private CourseItemAdapter courseAdapter;
        private CourseItemDecoration decoration;
        private Drawable icon;

        public CourseCategoryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            int color = ContextCompat.getColor(this.context, R.color.pinkList);
            // The decoration is built once and shared by every row's RecyclerView; it receives 0,
            // 12dp and the pinkList color.
            this.decoration = new CourseItemDecoration(0, AppUtils.dpToPx(this.context, 12), color);
        }

        @Override
        public int getCount() {
            // This guards against a null list and reports zero rows.
            if (categories == null) {
                return 0;
            }
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so rows are reached through categories directly rather than through
            // getItem.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CategoryHolder holder;
            // A recycled row reuses its holder from the view tag instead of looking its child
            // views up again.
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_courses_category, viewGroup, false);
                holder = new CategoryHolder();
                holder.titleView = (TextView) view.findViewById(R.id.course_title);
                holder.listView = (RecyclerView) view.findViewById(R.id.course_list);
                view.setTag(holder);
            } else {
                holder = (CategoryHolder) view.getTag();
            }
            Course course = (Course) categories.get(i);
            holder.titleView.setText(course.cname);
            // A positive ctype puts an icon to the right of the title: "1" uses ic_courses_nr and
            // "2" uses ic_courses_vip. For null or non-positive values any icon left from a
            // recycled row is cleared.
            if (course.ctype != null && Integer.parseInt(course.ctype) > 0) {
                if (course.ctype.equals("1")) {
                    this.icon = this.context.getResources().getDrawable(R.drawable.ic_courses_nr);
                } else if (course.ctype.equals("2")) {
                    this.icon = this.context.getResources().getDrawable(R.drawable.ic_courses_vip);
                }
                // setCompoundDrawables draws nothing unless bounds are set, so the intrinsic size
                // is used.
                this.icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                holder.titleView.setCompoundDrawables(null, null, this.icon, null);
                holder.titleView.setCompoundDrawablePadding(AppUtils.spToPx(context, 6));
            } else {
                holder.titleView.setCompoundDrawables(null, null, null, null);
            }
            holder.listView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
            // The view tag marks a RecyclerView that already has the decoration. Recycled rows
            // come back here, and without the flag each rebind would stack another copy of the
            // spacing.
            if (holder.listView.getTag() == null) {
                holder.listView.addItemDecoration(decoration);
                holder.listView.setTag(true);
            }
            // Each horizontal strip is forced to full width and a fixed height of 214dp.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(context, 214));
            holder.listView.setLayoutParams(layoutParams);
            // Every bind creates a fresh item adapter over this category's courses, so a recycled
            // row never shows another category's items.
            this.courseAdapter = new CourseItemAdapter(this.context, course.courses);
            this.courseAdapter.setHasStableIds(true);
            holder.listView.setAdapter(this.courseAdapter);
            return view;
        }

        /**
         * Called by code that swaps in a new categories list.
         */
        void refreshData() {
            notifyDataSetChanged();
        }

        protected class CategoryHolder {
            private TextView titleView;
            private RecyclerView listView;
        }
    }

    /**
     * 单分类课程列表
     */
    private class CourseItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private Context context;
        private List<CourseDetails> items;

        /**
         * The adapter keeps the category's list itself, so it shows what that list holds when rows
         * bind.
         */
        public CourseItemAdapter(Context context, List<CourseDetails> items) {
            Map<String, Integer> positionMap = new HashMap<>();
            this.context = context;
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_courses_item, parent, false);
            return new CourseItemHolder(view);
        }

        /**
         * The caption is built line by line: the name in dark 12dp, then the alias in grey 10dp,
         * then either a price or "VIP" in pink-red 10dp. Each line is added only when its field is
         * present, and a newline comes before every part except the name.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CourseItemHolder itemHolder = (CourseItemHolder) holder;
            CourseDetails details = this.items.get(position);

            SpannableBuilder sb = new SpannableBuilder();
            if (!AppUtils.isEmpty(details.name)) {
                sb.appendWithSpans(details.name, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textDark)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(context, 12)));
            }
            if (!AppUtils.isEmpty(details.name_alias)) {
                sb.append("\n");
                sb.appendWithSpans(details.name_alias, new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.textGrey)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(this.context, 10)));
            }
            // A price shows only when it parses to more than zero. A course priced "0" but flagged
            // is_vip "1" therefore reads "VIP", while one priced "12.5" shows the price and no VIP
            // line.
            if (!AppUtils.isEmpty(details.product_price) && Double.valueOf(details.product_price) > 0) {
                sb.append("\n");
                // &yen renders as ¥, so a price of "12.5" reads "¥12.5".
                sb.appendWithSpans(Html.fromHtml("&yen") + details.product_price,
                        new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.pinkRed)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(this.context, 10)));
            } else if (!AppUtils.isEmpty(details.is_vip) && details.is_vip.equals("1")) {
                sb.append("\n");
                sb.appendWithSpans("VIP",
                        new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.pinkRed)),
                        new AbsoluteSizeSpan(AppUtils.dpToPx(this.context, 10)));
            }
            itemHolder.titleView.setText(sb);
            ImageLoader.getInstance().displayImage(details.cover, itemHolder.coverView);
            // The course is stored on the cover's tag, so the one shared click listener knows
            // which course was tapped.
            itemHolder.coverView.setOnClickListener(this);
            itemHolder.coverView.setTag(details);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, which satisfies the stable-id flag set in CourseCategoryAdapter
            // while items keep their order.
            return position;
        }

        @Override
        public void onClick(View view) {
            // The course merges with its local row before it is attached to the intent, so the
            // detail screen receives the stored vmode.
            selectedCourse = (CourseDetails) view.getTag();
            syncCourseDetails(selectedCourse);
            courseIntent = new Intent(this.context, CourseDetailActivity.class);
            courseIntent.putExtra("course", selectedCourse);
            startActivity(courseIntent);
        }
    }

    /**
     * 单课程项
     */
    private class CourseItemHolder extends RecyclerView.ViewHolder {
        /**
         * Cover image, filled by ImageLoader from the course's cover URL.
         */
        private ImageView coverView;
        /**
         * Multi-line caption built in CourseItemAdapter.onBindViewHolder.
         */
        private TextView titleView;

        public CourseItemHolder(View itemView) {
            super(itemView);
            this.coverView = (ImageView) itemView.findViewById(R.id.course_cover);
            this.titleView = (TextView) itemView.findViewById(R.id.course);
        }
    }

    /**
     * 课程详情
     */
    private class CourseDetailsAdapter extends BaseAdapter {

        /**
         * The context is used to resolve the colors and text sizes of each row.
         */
        private Context context;
        private LayoutInflater inflater;

        public CourseDetailsAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return courseDetailsList == null ? 0 : courseDetailsList.size();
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            // retval is the row to return: a newly inflated view the first time, otherwise the
            // recycled one with its holder kept in its tag.
            View retval = view;
            DetailsHolder holder;
            if (view == null) {
                retval = this.inflater.inflate(R.layout.item_courses_list, viewGroup, false);
                holder = new DetailsHolder(retval);
                retval.setTag(holder);
            } else {
                holder = (DetailsHolder) retval.getTag();
            }
            CourseDetails details = courseDetailsList.get(position);

            // Every row shows the bold 18sp name and the grey 14sp alias on two lines; unlike the
            // category items, neither field is checked first.
            SpannableBuilder sb = new SpannableBuilder();
            sb.appendWithSpans(details.name, new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.textDark)),
                    new AbsoluteSizeSpan(AppUtils.spToPx(this.context, 18)), new StyleSpan(Typeface.BOLD));
            sb.append("\n");
            sb.appendWithSpans(details.name_alias, new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.textGrey)),
                    new AbsoluteSizeSpan(AppUtils.spToPx(this.context, 14)));
            holder.nameView.setText(sb);
            // The lesson count is followed by "课", so a number of 12 reads "12课".
            holder.numberView.setText(details.number + "课");

            if (!AppUtils.isEmpty(details.cover)) {
                // The cover's tag keeps the last URL loaded into that view, so a rebind with the
                // same URL skips another image load.
                if (holder.coverView.getTag() == null || !holder.coverView.getTag().equals(details.cover)) {
                    ImageLoader.getInstance().displayImage(details.cover, holder.coverView);
                }
            }
            holder.coverView.setTag(details.cover);
            // Only is_open equal to 1 counts as open; any other value shows the not-open text.
            if (details.is_open == 1) {
                holder.statusView.setText(R.string.courses_open);
            } else {
                holder.statusView.setText(R.string.courses_not_open);
            }
            return retval;
        }

        protected class DetailsHolder {
            private RoundedImageView coverView;
            private TextView nameView;
            private TextView numberView;
            private TextView statusView;

            /**
             * Looks up the row's four child views once so getView can reuse them.
             */
            public DetailsHolder(View view) {
                this.coverView = (RoundedImageView) view.findViewById(R.id.courses_cover);
                this.nameView = (TextView) view.findViewById(R.id.courses_name);
                this.numberView = (TextView) view.findViewById(R.id.courses_number);
                this.statusView = (TextView) view.findViewById(R.id.courses_status);
            }
        }
    }

    /**
     * 加载列表
     */
    final void loadCourses(final int idx, final int cat) {
        /* 获取用户已参与课程列表 */
        if (idx == 1) {
            User.getCurrentUser();
            FormBody.Builder builder = new FormBody.Builder();
            // The joined-course request sends the stored user id and access token as form fields.
            builder.add("user_id", AppConfig2.userId);
            builder.add("access_token", AppConfig2.userToken);
            requestBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("course_uploaded_list"));
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
            CallbackWrapper callbackWrapper = new CallbackWrapper(new RequestCallback<String>() {
                @Override
                public void onReqSuccess(String result) {
                    // An empty reply leaves both the list and the adapter untouched.
                    if (!AppUtils.isEmpty(result)) {
                        try {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<JSONResult<List<CourseDetails>>>() {}.getType();
                            JSONResult<List<CourseDetails>> jsonResult = gson.fromJson(result, listType);
                            // Only a reply with code 0 and non-null data replaces the list; for
                            // any other code the old rows stay.
                            if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                courseDetailsList = jsonResult.data;
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                        // This also runs after a parse failure, redrawing the rows that were
                        // already there.
                        detailsAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onReqFailed(String result) {

                }
            });
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            call.enqueue(callbackWrapper);
        }
        /* 加载分类课程列表 */
        if (cat == 1) {
            FormBody.Builder builder = new FormBody.Builder();
            // The category request carries only the selected language id.
            builder.add("lang", langId);
            requestBody = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("course_list"));
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
            CallbackWrapper callbackWrapper = new CallbackWrapper(new CourseListCallback() {
                @Override
                public void onReqSuccess(String result) {
                    if (!AppUtils.isEmpty(result)) {
                        try {
                            Gson gson = new Gson();
                            Type listType = new CourseListTypeToken2(this).getType();
                            JSONResult<List<Course>> jsonResult = gson.fromJson(result, listType);
                            // The same code-0 and non-null-data rule applies, so a failed or
                            // malformed reply keeps the current categories.
                            if (jsonResult != null && jsonResult.code == 0 && jsonResult.data != null) {
                                categories = jsonResult.data;
                            }
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        }
                    }
                    new CourseListAdapterRefreshRunnable(this).run();
                    // Runs even when the reply was empty or failed to parse. The spinners stop
                    // after 300 ms, and idx and cat, captured as final, decide which of the two
                    // lists to stop.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            /* 取消 */
                            if (cat == 1) {
                                categoryListView.onRefreshComplete();
                            }
                            if (idx == 1) {
                                detailsListView.onRefreshComplete();
                            }
                        }
                    }, 300L);
                }

                @Override
                public void onReqFailed(String result) {
                    // A failed category request shows the bad-network toast and stops the spinners
                    // at once, with no delay.
                    AppUtils.showToastById(CourseListActivity.this, R.string.bad_network);
                    if (cat == 1) {
                        categoryListView.onRefreshComplete();
                    }
                    if (idx == 1) {
                        detailsListView.onRefreshComplete();
                    }
                }
            });
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            call.enqueue(callbackWrapper);
        }

    }

    /** The reply handler of the category list, with the activity it fills. */
    abstract class CourseListCallback implements RequestCallback<String> {
        /**
         * Fixed to the enclosing activity when an instance is created.
         */
        final CourseListActivity outer = CourseListActivity.this;
    }

    private void syncCourseDetails(CourseDetails course) {
        // The helper is built lazily on the first tap and then reused; createTables runs only at
        // that point, using the user's database name and course schema from AppConfig2.
        if (localDbHelper == null) {
            localDbHelper = new StudyDatabaseHelper(CourseListActivity.this, AppConfig2.userDbName,
                    null, 1, AppConfig2.courseSchema());
            localDbHelper.createTables();
        }
        queryParams = new HashMap<>();
        queryParams.put("course_id", course.course_id);
        // The lookup filters on course_id alone.
        dbRows = localDbHelper.queryByFields(queryParams, "course_id", null);
        // With no local row nothing is written, and vmode keeps whatever the server sent.
        if (dbRows != null && dbRows.size() > 0) {
            // The stored vmode is parsed as a float and then truncated, so a stored "2.0" becomes
            // 2. A null value gives 0.
            course.vmode = dbRows.get(0).get("vmode") != null ? (int) Float.parseFloat(dbRows.get(0).get("vmode").toString()) : 0;

            // The row is rewritten with the server's fields plus the merged vmode, matched on
            // course_id through updateRow.
            queryParams = new HashMap<>();
            queryParams.put("course_id", course.course_id);
            queryParams.put("category_id", course.category_id);
            queryParams.put("lang", course.lang);
            queryParams.put("level", course.level);
            queryParams.put("name", course.name);
            queryParams.put("name_alias", course.name_alias);
            queryParams.put("cover", course.cover);
            queryParams.put("cname", course.cname);
            queryParams.put("nickname", course.nickname);
            queryParams.put("remark", course.remark);
            queryParams.put("vmode", course.vmode);
            queryParams.put("editor", course.editor);

            localDbHelper.updateRow(queryParams, "course_id");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's ids are positions. The footer row reports -1, so the check below ignores
        // taps on it.
        int idx = (int) id;
        if (idx > -1) {
            selectedCourse = courseDetailsList.get(idx);
            syncCourseDetails(selectedCourse);
            courseIntent = new Intent(this, CourseDetailActivity.class);
            courseIntent.putExtra("course", selectedCourse);
            startActivity(courseIntent);
        }
    }

    private class LanguageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        private Context context;

        public LanguageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_courses_language, parent, false);
            return new LanguageHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LanguageHolder langHolder = (LanguageHolder) holder;
            // The list and its order come straight from the app config, so positions here match
            // getItemCount.
            Languages language = (Languages) AppConfig.getAppConfig().getLanguages().get(position);
            langHolder.nameView.setText(language.name);
            // The chip whose lang_id equals langId is drawn bold and pink-red with the active
            // background. Every other chip is reset to grey, normal weight and the plain
            // background, which clears styling left on recycled views.
            if (langId.equals(language.lang_id)) {
                langHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.pinkRed));
                langHolder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                langHolder.nameView.setBackgroundResource(R.drawable.bg_courses_language_active);
            } else {
                langHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.textGrey));
                langHolder.nameView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                langHolder.nameView.setBackgroundResource(R.drawable.bg_courses_language);
            }

            langHolder.nameView.setOnClickListener(this);
            // The chip's tag holds its lang_id, which onClick reads back as the new langId.
            langHolder.nameView.setTag(language.lang_id);
        }

        @Override
        public int getItemCount() {
            return AppConfig.getAppConfig().getLanguages().size();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.courses_lang_item:
                    // Refreshing every chip moves the highlight to the new language.
                    // loadCourses(0, 1) then reloads only the category list for it.
                    langId = (String) view.getTag();
                    languageAdapter.notifyDataSetChanged();
                    loadCourses(0, 1);
                    break;
                default:
                    break;
            }
        }

        private class LanguageHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            public LanguageHolder(@NonNull View itemView) {
                super(itemView);
                // The chip's id, courses_lang_item, is also the one checked in onClick.
                this.nameView = (TextView) itemView.findViewById(R.id.courses_lang_item);
            }
        }

    }

}
