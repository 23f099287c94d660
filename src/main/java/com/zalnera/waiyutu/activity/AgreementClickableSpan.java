/*
 * A clickable text span on the home screen. When tapped, it opens DocumentActivity with the extra
 * "type" set to "user_agreement". The color given to the constructor goes unchanged to
 * MyClickableSpan.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalnera.waiyutu.views.MyClickableSpan;

class AgreementClickableSpan extends MyClickableSpan {
    final HomeActivity activity;

    AgreementClickableSpan(HomeActivity activity1, Context context, int color) {
        super(context, color);
        activity = activity1;
    }

    @Override
    public void onClick(@NonNull View view) {
        Intent intent = new Intent(activity, DocumentActivity.class);
        intent.putExtra("type", "user_agreement");
        activity.startActivity(intent);
    }
}
