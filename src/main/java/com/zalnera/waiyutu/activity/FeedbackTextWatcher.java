/*
 * Recolors the feedback submit button after every text change: one color resource while the text
 * is empty, another once it holds any character.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;

class FeedbackTextWatcher implements TextWatcher {
    final FeedbackActivity activity;

    FeedbackTextWatcher(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null Editable counts as empty. A lone space counts as non-empty, because nothing is
        // trimmed.
        if (null == s || s.toString().equals("")) {
            this.activity.submitButton.setTextColor(ContextCompat.getColor(this.activity,
                    2131034186));
        } else {
            this.activity.submitButton.setTextColor(ContextCompat.getColor(this.activity,
                    2131034223));
        }
    }
}
