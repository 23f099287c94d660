/*
 * Runs a fresh word search when the keyboard's search key is pressed.
 */
package com.zalnera.waiyutu.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.zalnera.AppUtils;

class SearchEditorActionListener implements TextView.OnEditorActionListener {

    final SearchWordActivity activity;

    SearchEditorActionListener(SearchWordActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            AppUtils.hideKeyboard(activity, v);
            // Paging and results restart from zero, so searchWords does not append to the previous
            // query's list.
            activity.pageIndex = 0;
            activity.wordList.clear();
            activity.searchWords();
            return true;
        }
        // Other actions return false, so the system's default handling still applies.
        return false;
    }

}
