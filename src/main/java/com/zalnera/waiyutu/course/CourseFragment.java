/*
 * Shows the user's saved courses as swipeable cards in a ViewPager, with a final card for adding a
 * course, alongside a card-creation guide and a learn button. onViewCreated registers a local
 * broadcast receiver, opens the per-user study database, fills courses through loadCourses, sizes
 * the pager and indicator from the screen size, and then builds CoursePagerAdapter. That order
 * matters because the adapter fixes its page count when it is constructed. Course-change
 * broadcasts clear and reload courses, replace the adapter and return to selectedIndex, which card
 * and settings taps record. Card-related broadcasts rerun updateCardGuide, and the receiver is
 * unregistered in onDestroyView.
 */
package com.zalnera.waiyutu.course;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.CourseDetailActivity;
import com.zalnera.waiyutu.activity.CourseListActivity;
import com.zalnera.waiyutu.activity.CourseSettingActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.LearnStepsActivity;
import com.zalnera.waiyutu.activity.OpenVoiceCardActivity;
import com.zalnera.waiyutu.activity.VoiceWallActivity;
import com.zalnera.waiyutu.activity.WytApplication;
import com.zalnera.waiyutu.activity.WytBroadcastReceiver;
import com.zalnera.waiyutu.model.AppConfig;
import com.zalnera.waiyutu.model.CourseDetails;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

/**
 * Serves both as the listener handed to WytBroadcastReceiver and as the click listener for the
 * guide layout and the learn button. onClick tells these apart by view id.
 */
public class CourseFragment extends Fragment implements WytBroadcastReceiver.OnReceiveListener, View.OnClickListener {

    private ViewPager coursePager;
    private LinearLayout addCourseLayout;
    private CircleIndicator indicator;
    /**
     * Filled only by loadCourses, which appends, and emptied only in onBroadcast just before a
     * reload. Page i of the pager shows courses.get(i) for every i below pageCount.
     */
    private ArrayList<CourseDetails> courses = new ArrayList<>();
    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver receiver;
    private CoursePagerAdapter adapter;
    private TextView learnButton;
    private StudyDatabaseHelper courseDb;
    /**
     * Raw rows from the last query, in descending sort order. Each load replaces it, and
     * loadCourses checks it for null before reading.
     */
    private List<Map<String, Object>> courseRows = new ArrayList<>();
    private User user;
    /**
     * Caps the number of course pages. The adapter constructor overwrites it from the "unplace"
     * preference, which also defaults to 5. For example, 8 courses with unplace 3 give 3 course
     * pages plus the add page.
     */
    private int maxCourses = 5;
    private LinearLayout guideLayout;
    private View guideViewTop;
    private View guideViewBottom;
    private ImageView cardGuideImage;
    private Animation cardGuideAnimation;
    /**
     * Set once in onViewCreated. It is used for the indicator margin and, in the adapter, for the
     * card body height, which is 45% of this value.
     */
    private int pagerHeight;
    /**
     * Recorded when a course card or its settings button is tapped. onBroadcast returns the
     * rebuilt pager to this index, so the user lands back on the card they were last working with.
     */
    private int selectedIndex = 0;
    /**
     * Number of course pages, not counting the add page. Only the adapter constructor writes it,
     * and only when courses is non-empty; otherwise it keeps its previous value.
     */
    private int pageCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course, container, false);
        return view;
    }

    @Override
    @SuppressLint("ResourceType")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Local broadcasts stay inside this app process. This registration is paired with the
        // single unregister in onDestroyView.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        receiver = new WytBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        // The five course actions below make onBroadcast reload courses and rebuild the pager. The
        // card-created, guide-click and animation actions only rerun updateCardGuide.
        intentFilter.addAction("com.zalnera.waiyutu.ADD_COURSE");
        intentFilter.addAction("com.zalnera.waiyutu.UPDATE_COURSE_SORT");
        intentFilter.addAction("com.zalnera.waiyutu.UPDATE_COURSE_DETAIL");
        intentFilter.addAction("com.zalnera.waiyutu.UPDATE_COURSE_TOTAL");
        intentFilter.addAction("com.zalnera.waiyutu.USER_LOGIN");
        intentFilter.addAction("com.zalnera.waiyutu.UPDATE_COURSE_VIEWS_SORT");
        intentFilter.addAction("com.zalnera.waiyutu.CREATE_CARD_OK");
        intentFilter.addAction("com.zalnera.waiyutu.CLICK_CARD_GUIDE");
        intentFilter.addAction("com.zalnera.waiyutu.COURSE_FRAGMENT_ANIM");
        broadcastManager.registerReceiver(receiver, intentFilter);

        // Fetched only here. updateCardGuide and the guide click both test this reference's card
        // count.
        user = User.getCurrentUser();
        // The database is built once per fragment instance and only when AppConfig2.userDbName
        // is non-empty. Tables are created right after.
        if (courseDb == null && !AppUtils.isEmpty(AppConfig2.userDbName)) {
            courseDb = new StudyDatabaseHelper(getActivity(), AppConfig2.userDbName, null, 1, AppConfig2.courseSchema());
            courseDb.createTables();
        }
        // Must run before the adapter is built, because the adapter constructor sizes its pages
        // from courses. With no database (empty userDbName), courses stays empty and only the
        // add page is shown.
        loadCourses();

        coursePager = view.findViewById(R.id.course_pager);
        ViewGroup.LayoutParams pagerParams = coursePager.getLayoutParams();
        // The pager height is 1.3 times the screen width minus 60dp. For example, on a 1080 px
        // wide screen where dpToPx(60) gives 180, the height is 900 × 1.3 = 1170 px.
        pagerHeight = (int) ((WytApplication.screenWidth - AppUtils.dpToPx(getActivity(), 60)) * 1.3);
        pagerParams.height = pagerHeight;
        coursePager.setLayoutParams(pagerParams);

        indicator = view.findViewById(R.id.indicator);
        RelativeLayout.LayoutParams indicatorLayoutParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        int margin = AppUtils.dpToPx(getActivity(), 44);
        // Screens up to 1920 px tall keep the fixed 44dp top margin and 30 bottom. On taller
        // screens the bottom becomes 1.6% of the height, and the top centres the indicator in the
        // space left. For example, a 2340 px screen with a 1170 px pager, where dp(130) is 390,
        // gives bottom 37 and top (2340 − 1170 − 390 − 37) / 2 = 371.
        int marginBottom = 30;
        if(WytApplication.screenHeight > 1920) {
            marginBottom = (int)(WytApplication.screenHeight * 0.016);
            margin = (WytApplication.screenHeight - pagerHeight - AppUtils.dpToPx(getActivity(), 130) - marginBottom) / 2;
        }
        indicatorLayoutParams.setMargins(0, margin, 0, AppUtils.dpToPx(getActivity(), marginBottom));
        indicator.setLayoutParams(indicatorLayoutParams);
        cardGuideImage = view.findViewById(R.id.card_guide_image);
        RelativeLayout.LayoutParams cardGuideImageParams = (RelativeLayout.LayoutParams) cardGuideImage.getLayoutParams();
        // The guide image and the guide layout both sit at four fifths of the indicator margin.
        // The image is lifted a further 24dp, so with a margin of 371 the layout top is 296 px and
        // the image is 24dp above that.
        cardGuideImageParams.setMargins(0, margin * 4 / 5 - AppUtils.dpToPx(getActivity(), 24), 0, 0);
        cardGuideImage.setLayoutParams(cardGuideImageParams);
        guideLayout = view.findViewById(R.id.guide_layout);
        RelativeLayout.LayoutParams guideLayoutParams = (RelativeLayout.LayoutParams) guideLayout.getLayoutParams();
        guideLayoutParams.setMargins(0, margin * 4 / 5, AppUtils.dpToPx(getActivity(), (float)30), 0);
        guideLayout.setOnClickListener(this);
        guideViewTop = view.findViewById(R.id.guide_circle_top);
        guideViewBottom = view.findViewById(R.id.guide_circle_bottom);
        // Has to run after cardGuideImage and both guide circles are looked up. It resizes the
        // image and may start orbit animations on the circles.
        updateCardGuide();
        addCourseLayout = view.findViewById(R.id.add_course_layout);

        learnButton = view.findViewById(R.id.learn_btn);
        learnButton.setOnClickListener(this);

        // Built only after loadCourses, because the constructor counts pages from courses.
        // HomeActivity.instance serves as the context for inflating pages and building intents.
        adapter = new CoursePagerAdapter(HomeActivity.instance);
        coursePager.setAdapter(adapter);
        indicator.setViewPager(coursePager);
        coursePager.setCurrentItem(0);

        // With the current item set to 0, this is true only when the add page is the only page,
        // that is, when there are no course pages.
        if (coursePager.getCurrentItem() == adapter.getCount() - 1) {
            addCourseLayout.setVisibility(View.VISIBLE);
        } else {
            addCourseLayout.setVisibility(View.GONE);
        }

        coursePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page. The add layout therefore
                // appears only once the last page has fully settled, and it hides as soon as a
                // drag back toward the previous page begins.
                if (position == adapter.getCount() - 1) {
                    addCourseLayout.setVisibility(View.VISIBLE);
                } else {
                    addCourseLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Appends to courses without clearing it, so any reload must clear the list first. The empty
     * condition map with "sort DESC" returns every row with the highest sort value first, and that
     * course becomes page 0.
     */
    private void loadCourses() {
        if (!AppUtils.isEmpty(AppConfig2.userDbName) && courseDb != null) {
            Map<String, Object> conditionMap = new HashMap<>();
            courseRows = courseDb.queryOrdered(conditionMap, null,
                    null, "sort DESC ", 0);
            if (courseRows != null && courseRows.size() > 0) {
                Map<String, Object> row;
                CourseDetails courseDetails;
                for (int i = 0; i < courseRows.size(); i++) {
                    row = courseRows.get(i);
                    courseDetails = new CourseDetails();
                    // These fields call toString with no null check, so every row must hold
                    // non-null values from course_id through total. nickname, remark, vmode and
                    // paid fall back to "", 0 and "0", and is_vip is always "0".
                    courseDetails.course_id = row.get("course_id").toString();
                    courseDetails.category_id = row.get("category_id").toString();
                    courseDetails.sort = row.get("sort").toString();
                    courseDetails.lang = row.get("lang").toString();
                    courseDetails.level = row.get("level").toString();
                    courseDetails.name = row.get("name").toString();
                    courseDetails.name_alias = row.get("name_alias").toString();
                    courseDetails.cname = row.get("cname").toString();
                    courseDetails.cover = row.get("cover").toString();
                    courseDetails.start_time = row.get("start_time").toString();
                    courseDetails.last_play = row.get("last_play").toString();
                    courseDetails.upload = row.get("upload").toString();
                    courseDetails.total = row.get("total").toString();
                    courseDetails.is_vip = "0";
                    courseDetails.nickname = row.get("nickname") == null ? "" : row.get("nickname").toString();
                    courseDetails.remark = row.get("remark") == null ? "" : row.get("remark").toString();
                    // The value is parsed as a float and then truncated, so a stored "1" and a
                    // stored "1.0" both give 1.
                    courseDetails.vmode = row.get("vmode") == null ? 0 : (int) Float.parseFloat(row.get("vmode").toString());
                    courseDetails.paid = row.get("paid") == null ? "0" : row.get("paid").toString();
                    courses.add(courseDetails);
                }
            }
        }
    }

    // Shows the card guide bubble, or the orbit animation once a card was created today
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void updateCardGuide() {
        // Taken before the early return. The same params object is changed in place and then set
        // back on the image in each branch.
        ViewGroup.LayoutParams guideLayoutParams = cardGuideImage.getLayoutParams();
        // Returns before touching visibility when there is no userId or the fragment is
        // detached, leaving the guide as laid out in XML.
        if (AppUtils.isEmpty(AppConfig2.userId) || getActivity() == null) {
            return;
        }
        // A per-user preferences file named from userId plus "_user_info", opened in private mode
        // 0. The adapter reads "unplace" from the same file.
        SharedPreferences pref = getActivity().getSharedPreferences(AppConfig2.userId + "_" + "user_info", 0);
        int postFirst = pref.getInt("post_first", 0);
        String lastCreateCardTime = pref.getString("last_create_card_time", "");
        // The first-card flow applies only while the app config's post_first flag is 1 and the
        // user has no cards. If the stored post_first is 0, the small 54x40 card_guide_bg bubble
        // pulses. Any other stored value follows the same today-check as the outer else branch.
        if (AppConfig.getAppConfig().getPost_first() == 1 && user.getCard_count() == 0) {
            if (postFirst == 0) {
                cardGuideImage.setVisibility(View.VISIBLE);
                guideLayoutParams.width = AppUtils.dpToPx(getActivity(), 54);
                guideLayoutParams.height = AppUtils.dpToPx(getActivity(), 40);
                cardGuideImage.setLayoutParams(guideLayoutParams);
                cardGuideImage.setImageResource(R.drawable.card_guide_bg);
                cardGuideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_guide_scale);
                cardGuideImage.startAnimation(cardGuideAnimation);
            } else {
                // This is the wider 108x40 frame for finish_card_guide_bg, the same size the outer
                // else branch uses.
                guideLayoutParams.width = AppUtils.dpToPx(getActivity(), 108);
                guideLayoutParams.height = AppUtils.dpToPx(getActivity(), 40);
                cardGuideImage.setLayoutParams(guideLayoutParams);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Both sides are compared as yyyy-MM-dd strings. If a card was created today, the
                // pulsing bubble is stopped and hidden and the two guide circles start orbiting.
                // Otherwise the finish bubble pulses.
                if (!AppUtils.isEmpty(lastCreateCardTime) && lastCreateCardTime.equals(CommonUtils.formatCurrentTime(sdf))) {
                    cardGuideImage.clearAnimation();
                    cardGuideImage.setVisibility(View.GONE);
                    int circleRadius = AppUtils.dpToPx(getActivity(), 35);
                    AppUtils.startOrbitAnimation(guideViewTop, AppUtils.dpToPx(getActivity(), 4), AppUtils.dpToPx(getActivity(), 6), circleRadius, 0);
                    AppUtils.startOrbitAnimation(guideViewBottom, AppUtils.dpToPx(getActivity(), 6), AppUtils.dpToPx(getActivity(), 18), AppUtils.dpToPx(getActivity(), 8), 1);
                } else {
                    cardGuideImage.setVisibility(View.VISIBLE);
                    cardGuideImage.setImageResource(R.drawable.finish_card_guide_bg);
                    cardGuideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_guide_scale);
                    cardGuideImage.startAnimation(cardGuideAnimation);
                }
            }
        } else {
            // Used whenever the first-card condition does not hold. The logic matches the inner
            // else branch above.
            guideLayoutParams.width = AppUtils.dpToPx(getActivity(), 108);
            guideLayoutParams.height = AppUtils.dpToPx(getActivity(), 40);
            cardGuideImage.setLayoutParams(guideLayoutParams);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Compares the same way as the first-card branch: a date saved today hides the bubble
            // and starts the orbits, and any other date or an empty one shows the finish bubble.
            if (!AppUtils.isEmpty(lastCreateCardTime) && lastCreateCardTime.equals(CommonUtils.formatCurrentTime(sdf))) {
                cardGuideImage.clearAnimation();
                cardGuideImage.setVisibility(View.GONE);
                int circleRadius = AppUtils.dpToPx(getActivity(), 35);
                AppUtils.startOrbitAnimation(guideViewTop, AppUtils.dpToPx(getActivity(), 4), AppUtils.dpToPx(getActivity(), 6), circleRadius, 0);
                AppUtils.startOrbitAnimation(guideViewBottom, AppUtils.dpToPx(getActivity(), 6), AppUtils.dpToPx(getActivity(), 18), AppUtils.dpToPx(getActivity(), 8), 1);
            } else {
                cardGuideImage.setVisibility(View.VISIBLE);
                cardGuideImage.setImageResource(R.drawable.finish_card_guide_bg);
                cardGuideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.card_guide_scale);
                cardGuideImage.startAnimation(cardGuideAnimation);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBroadcast(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.zalnera.waiyutu.ADD_COURSE":
            case "com.zalnera.waiyutu.UPDATE_COURSE_SORT":
            case "com.zalnera.waiyutu.UPDATE_COURSE_VIEWS_SORT":
            case "com.zalnera.waiyutu.UPDATE_COURSE_TOTAL":
            case "com.zalnera.waiyutu.UPDATE_COURSE_DETAIL":
                // Clearing must come first because loadCourses appends; without it, each broadcast
                // would duplicate every card. The new adapter reads "unplace" again and recounts
                // its pages, and the indicator is bound again so its dots match the new count.
                courses.clear();
                loadCourses();
                adapter = new CoursePagerAdapter(HomeActivity.instance);
                coursePager.setAdapter(adapter);
                indicator.setViewPager(coursePager);
                // A ViewPager clamps an index past the last page, so a shorter list after a
                // removal still gives a valid page.
                coursePager.setCurrentItem(selectedIndex);
                break;
            case "com.zalnera.waiyutu.CLICK_CARD_GUIDE":
            case "com.zalnera.waiyutu.COURSE_FRAGMENT_ANIM":
            case "com.zalnera.waiyutu.CREATE_CARD_OK":
                // Rechecks the preferences and the user's card count, so a card created elsewhere
                // switches the bubble to the orbit animation.
                updateCardGuide();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onViewCreated. The null checks cover the case where the view
        // was never created.
        if (receiver != null && broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.guide_layout:
                // Uses the same test as updateCardGuide. In the first-card flow the card-creation
                // screen opens after a 100 ms delay on this thread's looper; otherwise the voice
                // wall opens at once.
                if (AppConfig.getAppConfig().getPost_first() == 1 && user.getCard_count() == 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OpenVoiceCardActivity.class);
                            startActivity(intent);
                        }
                    }, 100);
                } else {
                    Intent intent = new Intent(getActivity(), VoiceWallActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.learn_btn:
                // The tap does nothing without a userId. LearnStepsActivity opens on both
                // success and failure, so the statis_post result never blocks navigation.
                if (!AppUtils.isEmpty(AppConfig2.userId)) {
                    // Sends the user id with type "1" as form fields to the statis_post endpoint.
                    RequestBody requestBody = new FormBody.Builder()
                            .add("uid", AppConfig2.userId)
                            .add("type", "1")
                            .build();
                    Request request = new Request.Builder()
                            .post(requestBody)
                            .url(ApiUrls.apiUrl("statis_post"))
                            .build();
                    // Enqueued asynchronously, so the click returns at once. The callbacks inside
                    // CallbackWrapper open the next screen later.
                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                    CallbackWrapper<String> wrapper = new CallbackWrapper<>(
                        new RequestCallback<String>() {
                            @Override
                            public void onReqSuccess(String result) {
                                Intent intent = new Intent(getActivity(), LearnStepsActivity.class);
                                startActivity(intent);
                            }

                            @Override
                            public void onReqFailed(String errorMsg) {
                                Intent intent = new Intent(getActivity(), LearnStepsActivity.class);
                                startActivity(intent);
                            }
                        });
                    call.enqueue(wrapper);
                }
                break;
        }
    }

    /**
     * Inflates every page view up front in the constructor: one per course up to maxCourses,
     * followed by the add page. instantiateItem binds data to a view each time the pager attaches
     * it. Because the number of views is fixed at construction, a change in the course count needs
     * a new adapter.
     */
    private class CoursePagerAdapter extends PagerAdapter implements View.OnClickListener {
        private List<View> pageViews = new ArrayList<>();
        /**
         * Gains the current cover view whenever that view's tag is unset or differs from the page
         * position.
         */
        private List<ImageView> coverImages = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;
        /**
         * These fields point at the views of whichever page was instantiated most recently, and
         * the next call overwrites them. Click handlers therefore rely on captured locals such as
         * details and position.
         */
        private LinearLayout itemLayout;
        private TextView addText;
        private TextView categoryText;
        private TextView nameText;
        private TextView aliasText;
        private ImageView addImage;
        private ImageView coverImage;
        private TextView timeText;
        private View pageView;
        private ImageView arrowImage;
        private Button settingButton;

        public CoursePagerAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            pageViews.clear();
            // Without a userId or an attached activity, maxCourses keeps its current value. A
            // missing "unplace" key gives 5.
            if (!AppUtils.isEmpty(AppConfig2.userId) && getActivity() != null) {
                SharedPreferences pref = getActivity().getSharedPreferences(AppConfig2.userId + "_" + "user_info", 0);
                maxCourses = pref.getInt("unplace", 5);
            }
            if (courses != null && courses.size() > 0) {
                // pageCount is the smaller of the course count and maxCourses. For example, 7
                // courses with a cap of 5 give 5 course pages, and getCount returns 6.
                pageCount = courses.size() > maxCourses ? maxCourses : courses.size();
                for (int i = 0; i < pageCount; i++) {
                    pageView = this.inflater.inflate(R.layout.layout_course_fragment, null);
                    pageViews.add(pageView);
                }
            }
            //add the last page
            pageView = this.inflater.inflate(R.layout.layout_course_fragment, null);
            pageViews.add(pageView);
        }

        @Override
        public int getCount() {
            // Returns pageCount + 1 when there are courses, and 1 when there are none.
            if (pageViews == null) {
                return 0;
            }
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return object == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. It stays in pageViews, so the next instantiateItem adds the
            // same view again.
            if (pageViews.get(position) != null) {
                container.removeView(pageViews.get(position));
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (pageViews == null) {
                return null;
            }
            // Views come from the prebuilt list, so returning to a page binds its data again onto
            // the same view.
            final View view = pageViews.get(position);
            addText = view.findViewById(R.id.lang_text);
            categoryText = view.findViewById(R.id.category_text);
            nameText = view.findViewById(R.id.name_text);
            aliasText = view.findViewById(R.id.name_alia_text);
            addImage = view.findViewById(R.id.add_course_icon);
            coverImage = view.findViewById(R.id.course_img);
            timeText = view.findViewById(R.id.time_text);
            arrowImage = view.findViewById(R.id.arrow_image);
            settingButton = view.findViewById(R.id.course_setting);
            itemLayout = view.findViewById(R.id.item_layout);
            RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams) itemLayout.getLayoutParams();
            // The card body is 45% of the pager height. For example, 1170 px gives 526 px.
            itemLayoutParams.height = (int)(pagerHeight * 0.45);
            itemLayout.setLayoutParams(itemLayoutParams);
            // The last index is always the add page, however many courses there are.
            if (position == pageViews.size() - 1) {
                coverImage.setVisibility(View.GONE);
                addImage.setVisibility(View.VISIBLE);
                addText.setVisibility(View.VISIBLE);
                categoryText.setVisibility(View.GONE);
                nameText.setVisibility(View.GONE);
                aliasText.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);
                settingButton.setVisibility(View.GONE);
                addText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, CourseListActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                coverImage.setVisibility(View.VISIBLE);
                addImage.setVisibility(View.GONE);
                addText.setVisibility(View.GONE);
                categoryText.setVisibility(View.VISIBLE);
                nameText.setVisibility(View.VISIBLE);
                aliasText.setVisibility(View.VISIBLE);
                arrowImage.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.VISIBLE);
                // position is below pageCount, which never exceeds courses.size(), so this lookup
                // is in bounds.
                final CourseDetails details = courses.get(position);
                // The tag stores the page position as an Integer, and it is replaced only when it
                // differs.
                if (coverImage.getTag() == null || (coverImage.getTag() != null
                        && (Integer) coverImage.getTag() != position)) {
                    coverImage.setTag(position);
                    coverImages.add(coverImage);
                }
                // The image loads asynchronously. On failure, the view is looked up again from
                // pageViews at this position, after a bounds check, and given the default
                // course_img drawable.
                ImageLoader.getInstance().displayImage(details.cover, coverImage,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if(pageViews != null && position < pageViews.size()) {
                                ImageView tempImageView = pageViews.get(position).findViewById(R.id.course_img);
                                tempImageView.setImageResource(R.drawable.course_img);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                categoryText.setText(details.cname);
                nameText.setText(details.name);
                nameText.getPaint().setFakeBoldText(true);
                aliasText.setText(details.name_alias);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
                // start_time is read as epoch milliseconds, so a non-numeric value makes
                // Long.valueOf throw. The result is formatted as yyyy.MM.dd in the default time
                // zone.
                Date startTime = new Date(Long.valueOf(details.start_time));
                String dateStr = sdf.format(startTime);
                String itemTotal = details.total;
                String teachingTime = "";
                // total counts seconds. Under 60 it is shown as seconds, under 3600 as whole
                // minutes and otherwise as whole hours. For example, 125 gives 2 minutes and 7300
                // gives 2 hours; an empty total or "0" adds no learned-time text.
                if (!AppUtils.isEmpty(itemTotal) && !itemTotal.equals("0")) {
                    int totalSeconds = Integer.parseInt(itemTotal);
                    if (totalSeconds > 0 && totalSeconds < 60) {
                        teachingTime = ",  已学习" + totalSeconds + "秒钟";
                    } else if (totalSeconds >= 60 && totalSeconds < 3600) {
                        int minute = totalSeconds / 60;
                        teachingTime = ",  已学习" + minute + "分钟";
                    } else {
                        int hour = totalSeconds / 3600;
                        teachingTime = ",  已学习" + hour + "小时";
                    }
                }
                timeText.setText(dateStr + "开始" + teachingTime);
                // The settings tap goes to the adapter's onClick, which reads this Integer tag to
                // know which course was chosen.
                settingButton.setOnClickListener(this);
                settingButton.setTag(position);
                // Tapping anywhere on the card records selectedIndex and opens the detail screen
                // with the captured course.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedIndex = position;
                        Intent intent = new Intent(context, CourseDetailActivity.class);
                        intent.putExtra("course", details);
                        startActivity(intent);
                    }
                });
            }
            ((ViewPager) container).addView(view);
            return pageViews.get(position);
        }

        /**
         * Dispatches on the view id, and each case reads the page position from the view's Integer
         * tag. The settings case records selectedIndex and passes the whole course list under
         * "content".
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.course_img:
                    int position = (int) view.getTag();
                    CourseDetails pageDetails = courses.get(position);
                    Intent intent = new Intent(context, CourseDetailActivity.class);
                    intent.putExtra("course", pageDetails);
                    startActivity(intent);
                    break;
                case R.id.course_setting:
                    selectedIndex = (int) view.getTag();
                    Intent intent1 = new Intent(context, CourseSettingActivity.class);
                    intent1.putExtra("content", courses);
                    startActivity(intent1);
                    break;
            }
        }
    }
}
