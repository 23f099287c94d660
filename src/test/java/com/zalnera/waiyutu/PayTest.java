/*
 * Drives the pay screen, the VIP page and the gem and pay popups under Robolectric, and checks
 * what reaches the backend's order store. Helper methods open PayActivity with the extras a caller
 * would send, read its title and option rows, and pass WeChat's answer through WXPayEntryActivity.
 * Network work runs off the test thread, so each test waits with AppRun.until before it asserts on
 * toasts, titles or the current user. State is shared between the test, the backend store,
 * CourseRun.user, User.getCurrentUser() and the static PayActivity.payStep.
 */
package com.zalnera.waiyutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zalnera.stub.Store;
import com.zalnera.waiyutu.activity.GemPopupWindow;
import com.zalnera.waiyutu.activity.HomeActivity;
import com.zalnera.waiyutu.activity.PayActivity;
import com.zalnera.waiyutu.activity.PayPopupWindow;
import com.zalnera.waiyutu.activity.VipActivity;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** The pay screen as a caller opens it: pay_step, pay_type, pay_action and more extras (name, value). */
    private static PayActivity open(Activity from, int step, String type, String action, String... extras) {
        Intent intent = new Intent(from, PayActivity.class);
        intent.putExtra("pay_step", step);
        intent.putExtra("pay_type", type);
        intent.putExtra("pay_action", action);
        // Extras are read in name/value pairs, so an odd count throws on the last name; for
        // example "uid", peer.id becomes putExtra("uid", peer.id).
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() runs the activity up to resumed, so its views are laid out before the helpers
        // read them.
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private static String title(PayActivity pay) {
        return ((TextView) pay.findViewById(R.id.pay_step_title)).getText().toString();
    }

    private static TextView option(PayActivity pay, int i) {
        // Options are the children of pay_options in display order, and the cast assumes each
        // child is a TextView.
        return (TextView) ((LinearLayout) pay.findViewById(R.id.pay_options)).getChildAt(i);
    }

    /** WeChat's answer to a payment, delivered as WeChat delivers it, through the SDK's own channel. */
    private static void weChatAnswers(int errCode) {
        // Only errCode is set; the code values used are -2 for cancelled and 0 for paid.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        // send() serialises the bundle into a started Intent aimed at WXPayEntryActivity; the
        // assert makes sure the SDK accepted the arguments.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        // Robolectric records started activities but does not launch them, so the recorded intent
        // is taken off the queue and built here, which runs the entry activity's response
        // handling.
        Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** The orders the signed-in user has made on the backend. */
    private static List<Map<String, Object>> orders() {
        Store store = AppRun.server().store();
        // The store is locked while its orders are read, and the user's orders are copied into a
        // new list so the caller iterates outside the lock.
        synchronized (store) {
            List<Map<String, Object>> mine = new ArrayList<>();
            // Orders are matched by user_id equal to CourseRun.user.id, so orders made by other
            // users are left out.
            for (Map<String, Object> o : store.orders.values()) if (CourseRun.user.id.equals(o.get("user_id"))) mine.add(o);
            return mine;
        }
    }

    @Test
    public void aLockedFeatureOpensItsOfferWhosePrepayOrderNeedsWeChat() {
        HomeActivity home = CourseRun.home();
        // FollowReadActivity's translation toggle for a user who is not VIP.
        PayActivity pay = open(home, 1, "vip", "tran");
        assertEquals(home.getString(R.string.pay_reason_tran) + "\n外语兔会员 ¥98/年", title(pay));
        assertEquals("微信支付 ¥98 开通会员", option(pay, 0).getText().toString());

        option(pay, 0).performClick();
        // The toast is shown only after the order has been created and handed to WeChat, so
        // waiting for it orders the checks below.
        AppRun.until(() -> "请安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, orders().size());
        assertEquals("vip", orders().get(0).get("pay_type"));
        // A status of "0" is the order as created, before any payment is recorded.
        assertEquals("0", orders().get(0).get("status"));

        // Cancelled in WeChat: the offer can be tried again.
        weChatAnswers(-2);
        assertEquals("支付已取消", title(pay));
        option(pay, 0).performClick();
        // After the cancel, clicking the first option again leaves the screen on step 1 and the
        // user still not VIP.
        assertEquals(1, PayActivity.payStep);
        assertEquals(0, User.getCurrentUser().getIs_vip());
    }

    @Test
    public void onlyAPaymentTheBackendHasSeenMakesTheUserVip() throws Exception {
        HomeActivity home = CourseRun.home();
        // SettingActivity's 优惠套餐 row.
        ActivityController<VipActivity> vipRun = Robolectric.buildActivity(VipActivity.class, new Intent(home, VipActivity.class)).setup();
        VipActivity vip = vipRun.get();
        TextView state = vip.findViewById(R.id.vip_state);
        assertEquals("你还不是会员", state.getText().toString());
        TextView agreement = vip.findViewById(R.id.vip_agreement);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        assertEquals("user_agreement", shadowOf(vip).getNextStartedActivity().getStringExtra("type"));
        vip.findViewById(R.id.vip_open).performClick();
        PayActivity pay = (PayActivity) CourseRun.next(vip);
        option(pay, 0).performClick();
        // The app has the order once it hands it to WeChat, and only then can WeChat answer.
        AppRun.until(() -> "请安装微信客户端".equals(ShadowToast.getTextOfLatestToast()));

        // WeChat says paid, but the backend has no payment: the user stays as they were.
        weChatAnswers(0);
        // errCode 0 alone does not make the user VIP: the app asks the backend, which has no
        // payment yet, so the title reports that no payment was received.
        AppRun.until(() -> "尚未收到你的付款".equals(title(pay)));
        assertEquals(0, User.getCurrentUser().getIs_vip());

        // The test reports the payment to the backend, as WeChat Pay's notice would; asked again, the app sees it.
        String notify = AppRun.server().rootUrl() + "_test/pay_notify?order_no=" + orders().get(0).get("order_no");
        // The only order's order_no is posted to the notify endpoint; the response is closed so
        // the connection is released.
        new OkHttpClient().newCall(new Request.Builder().url(notify).build()).execute().close();
        // The second option asks the backend again, and this time both the title and the VIP flag
        // change.
        option(pay, 1).performClick();
        AppRun.until(() -> "支付成功，谢谢！".equals(title(pay)) && User.getCurrentUser().getIs_vip() == 1);
        option(pay, 0).performClick();
        // The first option on the success screen finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(pay.isFinishing());
        vipRun.pause().resume();
        // A one-year VIP purchase shows an expiry of today plus one year.
        assertEquals("会员有效期至 " + LocalDate.now().plusYears(1), state.getText().toString());
    }

    @Test
    public void givingGemsNeedsTheGemsOnTheBackend() {
        HomeActivity home = CourseRun.home();
        Store store = AppRun.server().store();
        Store.User peer;
        synchronized (store) {
            // The peer is created under the store lock, and its id is passed as the "uid" extra.
            peer = store.newUser(null, null, "好友");
        }
        // A voice card's 赠送宝石: with no gems the user is offered gems to buy, and nothing is sent.
        PayActivity pay = open(home, 7, "give_gem", "give_gem", "uid", peer.id);
        assertEquals("赠送 10 宝石", option(pay, 0).getText().toString());
        option(pay, 0).performClick();
        assertEquals("宝石不足，请先购买宝石", ShadowToast.getTextOfLatestToast());
        assertEquals("你有 0 颗宝石，选择要购买的数量：", title(pay));
        // With 0 gems the give request never reaches the backend, and the screen switches to the
        // gem purchase list.
        assertFalse(AppRun.server().calls().contains("api/v1/gem_give"));

        synchronized (store) {
            // The gem count is changed on the backend and then reloaded through a session restart,
            // so the app's count follows the backend.
            CourseRun.user.profile.put("gems", 30);
        }
        User.getCurrentUser().restartSession(home);
        AppRun.until(() -> User.getCurrentUser().getGems() == 30);
        PayActivity again = open(home, 7, "give_gem", "give_gem", "uid", peer.id);
        option(again, 0).performClick();
        // Giving 10 of 30 gems leaves 20 for the user and adds 10 to the peer.
        AppRun.until(() -> "赠送成功！".equals(title(again)) && User.getCurrentUser().getGems() == 20);
        assertEquals(10, peer.profile.get("gems"));
    }

    @Test
    public void theGemAndPayPopupsLeadToThePayScreen() {
        HomeActivity home = CourseRun.home();
        View anchor = home.findViewById(android.R.id.content);
        List<Integer> clicked = new ArrayList<>();
        // The listener records view ids in click order, so the assert below checks both which
        // views were clicked and the order.
        View.OnClickListener listener = v -> clicked.add(v.getId());

        GemPopupWindow gems = new GemPopupWindow(home, listener);
        gems.show(home, anchor);
        TextView two = gems.getContentView().findViewById(R.id.buy_gem_two);
        assertEquals("500 宝石 ¥30", two.getText().toString());
        two.performClick();
        gems.getContentView().findViewById(R.id.gem_closeImageButton).performClick();
        // The gem popup passes its clicks to the caller's listener: the 500-gem row, then the
        // close button.
        assertEquals(List.of(R.id.buy_gem_two, R.id.gem_closeImageButton), clicked);
        gems.dismiss();

        PayPopupWindow payPopup = new PayPopupWindow(home, listener, 30.0, 500, 2);
        payPopup.show(home, anchor);
        assertEquals("¥30", ((TextView) payPopup.getContentView().findViewById(R.id.pay_money_text)).getText().toString());
        payPopup.getContentView().findViewById(R.id.pay_wechat_btn).performClick();
        // The WeChat button dismisses the popup and starts PayActivity.
        assertFalse(payPopup.isShowing());
        PayActivity pay = (PayActivity) CourseRun.next(home);
        assertEquals("你有 0 颗宝石，选择要购买的数量：", title(pay));
        // The pay screen opened from the popup lists the 80-gem package as its first option.
        assertEquals("80 宝石 ¥6", option(pay, 0).getText().toString());
    }
}
