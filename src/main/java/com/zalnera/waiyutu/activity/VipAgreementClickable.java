/*
 * Clickable span on the VIP screen. When tapped, it opens DocumentActivity with "type" set to
 * "user_agreement". The int passed as selectableItemBackground goes unchanged to MyClickableSpan.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalnera.waiyutu.views.MyClickableSpan;

class VipAgreementClickable extends MyClickableSpan {
    final VipActivity activity;

    VipAgreementClickable(VipActivity activity1, Context context, int selectableItemBackground) {
        super(context, selectableItemBackground);
        activity = activity1;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, DocumentActivity.class);
        intent.putExtra("type", "user_agreement");
        activity.startActivity(intent);
    }
}
