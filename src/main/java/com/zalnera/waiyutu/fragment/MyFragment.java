/*
 * Shows the signed-in user's "my" page as a pull-to-refresh list whose header holds name, avatar,
 * gem count, level and score progress, and whose ten rows are menu entries and separators.
 * setUIData copies the current User into the header and is run at view creation and again when a
 * session-restart broadcast arrives. Pulling the list calls restartSession, and the resulting
 * broadcast redraws the header and rows and ends the refresh animation. Clicks from the header,
 * the menu rows and the pay, VIP and gem popups all go through one onClick or onItemClick, which
 * opens activities, swaps popups or logs out.
 */
package com.zalnera.waiyutu.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.Constants;

import com.binaryfork.spanny.Spanny;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.DocumentActivity;
import com.zalnera.waiyutu.activity.FeedbackActivity;
import com.zalnera.waiyutu.activity.GemPopupWindow;
import com.zalnera.waiyutu.activity.InteractionActivity;
import com.zalnera.waiyutu.activity.MainActivity;
import com.zalnera.waiyutu.activity.MyAchievementActivity;
import com.zalnera.waiyutu.activity.PayActivity;
import com.zalnera.waiyutu.activity.PayPopupWindow;
import com.zalnera.waiyutu.activity.UserProfileActivity;
import com.zalnera.waiyutu.activity.VipPopupWindow;
import com.zalnera.waiyutu.activity.WytBroadcastReceiver;
import com.zalnera.waiyutu.model.User;

/**
 * Acts as its own click listener for header views and popup buttons, its own item listener for
 * menu rows and its own receiver callback for local broadcasts.
 */
public class MyFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, WytBroadcastReceiver.OnWytBroadcastReceiveListener {

    private PullToRefreshListView mPullToRefreshListView;
    private ListView listview;
    private LinearLayout headlinearLayout;
    private MyListAdapter mAdapter;
    private RoundedImageView myAvatar;
    private TextView buy_gem_action;
    private Button buy_gem_btn;
    private ImageView gemstone, achievement_icon;
    private TextView achievement_val, my_gems;
    private View have_achievement;
    private TextView myName;
    /**
     * Reused by every click branch that starts an activity or sends a broadcast; it holds only the
     * most recently built intent.
     */
    private Intent intent;

    private ProgressBar progressBar;

    /**
     * The three popups are created lazily in onClick and set back to null when dismissed, so a
     * later click builds a fresh one.
     */
    private VipPopupWindow mVipPopupWindow;
    private PayPopupWindow mPayPopupWindow;
    private GemPopupWindow mGemPopupWindow;
    /**
     * Refreshed by every setUIData call and read by the pull-to-refresh listener and the gem and
     * level broadcast branch.
     */
    private User current_user;
    private SharedPreferences sPreferences;

    private LocalBroadcastManager mLocalBroadcastManager;
    private WytBroadcastReceiver mWytBroadcastReceiver;
    /**
     * Score text last read from the user, in the form "progress/max".
     */
    private int s_level;
    private String score;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    /**
     * Registers the broadcast receiver, builds the list header, fills it, then attaches header,
     * adapter and listeners; the header must be added before setAdapter so the list wraps the
     * adapter with it.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so broadcasts are received only while
        // this fragment has a view.
        mWytBroadcastReceiver = new WytBroadcastReceiver(this);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.zalnera.waiyutu.USER_RESTART_SESSION");
        mIntentFilter.addAction("com.zalnera.waiyutu.FRAGMENT_REFRESH");
        mIntentFilter.addAction("com.zalnera.waiyutu.UPDATE_USER_LEVEL_ACHIEVEMENT");
        mIntentFilter.addAction("com.zalnera.waiyutu.USER_GET_GEMS");
        mLocalBroadcastManager.registerReceiver(mWytBroadcastReceiver, mIntentFilter);

        mPullToRefreshListView = view.findViewById(R.id.my_listview);
        listview = mPullToRefreshListView.getRefreshableView();

        // The header is inflated against the list but not attached, so its layout parameters suit
        // the list before addHeaderView adds it.
        headlinearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_my_head, listview, false);
        myName = headlinearLayout.findViewById(R.id.myName);
        myAvatar = headlinearLayout.findViewById(R.id.myAvatar);
        buy_gem_action = headlinearLayout.findViewById(R.id.buy_gem_action);
        my_gems = headlinearLayout.findViewById(R.id.my_gems);
        buy_gem_btn = headlinearLayout.findViewById(R.id.buy_gem_btn);
        gemstone = headlinearLayout.findViewById(R.id.gemstone);
        have_achievement = headlinearLayout.findViewById(R.id.have_achievement);
        my_gems.setOnClickListener(this);
        gemstone.setOnClickListener(this);
        buy_gem_btn.setOnClickListener(this);

        achievement_val = headlinearLayout.findViewById(R.id.achievement_val);
        achievement_icon = headlinearLayout.findViewById(R.id.achievement_icon);
        achievement_icon.setOnClickListener(this);
        progressBar = headlinearLayout.findViewById(R.id.progressBar);

        sPreferences = getActivity().getSharedPreferences("user_info", Context.MODE_APPEND);
        // Runs before the adapter is set, so the header already shows user data when the list
        // first draws.
        setUIData();

        mAdapter = new MyListAdapter(getActivity());
        listview.addHeaderView(headlinearLayout);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(this);

        // Pulling down only asks the user to restart its session; the spinner is stopped later by
        // the session-restart broadcast, not here.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (current_user != null) {
                    current_user.restartSession(getActivity());
                }
            }
        });

        myAvatar.setOnClickListener(this);

    }

    /**
     * Unregisters before the superclass tears down the view, matching the registration in
     * onViewCreated.
     */
    @Override
    public void onDestroyView() {
        if (mLocalBroadcastManager != null && mWytBroadcastReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mWytBroadcastReceiver);
        }
        super.onDestroyView();
    }

    /**
     * Copies nickname, avatar, gems, level, score and reward state from the current User into the
     * header views; when there is no current user it changes nothing and the views keep their
     * previous contents.
     */
    private void setUIData() {

        current_user = User.getCurrentUser();
        if (current_user != null) {
            if (current_user.getNickname() != null) {
                String user_name = current_user.getNickname();
                myName.setText(user_name);
            }
            // An empty avatar address is skipped, so the image view keeps whatever it showed
            // before.
            if (current_user.getAvatar() != null && !current_user.getAvatar().equals("")) {
                ImageLoader.getInstance().displayImage(current_user.getAvatar(), myAvatar);
            }

            my_gems.setText(String.valueOf(current_user.getGems()));
            achievement_val.setText(current_user.getLevel() + "");

            // score has the form "progress/max"
            score = current_user.getScore();
            // For "30/100" the split gives max 100 and progress 30; the max is set first because a
            // ProgressBar clamps progress to its current max, so a value above the old max would
            // otherwise be cut off.
            if (!AppUtils.isEmpty(score)) {
                String[] scoreStr = score.split("/");
                if (!AppUtils.isEmpty(scoreStr[1])) {
                    progressBar.setMax(Integer.parseInt(scoreStr[1]));
                }

                if (!AppUtils.isEmpty(scoreStr[0])) {
                    progressBar.setProgress(Integer.parseInt(scoreStr[0]));
                }
            }

            // The achievement badge is shown only when the user has more than zero rewards.
            if (current_user.getRewards() > 0) {
                have_achievement.setVisibility(View.VISIBLE);
            } else {
                have_achievement.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Handles both header views and the buttons inside the popups, which receive this fragment
     * through the listener field; each case matches one view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.myAvatar:
                intent = new Intent(getActivity(), UserProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.achievement_icon:
                intent = new Intent(getActivity(), MyAchievementActivity.class);
                startActivity(intent);
                break;
            // All three gem views open the pay screen at step 2 for gems with an empty action
            // string.
            case R.id.buy_gem_btn:
            case R.id.my_gems:
            case R.id.gemstone:
                intent = new Intent(getActivity(), PayActivity.class);
                intent.putExtra(PayActivity.PARAM_PAY_STEP, 2);
                intent.putExtra(PayActivity.PARAM_PAY_TYPE, PayActivity.PAY_TYPE_GEMS);
                intent.putExtra(PayActivity.PARAM_PAY_ACTION, "");
                startActivity(intent);
                break;
            // Closing a popup dismisses it and drops the reference so the next open builds a new
            // one.
            case R.id.pay_closeImageButton:
                if (mPayPopupWindow != null && mPayPopupWindow.isShowing()) {
                    mPayPopupWindow.dismiss();
                    mPayPopupWindow = null;
                }
                break;
            // Replaces the VIP popup with the gem popup, reusing an existing gem popup and showing
            // it only if it is not already on screen.
            case R.id.vip_fee_gem:
                if (mVipPopupWindow != null && mVipPopupWindow.isShowing()) {
                    mVipPopupWindow.dismiss();
                    mVipPopupWindow = null;
                }
                if (mGemPopupWindow == null) {
                    mGemPopupWindow = new GemPopupWindow(getActivity(), listener);
                }
                if (mGemPopupWindow != null && !mGemPopupWindow.isShowing()) {
                    mGemPopupWindow.show(getActivity(), view);
                }
                break;
            case R.id.vip_closeImageButton:
                if (mVipPopupWindow != null && mVipPopupWindow.isShowing()) {
                    mVipPopupWindow.dismiss();
                    mVipPopupWindow = null;
                }
                break;
            // Opens the pay popup for the VIP fee with zero gems; an existing pay popup is reused
            // instead of rebuilt.
            case R.id.tobe_vip_sure:
                if (mVipPopupWindow != null && mVipPopupWindow.isShowing()) {
                    mVipPopupWindow.dismiss();
                    mPayPopupWindow = null;
                }
                if (mPayPopupWindow == null) {
                    mPayPopupWindow = new PayPopupWindow(getActivity(), listener, Constants.vip_fee, 0, Constants.USER_ACTION_GEM);
                }
                if (mPayPopupWindow != null && !mPayPopupWindow.isShowing()) {
                    mPayPopupWindow.show(getActivity(), view);
                }
                break;
            case R.id.buy_gem_cancel:
            case R.id.gem_closeImageButton:
                if (mGemPopupWindow != null && mGemPopupWindow.isShowing()) {
                    mGemPopupWindow.dismiss();
                    mGemPopupWindow = null;
                }
                break;
            // Closes any open VIP or gem popup, then picks a price and gem count by button:
            // buy_gem_one uses index 0 and buy_gem_five index 4, so buy_gem_three reads
            // buy_gem_price[2] and buy_gem_num[2]; index 0 is also the default.
            case R.id.buy_gem_one:
            case R.id.buy_gem_two:
            case R.id.buy_gem_three:
            case R.id.buy_gem_four:
            case R.id.buy_gem_five:
                if (mVipPopupWindow != null && mVipPopupWindow.isShowing()) {
                    mVipPopupWindow.dismiss();
                    mVipPopupWindow = null;
                }

                if (mGemPopupWindow != null && mGemPopupWindow.isShowing()) {
                    mGemPopupWindow.dismiss();
                    mGemPopupWindow = null;
                }

                Double money = (double) Constants.buy_gem_price[0];
                int gem_num = Constants.buy_gem_num[0];
                if (view.getId() == R.id.buy_gem_one) {
                    money = (double) Constants.buy_gem_price[0];
                    gem_num = Constants.buy_gem_num[0];
                } else if (view.getId() == R.id.buy_gem_two) {
                    money = (double) Constants.buy_gem_price[1];
                    gem_num = Constants.buy_gem_num[1];
                } else if (view.getId() == R.id.buy_gem_three) {
                    money = (double) Constants.buy_gem_price[2];
                    gem_num = Constants.buy_gem_num[2];
                } else if (view.getId() == R.id.buy_gem_four) {
                    money = (double) Constants.buy_gem_price[3];
                    gem_num = Constants.buy_gem_num[3];
                } else if (view.getId() == R.id.buy_gem_five) {
                    money = (double) Constants.buy_gem_price[4];
                    gem_num = Constants.buy_gem_num[4];
                }

                // The pay popup is built only when none is held, so its price and gem count are
                // the ones from the click that created it.
                if (mPayPopupWindow == null) {
                    mPayPopupWindow = new PayPopupWindow(getActivity(), listener, money, gem_num, Constants.USER_ACTION_GEM);
                }
                if (mPayPopupWindow != null && !mPayPopupWindow.isShowing()) {
                    mPayPopupWindow.show(getActivity(), view);
                }
                break;
        }
    }

    /**
     * Initialised when the fragment is constructed, so every popup built from onClick sends its
     * clicks back into onClick.
     */
    private View.OnClickListener listener = this;

    /**
     * The id is the adapter's own position because the list's header wrapper maps ids past the
     * header and getItemId returns the position; header taps and separator rows 0, 2, 4 and 8
     * match no case and do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        int item_id = (int) id;
        switch (item_id) {
            // Row 1 opens the pay screen at step 1 for a VIP purchase.
            case 1:
                intent = new Intent(getActivity(), PayActivity.class);
                intent.putExtra(PayActivity.PARAM_PAY_STEP, 1);
                intent.putExtra(PayActivity.PARAM_PAY_TYPE, PayActivity.PAY_TYPE_VIP);
                intent.putExtra(PayActivity.PARAM_PAY_ACTION, PayActivity.PAY_ACTION_VIP);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(getActivity(), DocumentActivity.class);
                intent.putExtra("type", DocumentActivity.DOCUMENT_TYPE_UPLOAD_SERVICES);
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
                break;
            case 6:
                intent = new Intent(getActivity(), InteractionActivity.class);
                // Row 6 opens the interaction screen with type 2 and step 3.
                intent.putExtra(InteractionActivity.PARAM_TYPE, 2);
                intent.putExtra(InteractionActivity.PARAM_STEP, 3);
                startActivity(intent);
                break;
            case 7:
                intent = new Intent(getActivity(), DocumentActivity.class);
                intent.putExtra("type", DocumentActivity.DOCUMENT_TYPE_DISCLAIMER);
                startActivity(intent);
                break;
            // Row 9 logs out: if signed in, it ends the session, clears the stored user id, resets
            // the global token, id and database name and broadcasts USER_LOGOUT; in every case it
            // then finishes the host activity and restarts MainActivity with extra "f" set to 1.
            case 9:
                if (User.getCurrentUser().logined()) {
                    User.getCurrentUser().logout();
                    SharedPreferences.Editor spreferences_editor = sPreferences.edit();
                    spreferences_editor.putString("user_id", null);
                    spreferences_editor.apply();

                    // 重置全部变量
                    AppConfig2.userToken = "";
                    AppConfig2.userId = "";
                    AppConfig2.userDbName = "";

                    intent = new Intent();
                    intent.setAction("com.zalnera.waiyutu.USER_LOGOUT");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }

                getActivity().finish();

                intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("f", 1);
                startActivity(intent);
                break;
        }

    }

    /**
     * Called by the receiver for the four registered actions; intents without an action are
     * ignored.
     */
    @Override
    public void onWytBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (null == action) {
            return;
        }
        switch (action) {
            // Redraws the header and rows from the refreshed user, then stops the pull-to-refresh
            // animation after 1500 ms.
            case "com.zalnera.waiyutu.USER_RESTART_SESSION":
                setUIData();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, 1500);
                break;
            // Gem and level changes do not redraw directly; they restart the session, which leads
            // to the session-restart branch above.
            case "com.zalnera.waiyutu.USER_GET_GEMS":
            case "com.zalnera.waiyutu.UPDATE_USER_LEVEL_ACHIEVEMENT":
                current_user.restartSession(getActivity());
                break;
            case "com.zalnera.waiyutu.FRAGMENT_REFRESH":
                // Only a type of 3 puts the list into its refreshing state; a missing type reads
                // as -1 and is ignored.
                if (intent.getIntExtra("type", -1) == 3) {
                    mPullToRefreshListView.setRefreshing(true);
                }
                break;
        }

    }

    /**
     * Supplies a fixed menu of ten positions: 0, 2, 4 and 8 are separator lines and 1, 3, 5, 6, 7
     * and 9 are labelled rows whose positions onItemClick switches on.
     */
    private class MyListAdapter extends BaseAdapter {
        private static final int MY_LINE = 0;
        private static final int MY_ITEM = 1;

        private Context context;
        private LayoutInflater inflater;
        public MyListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Fixed at ten; changing it requires matching changes in getItemViewType, getView and
            // onItemClick.
            return 10;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // Returning the position is what lets onItemClick switch on the id.
            return i;
        }

        /**
         * Two types let the list recycle item rows only into item positions, so the holder cast in
         * getView always finds a ViewHolder tag.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == 2 || position == 4 || position == 8) {
                return MY_LINE;
            } else {
                return MY_ITEM;
            }
        }

        /**
         * Item rows reuse the recycled view through its ViewHolder; separator rows are inflated
         * fresh on every call.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);

            if (type == MY_ITEM) {
                ViewHolder viewHolder;
                if (view == null) {
                    view = inflater.inflate(R.layout.fragment_my_item, parent, false);
                    viewHolder = new ViewHolder(view);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                // Resets the title colour and right-hand text to their inflated defaults, since a
                // recycled view may come from row 9 with a red title or from rows 1 or 3 with
                // filled text.
                viewHolder.myListTitle.setTextColor(viewHolder.defaultTitleColors);
                viewHolder.myListNumberTextview.setText(viewHolder.defaultNumberText);
                switch (position) {
                    // The VIP row reads the current user directly rather than current_user, so it
                    // shows whatever User holds when the row is drawn.
                    case 1:
                        viewHolder.myListTitle.setText(R.string.menu_vip);
                        User user = User.getCurrentUser();
                        int isVip = user.getIs_vip();
                        String expires = user.getExpires_in();
                        boolean isExpired = AppUtils.isDateNotPast(user.getExpires_in());
                        // The expiry date gets one suffix when AppUtils.isDateNotPast is true and
                        // another when it is false.
                        String vip_text = isExpired ? user.getExpires_in() + "到期" : user.getExpires_in() + "已到期";

                        // && binds tighter than ||, so the renew text shows for any VIP flag above
                        // zero, or for a non-VIP user with a real expiry date; "0000-00-00" and
                        // empty dates fall to the open-now text.
                        if (isVip > 0 || !AppUtils.isEmpty(expires) && !expires.equals("0000-00-00")) {
                            Spanny spanny = new Spanny();
                            // The renew label and the expiry line are both drawn at 11sp and
                            // separated by a newline, green above and grey below.
                            spanny.append(getString(R.string.vip_renew), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 11)));
                            spanny.append("\n");
                            spanny.append(vip_text, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_999)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 11)));
                            viewHolder.myListNumberTextview.setText(spanny);
                        } else {
                            Spanny spanny = new Spanny();
                            spanny.append(getString(R.string.vip_immediately_open), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)));
                            viewHolder.myListNumberTextview.setText(spanny);
                        }
                        break;
                    case 3:
                        viewHolder.myListTitle.setText(R.string.menu_uploadservice);
                        viewHolder.myListNumberTextview.setText(R.string.myself_course);
                        break;
                    case 5:
                        viewHolder.myListTitle.setText(R.string.menu_feedback);
                        break;
                    case 6:
                        viewHolder.myListTitle.setText(R.string.menu_recommend);
                        break;
                    case 7:
                        viewHolder.myListTitle.setText(R.string.menu_disclaimer);
                        break;
                    // Logout is the only row whose title is recoloured, which is why the colour
                    // reset above is needed.
                    case 9:
                        viewHolder.myListTitle.setText(R.string.menu_logout);
                        viewHolder.myListTitle.setTextColor(ContextCompat.getColor(context, R.color.red));
                        break;
                }
            } else if (type == MY_LINE) {
                view = inflater.inflate(R.layout.fragment_my_line, parent, false);
            }

            return view;

        }

        /**
         * Caches the two text views of an item row together with their original colours and text,
         * which getView uses to undo changes from earlier rows.
         */
        class ViewHolder {
            public TextView myListTitle;
            public TextView myListNumberTextview;
            public ColorStateList defaultTitleColors;
            public CharSequence defaultNumberText;
            public ViewHolder(View view) {
                myListTitle = (TextView) view.findViewById(R.id.my_list_title);
                myListNumberTextview = (TextView) view.findViewById(R.id.my_list_number_textview);
                defaultTitleColors = myListTitle.getTextColors();
                defaultNumberText = myListNumberTextview.getText();
            }

        }


    }


}
