/*
 * Part of the HeaderAndFooterRecyclerView stand-in (see HeaderAndFooterRecyclerViewAdapter.java):
 * a StaggeredGridLayoutManager that holds a span-size lookup; the wrapper adapter lays the rows
 * the lookup gives the full span across the grid.
 */
package com.zalnera.waiyutu.views.recyclerview;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class ExStaggeredGridLayoutManager extends StaggeredGridLayoutManager {
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;

    public ExStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }
}
