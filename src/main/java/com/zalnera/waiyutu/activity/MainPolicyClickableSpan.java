/*
 * Clickable span for MainActivity text that opens DocumentActivity with the extra type set to
 * policy_agreement. The activity is started from the stored MainActivity, not from the Context
 * passed to the superclass.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalnera.waiyutu.views.MyClickableSpan;

class MainPolicyClickableSpan extends MyClickableSpan {
    final MainActivity activity;
    @Override
    public void onClick(@NonNull View view) {
        Intent intent = new Intent(activity, DocumentActivity.class);
        intent.putExtra("type", "policy_agreement");
        activity.startActivity(intent);
    }

    MainPolicyClickableSpan(MainActivity act, Context ctx) {
        super(ctx);
        activity = act;
    }
}
