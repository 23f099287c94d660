/*
 * Enables the voice card record button while the text field has content or the activity's box is
 * checked. Otherwise it removes the button's click listener and dims both the button and the time
 * view to 0.3 alpha.
 */
package com.zalnera.waiyutu.activity;

import android.text.Editable;
import android.text.TextWatcher;

import cn.zalnera.AppUtils;

class VoiceCardTextWatcher implements TextWatcher {
    final VoiceCardActivity activity;

    VoiceCardTextWatcher(VoiceCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Disabled requires both conditions: empty text and an unchecked box. Typing one character
        // with the box unchecked re-enables, and so does a checked box with no text.
        boolean disabled = AppUtils.isEmpty(s.toString()) && !activity.isBoxChecked();
        float alpha = disabled ? 0.3f : 1f;
        if (disabled) {
            activity.recordButton.setOnClickListener(null);
        } else {
            activity.recordButton.setOnClickListener(activity);
        }
        activity.recordButton.setAlpha(alpha);
        activity.timeView.setAlpha(alpha);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
