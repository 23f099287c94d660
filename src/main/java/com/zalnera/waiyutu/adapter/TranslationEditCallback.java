package com.zalnera.waiyutu.adapter;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.utils.RequestCallback;

import cn.zalnera.AppUtils;
import cn.zalnera.JSONCommonResult;
import cn.zalnera.JSONResult;

/**
 * Reply to a translation sent from the popup. On code 0 the input is cleared and the list is
 * reloaded from page 1 through the count view, as a tap on it would.
 */
class TranslationEditCallback implements RequestCallback {
    final CardAdapter adapter;

    TranslationEditCallback(CardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onReqSuccess(Object o) {
        String response = (String) o;
        if (AppUtils.isBlank(response)) {
            return;
        }
        JSONResult result = JSONCommonResult.fromJsonString(response);
        if (result != null && result.code == 0) {
            AppUtils.showSneaker(adapter.activity, adapter.context.getString(R.string.trans_submit_success), R.color.color_link);
            adapter.translationInput.setText("");
            adapter.translationInput.clearFocus();
            adapter.translationCountView.performClick();
        }
    }

    @Override
    public void onReqFailed(Object o) {
    }
}
