package com.zalnera.waiyutu.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnera.waiyutu.R;

import java.text.DecimalFormat;

/**
 * 支付弹窗: the amount to pay and what it buys (gemNum gems, or VIP when gemNum is 0). Its WeChat
 * button closes it and opens the pay screen on that offer; its close button
 * (pay_closeImageButton) goes to the caller's listener.
 */
public class PayPopupWindow extends PopupWindow implements View.OnClickListener {
    private final Activity activity;
    private final int gemNum;
    /** The purchase the caller names (User.user_action codes); the pay screen sets its own. */
    final int userAction;

    public PayPopupWindow(Activity activity, View.OnClickListener listener, Double money, int gemNum, int userAction) {
        super(activity.getLayoutInflater().inflate(R.layout.popup_pay, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.activity = activity;
        this.gemNum = gemNum;
        this.userAction = userAction;
        View view = getContentView();
        ((TextView) view.findViewById(R.id.pay_money_text)).setText(activity.getString(R.string.pay_money,
                new DecimalFormat("0.##").format(money)));
        ((TextView) view.findViewById(R.id.pay_goods_text)).setText(gemNum > 0
                ? activity.getString(R.string.pay_goods_gems, gemNum) : activity.getString(R.string.pay_goods_vip));
        view.findViewById(R.id.pay_closeImageButton).setOnClickListener(listener);
        view.findViewById(R.id.pay_wechat_btn).setOnClickListener(this);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /** Shows the popup at the bottom of the activity's window that holds the anchor. */
    public void show(Activity activity, View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        Intent intent = new Intent(activity, PayActivity.class);
        if (gemNum > 0) {
            intent.putExtra(PayActivity.PARAM_PAY_STEP, 2);
            intent.putExtra(PayActivity.PARAM_PAY_TYPE, PayActivity.PAY_TYPE_GEMS);
            intent.putExtra(PayActivity.PARAM_PAY_ACTION, "");
        } else {
            intent.putExtra(PayActivity.PARAM_PAY_STEP, 1);
            intent.putExtra(PayActivity.PARAM_PAY_TYPE, PayActivity.PAY_TYPE_VIP);
            intent.putExtra(PayActivity.PARAM_PAY_ACTION, PayActivity.PAY_ACTION_VIP);
        }
        activity.startActivity(intent);
    }
}
