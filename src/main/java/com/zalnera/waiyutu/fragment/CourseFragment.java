/*
 * Shows the user's stored courses as a swipeable pager of cards, at most five course cards plus a
 * final card for adding a course. When the view is created, the fragment registers for local
 * broadcasts, opens the course table, loads its rows into course_arr and then builds
 * CourseViewPagerAdapter from that list. Course-change broadcasts clear and reload the list,
 * rebuild the adapter and return to current_position. The adapter counts its pages only in its
 * constructor, so course_arr must be filled before each adapter is created. The learn-steps bar is
 * visible only while the pager rests on its last page.
 */
package com.zalnera.waiyutu.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalnera.Constants;
import cn.zalnera.DensityUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.CourseDetailActivity;
import com.zalnera.waiyutu.activity.CourseListActivity;
import com.zalnera.waiyutu.activity.CourseSettingActivity;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.LearnStepsActivity;
import com.zalnera.waiyutu.activity.WytApplication;
import com.zalnera.waiyutu.activity.WytBroadcastReceiver;
import com.zalnera.waiyutu.model.CourseDetails;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.SQLiteManager;
import util.StringUtils;
import com.zalnera.waiyutu.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

/**
 * Acts as the callback target for WytBroadcastReceiver and as the click listener for the
 * learn-steps label.
 */
public class CourseFragment extends Fragment implements WytBroadcastReceiver.OnWytBroadcastReceiveListener, View.OnClickListener {
	private PullToRefreshListView mPullToRefreshListView;
	private LocalBroadcastManager mLocalBroadcastManager;
	private WytBroadcastReceiver mWytBroadcastReceiver;
	private CourseViewPagerAdapter mCourseViewPagerAdapter;
	private MyListAdapter mAdapter;
	private User current_user;
	/**
	 * Shared with the inner pager adapter, which reads courses by page index. initCourseData only
	 * appends to it, so every reload must clear it first.
	 */
	private ArrayList<CourseDetails> course_arr = new ArrayList<CourseDetails>();
	/**
	 * Raw rows from the last query, replaced on every load; course_arr is built from these.
	 */
	private List<Map<String, Object>> sql_course_arr = new ArrayList<Map<String, Object>>();
	private SQLiteManager CourseSQLiteManager;
	private LinearLayout learn_steps_LL;
	private TextView learn_steps;
	private CircleIndicator circleIndicator;
	private ViewPager course_viewpager;
	/**
	 * Caps the course cards: with 8 stored courses the pager shows 5 course pages plus the add
	 * page, 6 in all.
	 */
	private final int SHOW_COURSE_CNT = 5;
	/**
	 * viewpager_height is set in onViewCreated and reused by the adapter to size each card's info
	 * block. arr_cnt is written by the adapter constructor. current_position is the page restored
	 * after a rebuild, recorded when a card or its settings button is tapped.
	 */
	private int viewpager_height, arr_cnt, current_position = 0;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_course_head, container, false);
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onViewCreated, which is where mLocalBroadcastManager is
		// assigned.
		mLocalBroadcastManager.unregisterReceiver(mWytBroadcastReceiver);
		super.onDestroyView();
	}

	@SuppressLint("ResourceType")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		mWytBroadcastReceiver = new WytBroadcastReceiver(this);

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.zalnera.waiyutu.ADD_COURSE");
		mIntentFilter.addAction("com.zalnera.waiyutu.UPDATE_COURSE_SORT");
		mIntentFilter.addAction("com.zalnera.waiyutu.UPDATE_COURSE_DETAIL");
		mIntentFilter.addAction("com.zalnera.waiyutu.UPDATE_COURSE_TOTAL");
		mIntentFilter.addAction("com.zalnera.waiyutu.USER_VIP_UPDATE");
		mIntentFilter.addAction("com.zalnera.waiyutu.USER_LOGIN");
		mIntentFilter.addAction("com.zalnera.waiyutu.UPDATE_COURSE_VIEWS_SORT");

		// Registering here and unregistering in onDestroyView limits delivery to the time the
		// pager views exist, which onWytBroadcastReceive relies on because it touches
		// course_viewpager.
		mLocalBroadcastManager.registerReceiver(mWytBroadcastReceiver, mIntentFilter);
		current_user = User.getCurrentUser();

		// The table is opened once per fragment instance, and only when a database name is set;
		// otherwise initCourseData adds nothing and the pager holds only the add page.
		if (CourseSQLiteManager == null && !StringUtils.isEmpty(Constants.database)) {
			CourseSQLiteManager = new SQLiteManager(getActivity(), Constants.database, null, 1, Constants.CourseData());
			CourseSQLiteManager.CreateTable();
		}
		// Must run before the adapter is built below, because the adapter sizes its page list from
		// course_arr in its constructor.
		initCourseData();
		course_viewpager = (ViewPager) view.findViewById(R.id.course_viewpager);
		ViewGroup.LayoutParams lp = course_viewpager.getLayoutParams();
		// Height is 1.3 times the screen width minus a 60 dp inset; if dip2px gives 180 px for 60
		// dp on a 1080 px wide screen, the height is 1.3 × 900 = 1170 px.
		viewpager_height = (int) (1.3 * (WytApplication.width - DensityUtils.dip2px(getActivity(), 60)));
		lp.height = viewpager_height;
		course_viewpager.setLayoutParams(lp);

		circleIndicator = (CircleIndicator) view.findViewById(R.id.circleIndicator);
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) circleIndicator.getLayoutParams();
		int margin_bottom = DensityUtils.dip2px(getActivity(), 30);
		int margin_top = DensityUtils.dip2px(getActivity(), 44);
		// On screens taller than 1920 px, the bottom margin becomes 1.6% of the height, and the
		// top margin splits the space left after the pager, a 130 dp block and that bottom margin.
		// For example, with height 2340, pager 1170, 130 dp as 390 and bottom (int) 37.44 = 37,
		// the top is (2340 − 1170 − 390 − 37) / 2 = 371.
		if (WytApplication.height > 1920) {
			margin_bottom = (int) (0.016 * WytApplication.height);
			margin_top = (WytApplication.height - viewpager_height - DensityUtils.dip2px(getActivity(), 130) - margin_bottom) / 2;
		}
		// margin_top and margin_bottom are both already in pixels here.
		lp1.setMargins(0, margin_top, 0, margin_bottom);
		circleIndicator.setLayoutParams(lp1);
		learn_steps_LL = (LinearLayout) view.findViewById(R.id.learn_steps_LL);
		learn_steps = (TextView) view.findViewById(R.id.learn_steps);
		learn_steps.setOnClickListener(this);

		mCourseViewPagerAdapter = new CourseViewPagerAdapter(HomeActivity.instance);
		course_viewpager.setAdapter(mCourseViewPagerAdapter);
		circleIndicator.setViewPager(course_viewpager);
		course_viewpager.setCurrentItem(0);
		// Just after setCurrentItem(0) this is true only when the adapter has a single page,
		// meaning no courses were loaded.
		if (course_viewpager.getCurrentItem() == mCourseViewPagerAdapter.getCount() - 1) {
			learn_steps_LL.setVisibility(View.VISIBLE);
		} else {
			learn_steps_LL.setVisibility(View.GONE);
		}
		course_viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
				// The first argument is the leftmost visible page during a drag, so the bar
				// appears once the last page has settled into view. It disappears as soon as a
				// drag back toward the previous page begins.
				if (i == mCourseViewPagerAdapter.getCount() - 1) {
					learn_steps_LL.setVisibility(View.VISIBLE);
				} else {
					learn_steps_LL.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageSelected(int i) {

			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	/**
	 * Converts each stored row into a CourseDetails and appends it to course_arr. Required columns
	 * are read with toString and no null check, so a missing value in any of them throws
	 * NullPointerException. nickname, remark, vmode and paid fall back to defaults. is_vip is set
	 * to "0" for every course. vmode is parsed as a float and truncated, so "2.0" becomes 2.
	 */
	private void initCourseData() {
		if (!StringUtils.isEmpty(Constants.database) && CourseSQLiteManager != null) {
			HashMap<String, Object> where_arr_1 = new HashMap<String, Object>();
			// Rows come back ordered by the sort column descending, so the first five rows become
			// the course pages.
			sql_course_arr = CourseSQLiteManager.SearchDataOrderBy(where_arr_1, null, null, "sort" + " DESC ", 0);
			if (sql_course_arr != null && sql_course_arr.size() > 0) {
				for (int i = 0; i < sql_course_arr.size(); i++) {
					Map<String, Object> MapArr = sql_course_arr.get(i);
					CourseDetails course_details = new CourseDetails();
					course_details.course_id = MapArr.get("course_id").toString();
					course_details.category_id = MapArr.get("category_id").toString();
					course_details.sort = MapArr.get("sort").toString();
					course_details.lang = MapArr.get("lang").toString();
					course_details.level = MapArr.get("level").toString();
					course_details.name = MapArr.get("name").toString();
					course_details.name_alias = MapArr.get("name_alias").toString();
					course_details.cname = MapArr.get("cname").toString();
					course_details.cover = MapArr.get("cover").toString();
					course_details.start_time = MapArr.get("start_time").toString();
					course_details.last_play = MapArr.get("last_play").toString();
					course_details.upload = MapArr.get("upload").toString();
					course_details.total = MapArr.get("total").toString();
					course_details.is_vip = "0";
					course_details.nickname = MapArr.get("nickname") == null ? "" : MapArr.get("nickname").toString();
					course_details.remark = MapArr.get("remark") == null ? "" : MapArr.get("remark").toString();
					course_details.vmode = MapArr.get("vmode") == null ? 0 : (int) Float.parseFloat(MapArr.get("vmode").toString());
					course_details.paid = MapArr.get("paid") == null ? "0" : MapArr.get("paid").toString();
					course_arr.add(course_details);
				}
			}
		}
	}

	@Override
	public void onWytBroadcastReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// USER_VIP_UPDATE and USER_LOGIN are registered above but have no case here, so they leave
		// the pager unchanged.
		switch (action) {
			case "com.zalnera.waiyutu.ADD_COURSE":
			case "com.zalnera.waiyutu.UPDATE_COURSE_SORT":
			case "com.zalnera.waiyutu.UPDATE_COURSE_DETAIL":
			case "com.zalnera.waiyutu.UPDATE_COURSE_TOTAL":
			case "com.zalnera.waiyutu.UPDATE_COURSE_VIEWS_SORT":
				// Clearing comes first because initCourseData appends rather than replaces.
				course_arr.clear();
				initCourseData();
				// A fresh adapter is created because page views are inflated only in the
				// constructor. The saved position is then restored, and ViewPager clamps an index
				// beyond the new last page to that last page.
				mCourseViewPagerAdapter = new CourseViewPagerAdapter(HomeActivity.instance);
				course_viewpager.setAdapter(mCourseViewPagerAdapter);
				circleIndicator.setViewPager(course_viewpager);
				course_viewpager.setCurrentItem(current_position);
				break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.learn_steps:
				startActivity(new Intent(getActivity(), LearnStepsActivity.class));
				break;
		}
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mLayoutInflater;

		public MyListAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return 0;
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
			return convertView;
		}
	}

	/**
	 * Inflates every page view up front into mList and binds course data each time a page is
	 * attached. It also handles settings-button clicks through its own onClick.
	 */
	private class CourseViewPagerAdapter extends PagerAdapter implements View.OnClickListener {
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private List<View> mList = new ArrayList<View>();
		private View itemView;
		/**
		 * These fields point at the views of the most recently instantiated page only, and each
		 * instantiateItem call reassigns them.
		 */
		private TextView add_course, course_cname, course_name_cn, course_name_en, course_start_learn;
		private ImageView imageView2, course_setting, course_cover;
		private LinearLayout bottom_courseinfo_LL;
		private Button course_setting_btn;
		private List<ImageView> download_view = new ArrayList<ImageView>();

		public CourseViewPagerAdapter(Context context) {
			mContext = context;
			mLayoutInflater = LayoutInflater.from(mContext);
			mList.clear();
			if (course_arr != null && course_arr.size() > 0) {
				// With 3 courses there are 3 course pages plus the add page, 4 in all; with 7
				// courses the count is capped at 5 course pages, 6 in all. Course pages come
				// first, so page index i maps to course_arr.get(i).
				if (course_arr.size() > SHOW_COURSE_CNT) {
					arr_cnt = SHOW_COURSE_CNT;
				} else {
					arr_cnt = course_arr.size();
				}
				for (int i = 0; i < arr_cnt; i++) {
					itemView = mLayoutInflater.inflate(R.layout.fragment_course_head_item, null);
					mList.add(itemView);
				}
			}
			// the last page is always the "add course" entry
			itemView = mLayoutInflater.inflate(R.layout.fragment_course_head_item, null);
			mList.add(itemView);
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return object == view;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			if (mList == null) {
				return null;
			}
			View view = mList.get(position);
			add_course = (TextView) view.findViewById(R.id.add_course);
			course_cname = (TextView) view.findViewById(R.id.course_cname);
			course_name_cn = (TextView) view.findViewById(R.id.course_name_cn);
			course_name_en = (TextView) view.findViewById(R.id.course_name_en);
			imageView2 = (ImageView) view.findViewById(R.id.imageView2);
			course_cover = (ImageView) view.findViewById(R.id.course_cover);
			course_start_learn = (TextView) view.findViewById(R.id.course_start_learn);
			course_setting = (ImageView) view.findViewById(R.id.course_setting);
			course_setting_btn = (Button) view.findViewById(R.id.course_setting_btn);
			bottom_courseinfo_LL = (LinearLayout) view.findViewById(R.id.bottom_courseinfo_LL);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottom_courseinfo_LL.getLayoutParams();
			// The info block takes 40% of the pager height, for example 0.4 × 1170 = 468 px.
			lp.height = (int) (0.4 * viewpager_height);
			bottom_courseinfo_LL.setLayoutParams(lp);
			if (position == mList.size() - 1) {
				course_cover.setVisibility(View.GONE);
				imageView2.setVisibility(View.VISIBLE);
				add_course.setVisibility(View.VISIBLE);
				course_cname.setVisibility(View.GONE);
				course_name_cn.setVisibility(View.GONE);
				course_name_en.setVisibility(View.GONE);
				course_setting.setVisibility(View.GONE);
				course_setting_btn.setVisibility(View.GONE);
				add_course.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(mContext, CourseListActivity.class);
						startActivity(intent);
					}
				});
			} else {
				course_cover.setVisibility(View.VISIBLE);
				imageView2.setVisibility(View.GONE);
				add_course.setVisibility(View.GONE);
				course_cname.setVisibility(View.VISIBLE);
				course_name_cn.setVisibility(View.VISIBLE);
				course_name_en.setVisibility(View.VISIBLE);
				course_setting.setVisibility(View.VISIBLE);
				course_setting_btn.setVisibility(View.VISIBLE);
				// Valid because only indices below arr_cnt, which never exceeds course_arr.size(),
				// reach this branch.
				final CourseDetails course = course_arr.get(position);
				// A cover is added to download_view only when it is first tagged with its
				// position. The failure callback below uses the view it is given.
				if (course_cover.getTag() == null
						|| (course_cover.getTag() != null && Integer.parseInt(course_cover.getTag().toString()) != position)) {
					course_cover.setTag(position);
					download_view.add(course_cover);
				}
				// Loads course.cover asynchronously into the cover view.
				ImageLoader.getInstance().displayImage(course.cover, course_cover, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						((ImageView) view).setImageResource(R.drawable.lb_bg_white);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
				course_cname.setText(course.cname);
				course_name_cn.setText(course.name);
				course_name_en.setText(course.name_alias);
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy.MM.dd");
				// start_time must be a numeric millisecond timestamp; a non-numeric value throws
				// NumberFormatException. The text is the yyyy.MM.dd date, a fixed label, then
				// TimeUtils.getLearnTime applied to the course total.
				Date date = new Date(Long.valueOf(course.start_time));
				course_start_learn.setText(sDateFormat.format(date) + "开始" + TimeUtils.getLearnTime(course.total));
				course_setting_btn.setOnClickListener(this);
				// The tag carries the page index so the shared onClick can find the course and
				// record the position.
				course_setting_btn.setTag(position);
				// Tapping anywhere on the card records its index, so a later reload returns to
				// this page, and opens the detail screen with this course.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						current_position = position;
						Intent intent = new Intent(mContext, CourseDetailActivity.class);
						intent.putExtra("course", course);
						startActivity(intent);
					}
				});
			}
			((ViewPager) container).addView(view);
			return mList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the cached view for this index; the view stays in mList for reuse.
			if (mList.get(position) != null) {
				container.removeView(mList.get(position));
			}
		}

		@Override
		public void onClick(View view) {
			int temp_position;
			switch (view.getId()) {
				case R.id.course_cover:
					temp_position = Integer.parseInt(view.getTag().toString());
					final CourseDetails course = course_arr.get(temp_position);
					Intent intent = new Intent(mContext, CourseDetailActivity.class);
					intent.putExtra("course", course);
					startActivity(intent);
					break;
				case R.id.course_setting_btn:
					// Records the page so the pager returns to it after a course-change broadcast,
					// then passes the whole course list to the settings screen.
					current_position = Integer.parseInt(view.getTag().toString());
					Intent intent1 = new Intent(mContext, CourseSettingActivity.class);
					intent1.putExtra("content", course_arr);
					startActivity(intent1);
					break;
			}
		}
	}
}
