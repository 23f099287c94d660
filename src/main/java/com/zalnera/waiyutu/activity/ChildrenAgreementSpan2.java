/*
 * Clickable span on the home screen that opens DocumentActivity with the extra "type" set to
 * "children_agreement". The colour argument is passed up to the MyClickableSpan constructor.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalnera.waiyutu.views.MyClickableSpan;

class ChildrenAgreementSpan2 extends MyClickableSpan {
    final HomeActivity activity;

    ChildrenAgreementSpan2(HomeActivity activity, Context context, int color) {
        super(context, color);
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View widget) {
        // The intent is built from and started by the held HomeActivity, not the clicked widget's
        // context.
        Intent intent = new Intent(activity, DocumentActivity.class);
        int from = DocumentActivity.FROM_DEFAULT;
        intent.putExtra("type", "children_agreement");
        activity.startActivity(intent);
    }
}
