/*
 * Clickable span on the login screen that opens DocumentActivity with the extra type set to
 * policy_agreement. LoginUserAgreementSpan has the same shape but passes a different value.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalnera.waiyutu.views.MyClickableSpan;

class LoginPolicySpan extends MyClickableSpan {
    final LoginActivity activity;

    LoginPolicySpan(LoginActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View widget) {
        Intent intent = new Intent(this.activity, DocumentActivity.class);
        intent.putExtra("type", "policy_agreement");
        this.activity.startActivity(intent);
    }
}
