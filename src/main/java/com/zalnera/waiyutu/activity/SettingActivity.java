/*
 * Builds the settings screen: a fixed list of 17 rows, each either a blank separator or an option
 * row, and acts on taps by the row's id. onCreate sets up the status bar, registers a local
 * receiver for the session-restart action and attaches the list adapter. onItemClick then opens
 * other screens, sends a network request, or logs out. Account removal opens a popup whose confirm
 * button stays disabled while a Timer counts down once per second on the UI thread. Logout and a
 * successful removal reply run the same clearing steps and then reopen MainActivity; onDestroy
 * dismisses the popup and unregisters the receiver.
 */
package com.zalnera.waiyutu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.ContactManager;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import cn.zalnera.AppUtils;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.Timer;
import java.util.TimerTask;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import com.zalnera.waiyutu.utils.CommonUtils;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import text.span.builder.SpannableBuilder;

/**
 * One instance serves as the view click listener, the list item listener and the broadcast
 * callback, so back-button, popup-button, row and broadcast events all land here.
 */
public class SettingActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, WytBroadcastReceiver.OnReceiveListener {

    private ImageButton backButton;
    private TextView titleText;
    private Button rightButton;
    private ListView listView;
    private SettingItemAdapter adapter;
    /**
     * Shared by onItemClick and both request callbacks; each path assigns a new Intent before it
     * reads this field.
     */
    private Intent i;
    private SharedPreferences preferences;
    private WytBroadcastReceiver receiver;
    private LocalBroadcastManager localBroadcastManager;

    private PopupWindow popupWindow;
    private TextView popupTitle, popupContent, popupCancelBtn;
    /**
     * Seconds left before the removal button is enabled; it is only lowered, once per tick, by
     * CountdownTask on the UI thread.
     */
    int time_count = 5;
    private TextView popupUnregisterBtn;
    /**
     * These two fields are set by startCountdown and nulled both when the count reaches zero and
     * in stopCountdown, so null means no countdown is scheduled.
     */
    private TimerTask timerTask;
    private Timer timer;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The "user_info" preferences hold the stored user_id, which both logout paths overwrite
        // with an empty string.
        preferences = getSharedPreferences("user_info", Context.MODE_APPEND);

        // The color and font settings take effect only when init() runs, so init must stay after
        // them.
        ImmersionBar immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarColor(R.color.white);
        immersionBar.statusBarDarkFont(true, 0.2f);
        immersionBar.init();

        //注册用户会话重启广播
        receiver = new WytBroadcastReceiver(this);
        // The receiver is registered with the local manager, so it only gets broadcasts sent
        // inside this app; onDestroy removes it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this); //获取LocalBroadcastManager实例
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalnera.waiyutu.USER_RESTART_SESSION");
        localBroadcastManager.registerReceiver(receiver,intentFilter);

        backButton = (ImageButton)findViewById(R.id.setting_back_btn);
        backButton.setOnClickListener(this);

        titleText = (TextView)findViewById(R.id.setting_title_text) ;
        titleText.setText(R.string.text_more_title);
        titleText.setTextSize(17);

        rightButton = (Button) findViewById(R.id.setting_next_btn);
        // This screen has no forward action, so the shared header's right button is hidden.
        rightButton.setVisibility(View.GONE);

        listView = (ListView)findViewById(R.id.setting_list_view);
        adapter = new SettingItemAdapter(this);
        listView.setAdapter(adapter);

        // Row taps are routed to onItemClick below, which switches on the row id.
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's getItemId returns the position, so each case is a row index. Separator
        // rows (0, 2, 5, 9, 13, 15) reach default and do nothing. Cases ending in break fall
        // through to startActivity(i) after the switch; cases ending in return launch their own
        // screen or request.
        switch ((int)id){

            case 16:
                // With no logged-in user the clearing steps are skipped, but MainActivity is still
                // opened below.
                if(User.getCurrentUser().logined()) {
                    User.getCurrentUser().logout();

                    //退出登录后清空用户信息
                    SharedPreferences.Editor e = preferences.edit();
                    // The user_id key is overwritten with an empty value rather than removed.
                    e.putString("user_id", "");
                    e.apply();

                    // The in-memory session fields are reset so later requests built from
                    // AppConfig2 carry no user id or token.
                    AppConfig2.userToken = "";
                    AppConfig2.userId = "";
                    AppConfig2.userDbName = "";
                    String appVersion = AppConfig2.appVersion;
                    AppConfig2.lastSyncTime = 0L;

                    ContactManager.getInstance().close();

                    i = new Intent();
                    i.setAction("com.zalnera.waiyutu.USER_LOGOUT");
                    // Other in-app receivers registered for the logout action are told through the
                    // local broadcast manager.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);

                }



                i = new Intent(this, MainActivity.class);
                i.putExtra("f", 1);
                startActivity(i);
                // Finishing removes this screen from the back stack, so Back from MainActivity
                // does not return to a logged-out settings page.
                finish();
                return;

            case 1:
                i = new Intent(this, MsgNotiSettingActivity.class);
                break;

            case 3:
                i = new Intent(this, UserGrammarActivity.class);
                // Request code 0 is matched in onActivityResult, which redraws the list on
                // RESULT_OK so row 3 shows the new count.
                startActivityForResult(i, 0);
                return;

            case 4:
                //精选专辑集
                i = new Intent(this, ChoicestAlbumActivity.class);
                i.putExtra("type", 6);
                break;

            case 6:
                //优惠套餐
                i = new Intent(this, VipActivity.class);
                break;

            case 7:
                //邀请好友
                i = new Intent(this, InviteFriendsActivity.class);
                break;

            case 8:
                // Posts user_id and access_token as form fields to the union_info endpoint on the
                // async client. No screen is opened here; CarrotUnionCallback decides from the
                // reply.
                FormBody.Builder builder3 = new FormBody.Builder();
                builder3.add("user_id", AppConfig2.userId);
                builder3.add("access_token", AppConfig2.userToken);
                FormBody formBody = builder3.build();
                Request.Builder builder4 = new Request.Builder();
                builder4.post(formBody);
                builder4.url(ApiUrls.apiUrl("union_info"));
                Request request = builder4.build();
                Call unionCall = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                RequestCallback callback = new CarrotUnionCallback();
                unionCall.enqueue(new CallbackWrapper<>(callback));
                return;

            case 10:
                //问题反馈
                i = new Intent(this, FeedbackActivity.class);
                break;

            case 11:
                //用户互动
                i = new Intent(this, InteractionActivity.class);
                i.putExtra("type",2);
                i.putExtra("step",3);
                break;

            case 12:
                //用户协议
                i = new Intent(this, DocumentActivity.class);
                i.putExtra("type", "user_agreement");
                break;

            case 14:
                //注销账号
                //启动一个弹窗
                if(popupWindow == null){
                    // 利用layoutInflater获得View
                    LayoutInflater inflater = getLayoutInflater();
                    View popupView = inflater.inflate(R.layout.unregister_popup_window, null, false);
                    popupWindow = new PopupWindow(popupView);
                    // The size comes from the screen size in WytApplication: on a 1080×1920 screen
                    // this gives 864 wide (0.8) and 864 high (0.45).
                    int w = (int)(WytApplication.screenWidth * 0.8);
                    int h = (int)(WytApplication.screenHeight * 0.45);
                    popupWindow.setWidth(w);
                    popupWindow.setHeight(h);
                    popupWindow.setOnDismissListener(new SettingDismissListener(this));

                    popupTitle = (TextView) popupView.findViewById(R.id.text_unregister_title);
                    popupContent = (TextView) popupView.findViewById(R.id.text_unregister_content);
                    popupCancelBtn = (TextView) popupView.findViewById(R.id.text_unregister_cancel);
                    popupUnregisterBtn = (TextView) popupView.findViewById(R.id.text_unregister_go);

                    // Fake bold draws the title heavier by painting, without loading a bold
                    // typeface.
                    popupTitle.getPaint().setFakeBoldText(true);

                    SpannableBuilder creator = new SpannableBuilder();
                    creator.appendText("1. " + "我们将在7日内处理你的注销申请，期间重新登录外语兔，该申请将会被撤销；");
                    creator.appendText("\n\n");
                    creator.appendText("2. " + "注销后，账号信息将会被删除且无法找回，使用原登录信息也将会自动创建一个新账号，请谨慎操作。");
                    //把拼写好的东西赋值给对象
                    popupContent.setText(creator);

                    // Only the cancel button gets a listener here; the confirm button gets one
                    // from CountdownTask once the count reaches zero.
                    popupCancelBtn.setOnClickListener(this);
                    startCountdown();
                }else{
                    startCountdown();
                }
                // The window is dimmed to half alpha before the popup is shown centred over the
                // tapped row; nothing is shown again if the popup is already on screen.
                if(popupWindow != null && !popupWindow.isShowing()){
                    AppUtils.setWindowAlpha(0.5f, getWindow());
                    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                }
                return;

            default:
                return;
        }
        startActivity(i);
    }

    private void startCountdown(){
        // A new Timer and task replace the fields on each call. With delay 0 and period 1000 ms
        // the first tick runs at once, so from 5 the ticks at 0–4 s show 5 down to 1 and the tick
        // at 5 s enables the button.
        timer = new Timer();
        timerTask = new CountdownTask();
        timer.schedule(timerTask, 0, 1000);
    }

    /** Stops the countdown when the popup closes before it ran out. */
    static void stopCountdown(SettingActivity activity){
        // Cancelling the Timer drops its scheduled tasks and ends its thread; the fields are
        // nulled so the tick code sees no countdown.
        if(activity.timer != null){
            activity.timer.cancel();
            activity.timer = null;
        }
        activity.timerTask = null;
    }

    /**
     * Ticks run on the Timer's own thread, so each one posts its work to the UI thread. All reads
     * and writes of time_count and the popup views then happen on the main thread.
     */
    private class CountdownTask extends TimerTask{

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("jdoe", "run: " + time_count);
                    // At zero the label drops the seconds and gets the solid background. The timer
                    // is stopped and the listener is attached, so taps now reach onClick and
                    // unregisterUser.
                    if(time_count <= 0){
                        popupUnregisterBtn.setText(R.string.text_unregister_go);
                        popupUnregisterBtn.setBackgroundResource(R.drawable.rc_red_btn_bg);

                        //把定时器停止
                        if(timerTask != null){
                            timerTask.cancel();
                            timerTask = null;
                        }
                        if(timer != null){
                            timer.cancel();
                            timer = null;
                        }
                        popupUnregisterBtn.setOnClickListener(SettingActivity.this);
                    }else{
                        // Each tick before zero shows the seconds left, e.g. the label followed by
                        // " 3s", on the hollow background. Clearing the listener makes taps do
                        // nothing until the count ends.
                        popupUnregisterBtn.setText(getString(R.string.text_unregister_go) + " " + time_count + "s");
                        popupUnregisterBtn.setBackgroundResource(R.drawable.rc_red_hollow_btn_bg);
                        time_count--;
                        popupUnregisterBtn.setOnClickListener(null);
                    }
                }
            });
        }
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        // A broadcast with no action is ignored.
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action == "com.zalnera.waiyutu.USER_RESTART_SESSION") {
            // On a session restart the rows are rebuilt, so getView reads the user's counts and
            // VIP state again.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the grammar screen is started with request code 0, and only an OK result triggers a
        // redraw.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Three views send clicks here: the header back button and the popup's confirm and cancel
        // buttons.
        switch (v.getId()) {
            case R.id.setting_back_btn:
                finish();
                break;
            case R.id.text_unregister_go:
                unregisterUser();
                break;
            case R.id.text_unregister_cancel:
                // Cancel only dismisses the popup; any countdown still running is not stopped in
                // this method.
                AppUtils.dismissPopup(popupWindow);
                break;
        }
    }

    /**
     * Sends user_id, access_token and v2=1 to the user_unregister endpoint. Only a non-empty reply
     * that parses with code 0 clears the session and leaves this screen. A failure, an empty body,
     * a null parse or any other code changes nothing, and the popup stays open.
     */
    private void unregisterUser(){
        // No request is sent when AppConfig2.userId is empty.
        if(AppUtils.isEmpty(AppConfig2.userId))return;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", AppConfig2.userId);
        builder.add("access_token", AppConfig2.userToken);
        builder.add("v2", "1");
        FormBody formBody = builder.build();
        Request.Builder builder1 = new Request.Builder();
        builder1.post(formBody);
        builder1.url( ApiUrls.apiUrl("user_unregister"));
        Request request = builder1.build();
        Call unregisterCall = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onReqSuccess(Object result) {
                String jsonData = (String)result;
                if(!AppUtils.isEmpty(jsonData)){
                    JSONResult data = JSONCommonResult.fromJsonString(jsonData);
                    if(data != null){
                        if(data.code == 0) {
                            // These are the same clearing steps as the logout row in onItemClick,
                            // run here after the server accepts the removal.
                            if(User.getCurrentUser().logined()) {
                                User.getCurrentUser().logout();

                                //退出登录后清空用户信息
                                SharedPreferences.Editor e = preferences.edit();
                                e.putString("user_id", "");
                                e.apply();

                                AppConfig2.userToken = "";
                                AppConfig2.userId = "";
                                AppConfig2.userDbName = "";
                                String appVersion = AppConfig2.appVersion;
                                AppConfig2.lastSyncTime = 0L;

                                ContactManager.getInstance().close();

                                i = new Intent();
                                i.setAction("com.zalnera.waiyutu.USER_LOGOUT");
                                LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(i);
                            }
                            // MainActivity is opened and this screen finished even when no user
                            // was logged in at reply time.
                            i = new Intent(SettingActivity.this, MainActivity.class);
                            i.putExtra("f", 1);
                            startActivity(i);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onReqFailed(Object errorMsg) {
                String msg = (String) errorMsg;
            }
        };
        unregisterCall.enqueue(new CallbackWrapper<>(callback));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup is closed before the activity is gone, so its window is not left attached to a
        // destroyed activity.
        AppUtils.dismissPopup(popupWindow);
        // This pairs with the registration in onCreate; without it the local manager would keep a
        // reference to this activity.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Two row kinds: type 0 separators, inflated from list_item1 with no data, and type 1 option
     * rows, each with a title and subtitle held in a ViewHolder.
     */
    private class SettingItemAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        public SettingItemAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            // This must equal the number of distinct values from getItemViewType (0 and 1);
            // ListView keeps recycled views per type.
            return 2;
        }

        @Override
        public int getCount() {
            // The count is fixed, so positions 0–16 match the cases in onItemClick and getView.
            return 17;
        }

        @Override
        public Object getItem(int position) {
            // Items are never read; rows are built from the position and the current user.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position is the id that onItemClick switches on.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Separator positions; every other position from 0 to 16 is an option row.
            switch (position) {
                case 0:
                case 2:
                case 5:
                case 9:
                case 13:
                case 15:
                    return 0;
                default:
                    return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            int type = getItemViewType(position);
            if (type == 1) {
                ViewHolder holder;
                // ListView passes back only views of the same type, so a non-null convertView here
                // always carries a ViewHolder tag.
                if (convertView == null) {

                    view = inflater.inflate(R.layout.list_my_option_item, parent, false);
                    holder = new ViewHolder(view);
                    view.setTag(holder);
                }else{
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                //先设置成左对齐
                holder.titleView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

                //设置标题，根据不同的选项设置不同的主题
                CharSequence builder = "";

                switch (position){
                    case 1:
                        holder.titleView.setText(R.string.text_msg_setting);
                        break;
                    case 3:
                        holder.titleView.setText(R.string.text_title_user_grammar);
                        // A count is shown only for a non-null user with a count above zero;
                        // otherwise builder stays empty and the subtitle is cleared.
                        if(User.getCurrentUser() != null && User.getCurrentUser().getGp_count() > 0){
                            builder = "" + User.getCurrentUser().getGp_count();
                            holder.subtitleView.setText(builder);
                        }
                        break;
                    case 4:
                        holder.titleView.setText(R.string.text_title_special_collections);
                        if(User.getCurrentUser() != null && User.getCurrentUser().getCardlikes() > 0){
                            builder = "" + User.getCurrentUser().getCardlikes();
                            holder.subtitleView.setText(builder);
                        }
                        break;
                    case 6:
                        holder.titleView.setText(R.string.text_discount_text);

                        Drawable drawable = getResources().getDrawable(R.drawable.ic_free);
                        // setCompoundDrawables draws the drawable at its current bounds, so the
                        // icon is sized here to 25dp square first.
                        drawable.setBounds(0, 0, AppUtils.dpToPx(context, 25), AppUtils.dpToPx(context, 25));//这里设置图片的大小
                        holder.titleView.setCompoundDrawables(drawable, null, null, null);
                        holder.titleView.setCompoundDrawablePadding(AppUtils.dpToPx(context, 4));

                        User user = User.getCurrentUser();
                        int is_vip = user.getIs_vip();
                        String expires_in = user.getExpires_in();
                        //判断有效期是否到期
                        String vipEndDate = "";
                        // The suffix after the formatted expiry date depends on whether the date
                        // is not yet past.
                        if(AppUtils.isDateNotPast(user.getExpires_in())){
                            vipEndDate = CommonUtils.formatDateChinese(user.getExpires_in()) + "到期";
                        }else{
                            vipEndDate = CommonUtils.formatDateChinese(user.getExpires_in()) + "已到期";
                        }
                        // && binds tighter than ||, so the row counts as VIP if is_vip > 0, or if
                        // expires_in is non-empty and not "0000-00-00". For example, is_vip 0 with
                        // "0000-00-00" takes the non-VIP branch.
                        if (is_vip > 0 || !AppUtils.isEmpty(expires_in) && !expires_in.equals("0000-00-00")) {
                            //显示会员日期
                            SpannableBuilder creator = new SpannableBuilder();

                            CharSequence sendContent = getString(R.string.text_valid_date_to);
                            // Two lines: the label in blue at 13sp, then the expiry text in gray
                            // at 12sp.
                            creator.appendWithSpans(sendContent, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.columbia_blue_04)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 13)));
                            creator.appendText("\n");
                            CharSequence sendContent2 = vipEndDate;
                            creator.appendWithSpans(sendContent2, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_04)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 12)));
                            builder = creator;
                        }else{
                            SpannableBuilder creator = new SpannableBuilder();
                            CharSequence sendContent = getString(R.string.text_status_not_vip);
                            creator.appendWithSpan(sendContent, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.columbia_blue_04)));
                            // The non-VIP text goes straight to the subtitle and the method
                            // returns, skipping the final subtitle write.
                            holder.subtitleView.setText(creator);
                            return view;
                        }
                        break;
                    case 8:
                        holder.titleView.setText(R.string.lbl_union_info);
                        // Two-line subtitle: first string in blue at 13sp, second in gray at 12sp.
                        SpannableBuilder creator = new SpannableBuilder();
                        CharSequence sendContent = getString(R.string.lbl_henan_info);
                        creator.appendWithSpans(sendContent, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.columbia_blue_04)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 13)));
                        creator.appendText("\n");
                        sendContent = getString(R.string.lbl_wuhan_info);
                        creator.appendWithSpans(sendContent, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray_04)), new AbsoluteSizeSpan(AppUtils.spToPx(context, 12)));
                        builder = creator;
                        break;
                    case 7:
                        // Only the title is tinted here; the subtitle is cleared after the switch
                        // because builder is still empty.
                        SpannableBuilder cc = new SpannableBuilder();
                        cc.appendWithSpan(getString(R.string.text_text_invite_friends), new ForegroundColorSpan(ContextCompat.getColor(context, R.color.columbia_blue_04)));
                        holder.titleView.setText(cc);
                        break;
                    case 10:
                        holder.titleView.setText(R.string.text_title_feedback);
                        break;

                    case 11:
                        holder.titleView.setText(R.string.text_text_interaction);
                        break;

                    case 12:
                        holder.titleView.setText(R.string.text_text_user_agreement);
                        break;

                    case 14:
                        holder.titleView.setText(R.string.text_unregister_title);
                        break;

                    case 16:
                        SpannableBuilder creator2 = new SpannableBuilder();
                        CharSequence sendContent2 = getString(R.string.text_quit_login);
                        creator2.appendWithSpan(sendContent2, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.my_red)));
                        holder.titleView.setText(creator2);
                        // The logout row is the only centred title, which is why every row resets
                        // gravity above.
                        holder.titleView.setGravity(Gravity.CENTER);
                        break;

                    default:
                        // Every type-1 position from 0 to 16 has a case, so this is reached only
                        // if the count or the separator list changes.
                        return view;
                }
                holder.subtitleView.setText(builder);

            } else if (type == 0) {
                // Separator rows inflate a new view on every call and ignore convertView.
                view = inflater.inflate(R.layout.list_item1, parent, false);
            }
            return view;
        }

        /**
         * Holds the title and subtitle views found once per inflated row, so recycled rows skip
         * findViewById.
         */
        class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;

            public ViewHolder(View view) {
                titleView = (TextView)view.findViewById(R.id.setting_item_text);
                subtitleView = (TextView)view.findViewById(R.id.setting_item_text2);
            }
        }
    }

    /**
     * The union_info reply: code 0 opens CarrotUnionActivity with the application (null when the
     * user has none), a failure opens it empty; an empty body or another code opens nothing.
     */
    class CarrotUnionCallback implements RequestCallback {
        @Override
        public void onReqSuccess(Object result) {
            String jsonData = (String)result;
            if(!AppUtils.isEmpty(jsonData)){
                // Gson parses the reply with the type from CarrotUnionResultType, so data.data
                // comes back typed and can be cast to Parcelable for the extra.
                JSONResult data = new Gson().fromJson(jsonData, new CarrotUnionResultType(this).getType());
                if(data != null){
                    if(data.code == 0){
                        i = new Intent(SettingActivity.this, CarrotUnionActivity.class);
                        // The screen reads the "content" extra; here it carries the parsed data as
                        // returned.
                        i.putExtra("content", (Parcelable) data.data);
                        startActivity(i);
                    }
                }
            }
        }

        @Override
        public void onReqFailed(Object errorMsg) {
            String msg = (String) errorMsg;
            // On failure the same screen opens with a null "content" extra.
            i = new Intent(SettingActivity.this, CarrotUnionActivity.class);
            i.putExtra("content", (Parcelable) null);
            startActivity(i);
        }
    }
}
