package com.zalnera.waiyutu.views;

/**
 * Told the new and the old vertical scroll position of a MyScrollView.
 */
public interface OnScrollChangedListener {
    void onScrollChanged(int t, int oldt);
}
