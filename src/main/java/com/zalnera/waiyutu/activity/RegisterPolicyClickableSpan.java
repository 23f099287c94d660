/*
 * Clickable span for RegisterActivity text that opens DocumentActivity with the extra type set to
 * policy_agreement. The activity is started from the stored RegisterActivity, not from the Context
 * passed to the superclass.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalnera.waiyutu.views.MyClickableSpan;

class RegisterPolicyClickableSpan extends MyClickableSpan {
    final RegisterActivity activity;
    @Override
    public void onClick(@NonNull View view) {
        Intent intent = new Intent(activity, DocumentActivity.class);
        intent.putExtra("type", "policy_agreement");
        activity.startActivity(intent);
    }

    RegisterPolicyClickableSpan(RegisterActivity act, Context ctx) {
        super(ctx);
        activity = act;
    }
}
