/*
 * Shows the chat send button while the input holds text and sets it to GONE otherwise, so the
 * button takes no layout space while the field is empty.
 */
package com.zalnera.waiyutu.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import cn.zalnera.AppUtils;

class PrivateChatInputWatcher implements TextWatcher {
    final PrivateChatActivity activity;

    PrivateChatInputWatcher(PrivateChatActivity activity) {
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
        // Runs after each edit. A null Editable counts as empty, the same as any text that
        // AppUtils.isEmpty rejects.
        activity.sendButton.setVisibility(s != null && !AppUtils.isEmpty(s.toString()) ? View.VISIBLE : View.GONE);
    }
}
