/*
 * Reacts to focus changes on the voice-card detail screen. On gaining focus it collapses
 * panelLayout to zero height, recolors the translation-count text and hides the hint icon. On
 * losing focus it hides the keyboard from commentInput.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import cn.zalnera.AppUtils;
import helper.CommonHelper;
import text.span.builder.SpannableBuilder;

class DetailFocusListener implements View.OnFocusChangeListener {
    final VoiceCardDetailActivity activity;

    DetailFocusListener(VoiceCardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ViewGroup.LayoutParams layoutParams = this.activity.panelLayout.getLayoutParams();
            layoutParams.height = 0;
            this.activity.panelLayout.setLayoutParams(layoutParams);

            SpannableBuilder spannableBuilder = new SpannableBuilder();
            // Every existing 查看 is stripped before one is prepended, so repeated focus keeps a
            // single prefix. The whole string gets one color span.
            spannableBuilder.append(CommonHelper.toStringBuilder("查看").append
                    (this.activity.transCountText.getText().toString().replace("查看", "")).toString(),
                    new ForegroundColorSpan(ContextCompat.getColor(this.activity, 2131034223)));
            this.activity.transCountText.setText(spannableBuilder);
            this.activity.hintIcon.setVisibility(View.GONE);
        } else {
            AppUtils.hideKeyboard(this.activity, this.activity.commentInput);
        }
    }
}
