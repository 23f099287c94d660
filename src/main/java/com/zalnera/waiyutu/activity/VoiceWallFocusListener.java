/*
 * Handles focus for a voice-wall card adapter the same way DetailFocusListener does. Gaining focus
 * collapses the adapter's panelLayout to zero height, rewrites countView with a single 查看 prefix
 * in a color span and hides the hint icon. Losing focus hides the keyboard from translationInput.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import cn.zalnera.AppUtils;
import helper.CommonHelper;
import text.span.builder.SpannableBuilder;

class VoiceWallFocusListener implements View.OnFocusChangeListener {
    final VoiceWallActivity.CardListAdapter holder;

    VoiceWallFocusListener(VoiceWallActivity.CardListAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ViewGroup.LayoutParams layoutParams = this.holder.panelLayout.getLayoutParams();
            layoutParams.height = 0;
            this.holder.panelLayout.setLayoutParams(layoutParams);

            SpannableBuilder spannableBuilder = new SpannableBuilder();
            // replace removes every earlier 查看 before one is prepended. For example, 查看12 stays
            // 查看12 however often focus returns.
            spannableBuilder.append(CommonHelper.toStringBuilder("查看").append
                            (this.holder.countView.getText().toString().replace("查看", "")).toString(),
                    new ForegroundColorSpan(ContextCompat.getColor(this.holder.activity, 2131034223)));
            this.holder.countView.setText(spannableBuilder);
            this.holder.hintIcon.setVisibility(View.GONE);
        } else {
            AppUtils.hideKeyboard(this.holder.activity, this.holder.translationInput);
        }
    }
}
