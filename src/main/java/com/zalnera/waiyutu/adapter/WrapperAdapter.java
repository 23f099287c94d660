package com.zalnera.waiyutu.adapter;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;

/**
 * The outermost adapter of a drag-and-swipe list: it hands every call on to the wrapped adapter,
 * and the drag and swipe managers find their own wrappers through it.
 */
public class WrapperAdapter extends SimpleWrapperAdapter<RecyclerView.ViewHolder> {

    @SuppressWarnings("unchecked")
    public WrapperAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super((RecyclerView.Adapter<RecyclerView.ViewHolder>) adapter);
    }
}
