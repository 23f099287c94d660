/*
 * Lets the user reorder their saved courses and clear one course's local copy. The screen's list
 * holds pinned courses, then a divider row, then the rest. Pinned rows can be dragged among
 * themselves, and each row's pin button moves its course across the divider. Every reorder
 * rewrites the descending sort value of every course in the local database, flags those rows
 * upload=0, sends a UPDATE_COURSE_SORT local broadcast and, for pin changes, rebuilds items from
 * the database with reloadCourseList. Leaving by the toolbar arrow or the back key posts the
 * flagged rows to the server, marks them synced on success and then calls a follow-up endpoint.
 */
package com.zalnera.waiyutu.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.mylhyl.circledialog.CircleDialog;
import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.callback.ConfigSubTitle;
import com.mylhyl.circledialog.callback.ConfigTitle;
import com.mylhyl.circledialog.params.ButtonParams;
import com.mylhyl.circledialog.params.ItemsParams;
import com.mylhyl.circledialog.params.SubTitleParams;
import com.mylhyl.circledialog.params.TitleParams;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.adapter.WrapperAdapter;
import com.zalnera.waiyutu.model.CourseDetails;
import com.zalnera.waiyutu.model.DragSwipeItem;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.utils.StudyDatabaseHelper;
import com.zalnera.waiyutu.views.UnderLineTextView;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.ApiUrls;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen activity and click target for the toolbar back arrow and the tip text; row clicks go
 * through SortAdapter.ItemClickListener instead.
 */
public class CourseSettingActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageButton mBtnBack;
    private TextView titleText;
    private UnderLineTextView tipText;
    private RelativeLayout tipLayout;
    private Animation animation;
    /**
     * Three helpers over the same per-user database, one per schema: courses, chapters (built from
     * lessonSchema) and lessons (built from sentenceSchema). They stay null when no user database
     * name is set, and most writes check courseTable for null first.
     */
    private StudyDatabaseHelper courseTable, chapterTable, lessonTable;
    private SharedPreferences userPrefs;
    /**
     * 0 means the reorder tip has not been dismissed yet and it is shown; the value is overwritten
     * from preferences in onCreate.
     */
    private int isTipKnow = 1;
    /**
     * Scratch map reused by every database call in this class; each use assigns a fresh HashMap
     * before filling it, so no call relies on its earlier contents.
     */
    private Map<String, Object> pendingValues;
    /**
     * Scratch result list from chapter and course queries, reassigned by the delete flow and by
     * both upload passes.
     */
    private List<Map<String, Object>> pendingRows = new ArrayList<>();
    /**
     * Serves two roles: a temporary while items is being built, and the row captured in
     * onItemDragStarted that onItemDragFinished writes back into the list.
     */
    private DragSwipeItem draggedItem;
    /**
     * Courses passed in through the "content" extra; only onCreate reads them, to build the first
     * version of items.
     */
    private ArrayList<CourseDetails> courses = new ArrayList<>();
    private List<Map<String, Object>> courseList = new ArrayList<>();
    private RecyclerViewDragDropManager recyclerViewDragDropManager;
    private RecyclerViewSwipeManager recyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager recyclerViewTouchActionGuardManager;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter wrappedAdapter;
    SortAdapter sortAdapter;

    /**
     * Number of course rows above the divider, persisted per user under "unplace". Because the
     * divider is inserted before the course at this index, it is also the divider's index in items
     * whenever a divider exists.
     */
    private int pinnedCount;
    /**
     * Root folder for per-course cached files; onCreate appends the user id, and the delete flow
     * appends a course id to reach one course's folder.
     */
    private String cacheDir = "";

    private RequestBody formBody;
    private Request requestFormBody;
    private String uploadString;
    private List<Map<String, Object>> courseListForUpdate = new ArrayList<>();
    private Map<String, Object> mapCourseUpdate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_setting);

        Intent intent = getIntent();
        // May be null when the extra is absent; the building loop below checks for that.
        courses = intent.getParcelableArrayListExtra("content");

        animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(600);

        userPrefs = getSharedPreferences("setting_knowed", MODE_PRIVATE);
        // Tip-dismissed flag, stored apart from the per-user file so it is read without a user id.
        isTipKnow = userPrefs.getInt("is_knowed", 0);

        // userPrefs is reassigned to the per-user file here, and the click handlers reassign it
        // again before writing.
        userPrefs = getSharedPreferences(AppConfig2.userId + "_" + "user_info", MODE_PRIVATE);
        if (courses != null && courses.size() > 0) {
            // With no stored value, up to five courses start pinned: 8 courses give 5, 3 courses
            // give 3.
            pinnedCount = userPrefs.getInt("unplace", (courses.size() > 5) ? 5 : courses.size());

            for (int i = 0; i < courses.size(); i++) {
                // Example: 7 courses with pinnedCount 3 give items 0–2 pinned, 3 the divider, 4–7
                // the other four courses. If pinnedCount is not below the course count, no divider
                // row is added.
                if (i == pinnedCount) {
                    draggedItem = new DragSwipeItem();
                    draggedItem.isSection = true;
                    draggedItem.courseDetails = null;
                    draggedItem.pinedToSwipeLeft = false;

                    items.add(draggedItem);
                }

                draggedItem = new DragSwipeItem();
                // isSectionItem marks a course below the divider; binding and drag checks read it
                // to tell unpinned rows from pinned ones.
                if (i >= pinnedCount) {
                    draggedItem.isSectionItem = true;
                }
                draggedItem.courseDetails = courses.get(i);
                draggedItem.pinedToSwipeLeft = false;
                items.add(draggedItem);
            }
        }

        // Per-user cache root, for example filesDir + userId + "/"; without a user id the shared
        // root is used.
        cacheDir = AppConfig2.filesDir;
        if (!AppUtils.isEmpty(AppConfig2.userId)) {
            cacheDir += AppConfig2.userId + "/";
        }

        mBtnBack = findViewById(R.id.nav_prev);
        mBtnBack.setOnClickListener(this);
        titleText = findViewById(R.id.title_toolbar);
        titleText.setText(R.string.space_dishes);
        tipText = findViewById(R.id.text_tip);
        tipText.setUnderLineColor(ContextCompat.getColor(this, R.color.setting_main));
        tipText.setOnClickListener(this);
        tipLayout = findViewById(R.id.layout_tip);
        // The tip layout starts in its XML state and is only forced visible while the dismiss flag
        // is still 0.
        if (isTipKnow == 0) {
            tipLayout.setVisibility(View.VISIBLE);
        }

        // All three helpers open the same database name with different schemas. Without
        // userDbName none is created and courseTable stays null, and reloadCourseList returns
        // early in that case.
        if (!AppUtils.isEmpty(AppConfig2.userDbName)) {
            // 创建自己用户的课程数据库，没有则创建
            courseTable = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.courseSchema());
            courseTable.createTables();
            // 创建自己用户的课章数据库
            chapterTable = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.lessonSchema());
            chapterTable.createTables();
            // 创建自己用户的课文数据库
            lessonTable = new StudyDatabaseHelper(this, AppConfig2.userDbName, null, 1, AppConfig2.sentenceSchema());
            lessonTable.createTables();
        }

        mRecyclerView = findViewById(R.id.recycler_view);
        // Guards touches while item animations run so a scroll cannot start mid-animation.
        recyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager(); // touch guard manager
        recyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        recyclerViewTouchActionGuardManager.setEnabled(true);

        recyclerViewDragDropManager = new RecyclerViewDragDropManager(); // drag & drop manager
        // Drag starts only on long press and never from a plain move, so short swipes and taps
        // reach the list and the row buttons.
        recyclerViewDragDropManager.setInitiateOnMove(false);
        recyclerViewDragDropManager.setInitiateOnLongPress(true);

        recyclerViewSwipeManager = new RecyclerViewSwipeManager(); // swipe manager

        sortAdapter = new SortAdapter(); // Adapter
        // Wrapping order matters: the drag wrapper goes inside the swipe wrapper, and the app's
        // WrapperAdapter wraps both. The RecyclerView gets only the outermost adapter, while data
        // changes are signalled on sortAdapter.
        wrappedAdapter = recyclerViewDragDropManager.createWrappedAdapter(sortAdapter);      // wrap for dragging
        wrappedAdapter = recyclerViewSwipeManager.createWrappedAdapter(wrappedAdapter);      // wrap for swiping

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        wrappedAdapter = new WrapperAdapter(wrappedAdapter);
        mRecyclerView.setAdapter(wrappedAdapter);  // requires *wrapped* adapter

        // All three managers are attached after the adapter is set; the touch guard goes first so
        // it sees events before swipe and drag handling.
        recyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        recyclerViewSwipeManager.attachRecyclerView(mRecyclerView);
        recyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        // RecyclerView on scroll listener. Use this for closing the 'Pinned To Swipe Left' position on user scroll
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // State 1 is RecyclerView.SCROLL_STATE_DRAGGING: once the user starts scrolling, a
                // row left showing its unpin action is closed and swipedPosition is reset.
                if (newState == 1) {
                    if (swipedPosition > -1) {
                        items.get(swipedPosition).pinedToSwipeLeft = false;
                        swipedPosition = -1;
                        sortAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int i, int i1) { }
        });

        // RecyclerView touch listener. Use this for closing the 'Pinned To Swipe Left' position on user touch and scroll
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // ACTION_SCROLL is a generic-motion scroll such as a mouse wheel; it closes the
                // revealed row the same way. Returning false lets every event continue to the list
                // and its managers.
                if (motionEvent.getAction() == MotionEvent.ACTION_SCROLL) {
                    if (swipedPosition > -1) {
                        items.get(swipedPosition).pinedToSwipeLeft = false;
                        swipedPosition = -1;
                        sortAdapter.notifyDataSetChanged();
                    }
                }

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) { }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) { }
        });
    }

    /**
     * Rows shown by the adapter, in adapter-position order: pinned courses, the divider, then
     * unpinned courses. reloadCourseList clears and refills this list in place.
     */
    List<DragSwipeItem> items = new ArrayList<>();
    /**
     * Position of the row currently showing its unpin action, or -1 when none is shown; only one
     * row is revealed at a time.
     */
    int swipedPosition = -1;
    /**
     * Adapter that binds items and answers the drag and swipe callbacks. Drag moves are limited to
     * the pinned block, and reorders are written to the database when a drag finishes.
     */
    class SortAdapter extends RecyclerView.Adapter implements
            DraggableItemAdapter<CourseViewHolder>, SwipeableItemAdapter<CourseViewHolder> {

        public SortAdapter() {
            // Stable ids are on, so ids come from getItemId below.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            // The id follows the row object's hashCode rather than its position, so a moved row
            // can keep its id; positions past the end fall back to the position itself.
            return ((items != null) && (position < items.size())) ? items.get(position).hashCode() : position;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @NonNull
        @Override
        public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course_sort, parent, false);

            return new CourseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CourseViewHolder courseHolder = (CourseViewHolder) holder;
            // Binding may be asked for a position that no longer exists after items is cleared;
            // such views are left as they are.
            if (items == null || position >= items.size()) {
                return;
            }

            DragSwipeItem boundItem = items.get(position);
            // Every row uses the same layout; a divider row shows only the section header, and a
            // course row hides it.
            if (boundItem.isSection) {
                courseHolder.sectionHeaderView.setVisibility(View.VISIBLE);
                courseHolder.itemContainer.setVisibility(View.GONE);
            } else {
                courseHolder.sectionHeaderView.setVisibility(View.GONE);
                courseHolder.itemContainer.setVisibility(View.VISIBLE);

                CourseDetails courseDetails = boundItem.courseDetails;
                courseHolder.titleView.setText(courseDetails.cname);
                courseHolder.subtitleView.setText(courseDetails.name + " • " + courseDetails.name_alias);

                // Unpinned rows hide the check icon and show the "place" pin image; pinned rows
                // show the check and the "unplace" image, so the pin button reads as the opposite
                // action.
                if (boundItem.isSectionItem) {
                    courseHolder.checkIcon.setVisibility(View.GONE);
                    courseHolder.pinButton.setImageResource(R.drawable.ic_setting_place);
                } else {
                    courseHolder.checkIcon.setVisibility(View.VISIBLE);
                    courseHolder.pinButton.setImageResource(R.drawable.ic_setting_unplace);
                }

                // A new listener is made on every bind and holds the position of that bind, so
                // positions stay correct only because every list change here ends with
                // notifyDataSetChanged and a rebind.
                clickListener = new ItemClickListener(courseHolder, position);
                courseHolder.deleteButton.setOnClickListener(clickListener);
                courseHolder.pinButton.setOnClickListener(clickListener);

                // A revealed row is drawn already slid 22% to the left, with its pinned_actions
                // area visible and clickable; other rows are reset to 0 and lose that click
                // listener.
                if (boundItem.pinedToSwipeLeft) {
                    courseHolder.pinnedActions.setVisibility(View.VISIBLE);
                    courseHolder.setSwipeItemHorizontalSlideAmount(-0.22f);  // When we re-bind the view. Set the view to the final resting point of the swipe slide amount
                    courseHolder.pinnedActions.setOnClickListener(clickListener);
                } else {
                    // When we re-bind the view. hide the revealed space and make sure the swipe amount is set
                    courseHolder.pinnedActions.setVisibility(View.GONE);
                    courseHolder.setSwipeItemHorizontalSlideAmount(0);
                    courseHolder.pinnedActions.setOnClickListener(null);
                }
            }
        }

        /**
         * Holds only the listener from the latest bind; each bound view keeps its own instance
         * through setOnClickListener.
         */
        private ItemClickListener clickListener;

        /**
         * Handles the delete, pin and revealed-unpin buttons of a course row; it keeps only the
         * position given at bind time.
         */
        class ItemClickListener implements View.OnClickListener {
            private int position;

            public ItemClickListener(CourseViewHolder holder, int position) {
                this.position = position;
            }

            @Override
            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                switch (v.getId()) {
                    // 上方区域数量减一
                    case R.id.pinned_actions: {
                        // Unpinning shrinks the pinned block by one before new sorts are computed,
                        // so the formulas below use the reduced count.
                        pinnedCount--;
                        swipedPosition = -1;
                        // Both pin paths persist the new count in the per-user file under
                        // "unplace", the same key onCreate reads.
                        userPrefs = getSharedPreferences(AppConfig2.userId + "_" + "user_info", MODE_APPEND);
                        SharedPreferences.Editor editor = userPrefs.edit();
                        editor.putInt("unplace", pinnedCount);
                        editor.apply();

                        int total = items.size();
                        for (int i = 0; i < total; i++) {
                            // 不是区域线，并且已有最新数据
                            if (!items.get(i).isSection && null != items.get(i).courseDetails) {
                                int newSort = 0;
                                if (i == position) {
                                    // Example: 8 items, old pinnedCount 3 (divider at index 3),
                                    // unpinning position 1 makes pinnedCount 2. Index 0 gets 7,
                                    // index 2 gets 6, the unpinned course gets 8-1-2 = 5 and
                                    // indices 4–7 get 4–1. Sorted descending, it lands just below
                                    // the divider.
                                    newSort = total - 1 - pinnedCount;
                                } else if (i < position) {
                                    newSort = total - 1 - i;
                                } else {
                                    newSort = total - i;
                                }

                                // 将所有顺序刷新
                                pendingValues = new HashMap<>();
                                pendingValues.put("course_id", items.get(i).courseDetails.course_id);
                                pendingValues.put("sort", newSort);
                                // 本地先跟着变化，并且需要上传同步到服务器端
                                pendingValues.put("upload", 0);
                                // Each course row is matched by course_id and gets its new sort
                                // with upload 0, which uploadUnsyncedCourses later picks up.
                                if (null != courseTable) courseTable.updateRow(pendingValues, "course_id");
                            }
                        }

                        // Other screens listening for this action learn that the course order
                        // changed.
                        Intent intentCourseSort = new Intent();
                        intentCourseSort.setAction("com.zalnera.waiyutu.UPDATE_COURSE_SORT");
                        LocalBroadcastManager.getInstance(CourseSettingActivity.this).sendBroadcast(intentCourseSort);

                        // 排序需要再次reload，除了更新数据库，也需要刷新adapter
                        reloadCourseList();

                        sortAdapter.notifyDataSetChanged();
                        break;
                    }
                    // delete the course
                    case R.id.remove_option:
                        // While any row shows its unpin action, a delete tap only closes that row,
                        // so a stray tap never opens the clear dialog.
                        if (swipedPosition > -1) {
                            items.get(swipedPosition).pinedToSwipeLeft = false;
                            swipedPosition = -1;
                            sortAdapter.notifyDataSetChanged();
                        } else {
                            DragSwipeItem draggingItem = items.get(position);
                            // 判断是否为分割栏
                            if (!draggingItem.isSection) {

                                // The chosen course is kept in an adapter field because the dialog
                                // and network callbacks run after this method returns.
                                selectedCourse = draggingItem.courseDetails;
                                // Single-entry option list; this local array hides the outer items
                                // list inside this block.
                                final String[] items = {getString(R.string.clear_local_cache)};
                                String subTitle = "确定要清除课程\"" + selectedCourse.name + " • " + selectedCourse.name_alias + "\"的本机缓存？";
                                new CircleDialog.Builder()
                                        .setTitle(getString(R.string.delete_course))
                                        .configTitle(new ConfigTitle() {
                                            @Override
                                            public void onConfig(TitleParams params) {
                                                params.textColor = getResources().getColor(R.color.common_btn_text_color);
                                                params.textSize = AppUtils.dpToPx(CourseSettingActivity.this, 14f);
                                            }
                                        })
                                        .setSubTitle(subTitle)
                                        .configSubTitle(new ConfigSubTitle() {
                                            @Override
                                            public void onConfig(SubTitleParams params) {
                                                params.textColor = getResources().getColor(R.color.common_btn_text_color);
                                                params.textSize = AppUtils.dpToPx(CourseSettingActivity.this, 14f);
                                            }
                                        })
                                        .setItems(items, new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView parent, View view, final int position, long id) {
                                                // The dialog's only option is index 0; the enclosing
                                                // position is hidden here by the dialog's own
                                                // position.
                                                if (position == 0) {

                                                    // The course's data is fetched again from the
                                                    // "course" endpoint with its course_id, so the local
                                                    // course row can be reset to server values.
                                                    FormBody.Builder formBodyBuilder = new FormBody.Builder();
                                                    formBodyBuilder.add("course_id", selectedCourse.course_id);
                                                    formBody = formBodyBuilder.build();

                                                    Request.Builder requestBuilder = new Request.Builder();
                                                    requestBuilder.url(ApiUrls.apiUrl("course"));
                                                    requestBuilder.post(formBody);
                                                    requestFormBody = requestBuilder.build();
                                                    Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(requestFormBody);

                                                    call.enqueue(new CallbackWrapper(new RequestCallback() {
                                                        @Override
                                                        public void onReqSuccess(Object result) {
                                                            String string = (String) result;
                                                            if (!AppUtils.isEmpty(string)) {
                                                                try {
                                                                    Gson gson = new Gson();
                                                                    Type type = new CourseDetailsType(this).getType();
                                                                    // The body is parsed as a JSONResult wrapping one
                                                                    // CourseDetails; a null result ends the callback
                                                                    // with no local changes.
                                                                    JSONResult<CourseDetails> courseResult = gson.fromJson(string, type);
                                                                    if (null == courseResult) {
                                                                        return;
                                                                    }
                                                                    // Only code 0 continues: the course row is reset,
                                                                    // its lessons and chapters are deleted and its cache
                                                                    // folder is removed.
                                                                    if (courseResult.code == 0) {
                                                                        CourseDetails course = courseResult.data;
                                                                        // last_play goes back to 0 and the server's sort
                                                                        // replaces the local one; the row is matched by
                                                                        // course_id, so other columns such as upload keep
                                                                        // their local values.
                                                                        pendingValues = new HashMap<>();
                                                                        // 上次学习
                                                                        pendingValues.put("last_play", 0);
                                                                        // 课程id
                                                                        pendingValues.put("course_id", course.course_id);
                                                                        // 分类id
                                                                        pendingValues.put("category_id", course.category_id);
                                                                        // 语言
                                                                        pendingValues.put("lang", course.lang);
                                                                        // 水平
                                                                        pendingValues.put("level", course.level);
                                                                        // 名称
                                                                        pendingValues.put("name", course.name);
                                                                        // 别名
                                                                        pendingValues.put("name_alias", course.name_alias);
                                                                        // 封面
                                                                        pendingValues.put("cover", course.cover);
                                                                        // 中文意思
                                                                        pendingValues.put("cname", course.cname);
                                                                        // 个性排序
                                                                        pendingValues.put("sort", course.sort);
                                                                        // 作者昵称
                                                                        pendingValues.put("nickname", course.nickname);
                                                                        // 作者说明
                                                                        pendingValues.put("remark", course.remark);
                                                                        // 是否vip
                                                                        pendingValues.put("is_vip", course.is_vip);

                                                                        if (null != courseTable) courseTable.updateRow(pendingValues, "course_id");
                                                                        // Rebuilds items from the database so the list shows
                                                                        // the reset row and any new order from the server's
                                                                        // sort.
                                                                        reloadCourseList();

                                                                        // 查询出所有课章，逐个删除
                                                                        pendingValues = new HashMap<>();
                                                                        pendingValues.put("course_id", selectedCourse.course_id);
                                                                        // Chapter rows of the course are read first because
                                                                        // each carries the lesson_id used to delete its
                                                                        // lessons; with no chapter helper the loop is
                                                                        // skipped.
                                                                        pendingRows = null == chapterTable ? null : chapterTable.queryByFields(pendingValues, "course_id", null);
                                                                        if (null != pendingRows && pendingRows.size() > 0) {
                                                                            for (int i = 0; i < pendingRows.size(); i++) {
                                                                                pendingValues = new HashMap<>();
                                                                                // 课文id
                                                                                pendingValues.put("lesson_id", pendingRows.get(i).get("lesson_id"));

                                                                                // 开始删除
                                                                                lessonTable.deleteRow(pendingValues, "lesson_id");
                                                                            }
                                                                        }

                                                                        pendingValues = new HashMap<>();
                                                                        pendingValues.put("course_id", selectedCourse.course_id);
                                                                        // Chapters are deleted only after their lesson ids
                                                                        // were read, since the lesson deletes depend on
                                                                        // those rows.
                                                                        if (null != chapterTable) chapterTable.deleteRow(pendingValues, "course_id");

                                                                        // 本地数据删除之后，则check一下本地缓存目录
                                                                        String courseCacheDir = cacheDir + selectedCourse.course_id;
                                                                        if (!AppUtils.isEmpty(courseCacheDir)) {
                                                                            AppUtils.deleteRecursively(new File(courseCacheDir));
                                                                        }

                                                                        // 为了让提示显示，需要设置标记为取消同步
                                                                        String appVersion = AppConfig2.appVersion;
                                                                        SharedPreferences preferences = getSharedPreferences(AppConfig2.userId + "_show_tip", MODE_PRIVATE);
                                                                        SharedPreferences.Editor editor = preferences.edit();
                                                                        // Resets the per-user show_tip_sync flag to 0 so the
                                                                        // sync tip can appear again.
                                                                        editor.putInt("show_tip_sync", 0);
                                                                        editor.apply();

                                                                        Intent intentCourseDetail = new Intent();
                                                                        intentCourseDetail.setAction("com.zalnera.waiyutu.UPDATE_COURSE_DETAIL");
                                                                        // Lets listening screens reload their course details
                                                                        // after the local data was cleared.
                                                                        LocalBroadcastManager.getInstance(CourseSettingActivity.this).sendBroadcast(intentCourseDetail);

                                                                        sortAdapter.notifyDataSetChanged();

                                                                        AppUtils.showToast(CourseSettingActivity.this, "已清除！", 0);
                                                                    }
                                                                } catch (JsonParseException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onReqFailed(Object result) {
                                                            String string = (String) result;
                                                        }
                                                    }));
                                                }
                                            }
                                        })
                                        .configItems(new com.mylhyl.circledialog.callback.ConfigItems() {
                                            @Override
                                            public void onConfig(ItemsParams params) {
                                                String[] dialogItems = (String[]) params.items;
                                                params.textColor = CourseSettingActivity.this.getResources().getColor(R.color.dialog_item_color);
                                                params.textSize = AppUtils.dpToPx(CourseSettingActivity.this, 18f);
                                            }
                                        })
                                        .setNegative(getString(R.string.cancel), null)
                                        .configNegative(new ConfigButton() {
                                            @Override
                                            public void onConfig(ButtonParams params) {
                                                params.textColor = CourseSettingActivity.this.getResources().getColor(R.color.common_main_icon_color);
                                                params.textSize = AppUtils.dpToPx(CourseSettingActivity.this, 18f);
                                            }
                                        })
                                        .show(getSupportFragmentManager());

                            }
                        }
                        break;
                    case R.id.pin: {
                        // Any other revealed row is closed first, so at most one row shows its
                        // unpin action.
                        if (swipedPosition > -1) {
                            items.get(swipedPosition).pinedToSwipeLeft = false;
                            swipedPosition = -1;

                            sortAdapter.notifyDataSetChanged();
                        }
                        // Tapping the pin of a row that is already pinned does not unpin it; it
                        // reveals the pinned_actions area, and tapping that runs the unpin branch
                        // above.
                        if (position < pinnedCount) {
                            items.get(position).pinedToSwipeLeft = true;
                            swipedPosition = position;


                        } else {
                            // limit to 5 for unplaced
                            if (pinnedCount == 5) {
                                AppUtils.showSneaker(CourseSettingActivity.this, "已经达到5个了", R.color.common_btn_disable);
                                return;
                            }

                            pinnedCount++;
                            userPrefs = getSharedPreferences(AppConfig2.userId + "_" + "user_info", MODE_APPEND);
                            SharedPreferences.Editor editor = userPrefs.edit();
                            editor.putInt("unplace", pinnedCount);
                            editor.apply();


                            int total = items.size();
                            for (int i = 0; i < total; i++) {
                                // 不是区域线，并且已有最新数据
                                if (!items.get(i).isSection && null != items.get(i).courseDetails) {
                                    int newSort = 0;
                                    // sort从大到小
                                    if (i == position) {
                                        // Example: 8 items, old pinnedCount 3, pinning position 5
                                        // makes pinnedCount 4. Indices 0–2 get 7, 6, 5, index 4
                                        // gets 3, the pinned course gets 8-4 = 4 and indices 6 and
                                        // 7 get 2 and 1. Sorted descending, it becomes the fourth
                                        // course, the last one above the divider.
                                        newSort = total - pinnedCount;
                                    } else if (i < position) {
                                        newSort = total - 1 - i;
                                    } else {
                                        newSort = total - i;
                                    }

                                    // 将所有顺序刷新
                                    pendingValues = new HashMap<>();
                                    pendingValues.put("course_id", items.get(i).courseDetails.course_id);
                                    pendingValues.put("sort", newSort);
                                    // 本地先跟着变化，并且需要上传同步到服务器端
                                    pendingValues.put("upload", 0);
                                    if (null != courseTable) courseTable.updateRow(pendingValues, "course_id");
                                }
                            }

                            Intent intentCourseSort = new Intent();
                            intentCourseSort.setAction("com.zalnera.waiyutu.UPDATE_COURSE_SORT");
                            LocalBroadcastManager.getInstance(CourseSettingActivity.this).sendBroadcast(intentCourseSort);

                            // 排序需要再次reload，除了更新数据库，也需要刷新adapter
                            reloadCourseList();
                        }

                        // Runs in both branches: it shows the revealed row, or the list rebuilt
                        // after a pin.
                        sortAdapter.notifyDataSetChanged();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        private CourseDetails selectedCourse;

        @Override
        public int onGetSwipeReactionType(@NonNull CourseViewHolder holder, int position, int x, int y) {
            // Reports type 0 for every row; the revealed state comes from the pin button and the
            // slide amount set in onBindViewHolder.
            Log.d("zhy", "onGetSwipeReactionType: ");

            return 0;
        }

        @Override
        public void onSetSwipeBackground(@NonNull CourseViewHolder holder, int position, int type) {
            Log.d("zhy", "onSetSwipeBackground: ");
        }

        @Override
        public SwipeResultAction onSwipeItem(@NonNull CourseViewHolder holder, int position, int result) {
            // Returns no result action, so nothing here changes items in response to a swipe.
            Log.d("zhy", "onSwipeItem(position = " + position + ", result = " + result + ")");
            return null;
        }

        @Override
        public void onSwipeItemStarted(@NonNull CourseViewHolder holder, int position) {
            Log.d("zhy", "onSwipeItemStarted: ");
            // Redraws every row so the revealed state from items is applied again.
            notifyDataSetChanged();
        }

        @Override
        public boolean onCheckCanStartDrag(@NonNull CourseViewHolder holder, int position, int x, int y) {
            // Only pinned course rows can be long-press dragged; the divider and unpinned rows
            // cannot.
            return !(items.get(position).isSection || items.get(position).isSectionItem);

        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(@NonNull CourseViewHolder holder, int position) {
            // no drag-sortable range specified
            return null;
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Every drop target is accepted here; onMoveItem is what keeps moves inside the pinned
            // block.
            return true;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            // Moves happen only when the target index is inside the pinned block, so a pinned row
            // cannot be dragged past the divider.
            if (fromPosition != toPosition && toPosition < pinnedCount) {
                //先删除某个item数据，然后将要移动的item数据插到指定的item位置中
                DragSwipeItem pinned = items.remove(fromPosition);
                items.add(toPosition, pinned);
            }
        }

        @Override
        public void onItemDragStarted(int position) {
            // Keeps the row being dragged so onItemDragFinished can place it at the drop position.
            draggedItem = items.get(position);
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            Log.d("zhy", "onItemDragFinished: " + fromPosition + "/" + toPosition + "/" + result);
            // A drop back at the start position, a cancelled drag or a target outside the pinned
            // block ends with no database write.
            if (fromPosition != toPosition) {
                // And finally set in the desidered position the dragged item
                if (toPosition < pinnedCount && result) {
                    items.set(toPosition, draggedItem);
                } else {
                    return;
                }

                if (null == items) {
                    return;
                }
                int total = items.size();

                for (int i = 0; i < total; i++) {
                    DragSwipeItem pinned = items.get(i);
                    if (pinned.isSection || null == pinned.courseDetails) {
                        continue;
                    } else {
                        int newSort = 0;
                        // Pinned rows get total-1-i and rows after the divider get total-i, which
                        // skips the divider's index. Example: 8 items, pinnedCount 3 gives 7, 6,
                        // 5, then 4 down to 1, so sort DESC gives the same order as the list.
                        if (i < pinnedCount) {
                            newSort = total - 1 - i;
                        } else {
                            newSort = total - i;
                        }

                        // 将所有顺序刷新
                        pendingValues = new HashMap<>();
                        pendingValues.put("course_id", pinned.courseDetails.course_id);
                        pendingValues.put("sort", newSort);
                        // 本地先跟着变化，并且需要上传同步到服务器端
                        pendingValues.put("upload", 0);
                        if (null != courseTable) courseTable.updateRow(pendingValues, "course_id");
                    }

                }

                // Redraws the list after the database write; the items list is not reloaded from
                // the database in this path.
                notifyDataSetChanged();

                Intent intentCourseSort = new Intent();
                intentCourseSort.setAction("com.zalnera.waiyutu.UPDATE_COURSE_SORT");
                LocalBroadcastManager.getInstance(CourseSettingActivity.this).sendBroadcast(intentCourseSort);

            }
        }

    }

    /**
     * Holder for one row that can show either the divider header or a course.
     */
    class CourseViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        private TextView titleView, subtitleView;
        private ImageView checkIcon, pinButton;
        private FrameLayout itemContainer;
        private RelativeLayout pinnedActions, deleteButton, swipeableContainer;
        private TextView sectionHeaderView;

        public CourseViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.txt_course_name);
            subtitleView = itemView.findViewById(R.id.txt_course_detail);
            checkIcon = itemView.findViewById(R.id.arrow_icon);
            deleteButton = itemView.findViewById(R.id.remove_option);
            itemContainer = itemView.findViewById(R.id.item_container);
            pinnedActions = itemView.findViewById(R.id.pinned_actions);
            swipeableContainer = itemView.findViewById(R.id.swipeable_container);
            pinButton = itemView.findViewById(R.id.pin);
            sectionHeaderView = itemView.findViewById(R.id.section);

        }

        @NonNull
        @Override
        public View getSwipeableContainerView() {
            // The view the swipe manager slides; onBindViewHolder's slide amount moves this
            // container.
            return swipeableContainer;
        }
    }

    /**
     * Rebuilds items from the course table ordered by sort, descending, adding the divider before
     * the course at index pinnedCount. It returns without changes when no database is open, and
     * leaves items empty if the query returns null.
     */
    private void reloadCourseList() {
        if (AppUtils.isEmpty(AppConfig2.userDbName) || null == courseTable) {
            return;
        }
        // 清空以便于重新填充
        items.clear();

        Map<String, Object> mapCourse = new HashMap<>();
        // Asked with an empty field map and ordering "sort DESC ", the same direction the reorder
        // formulas assign values in.
        courseList = courseTable.queryOrdered(mapCourse, null, null, "sort DESC ", 0);
        if (null == courseList) {
            return;
        }

        int totalCourse = courseList.size();
        if (totalCourse > 0) {
            for (int i = 0; i < totalCourse; i++) {
                Map<String, Object> rowCourse = courseList.get(i);
                CourseDetails courseDetail = new CourseDetails();
                // These columns are read with toString and must be present in every row; nickname,
                // remark and vmode alone have fallbacks.
                courseDetail.course_id = rowCourse.get("course_id").toString();
                courseDetail.category_id = rowCourse.get("category_id").toString();
                courseDetail.sort = rowCourse.get("sort").toString();
                courseDetail.lang = rowCourse.get("lang").toString();
                courseDetail.level = rowCourse.get("level").toString();
                courseDetail.name = rowCourse.get("name").toString();
                courseDetail.name_alias = rowCourse.get("name_alias").toString();
                courseDetail.cname = rowCourse.get("cname").toString();
                courseDetail.cover = rowCourse.get("cover").toString();
                courseDetail.start_time = rowCourse.get("start_time").toString();
                courseDetail.last_play = rowCourse.get("last_play").toString();
                courseDetail.upload = rowCourse.get("upload").toString();
                courseDetail.total = rowCourse.get("total").toString();
                // is_vip is always set to "0" here and is not read from the row.
                courseDetail.is_vip = "0";
                courseDetail.nickname = rowCourse.get("nickname") == null ? "" : rowCourse.get("nickname").toString();
                courseDetail.remark = rowCourse.get("remark") == null ? "" : rowCourse.get("remark").toString();
                // vmode may be stored as a decimal string, so it is parsed as a float and
                // truncated: "2.0" gives 2.
                courseDetail.vmode = rowCourse.get("vmode") == null ? 0 : (int) Float.parseFloat(rowCourse.get("vmode").toString());

                Log.d("zhy", "initData: " + courseDetail.sort);
                // 第n个前插入分割栏
                if (i == pinnedCount) {
                    draggedItem = new DragSwipeItem();
                    draggedItem.isSection = true;
                    draggedItem.courseDetails = null;
                    draggedItem.pinedToSwipeLeft = false;

                    items.add(draggedItem);
                }

                draggedItem = new DragSwipeItem();
                if (i >= pinnedCount) {
                    draggedItem.isSectionItem = true;
                }
                draggedItem.courseDetails = courseDetail;
                draggedItem.pinedToSwipeLeft = false;
                items.add(draggedItem);

                Log.d("zhy", "initData: " + items.size());

            }
        }
    }

    /**
     * 如果有手动排序的记录，则先同步到服务器端
     */
    private void uploadUnsyncedCourses() {
        // Stays empty only when there is no course table, and then the request below is skipped.
        uploadString = "";
        if (null != courseTable) {
            pendingValues = new HashMap<>();
            // 0是未同步，1是已同步
            pendingValues.put("upload", 0);
            // Rows with upload 0 are the ones reordered locally and not yet sent.
            pendingRows = courseTable.queryByFields(pendingValues, "upload", null);
            if (null != pendingRows && pendingRows.size() > 0) {
                for (int i = 0; i < pendingRows.size(); i++) {
                    pendingValues = pendingRows.get(i);
                    mapCourseUpdate = new HashMap<>();
                    // Each row is sent as cid, sort and total, for example
                    // {"cid":"7","sort":5,"total":"30"}.
                    mapCourseUpdate.put("cid", pendingValues.get("course_id"));
                    mapCourseUpdate.put("sort", pendingValues.get("sort"));
                    mapCourseUpdate.put("total", pendingValues.get("total"));
                    courseListForUpdate.add(mapCourseUpdate);
                }
            }
            // Gson writes an empty list as "[]", which is not empty, so the request is posted
            // whenever the course table exists.
            uploadString = new Gson().toJson(courseListForUpdate);
        }

        if (!AppUtils.isEmpty(uploadString)) {
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            formBodyBuilder.add("user_id", AppConfig2.userId);
            formBodyBuilder.add("access_token", AppConfig2.userToken);
            // The form sends user id, access token, type "c" and the JSON list as data to
            // data_upload.
            formBodyBuilder.add("t", "c");
            formBodyBuilder.add("data", uploadString); // 序列化之后的提交数据
            formBody = formBodyBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(ApiUrls.apiUrl("data_upload"));
            requestBuilder.post(formBody);
            requestFormBody = requestBuilder.build();
            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(requestFormBody);

            call.enqueue(new CallbackWrapper(new RequestCallback() {
                @Override
                public void onReqSuccess(Object result) {
                    String string = (String) result;
                    if (!AppUtils.isEmpty(string)) {
                        JSONCommonResult commonResult = new JSONCommonResult();
                        JSONResult jsonResult = JSONCommonResult.fromJsonString(string);
                        // Only a parsed result with code 0 counts as success; failures and empty
                        // bodies leave rows at upload 0 for the next attempt.
                        if (null != jsonResult && jsonResult.code == 0) {

                            // list中必是新数据，将数库据中的状态更新
                            pendingValues = new HashMap<>();
                            pendingValues.put("upload", 0);
                            // Rows with upload 0 are queried again and each is set to 1 by
                            // course_id.
                            pendingRows = courseTable.queryByFields(pendingValues, "upload", null);
                            if (null != pendingRows && pendingRows.size() > 0) {
                                for (int i = 0; i < pendingRows.size(); i++) {
                                    // 更新upload状态
                                    pendingValues = new HashMap<>();
                                    pendingValues.put("upload", 1);
                                    pendingValues.put("course_id", pendingRows.get(i).get("course_id"));
                                    courseTable.updateRow(pendingValues, "course_id");
                                }
                            }

                            // 上传之后则同步目前课程信息到服务器端
                            syncAfterUpload();
                        }
                    }
                }

                @Override
                public void onReqFailed(Object result) {
                    String string = (String) result;
                }
            }));
        }
    }

    /***
     * 上传自定义排序之后通知服务器端
     */
    private void syncAfterUpload() {

        // Sends just user id and token to data_upload_after; CourseSettingRestartCallback handles
        // the response.
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("user_id", AppConfig2.userId);
        formBodyBuilder.add("access_token", AppConfig2.userToken);
        formBody = formBodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(ApiUrls.apiUrl("data_upload_after"));
        requestBuilder.post(formBody);
        requestFormBody = requestBuilder.build();

        Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(requestFormBody);
        call.enqueue(new CallbackWrapper(new CourseSettingRestartCallback(this)));
    }


    @Override
    @SuppressLint("WrongConstant")
    public void onClick(View v) {
        // Toolbar back arrow and tip text are the only views that register this activity as their
        // click listener.
        switch (v.getId()) {
            case R.id.nav_prev:
                // The upload is only enqueued, so finish() runs right away and the request
                // finishes in the background.
                uploadUnsyncedCourses();
                finish();
                break;
            case R.id.text_tip:
                // Stores the dismissal so onCreate keeps the tip hidden on later visits.
                userPrefs = getSharedPreferences("setting_knowed", MODE_APPEND);
                SharedPreferences.Editor editor = userPrefs.edit();
                editor.putInt("is_knowed", 1);
                editor.apply();

                // The 600 ms fade from full to no opacity only animates; the listener sets the
                // layout GONE when it ends so it no longer takes space.
                tipLayout.startAnimation(animation);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tipLayout.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 手机返回键监听
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            uploadUnsyncedCourses();
        }

        // Back still goes to the default handling, which closes the activity while the upload
        // runs.
        return super.onKeyDown(keyCode, event);
    }
}
