/*
 * Makes a clickable span of text that, when tapped, opens a web search for the activity's end_word
 * string through an ACTION_VIEW intent, and the system picks the app that handles it.
 */
package com.zalnera.waiyutu.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.views.MyClickableSpan;

import helper.CommonHelper;

class LearnStepsLinkClickable extends MyClickableSpan {

    final LearnStepsActivity activity;

    LearnStepsLinkClickable(LearnStepsActivity activity, Context context, int color) {
        super(context, color);
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull View view) {
        Intent intent = CommonHelper.newIntent("android.intent.action.VIEW");
        // https://www.baidu.com/s?wd=
        Uri content_url = Uri.parse(CommonHelper.toStringBuilder("https://www.baidu.com/s?wd=").append(activity.getString(R.string.end_word)).toString());// 网址
        intent.setData(content_url);
        activity.startActivity(intent);
    }
}
