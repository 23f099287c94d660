/*
 * Clickable span on the main screen that opens DocumentActivity with the extra "type" set to
 * "user_agreement". Unlike the home screen spans, it passes no colour argument to MyClickableSpan.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalnera.waiyutu.views.MyClickableSpan;

class MainUserAgreementSpan extends MyClickableSpan {
    final MainActivity activity;

    MainUserAgreementSpan(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // The held MainActivity both builds and starts the intent, so the document opens above the
        // main screen.
        Intent intent = new Intent(activity, DocumentActivity.class);
        int from = DocumentActivity.FROM_DEFAULT;
        intent.putExtra("type", "user_agreement");
        activity.startActivity(intent);
    }
}
