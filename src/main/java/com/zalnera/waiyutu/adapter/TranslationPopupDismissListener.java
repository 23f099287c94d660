package com.zalnera.waiyutu.adapter;

import android.widget.PopupWindow;

import cn.zalnera.AppUtils;

/**
 * Closing the translation popup restores the window alpha and forgets the loaded pages, so the
 * next card's popup starts with an empty list.
 */
class TranslationPopupDismissListener implements PopupWindow.OnDismissListener {
    final CardAdapter adapter;

    TranslationPopupDismissListener(CardAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onDismiss() {
        AppUtils.setWindowAlpha(1f, adapter.activity.getWindow());
        adapter.loadedPage = 0;
        adapter.requestPage = 1;
        adapter.hasMore = false;
        adapter.loadingTranslations = false;
        adapter.translations.clear();
        adapter.translationAdapter.notifyDataSetChanged();
    }
}
