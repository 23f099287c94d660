package com.zalnera.waiyutu.adapter;

import android.view.View;

import cn.zalnera.AppUtils;

/**
 * The translation input hides the keyboard when it loses focus.
 */
class TranslationFocusListener implements View.OnFocusChangeListener {
    final CardAdapter adapter;

    TranslationFocusListener(CardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            AppUtils.hideKeyboard(adapter.context, adapter.translationInput);
        }
    }
}
