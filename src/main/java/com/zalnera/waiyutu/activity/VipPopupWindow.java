package com.zalnera.waiyutu.activity;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnera.waiyutu.R;

import cn.zalnera.AppConfig2;

/**
 * 开通会员弹窗: the VIP offer with its price, a button to pay it (tobe_vip_sure), one to get gems
 * instead (vip_fee_gem) and a close button. The buttons go to the listener the caller passes
 * (MyFragment), which opens the pay or gem popup or closes this one.
 */
public class VipPopupWindow extends PopupWindow {

    public VipPopupWindow(Activity activity, View.OnClickListener listener) {
        super(activity.getLayoutInflater().inflate(R.layout.popup_vip, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = getContentView();
        ((TextView) view.findViewById(R.id.vip_fee_text)).setText(
                activity.getString(R.string.pay_vip_offer, String.valueOf(AppConfig2.vipPrice.intValue())));
        view.findViewById(R.id.tobe_vip_sure).setOnClickListener(listener);
        view.findViewById(R.id.vip_fee_gem).setOnClickListener(listener);
        view.findViewById(R.id.vip_closeImageButton).setOnClickListener(listener);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /** Shows the popup at the bottom of the activity's window that holds the anchor. */
    public void show(Activity activity, View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
