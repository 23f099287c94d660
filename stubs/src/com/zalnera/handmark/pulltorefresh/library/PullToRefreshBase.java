/*
 * Stand-in for the handmark PullToRefresh library that the app carries under its own package (its
 * source is not part of the project): the refreshable view sits in a SwipeRefreshLayout, pulling
 * it down or setRefreshing(true) calls the listener, onRefreshComplete() hides the indicator.
 * Only the members the app calls.
 */
package com.zalnera.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final SwipeRefreshLayout swipe;
    private final T refreshableView;
    private OnRefreshListener<T> listener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipe = new SwipeRefreshLayout(context);
        refreshableView = createRefreshableView(context, attrs);
        swipe.addView(refreshableView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(swipe, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        swipe.setOnRefreshListener(this::callListener);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return swipe.isRefreshing();
    }

    /** Shows the indicator and, when turning it on, calls the listener as a pull would. */
    public void setRefreshing(boolean doScroll) {
        if (swipe.isRefreshing()) return;
        swipe.setRefreshing(true);
        callListener();
    }

    public void onRefreshComplete() {
        swipe.setRefreshing(false);
    }

    private void callListener() {
        if (listener != null) listener.onRefresh(this);
    }
}
