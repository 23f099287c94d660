/*
 * Detects the soft keyboard opening and closing from layout changes of an activity's root view.
 * The constructor registers the helper as a global layout listener. On each layout pass, it
 * measures how much of the root view's height falls outside the visible window frame, minus any
 * navigation bar. Crossing 100 pixels flips isSoftKeyboardOpened and notifies every registered
 * listener once per change.
 */
package com.zalnera.waiyutu.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.zalnera.CommonMethod;

import java.util.LinkedList;
import java.util.List;

public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    private Context context;
    private final List<SoftKeyboardStateListener> listeners = new LinkedList<>();
    private final View activityRootView;
    private int lastSoftKeyboardHeightInPx;
    private boolean isSoftKeyboardOpened;

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    /**
     * This constructor leaves context null, and onGlobalLayout then passes that null to
     * CommonMethod.
     */
    public SoftKeyboardStateHelper(View activityRootView, boolean isSoftKeyboardOpened) {
        this.activityRootView = activityRootView;
        this.isSoftKeyboardOpened = isSoftKeyboardOpened;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public SoftKeyboardStateHelper(View activityRootView, Context context) {
        this(activityRootView, false);
        this.context = context;
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();

        //r will be populated with the coordinates of your view that area still visible.
        activityRootView.getWindowVisibleDisplayFrame(r);

        int navigationBarHeight = 0;
        if (CommonMethod.checkDeviceHasNavigationBar(context)) {
            navigationBarHeight = CommonMethod.getNavigationBarHeight(context);
        }

        // Example: a root height of 2000, a visible frame 1100 tall and a navigation bar of 120
        // give 780, so an open keyboard of 780 pixels is reported. A difference of exactly 100
        // matches neither branch and keeps the current state.
        final int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top) - navigationBarHeight;
        if (!isSoftKeyboardOpened && heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
            isSoftKeyboardOpened = true;
            notifyOnSoftKeyboardOpened(heightDiff);
        }//键盘弹出了
        else if (isSoftKeyboardOpened && heightDiff < 100) {//消失了
            isSoftKeyboardOpened = false;
            notifyOnSoftKeyboardClosed();
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    private void notifyOnSoftKeyboardOpened(int keyboardHeightInPx) {
        // Stores the height last reported when the keyboard opened.
        this.lastSoftKeyboardHeightInPx = keyboardHeightInPx;

        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onSoftKeyboardOpened(keyboardHeightInPx);
            }
        }
    }

    private void notifyOnSoftKeyboardClosed() {
        for (SoftKeyboardStateListener listener : listeners) {
            if (listener != null) {
                listener.onSoftKeyboardClosed();
            }
        }
    }
}
