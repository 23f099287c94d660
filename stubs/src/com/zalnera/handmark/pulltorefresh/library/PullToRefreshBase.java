/*
 * Stand-in for the app's copy of the Android-PullToRefresh library (com.zalnera.handmark..., not
 * in the sources and not served): a vertical LinearLayout holding a "refreshing" line and the
 * refreshable view. Pulling the view down by PULL_DISTANCE dp while it is scrolled to its top
 * shows the line and calls the OnRefreshListener; onRefreshComplete hides it again. Only the
 * members the app calls.
 */
package com.zalnera.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    static final int PULL_DISTANCE = 60;

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The listener with pull-down and pull-up apart; this stand-in refreshes on a pull-down only. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header;
    private OnRefreshListener<T> refreshListener;
    private boolean refreshing;
    private float downY = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new TextView(context);
        header.setText("正在刷新…");
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public final void setOnRefreshListener(final OnRefreshListener2<T> listener) {
        setOnRefreshListener(refreshView -> listener.onPullDownToRefresh(refreshView));
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Shows the refresh line and calls the listener, unless a refresh is already running. */
    public final void setRefreshing(boolean doScroll) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        header.setVisibility(VISIBLE);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = refreshableView.canScrollVertically(-1) ? -1 : ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                float pulled = ev.getY() - downY;
                if (downY >= 0 && pulled >= PULL_DISTANCE * getResources().getDisplayMetrics().density) {
                    setRefreshing(true);
                }
                downY = -1;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
