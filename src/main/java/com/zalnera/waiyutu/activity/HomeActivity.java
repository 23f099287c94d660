/*
 * Hosts the five main tabs in one container, creating each tab's fragment the first time it is
 * chosen and hiding the others. On create it also shows the agreement popup when the config's
 * agreement_version is above the saved one. It also re-validates the login session and checks for
 * an app update. For a logged-in user it starts the XMPP login and RabitmqReciver. The popup's
 * buttons all go through onClick, which toggles the check, saves the accepted version, or
 * dismisses the popup and finishes the activity. A static instance field points at the live
 * activity for other code.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.course.WordBookFragment;
import com.zalnera.waiyutu.model.AppConfig;
import com.zalnera.waiyutu.model.AppUpdate;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.utils.RabitmqReciver;
import com.zalnera.waiyutu.xmpp.XmppConnection;
import com.zalnera.waiyutu.ui.TabEntity;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.util.ArrayList;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppUtils;
import cn.zalnera.OKHttpClientFactory;
import cn.zalnera.Utils;
import okhttp3.Request;
import text.span.builder.SpannableBuilder;

// 主页面：各标签页、协议更新提示、版本检查
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so an
     * older activity finishing does not clear a newer one.
     */
    public static HomeActivity instance;

    /**
     * Index of the shown tab; it is 0 by default, so the first tab is shown on start.
     */
    int currentTab;
    int selectedIndex;
    int lastTab;

    private CommonTabLayout tabLayout;
    private TextView headerTitle;
    private String[] tabTitles;
    private Fragment[] fragments;

    private PopupWindow agreementPopup;
    private RadioButton cbPopupAgreement;
    private TextView tvSubmit;
    private SharedPreferences agreementPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        instance = this;

        headerTitle = findViewById(R.id.home_header_title);
        tabLayout = findViewById(R.id.home_tab_layout);
        tabTitles = getResources().getStringArray(R.array.home_tab_titles);
        // One slot per title, filled lazily by switchFragment. home_tab_titles may have at most
        // five entries, the length of the icon arrays the loop indexes.
        fragments = new Fragment[tabTitles.length];
        int[] selectedIcons = {R.drawable.tab_course_selected, R.drawable.tab_words_selected,
                R.drawable.tab_album_selected, R.drawable.tab_message_selected, R.drawable.tab_my_selected};
        int[] icons = {R.drawable.tab_course, R.drawable.tab_words, R.drawable.tab_album,
                R.drawable.tab_message, R.drawable.tab_my};
        ArrayList<CustomTabEntity> tabs = new ArrayList<>();
        for (int i = 0; i < tabTitles.length; i++) {
            tabs.add(new TabEntity(tabTitles[i], selectedIcons[i], icons[i]));
        }
        tabLayout.setTabData(tabs);
        tabLayout.setOnTabSelectListener(new HomeTabSelectListener(this));
        refreshHeader();
        switchFragment(currentTab);

        agreementPreferences = getSharedPreferences("agreement", Context.MODE_PRIVATE);
        // 协议有新版本时提示再次同意
        if (AppConfig.getAppConfig().agreement_version > agreementPreferences.getInt("agreement_version", 0)) {
            // Posted to the tab layout so the popup appears after the layout is attached to the
            // window, which showAtLocation needs. Example: config version 3 against a saved 2
            // shows it; a fresh install has 0 saved, so any positive version shows it.
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    showAgreementPopup();
                }
            });
        }
        refreshSession();
        checkUpdate();
        // 私聊消息和广播通知
        if (User.getCurrentUser().logined()) {
            // Uses the current user's id and access token.
            XmppConnection.getInstance().login(User.getCurrentUser().getUser_id(), User.getCurrentUser().getAccess_token(), this);
            RabitmqReciver.getInstance().RabitmqDo(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the popup does not stay attached to a destroyed window.
        AppUtils.dismissPopup(agreementPopup);
        if (instance == this) {
            instance = null;
        }
    }

    // 头部显示当前标签页的标题
    void refreshHeader() {
        // currentTab indexes tabTitles, so it must stay within its bounds.
        headerTitle.setText(tabTitles[currentTab]);
    }

    // 每个标签页的页面，首次显示时创建
    private Fragment newTabFragment(int position) {
        switch (position) {
            case 0:
                return new com.zalnera.waiyutu.course.CourseFragment();
            case 1:
                return new WordBookFragment();
            case 2:
                return new com.zalnera.waiyutu.course.AlbumHomeFragment();
            case 3:
                return new com.zalnera.waiyutu.course.MessageFragment();
            case 4:
                return new com.zalnera.waiyutu.fragment.MyFragment();
            default:
                // A position past 4 gives null; switchFragment then adds nothing and only hides
                // the others.
                return null;
        }
    }

    // 显示标签页对应的页面，其余页面隐藏
    void switchFragment(int position) {
        // Moves the tab bar's selection as well, so calls from code keep the bar and the content
        // in step.
        tabLayout.setCurrentTab(position);
        if (fragments[position] == null) {
            fragments[position] = newTabFragment(position);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            // Compared by reference. Every added fragment other than the target is hidden, not
            // removed, so each keeps its state between switches.
            if (fragment != null && fragment.isAdded() && fragment != fragments[position]) {
                transaction.hide(fragment);
            }
        }
        if (fragments[position] != null) {
            // A fragment created but not yet added is added to home_content; later visits only
            // show it.
            if (fragments[position].isAdded()) {
                transaction.show(fragments[position]);
            } else {
                transaction.add(R.id.home_content, fragments[position]);
            }
        }
        // commitAllowingStateLoss does not throw if the state has already been saved, but such a
        // change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    // 用当前凭证重新确认会话，成功后通知各页面刷新
    private void refreshSession() {
        User user = User.getCurrentUser();
        // When not logged in there is no device registration and no session call.
        if (!user.logined()) {
            return;
        }
        // 上传推送 token，服务端按用户推送
        AppUtils.registerDevice();
        Request request = new Request.Builder().url(ApiUrls.apiUrl("user_session"))
                .post(user.getFormBodyBuilder().build()).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request)
                .enqueue(new CallbackWrapper<>(new UserSessionRestartCallback(this)));
    }

    // 检查是否有新版本
    private void checkUpdate() {
        // A plain GET; no user data is sent.
        Request request = new Request.Builder().url(ApiUrls.apiUrl("app_update")).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request)
                .enqueue(new CallbackWrapper<>(new UpdateCheckCallback()));
    }

    class UpdateCheckCallback implements RequestCallback<String> {
        @Override
        public void onReqSuccess(String result) {
            // Skips an empty body, or a reply arriving while the activity is finishing, since the
            // dialog needs a live window.
            if (AppUtils.isEmpty(result) || isFinishing()) {
                return;
            }
            try {
                final AppUpdate update = new Gson().fromJson(result, new AppUpdateToken(this).getType());
                // The dialog appears only when Utils.isHigherVersion(current, update.version)
                // returns true. The positive button opens update.url with ACTION_VIEW; the
                // negative one only closes the dialog.
                if (update != null && Utils.isHigherVersion(Utils.getVer(), update.version)) {
                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle(getString(R.string.update_title, update.version))
                            .setMessage(update.description)
                            .setNegativeButton(R.string.update_later, null)
                            .setPositiveButton(R.string.update_now, (dialog, which) ->
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.url))))
                            .show();
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqFailed(String errorMsg) {
        }
    }

    // 协议更新后的再次同意弹窗
    private void showAgreementPopup() {
        // The posted call may run after finish(); the popup is not shown then.
        if (isFinishing()) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.popupwindow_agreement, null, false);
        agreementPopup = new PopupWindow(view);
        // Width is the screen width less 40 dp, and height is 1.2 times that: a 1080 px screen
        // with 40 dp at 120 px gives 960 by 1152.
        int popupWidth = WytApplication.screenWidth - AppUtils.dpToPx(this, 40.0F);
        agreementPopup.setWidth(popupWidth);
        agreementPopup.setHeight((int) (popupWidth * 1.2));
        agreementPopup.setOnDismissListener(new PopupDismissListener(this));
        ((TextView) view.findViewById(R.id.tvNewVersionHint)).setText(getString(R.string.agreement_popup_title) + "（新版）");
        String text = getString(R.string.home_agreement_update);
        SpannableBuilder sp = new SpannableBuilder();
        sp.append(text);
        // Each span covers the first place its title appears in home_agreement_update, so the
        // titles must appear there word for word.
        setLinkSpan(sp, text, "《用户协议》", new AgreementClickableSpan(this, this, R.color.color_link));
        setLinkSpan(sp, text, "《隐私政策》", new PolicyAgreementSpan2(this, this, R.color.color_link));
        setLinkSpan(sp, text, "《儿童个人信息保护规则及监护人须知》", new ChildrenAgreementSpan2(this, this, R.color.color_link));
        TextView content = view.findViewById(R.id.w_content);
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(sp);
        cbPopupAgreement = view.findViewById(R.id.cbPopupAgreement);
        tvSubmit = view.findViewById(R.id.tvSubmit);
        // btnAgree toggles the check. tvSubmit gets a click listener only while the box is
        // checked.
        view.findViewById(R.id.btnAgree).setOnClickListener(this);
        view.findViewById(R.id.tvCancel).setOnClickListener(this);
        updateSubmitAbility();
        // Dims the window behind the popup.
        AppUtils.setWindowAlpha(0.1f, getWindow());
        agreementPopup.showAtLocation(tabLayout, Gravity.CENTER, 0, 0);
    }

    private static void setLinkSpan(SpannableBuilder sp, String text, String title, Object span) {
        // SPAN_INCLUSIVE_INCLUSIVE makes text inserted at either edge of the title join the link.
        int start = text.indexOf(title);
        sp.setSpan(span, start, start + title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    private void updateSubmitAbility() {
        // Unchecked, the button fades to 0.3 and has no listener, so taps do nothing. Checked, it
        // shows at full opacity and clicks reach onClick.
        tvSubmit.setAlpha(cbPopupAgreement.isChecked() ? 1.0f : 0.3f);
        tvSubmit.setOnClickListener(cbPopupAgreement.isChecked() ? this : null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAgree:
                // The state is flipped by hand so a second tap can uncheck it; the submit button
                // then follows.
                cbPopupAgreement.setChecked(!cbPopupAgreement.isChecked());
                updateSubmitAbility();
                break;
            case R.id.tvSubmit:
                // Saving the current agreement_version stops the popup on later launches until the
                // config's version rises again.
                agreementPreferences.edit().putBoolean("showed_argeement", true)
                        .putInt("agreement_version", AppConfig.getAppConfig().agreement_version).apply();
                AppUtils.dismissPopup(agreementPopup);
                break;
            case R.id.tvCancel:
                // 不同意新版协议时退出
                AppUtils.dismissPopup(agreementPopup);
                finish();
                break;
        }
    }
}
