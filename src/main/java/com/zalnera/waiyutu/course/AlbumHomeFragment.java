/*
 * Shows the signed-in user's profile header (nickname, avatar, gems, level, experience bar, reward
 * dot and VIP status) above a pull-to-refresh list of card albums, and lets the user claim a
 * pending gem reward. loadCardAlbums captures the current user and posts the album-list request; a
 * successful reply fills albums, redraws the list and calls refreshUserInfo to repaint the header.
 * loadGemsReward asks for the claimable gem count and shows or hides the reward button. Tapping
 * that button posts a claim, opens a full-screen popup and starts a two-step messageHandler
 * sequence that animates, plays a sound, broadcasts USER_GET_GEMS and then closes everything.
 * Local broadcasts, registered in onViewCreated and unregistered in onDestroyView, re-run these
 * loads when albums change, the session restarts or another screen asks for a refresh.
 */
package com.zalnera.waiyutu.course;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zalnera.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.AlbumActivity;
import com.zalnera.waiyutu.activity.MyAchievementActivity;
import com.zalnera.waiyutu.activity.PayActivity;
import com.zalnera.waiyutu.activity.SettingActivity;
import com.zalnera.waiyutu.activity.UserProfileActivity;
import com.zalnera.waiyutu.activity.WytBroadcastReceiver;
import com.zalnera.waiyutu.model.CardAlbum;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.CommonUtils;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;

import helper.CommonHelper;
import text.span.builder.SpannableBuilder;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用户信息与卡包列表页
 */
public class AlbumHomeFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, WytBroadcastReceiver.OnReceiveListener {

    /**
     * Sound for a successful gem claim; each claim creates a new player, which releases itself
     * when playback completes.
     */
    private MediaPlayer player;
    private TextView userProfileView;
    private TextView albumCountView;
    private Button payButton;
    private TextView nicknameView;
    private TextView gemsView;
    private TextView settingView;
    private TextView levelView;
    private RoundedImageView avatarView;
    private LinearLayout achievementLayout;
    private ProgressBar expProgress;
    private TextView vipInfoView;
    private View rewardDot;
    private ImageView rechargeIcon;
    private TextView rewardView;
    private PullToRefreshListView albumListView;
    /**
     * The adapter reads the albums field directly, so the list changes only by replacing albums
     * and then calling notifyDataSetChanged.
     */
    private CardAlbumAdapter albumAdapter;
    private ListView albumList;
    private LinearLayout headerView;
    /**
     * Package-private so that setupPopup and PopupTouchDismisser can create and dismiss it; it
     * stays null until the first successful claim.
     */
    PopupWindow popupWindow;
    /**
     * gemsLayout, gemIcon and gemsToast are assigned only in setupPopup, so they stay null until
     * the popup has been built.
     */
    private RelativeLayout gemsLayout;
    private AnimationSet animSet;
    private Animation scaleAnim;
    private ImageView gemIcon;
    private TextView gemsToast;
    /**
     * Set by loadCardAlbums; loadGemsReward and the pull-refresh listener only act when it is
     * non-null, so loadCardAlbums has to run first.
     */
    private User currentUser;
    /**
     * request and formBody are overwritten by every request path here and hold only the most
     * recently built request.
     */
    private Request request;
    private RequestBody formBody;
    /**
     * Expected in the form "current/max", for example "120/500".
     */
    private String score;
    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver receiver;
    /**
     * Starts empty so that getCount returns 0 until the first album reply arrives.
     */
    private List<CardAlbum> albums = new ArrayList<>();

    /**
     * Claimable gem count as text from the user_reward reply; it stays "0" until then and is
     * reused for the claim message.
     */
    private String gems = "0";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_main, container, false);

        return view;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The receiver forwards each matching local broadcast to onBroadcast; this registration is
        // paired with unregisterReceiver in onDestroyView.
        receiver = new WytBroadcastReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalnera.waiyutu.USER_RESTART_SESSION");
        filter.addAction("com.zalnera.waiyutu.FRAGMENT_REFRESH");
        filter.addAction("com.zalnera.waiyutu.UPDATE_USER_LEVEL_ACHIEVEMENT");
        filter.addAction("com.zalnera.waiyutu.USER_GET_GEMS");
        filter.addAction("com.zalnera.waiyutu.ADD_ALBUM");
        filter.addAction("com.zalnera.waiyutu.EDIT_ALBUM");
        broadcastManager.registerReceiver(receiver, filter);

        albumListView = (PullToRefreshListView) view.findViewById(R.id.album_list_view);
        albumList = albumListView.getRefreshableView();

        // Inflated with albumList as the parent only for layout params and not attached;
        // addHeaderView below adds it, and it is called before setAdapter, which older ListView
        // versions require.
        headerView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_album_header, albumList, false);
        nicknameView = (TextView) headerView.findViewById(R.id.user_nickname_text);
        avatarView = (RoundedImageView) headerView.findViewById(R.id.user_avatar_image);
        // Looked up in the fragment's own layout, not in the header, unlike the views around it.
        rewardView = (TextView) view.findViewById(R.id.course_reward);
        rewardView.setOnClickListener(this);
        TextView gemLabel = (TextView) headerView.findViewById(R.id.user_gems_label);
        gemsView = (TextView) headerView.findViewById(R.id.user_gems_text);
        payButton = (Button) headerView.findViewById(R.id.user_gems_btn);
        rechargeIcon = (ImageView) headerView.findViewById(R.id.user_my_recharge);
        rewardDot = headerView.findViewById(R.id.user_my_reward_dot);
        settingView = (TextView) headerView.findViewById(R.id.user_setting);
        userProfileView = (TextView) headerView.findViewById(R.id.user_edit_profile);
        vipInfoView = (TextView) headerView.findViewById(R.id.user_vip_info);
        albumCountView = (TextView) headerView.findViewById(R.id.user_album_count);
        albumCountView.getPaint().setFakeBoldText(true);
        // Stays hidden until an album reply with at least one album arrives.
        albumCountView.setVisibility(View.GONE);
        gemsView.setOnClickListener(this);
        rechargeIcon.setOnClickListener(this);
        payButton.setOnClickListener(this);
        settingView.setOnClickListener(this);
        userProfileView.setOnClickListener(this);
        vipInfoView.setOnClickListener(this);

        achievementLayout = (LinearLayout) headerView.findViewById(R.id.user_achievement_layout);
        levelView = (TextView) headerView.findViewById(R.id.user_level_text);
        ImageView achievementIcon = (ImageView) headerView.findViewById(R.id.user_achievement_icon);
        achievementLayout.setOnClickListener(this);
        expProgress = (ProgressBar) headerView.findViewById(R.id.user_exp_progress);

        getActivity().getSharedPreferences("user_info", Context.MODE_APPEND);

        // Order matters: loadCardAlbums sets currentUser, which loadGemsReward checks. Both only
        // enqueue requests, and their callbacks use albumAdapter, which is created just below.
        loadCardAlbums();
        loadGemsReward();

        albumAdapter = new CardAlbumAdapter(getActivity());
        albumList.addHeaderView(headerView);
        albumList.setAdapter(albumAdapter);
        albumList.setOnItemClickListener(this);
        albumListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Restarts the session before reloading. In this class the pull spinner is ended
                // only from the USER_RESTART_SESSION branch of onBroadcast.
                if (currentUser != null) {
                    currentUser.restartSession(getActivity());
                }
                loadCardAlbums();
                loadGemsReward();
            }
        });

        avatarView.setOnClickListener(this);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Drops pending messages 1 and 2 so the handler cannot touch the popup or list views after
        // they are gone. The popup is dismissed so it is not left on the window.
        messageHandler.removeCallbacksAndMessages(null);
        if (popupWindow != null) {
            AppUtils.dismissPopup(popupWindow);
        }
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroyView();
    }

    private void loadCardAlbums () {
        // Re-reads the current user on every call; if there is none, no request is sent and
        // nothing on screen changes.
        currentUser = User.getCurrentUser();
        if (currentUser != null) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", currentUser.getUser_id());
            builder.add("access_token", currentUser.getAccess_token());
            builder.add("auto", "false");
            formBody = builder.build();
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(ApiUrls.apiUrl("card_album_list"));
            reqBuilder.post(formBody);
            request = reqBuilder.build();

            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqSuccess(Object result) {
                    String rs = (String)result;

                    if (!AppUtils.isEmpty(rs)) {
                        try {
                            Type type = new CardAlbumListType().getType();
                            Gson gson = new Gson();
                            JSONResult<List<CardAlbum>> res = gson.fromJson(rs, type);
                            // Code 0 means success. The header is refreshed on any success, but
                            // albums are replaced only when data is non-empty. An empty list
                            // therefore leaves the previous albums on screen and the count hidden.
                            if (res != null && res.code == 0) {
                                refreshUserInfo();
                                if (res.data != null && res.data.size() > 0) {
                                    albumCountView.setVisibility(View.VISIBLE);
                                    albums = res.data;
                                    albumAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JsonParseException ex) {
                            // A malformed reply is only logged; the list and the header keep their
                            // previous contents.
                            ex.printStackTrace();
                        }
                    }

                }

                @Override
                public void onReqFailed (Object errString) {
                    String err = (String) errString;
                }
            });

            call.enqueue(callback);

        }
    }

    private void loadGemsReward () {
        // Runs only after loadCardAlbums has found a user, but the form itself uses the
        // credentials held in AppConfig2.
        if (currentUser != null) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("user_id", AppConfig2.userId);
            builder.add("access_token", AppConfig2.userToken);
            formBody = builder.build();
            request = CommonHelper.buildRequest(new Request.Builder(), formBody, "user_reward");

            Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
            CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqSuccess(Object result) {
                    String rs = (String)result;

                    if (!AppUtils.isEmpty(rs)) {
                        JSONResult<Map<String, String>> res = (JSONResult<Map<String, String>>) CommonHelper.fromJson(rs, new GemsResultType().getType());
                        // The reply can arrive after the fragment is detached, and getString needs
                        // the activity, so the reply is ignored in that case.
                        if (getActivity() != null && res != null && res.code == 0) {
                            if (res.data != null) {
                                gems = res.data.get("gems");
                                // For example, "2.5" parses to 2.5 and shows the button with "2.5"
                                // in the text. "0" or a missing key hides it.
                                if (gems != null && Float.parseFloat(gems) > 0) {
                                    rewardView.setVisibility(View.VISIBLE);
                                    rewardView.setText(String.format(getActivity().getString(R.string.msg_get_gems_reward_button), gems));
                                } else {
                                    rewardView.setVisibility(View.GONE);
                                }
                            }
                        }

                    }

                }

                @Override
                public void onReqFailed (Object errString) {
                    String err = (String) errString;
                    // If the request fails, the button is hidden, so a stale reward is not
                    // offered.
                    rewardView.setVisibility(View.GONE);
                }
            });

            call.enqueue(callback);

        }
    }

    private void refreshUserInfo () {
        if (currentUser != null) {

            if (currentUser.getNickname() != null) {
                String nickname = currentUser.getNickname();
                nicknameView.setText(nickname);
                nicknameView.getPaint().setFakeBoldText(true);
            }
            String avatar = currentUser.getAvatar();
            if (avatar != null && !avatar.equals("")) {
                // The tag holds the URL last sent to the image loader, so the avatar is reloaded
                // only when the URL changes, not on every refresh.
                if (avatarView.getTag() == null || (avatarView.getTag() != null && !avatarView.getTag().equals(avatar))) {
                    ImageLoader.getInstance().displayImage(currentUser.getAvatar(), avatarView);
                    avatarView.setTag(avatar);
                }
            }

            gemsView.setText(String.valueOf(currentUser.getGems()));
            // The level is written through a string builder so that setText gets text rather than
            // a resource id.
            levelView.setText(CommonHelper.toStringBuilder("").append(currentUser.getLevel()).toString());
            score = currentUser.getScore();
            // For "120/500", the bar's max becomes 500 and its progress 120. Each part is applied
            // only when it is non-empty.
            if (!AppUtils.isEmpty(score)) {
                String[] scores = score.split("/");
                if (!AppUtils.isEmpty(scores[1])) {
                    expProgress.setMax(Integer.parseInt(scores[1]));
                }
                if (!AppUtils.isEmpty(scores[0])) {
                    expProgress.setProgress(Integer.parseInt(scores[0]));
                }
            }

            // The dot is shown only when the user has at least one reward.
            if (currentUser.getRewards() > 0) {
                rewardDot.setVisibility(View.VISIBLE);
            } else {
                rewardDot.setVisibility(View.GONE);
            }

            int is_vip = currentUser.getIs_vip();
            String expires_in = currentUser.getExpires_in();
            SpannableBuilder spb = null;

            if (getActivity() != null) {
                // The user counts as VIP-related if is_vip is positive or an expiry date is set;
                // "0000-00-00" is treated as no date.
                if (is_vip > 0 || (!AppUtils.isEmpty(expires_in) && !expires_in.equals("0000-00-00"))) {
                    spb = new SpannableBuilder();
                    // An unexpired date shows a green "valid until" line followed by the formatted
                    // date on a second line; a past date shows a red "expired" label. All labels
                    // are 14sp.
                    if (AppUtils.isDateNotPast(currentUser.getExpires_in())) {
                        spb.appendWithSpans("VIP有效期到", new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorGreenButtonBackground)),
                                new AbsoluteSizeSpan(AppUtils.spToPx(getActivity(), 14)));
                        spb.appendText("\n");
                        spb.appendWithSpans(CommonUtils.formatDateChinese(expires_in), new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorGreenButtonBackground)),
                                new AbsoluteSizeSpan(AppUtils.spToPx(getActivity(), 14)));
                    } else {
                        spb.appendWithSpans("VIP已过期", new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorRed)),
                                new AbsoluteSizeSpan(AppUtils.spToPx(getActivity(), 14)));
                    }
                } else {
                    spb = new SpannableBuilder();
                    spb.appendWithSpans(getString(R.string.msg_open_vip_privilege_notice), new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorGreenButtonBackground)),
                            new AbsoluteSizeSpan(AppUtils.spToPx(getActivity(), 14)));
                }
                vipInfoView.setText(spb);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Stays null for ids not listed below, so such clicks start nothing.
        Intent intent = null;
        switch (v.getId()) {

            case R.id.user_gems_text:
            case R.id.user_gems_btn:
            case R.id.user_my_recharge:
                intent = new Intent(getActivity(), PayActivity.class);
                // Opens the payment screen at step 2 for a gem purchase, with an empty pay_action.
                intent.putExtra("pay_step", 2);
                intent.putExtra("pay_type", "gems");
                intent.putExtra("pay_action", "");
                break;
            case R.id.user_achievement_layout:
                intent = new Intent(getActivity(), MyAchievementActivity.class);
                break;
            case R.id.user_avatar_image:
            case R.id.user_edit_profile:
                intent = new Intent(getActivity(), UserProfileActivity.class);
                break;
            case R.id.user_setting:
            case R.id.user_vip_info:
                intent = new Intent(getActivity(), SettingActivity.class);
                break;
            // Claims the reward instead of opening a screen. The popup and animation run only when
            // the claim reply has code 0.
            case R.id.course_reward:
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("user_id", AppConfig2.userId);
                builder.add("access_token", AppConfig2.userToken);
                formBody = builder.build();
                request = CommonHelper.buildRequest(new Request.Builder(), formBody, "user_reward_gems_get");
                Call call = OKHttpClientFactory.getAsyncHttpClient().newCall(request);
                CallbackWrapper callback = new CallbackWrapper<>(new RequestCallback() {
                    @Override
                    public void onReqSuccess(Object result) {
                        String rs = (String)result;
                        JSONResult res = JSONCommonResult.fromJsonString(rs);
                        if (res != null && res.code == 0) {
                            // The popup is built once, on the first successful claim, and reused
                            // after that; it is shown only if it is not already visible.
                            if (popupWindow == null) {
                                setupPopup(AlbumHomeFragment.this);
                            }
                            if (popupWindow != null) {
                                if (!popupWindow.isShowing()) {
                                    popupWindow.showAtLocation(albumListView, Gravity.CENTER, 0, 0);
                                }
                            }
                            // The gem count is truncated to an int: "3.0" gives "获得3颗宝石", and
                            // "2.5" gives 2.
                            gemsToast.setText(CommonHelper.toStringBuilder("获得")
                                    .append((int)Float.parseFloat(gems)).append("颗宝石").toString());
                            // Waits 500 ms after the popup appears before starting the reveal
                            // animation.
                            messageHandler.sendEmptyMessageDelayed(1, 500);
                        }
                    }
                    @Override
                    public void onReqFailed (Object errString) {
                        String err = (String) errString;
                    }
                });

                call.enqueue(callback);
                // Returns early so the shared startActivity below is skipped for this case.
                return;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Message 1 reveals and animates the reward and schedules message 2; message 2 hides the
     * reward views and closes the popup. Both rely on setupPopup having assigned gemsLayout.
     */
    private Handler messageHandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    gemsLayout.setVisibility(View.VISIBLE);

                    // Fades in from 0 to 1 while scaling from 2x down to 1x around the layout's
                    // center, both over 500 ms; the scale slows as it ends.
                    animSet = new AnimationSet(true);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setRepeatMode(Animation.REVERSE);
                    animSet.addAnimation(alphaAnimation);
                    scaleAnim = new ScaleAnimation(2f, 1.0f, 2f, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    scaleAnim.setDuration(500);
                    scaleAnim.setRepeatMode(Animation.REVERSE);
                    scaleAnim.setStartOffset(0);
                    scaleAnim.setInterpolator(getActivity(), android.R.anim.decelerate_interpolator);
                    animSet.addAnimation(scaleAnim);
                    gemsLayout.startAnimation(animSet);

                    // MediaPlayer.create returns null if the sound cannot be prepared, and in that
                    // case playback is skipped.
                    player = MediaPlayer.create(getActivity(), R.raw.user_get_gems);
                    if (player != null) {
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        player.start();
                    }
                    // This fragment also receives this broadcast, and onBroadcast answers it by
                    // restarting the user session.
                    Intent intent = CommonHelper.newIntent("com.zalnera.waiyutu.USER_GET_GEMS");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    // The reward stays on screen for 2000 ms before message 2 clears it.
                    messageHandler.sendEmptyMessageDelayed(2, 2000);
                    break;
                case 2:
                    gemsLayout.setVisibility(View.GONE);
                    // The reward button is hidden as well, so the claimed reward cannot be tapped
                    // again until loadGemsReward shows it.
                    rewardView.setVisibility(View.GONE);
                    AppUtils.dismissPopup(popupWindow);
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView's header wrapper reports id -1 for header rows, and getItemId gives each
        // album row its adapter position. The id therefore indexes albums directly, while taps on
        // the header are skipped.
        int pos = (int)id;
        if (pos > -1) {
            Intent intent = new Intent(getActivity(), AlbumActivity.class);
            intent.putExtra("album_id", albums.get(pos).album_id);
            startActivity(intent);
        }
    }

    /**
     * Binds each CardAlbum in the fragment's albums list to a sub_album row.
     */
    private class CardAlbumAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private CardAlbum currentAlbum;
        private SpannableBuilder spanBuilder;

        public CardAlbumAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // Guards against albums being null, although loadCardAlbums assigns it only a
            // non-empty list.
            return albums == null ? 0 : albums.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Returns the position as the id, which onItemClick uses as the index into albums.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Recycled rows reuse the ViewHolder stored in their tag instead of looking up their
            // child views again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sub_album, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            currentAlbum = albums.get(position);
            holder.titleView.setText(currentAlbum.title);
            holder.titleView.getPaint().setFakeBoldText(true);

            spanBuilder = new SpannableBuilder();
            // For card_count 12 and fav_count "3", the info reads "12语音・3关注"; a fav_count of "0"
            // or an empty one leaves just "12语音".
            spanBuilder.appendText(currentAlbum.card_count + "语音");
            if (!AppUtils.isEmpty(currentAlbum.fav_count) &&
                    Integer.parseInt(currentAlbum.fav_count) > 0) {
                spanBuilder.appendText(CommonHelper.toStringBuilder("\u30fb").append(currentAlbum.fav_count).append("关注").toString());
            }
            holder.infoView.setText(spanBuilder);

            RelativeLayout.LayoutParams coverLayoutParams = (RelativeLayout.LayoutParams) holder.coverImage.getLayoutParams();
            // The cover is forced to 38dp square on every bind, whatever size the layout file
            // gives it.
            coverLayoutParams.width = AppUtils.dpToPx(context, 38f);
            coverLayoutParams.height = AppUtils.dpToPx(context, 38f);
            holder.coverImage.setLayoutParams(coverLayoutParams);


            // Recycled rows keep their last cover URL in the tag, so the image is reloaded only
            // when the row now shows a different album cover.
            if (holder.coverImage.getTag() == null || !holder.coverImage.getTag().equals(currentAlbum.cover)) {
                ImageLoader.getInstance().displayImage(currentAlbum.cover, holder.coverImage);
                holder.coverImage.setTag(currentAlbum.cover);
            }

            return convertView;
        }

        private class ViewHolder {
            private RoundedImageView coverImage;
            private TextView titleView;
            private TextView infoView;
            private TextView favView;

            public ViewHolder (View view) {
                this.coverImage = (RoundedImageView)view.findViewById(R.id.cover_image);
                this.titleView = (TextView)view.findViewById(R.id.album_title_text);
                this.infoView = (TextView)view.findViewById(R.id.album_info_text);
                this.favView = (TextView) view.findViewById(R.id.album_fav_count);
                // The separate favourite-count view is always hidden; the count is shown inside
                // infoView instead.
                this.favView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action is mapped to "", because a switch on a null String throws
        // NullPointerException.
        switch (action == null ? "" : action) {
            case "com.zalnera.waiyutu.ADD_ALBUM":
            case "com.zalnera.waiyutu.EDIT_ALBUM":
                loadCardAlbums();
                break;
            case "com.zalnera.waiyutu.FRAGMENT_REFRESH":
                int type = intent.getIntExtra("type", -1);
                // Only type 3 puts the list into its refreshing state; other values are ignored.
                if (type == 3) {
                    albumListView.setRefreshing(true);
                }
                break;
            case "com.zalnera.waiyutu.UPDATE_USER_LEVEL_ACHIEVEMENT":
            case "com.zalnera.waiyutu.USER_GET_GEMS":
                currentUser.restartSession(getActivity());
                break;
            case "com.zalnera.waiyutu.USER_RESTART_SESSION":
                loadCardAlbums();
                // The pull spinner is ended 1500 ms after the reload has been enqueued, whether or
                // not the reply has arrived.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        albumListView.onRefreshComplete();
                    }
                }, 1500);
                break;
        }
    }

    /**
     * Static, and writes the popup and its child views into the given fragment's fields. It must
     * run before handler message 1, which uses gemsLayout.
     */
    static void setupPopup (final AlbumHomeFragment album) {
        View popupView = album.getLayoutInflater().inflate(R.layout.popup_gems_reward, null);
        album.popupWindow = new PopupWindow(popupView);
        album.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        album.popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // Focusable and outside-touchable let the popup take touches and be dismissed by a tap
        // outside it.
        album.popupWindow.setFocusable(true);
        album.popupWindow.setOutsideTouchable(true);
        // A touch anywhere on the full-screen content also dismisses the popup, through
        // PopupTouchDismisser.
        popupView.setOnTouchListener(new PopupTouchDismisser(album));
        album.gemsLayout = (RelativeLayout) popupView.findViewById(R.id.gems_main_layout);
        album.gemIcon = (ImageView) popupView.findViewById(R.id.gems_icon);
        album.gemIcon.setImageResource(R.drawable.gem_share);

        // Its text is set by the claim callback right after this method returns.
        album.gemsToast = (TextView) popupView.findViewById(R.id.gems_notice);

    }
}
