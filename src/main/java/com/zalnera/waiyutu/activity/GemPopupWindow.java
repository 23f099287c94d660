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
 * 购买宝石弹窗: the five gem offers (buy_gem_one … buy_gem_five, AppConfig2's tiers in order), a
 * cancel and a close button. Every button goes to the listener the caller passes (MyFragment),
 * which closes the popup or goes on to the pay popup for the chosen offer.
 */
public class GemPopupWindow extends PopupWindow {
    private static final int[] OFFER_IDS = {R.id.buy_gem_one, R.id.buy_gem_two, R.id.buy_gem_three,
            R.id.buy_gem_four, R.id.buy_gem_five};

    public GemPopupWindow(Activity activity, View.OnClickListener listener) {
        super(activity.getLayoutInflater().inflate(R.layout.popup_gem, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = getContentView();
        for (int i = 0; i < OFFER_IDS.length; i++) {
            TextView offer = (TextView) view.findViewById(OFFER_IDS[i]);
            offer.setText(activity.getString(R.string.pay_gems_offer, AppConfig2.coinAmounts[i], AppConfig2.priceTiers[i]));
            offer.setOnClickListener(listener);
        }
        view.findViewById(R.id.buy_gem_cancel).setOnClickListener(listener);
        view.findViewById(R.id.gem_closeImageButton).setOnClickListener(listener);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /** Shows the popup at the bottom of the activity's window that holds the anchor. */
    public void show(Activity activity, View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
