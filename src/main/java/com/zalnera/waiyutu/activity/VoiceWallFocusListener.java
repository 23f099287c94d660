package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import cn.zalnera.UiUtils;

/**
 * Same focus behavior as DetailFocusListener, applied to the views held by the voice wall adapter.
 */
class VoiceWallFocusListener implements View.OnFocusChangeListener {
    final VoiceWallActivity.VoiceCardAdapter holder;

    VoiceWallFocusListener(VoiceWallActivity.VoiceCardAdapter holder) {
        this.holder = holder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ViewGroup.LayoutParams layoutParams = this.holder.panelLayout.getLayoutParams();
            // Height 0 collapses the panel while typing. setLayoutParams must follow so the change
            // takes effect.
            layoutParams.height = 0;
            this.holder.panelLayout.setLayoutParams(layoutParams);

            d.b.a.a spannableBuilder = new d.b.a.a();
            // Stripping "查看" before prefixing it keeps repeated focus gains from stacking the
            // prefix.
            spannableBuilder.b(d.a.a.a.a.h("查看").append
                            (this.holder.hintText.getText().toString().replace("查看", "")).toString(),
                    new ForegroundColorSpan(ContextCompat.getColor(this.holder.activity, 2131034223)));
            this.holder.hintText.setText(spannableBuilder);
            this.holder.hintIcon.setVisibility(View.GONE);
        } else {
            UiUtils.hideKeyboard(this.holder.activity, this.holder.inputEdit);
        }
    }
}
