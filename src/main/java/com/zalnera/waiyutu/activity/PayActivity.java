/*
 * Runs a payment dialog as a chain of steps. showStep asks buildStep for a PayStep (title plus
 * option names) and draws each option as a row. Each row carries an OptionClickListener holding
 * its step and index, or a PayFinishClickListener on the paid and given steps. A paid option calls
 * PayAction.prePay, which posts pay_prepay; PrePayCallback keeps the order number and sends the
 * order to WeChat. Broadcasts registered in onCreate then lead to checkOrder, whose OrderCallback
 * shows STEP_PAID or STEP_UNPAID. unpaidTitle must be set before STEP_UNPAID is shown, and the
 * loading popup wraps every request.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.PayStep;
import com.zalnera.waiyutu.model.PayStepSelection;
import com.zalnera.waiyutu.model.User;
import com.zalnera.waiyutu.model.WeChatPrePay;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import cn.zalnera.ApiUrls;
import cn.zalnera.AppConfig2;
import cn.zalnera.AppUtils;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;
import cn.zalnera.OKHttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * 支付页面: a step-by-step dialog (like InteractionActivity). It opens on the offer that the
 * caller's pay_step/pay_type/pay_action name: VIP (step 1), gems (2), a teacher's service (6) or
 * gems to give to another user (7). A paid offer asks the backend for a WeChat prepay order and
 * hands it to WeChat; WXPayEntryActivity announces WeChat's answer, and only the backend's payment
 * state (pay_order) decides whether the order was paid.
 */
public class PayActivity extends AppCompatActivity implements WytBroadcastReceiver.OnReceiveListener {

    /**
     * The intent extra names PayPopupWindow and other callers use to open this screen on an offer.
     */
    public static final String PARAM_PAY_STEP = "pay_step";
    public static final String PARAM_PAY_TYPE = "pay_type";
    public static final String PARAM_PAY_ACTION = "pay_action";
    public static final String PAY_TYPE_VIP = "vip";
    public static final String PAY_TYPE_GEMS = "gems";
    public static final String PAY_ACTION_VIP = "vip";

    /** The step shown when the intent names none. */
    public static final int DEFAULT_VALUE = 1;

    static final int STEP_VIP = 1;
    static final int STEP_GEMS = 2;
    static final int STEP_PAID = 3;
    static final int STEP_UNPAID = 4;
    static final int STEP_GIVEN = 5;
    /**
     * Steps 3, 4 and 5 are only reached from inside this screen, after an order or gift request
     * answers.
     */
    static final int STEP_TEACHER = 6;
    static final int STEP_GIVE_GEM = 7;

    /** The step on screen. */
    public static int payStep = DEFAULT_VALUE;

    /** The purchase codes WXPayEntryActivity reads from User.user_action. */
    private static final int ACTION_VIP = 1;
    /**
     * ACTION_GEM and ACTION_TEACHER pair with the gems and teacher offers in OptionClickListener.
     */
    private static final int ACTION_GEM = 2;
    private static final int ACTION_TEACHER = 5;

    /** Backend code for a gift larger than the giver's gems. */
    private static final int CODE_GEMS_SHORT = 20040;

    /**
     * The loading popup's image background, taken once when showLoading first builds the popup.
     */
    AnimationDrawable loadingAnimation;
    private PopupWindow loadingPopup;

    private TextView titleView;
    private LinearLayout optionContainer;

    private String payType;
    private String action;
    /** The offer step that "重新支付" goes back to. */
    private int offerStep;
    private String unpaidTitle;
    /**
     * Holds the order number between the prepay reply and the later order check, for the life of
     * this screen.
     */
    private PayAction payAction;

    private LocalBroadcastManager broadcastManager;
    private WytBroadcastReceiver receiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // An intent without pay_step opens the VIP offer; a value buildStep does not know leaves
        // the dialog without title or options.
        offerStep = getIntent().getIntExtra(PARAM_PAY_STEP, DEFAULT_VALUE);
        payType = getIntent().getStringExtra(PARAM_PAY_TYPE);
        // action picks the reason line of the VIP offer and decides whether a backup is resumed
        // after payment.
        action = getIntent().getStringExtra(PARAM_PAY_ACTION);
        payAction = new PayAction();

        titleView = (TextView) findViewById(R.id.pay_step_title);
        optionContainer = (LinearLayout) findViewById(R.id.pay_options);
        findViewById(R.id.pay_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // WXPayEntryActivity announces WeChat's answer with one of these actions.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new WytBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        // Five of these seven actions fall to the default branch of onBroadcast and trigger an
        // order check; the receiver is removed again in onDestroy.
        filter.addAction("com.zalnera.waiyutu.USER_VIP_UPDATE");
        filter.addAction("com.zalnera.waiyutu.USER_BUY_GEMS");
        filter.addAction("com.zalnera.waiyutu.USER_BUY_COURSE");
        filter.addAction("com.zalnera.waiyutu.USER_BUY_TEACHER");
        filter.addAction("com.zalnera.waiyutu.USER_VIP_COURSE_UPDATE");
        filter.addAction("com.zalnera.waiyutu.USER_PAY_CANCEL");
        filter.addAction("com.zalnera.waiyutu.USER_RESTART_SESSION");
        broadcastManager.registerReceiver(receiver, filter);

        showStep(offerStep);
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.zalnera.waiyutu.USER_PAY_CANCEL":
                unpaidTitle = getString(R.string.pay_cancelled);
                showStep(STEP_UNPAID);
                break;
            case "com.zalnera.waiyutu.USER_RESTART_SESSION":
                // A backup that waited for VIP goes on once the reloaded session says VIP.
                String rowid = getIntent().getStringExtra("rowid");
                // Every condition must hold: the paid step is showing, this screen was opened for
                // backup_audio, the caller passed a rowid, and the reloaded user is VIP.
                if (payStep == STEP_PAID && "backup_audio".equals(action) && rowid != null
                        && User.getCurrentUser().getIs_vip() > 0) {
                    Intent backup = new Intent("com.zalnera.waiyutu.START_PLAYAUDIO_BACKUP");
                    backup.putExtra("rowid", rowid);
                    broadcastManager.sendBroadcast(backup);
                }
                break;
            default:
                // WeChat says paid: the backend's payment state decides.
                payAction.checkOrder();
                break;
        }
    }

    /** Builds the given step and shows its title and options. */
    void showStep(int step) {
        PayStep payStepModel = buildStep(step);
        // An unknown step leaves both the screen and payStep unchanged.
        if (payStepModel == null) {
            return;
        }
        // payStep is static, so it is the value onBroadcast reads when checking for the paid step.
        payStep = step;
        titleView.setText(payStepModel.title);
        optionContainer.removeAllViews();
        // Option i is drawn i-th and its listener gets position i, so the order of buildStep's
        // addOption calls fixes what each tap does.
        for (int i = 0; i < payStepModel.selectbtn.size(); i++) {
            TextView optionView = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 44.0F));
            lp.setMargins(0, 0, 0, AppUtils.dpToPx(this, 2.0F));
            optionView.setLayoutParams(lp);
            optionView.setGravity(Gravity.CENTER);
            optionView.setBackgroundResource(R.color.white);
            // Only the first option, the main action of the step, takes the theme colour.
            optionView.setTextColor(ContextCompat.getColor(this, i == 0 ? R.color.colorTheme : R.color.colorText));
            optionView.setText(payStepModel.selectbtn.get(i).name);
            // Paid and given steps have a single finish option, handled by PayFinishClickListener
            // rather than by position.
            if (step == STEP_PAID || step == STEP_GIVEN) {
                optionView.setOnClickListener(new PayFinishClickListener(this));
            } else {
                optionView.setOnClickListener(new OptionClickListener(step, i));
            }
            optionContainer.addView(optionView);
        }
    }

    private PayStep buildStep(int step) {
        PayStep payStepModel = new PayStep();
        payStepModel.step_type = step;
        payStepModel.selectbtn = new ArrayList<>();
        User user = User.getCurrentUser();
        switch (step) {
            case STEP_VIP:
                String reason;
                // The first matching case wins, so a named action beats the renew text even for a
                // user who is already VIP.
                if ("post_card".equals(action)) {
                    reason = getString(R.string.pay_reason_post_card, getIntent().getStringExtra("time"));
                } else if ("backup".equals(action) || "backup_audio".equals(action)) {
                    reason = getString(R.string.pay_reason_backup);
                } else if ("tran".equals(action)) {
                    reason = getString(R.string.pay_reason_tran);
                } else if (user.getIs_vip() > 0) {
                    reason = getString(R.string.pay_reason_renew, user.getExpires_in());
                } else {
                    reason = getString(R.string.pay_reason_vip);
                }
                payStepModel.title = reason + "\n" + getString(R.string.pay_vip_offer, money(AppConfig2.vipPrice));
                addOption(payStepModel, getString(R.string.pay_vip_open, money(AppConfig2.vipPrice)));
                addOption(payStepModel, getString(R.string.pay_not_now));
                break;
            case STEP_GEMS:
                payStepModel.title = getString(R.string.pay_gems_title, user.getGems());
                // Option i pairs coinAmounts[i] with priceTiers[i], and cancel comes last. With
                // three tiers, positions 0 to 2 buy gems and position 3 cancels.
                for (int i = 0; i < AppConfig2.priceTiers.length; i++) {
                    addOption(payStepModel, getString(R.string.pay_gems_offer, AppConfig2.coinAmounts[i], AppConfig2.priceTiers[i]));
                }
                addOption(payStepModel, getString(R.string.cancel));
                break;
            case STEP_TEACHER:
                // pay_type "teacher_renew" switches to the renewal wording; name and price are
                // read from the caller's teacher data.
                payStepModel.title = getString("teacher_renew".equals(payType) ? R.string.pay_teacher_renew : R.string.pay_teacher,
                        teacherField("nickname"), teacherField("service_price"));
                addOption(payStepModel, getString(R.string.pay_wechat, teacherField("service_price")));
                addOption(payStepModel, getString(R.string.cancel));
                break;
            case STEP_GIVE_GEM:
                payStepModel.title = getString(R.string.pay_give_title, user.getGems());
                // The same array is read again in OptionClickListener, so option i there gives
                // amounts[i].
                for (int amount : getResources().getIntArray(R.array.pay_give_gem_amounts)) {
                    addOption(payStepModel, getString(R.string.pay_give_offer, amount));
                }
                addOption(payStepModel, getString(R.string.cancel));
                break;
            case STEP_PAID:
                payStepModel.title = getString(R.string.pay_paid);
                addOption(payStepModel, getString(R.string.finish));
                break;
            case STEP_GIVEN:
                payStepModel.title = getString(R.string.pay_given);
                addOption(payStepModel, getString(R.string.finish));
                break;
            case STEP_UNPAID:
                // unpaidTitle is set by every path that shows this step: a cancel broadcast, an
                // unpaid order, or a failed order check.
                payStepModel.title = unpaidTitle;
                addOption(payStepModel, getString(R.string.pay_again));
                addOption(payStepModel, getString(R.string.pay_check_again));
                addOption(payStepModel, getString(R.string.pay_close));
                break;
            default:
                return null;
        }
        return payStepModel;
    }

    private static void addOption(PayStep step, String name) {
        PayStepSelection selection = new PayStepSelection();
        selection.name = name;
        step.selectbtn.add(selection);
    }

    private static String money(double value) {
        // Drops needless decimals, so 30.0 shows as "30", 29.9 as "29.9" and 19.99 as "19.99".
        return new DecimalFormat("0.##").format(value);
    }

    /**
     * A field of the teacher the caller put in "data" (TeacherListActivity's, or the one a chat
     * renews), read by name: ids are tid, uid or user_id. Empty when absent.
     */
    private String teacherField(String... names) {
        // The extra is turned into a JSON tree with Gson, so any object whose fields Gson can
        // serialize can be read by field name.
        Object data = getIntent().getExtras() == null ? null : getIntent().getExtras().get("data");
        if (data == null) {
            return "";
        }
        JsonObject teacher = new Gson().toJsonTree(data).getAsJsonObject();
        // Names are tried in order and the first present, non-null field wins. With ("tid", "uid",
        // "user_id") and only uid set, the uid value is returned.
        for (String name : names) {
            JsonElement value = teacher.get(name);
            if (value != null && !value.isJsonNull()) {
                return value.getAsString();
            }
        }
        return "";
    }

    void showLoading() {
        // The popup is built once and reused for every later request.
        if (loadingPopup == null) {
            View view = getLayoutInflater().inflate(R.layout.popup_pay_loading, null);
            ImageView image = (ImageView) view.findViewById(R.id.pay_loading_image);
            loadingAnimation = (AnimationDrawable) image.getBackground();
            loadingPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setOnDismissListener(new PayDismissListener(this));
        }
        // Showing is skipped when the popup is already up, so back-to-back requests do not stack
        // popups or post the runnable twice.
        if (!loadingPopup.isShowing()) {
            loadingPopup.showAtLocation(optionContainer, Gravity.CENTER, 0, 0);
            // Posted, so the runnable runs on a later pass of the UI thread, after the popup has
            // been shown.
            optionContainer.post(new PayStartRunnable(this));
        }
    }

    void dismissLoading() {
        // Does nothing before the first showLoading or when hidden; onDestroy calls it so the
        // popup does not outlive the screen.
        if (loadingPopup != null && loadingPopup.isShowing()) {
            loadingPopup.dismiss();
        }
    }

    /**
     * Every backend call here is an asynchronous POST to a named API, answered through a
     * RequestCallback.
     */
    private void post(String api, FormBody body, RequestCallback<String> callback) {
        Request request = new Request.Builder().url(ApiUrls.apiUrl(api)).post(body).build();
        OKHttpClientFactory.getAsyncHttpClient().newCall(request).enqueue(new CallbackWrapper<>(callback));
    }

    /** Gives gems to the user the caller named (uid), when the user holds that many. */
    private void giveGems(int amount) {
        // Checked against the locally held gem count first. With 5 gems and a choice of 10, no
        // request is sent and the gems purchase step opens instead.
        if (User.getCurrentUser().getGems() < amount) {
            AppUtils.showToast(this, getString(R.string.pay_gems_short), Toast.LENGTH_SHORT);
            showStep(STEP_GEMS);
            return;
        }
        FormBody body = User.getCurrentUser().getFormBodyBuilder()
                .add("uid", String.valueOf(getIntent().getStringExtra("uid")))
                .add("gems", String.valueOf(amount)).build();
        showLoading();
        post("gem_give", body, new RequestCallback<String>() {
            @Override
            public void onReqSuccess(String result) {
                dismissLoading();
                JSONResult<Object> res = JSONCommonResult.fromJsonString(result);
                // On success the session is reloaded so the lower gem count reaches the local user
                // before the done step shows.
                if (res != null && res.code == 0) {
                    User.getCurrentUser().restartSession(PayActivity.this);
                    showStep(STEP_GIVEN);
                } else {
                    AppUtils.showToast(PayActivity.this, res == null ? getString(R.string.bad_network) : res.msg, Toast.LENGTH_SHORT);
                    // The backend can still refuse for too few gems, and only that code switches
                    // to buying gems; other errors just show their message.
                    if (res != null && res.code == CODE_GEMS_SHORT) {
                        showStep(STEP_GEMS);
                    }
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                dismissLoading();
                AppUtils.showToast(PayActivity.this, getString(R.string.bad_network), Toast.LENGTH_SHORT);
            }
        });
    }

    /** A tap on one option of one step. */
    class OptionClickListener implements View.OnClickListener {
        private final int step;
        private final int position;

        OptionClickListener(int step, int position) {
            this.step = step;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // In every step, the last option (position past the offers) closes the screen.
            switch (step) {
                case STEP_VIP:
                    if (position == 0) {
                        payAction.prePay(ACTION_VIP, "pay_type", PAY_TYPE_VIP);
                    } else {
                        finish();
                    }
                    break;
                case STEP_GEMS:
                    if (position < AppConfig2.coinAmounts.length) {
                        payAction.prePay(ACTION_GEM, "pay_type", PAY_TYPE_GEMS, "gems", String.valueOf(AppConfig2.coinAmounts[position]));
                    } else {
                        finish();
                    }
                    break;
                case STEP_TEACHER:
                    if (position == 0) {
                        payAction.prePay(ACTION_TEACHER, "pay_type", payType, "tid", teacherField("tid", "uid", "user_id"),
                                "money", teacherField("service_price"));
                    } else {
                        finish();
                    }
                    break;
                case STEP_GIVE_GEM:
                    int[] amounts = getResources().getIntArray(R.array.pay_give_gem_amounts);
                    if (position < amounts.length) {
                        giveGems(amounts[position]);
                    } else {
                        finish();
                    }
                    break;
                case STEP_UNPAID:
                    if (position == 0) {
                        // Goes back to the offer the screen opened on, not necessarily the last
                        // one shown.
                        showStep(offerStep);
                    } else if (position == 1) {
                        // The backend may hear of a payment after WeChat's answer came.
                        payAction.checkOrder();
                    } else {
                        finish();
                    }
                    break;
            }
        }
    }

    /** One WeChat payment: the prepay order asked for, then its state. */
    class PayAction {
        /** The backend's order of the last prepay, null before one. */
        String orderNo;

        /** Asks for a prepay order of the fields given (name, value, ...) and hands it to WeChat. */
        void prePay(int userAction, String... fields) {
            FormBody.Builder builder = User.getCurrentUser().getFormBodyBuilder();
            // Fields are read as name/value pairs; a trailing name without a value is skipped.
            // ("pay_type", "gems", "gems", "10") adds two form fields.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                builder.add(fields[i], fields[i + 1]);
            }
            // WXPayEntryActivity picks its announcement from this.
            User.getCurrentUser().setUser_action(userAction);
            showLoading();
            post("pay_prepay", builder.build(), new PrePayCallback());
        }

        /** Asks the backend whether the last order has been paid. */
        void checkOrder() {
            // Without an order from a prepay there is nothing to ask about.
            if (orderNo == null) {
                return;
            }
            showLoading();
            post("pay_order", User.getCurrentUser().getFormBodyBuilder().add("order_no", orderNo).build(), new OrderCallback());
        }

        class PrePayCallback implements RequestCallback<String> {
            @Override
            public void onReqSuccess(String result) {
                dismissLoading();
                JSONResult<WeChatPrePay> res;
                try {
                    res = new Gson().fromJson(result, new WeChatPrePayToken(this).getType());
                } catch (JsonParseException e) {
                    res = null;
                }
                // A parse failure, a non-zero code or missing data all stop here; only the network
                // case gets the generic message.
                if (res == null || res.code != 0 || res.data == null) {
                    AppUtils.showToast(PayActivity.this, res == null ? getString(R.string.bad_network) : res.msg, Toast.LENGTH_SHORT);
                    return;
                }
                // Kept before WeChat is called, so the check that follows WeChat's answer asks
                // about this order.
                orderNo = res.data.order_no;
                PayReq req = new PayReq();
                req.appId = res.data.appid;
                req.partnerId = res.data.partnerid;
                req.prepayId = res.data.prepayid;
                req.packageValue = res.data.package_value;
                req.nonceStr = res.data.noncestr;
                req.timeStamp = res.data.timestamp;
                req.sign = res.data.sign;
                IWXAPI api = WXAPIFactory.createWXAPI(PayActivity.this, req.appId);
                api.registerApp(req.appId);
                // 未安装微信客户端进行提示
                if (!api.isWXAppInstalled() || !api.sendReq(req)) {
                    AppUtils.showToast(PayActivity.this, getString(R.string.pay_need_wechat), Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                dismissLoading();
                AppUtils.showToast(PayActivity.this, getString(R.string.bad_network), Toast.LENGTH_SHORT);
            }
        }

        class OrderCallback implements RequestCallback<String> {
            @Override
            public void onReqSuccess(String result) {
                dismissLoading();
                JSONResult<Map<String, String>> res;
                try {
                    res = new Gson().fromJson(result, new PayMapToken(this).getType());
                } catch (JsonParseException e) {
                    res = null;
                }
                // Only status "1" in the order data counts as paid; any other status, code or
                // parse failure leads to the unpaid step.
                if (res != null && res.code == 0 && res.data != null && "1".equals(res.data.get("status"))) {
                    // The reloaded session brings the new VIP date, gems or teacher service.
                    User.getCurrentUser().restartSession(PayActivity.this);
                    showStep(STEP_PAID);
                } else {
                    unpaidTitle = getString(R.string.pay_unpaid);
                    showStep(STEP_UNPAID);
                }
            }

            @Override
            public void onReqFailed(String errorMsg) {
                dismissLoading();
                // A failed check is shown as unpaid; that step's second option lets the user ask
                // again.
                unpaidTitle = getString(R.string.pay_unpaid);
                showStep(STEP_UNPAID);
            }
        }
    }
}
