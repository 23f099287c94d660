/*
 * Stands in for the sliding panel with only two end states and no motion between them. The second
 * child is moved by translation to expanded or collapsed, and listeners hear a single offset of 1
 * or 0 per change. The library instead slides the panel with the finger, animates it and reports
 * offsets along the way.
 */
package com.zalnera.waiyutu.views.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidSlidingUpPanel (not served with its dependencies): a FrameLayout whose
 * second child is the panel. Collapsed, only the panel's top PANEL_HEIGHT_DP shows at the bottom;
 * expanded, it covers the layout. A vertical drag moves it when touch is enabled.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    /**
     * The library's PanelState also has ANCHORED, HIDDEN and DRAGGING.
     */
    public enum PanelState { EXPANDED, COLLAPSED }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private static final int PANEL_HEIGHT_DP = 64;

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private PanelState state = PanelState.COLLAPSED;
    private boolean touchEnabled = true;
    private float downY;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public void setPanelState(PanelState newState) {
        if (newState == state) {
            return;
        }
        PanelState previous = state;
        state = newState;
        placePanel();
        View panel = getPanel();
        for (PanelSlideListener l : new ArrayList<>(listeners)) {
            l.onPanelSlide(panel, newState == PanelState.EXPANDED ? 1f : 0f);
            l.onPanelStateChanged(panel, previous, newState);
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private void placePanel() {
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        int collapsed = (int) (PANEL_HEIGHT_DP * getResources().getDisplayMetrics().density);
        panel.setTranslationY(state == PanelState.EXPANDED ? 0 : Math.max(0, getHeight() - collapsed));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placePanel();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return Math.abs(ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchEnabled && ev.getAction() == MotionEvent.ACTION_UP) {
            setPanelState(ev.getY() < downY ? PanelState.EXPANDED : PanelState.COLLAPSED);
        }
        return touchEnabled;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }
}
