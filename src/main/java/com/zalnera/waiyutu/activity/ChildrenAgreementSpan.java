/*
 * Clickable span for MainActivity that opens DocumentActivity on a tap, asking for the children
 * agreement document.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalnera.waiyutu.views.MyClickableSpan;

class ChildrenAgreementSpan extends MyClickableSpan {
    final MainActivity activity;

    ChildrenAgreementSpan(MainActivity activity, Context context, int superColor) {
        super(context, superColor);
        this.activity = activity;
    }

    public void onClick(@NonNull View widget) {
        Intent intent = new Intent(activity, DocumentActivity.class);
        int type = DocumentActivity.docType;
        // The document is chosen by the string children_agreement in the type extra; the docType
        // int read above is not put into the intent.
        intent.putExtra("type", "children_agreement");
        activity.startActivity(intent);
    }
}
