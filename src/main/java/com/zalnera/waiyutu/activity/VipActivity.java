/*
 * Shows the VIP offer, the user's VIP state and the agreement text, and hands the purchase to
 * PayActivity. onCreate builds the static parts once. onResume rereads the current user's state
 * every time the screen comes back, so a purchase made on the pay screen shows up on return.
 */
package com.zalnera.waiyutu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.model.User;

import cn.zalnera.AppConfig2;

/**
 * 优惠套餐 (opened from the settings): the VIP offer with its price, the user's VIP state, the
 * user agreement the purchase is under (VipAgreementClickable), and a button that opens the pay
 * screen on the VIP offer.
 */
public class VipActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView stateView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);

        stateView = (TextView) findViewById(R.id.vip_state);
        ((TextView) findViewById(R.id.vip_offer)).setText(
                getString(R.string.pay_vip_offer, String.valueOf(AppConfig2.vipPrice.intValue())));

        // The link covers only the 《用户协议》 title inside the agreement sentence. The title must
        // occur in the vip_agreement string, or indexOf gives -1 and the span range is invalid.
        String text = getString(R.string.vip_agreement);
        String title = "《用户协议》";
        int start = text.indexOf(title);
        SpannableString agreement = new SpannableString(text);
        agreement.setSpan(new VipAgreementClickable(this, this, R.color.color_link), start, start + title.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        TextView agreementView = (TextView) findViewById(R.id.vip_agreement);
        // Without LinkMovementMethod the TextView does not pass taps on to the clickable span.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementView.setText(agreement);

        findViewById(R.id.vip_back).setOnClickListener(this);
        findViewById(R.id.vip_open).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the pay screen the reloaded session may hold a new date.
        User user = User.getCurrentUser();
        // An is_vip value above zero shows the expiry date; zero or less shows the no-VIP text.
        stateView.setText(user.getIs_vip() > 0 ? getString(R.string.vip_state_until, user.getExpires_in())
                : getString(R.string.vip_state_none));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vip_back:
                finish();
                break;
            case R.id.vip_open:
                // The pay screen opens at step 1, with both its type and its action set to the VIP
                // purchase.
                Intent intent = new Intent(this, PayActivity.class);
                intent.putExtra(PayActivity.PARAM_PAY_STEP, 1);
                intent.putExtra(PayActivity.PARAM_PAY_TYPE, PayActivity.PAY_TYPE_VIP);
                intent.putExtra(PayActivity.PARAM_PAY_ACTION, PayActivity.PAY_ACTION_VIP);
                startActivity(intent);
                break;
        }
    }
}
