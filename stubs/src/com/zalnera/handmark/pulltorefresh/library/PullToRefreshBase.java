/*
 * Stand-in for the pull-to-refresh library (handmark's, in the app's package; not served by the
 * registries here): a vertical LinearLayout with a header line above the refreshable view. Pulling
 * the view down from its top past the threshold, or setRefreshing(true), shows the header as
 * refreshing and calls the OnRefreshListener; onRefreshComplete hides it again. Only the members
 * the app calls.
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

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView header;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private float downY = -1;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        header.setPadding(0, pad, 0, pad);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view shows its first row from the top, so a pull down means refresh. */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Shows the refreshing header and calls the listener, unless a refresh is already running. */
    public final void setRefreshing(boolean doScroll) {
        if (refreshing) return;
        refreshing = true;
        header.setText("正在刷新…");
        header.setVisibility(VISIBLE);
        if (onRefreshListener != null) onRefreshListener.onRefresh(this);
    }

    public final void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = isReadyForPull() && !refreshing ? ev.getY() : -1;
        }
        return downY >= 0 && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY > threshold();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (downY < 0) return false;
        float pulled = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                header.setText(pulled > 2 * threshold() ? "松开刷新" : "下拉刷新");
                header.setVisibility(VISIBLE);
                return true;
            case MotionEvent.ACTION_UP:
                downY = -1;
                if (pulled > 2 * threshold()) {
                    setRefreshing(true);
                } else {
                    header.setVisibility(GONE);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                header.setVisibility(refreshing ? VISIBLE : GONE);
                return true;
            default:
                return true;
        }
    }

    private float threshold() {
        return 24 * getResources().getDisplayMetrics().density;
    }
}
