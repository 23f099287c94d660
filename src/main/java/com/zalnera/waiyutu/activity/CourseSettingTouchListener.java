/*
 * Touch listener for a RecyclerView on the course settings screen that logs touches and otherwise
 * leaves them alone, so the list scrolls and handles clicks as usual.
 */
package com.zalnera.waiyutu.activity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;

class CourseSettingTouchListener implements RecyclerView.OnItemTouchListener {
    CourseSettingTouchListener(CourseSettingActivity activity) {
    }

    @Override // android.support.v7.widget.RecyclerView.OnItemTouchListener
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Because this always declines to intercept, RecyclerView does not route later gesture
        // events to onTouchEvent through this listener.
        return false;
    }

    @Override // android.support.v7.widget.RecyclerView.OnItemTouchListener
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        Log.d("zhy", "onTouchEvent: " + e);
    }

    @Override // android.support.v7.widget.RecyclerView.OnItemTouchListener
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
