package com.zalnera.waiyutu.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches on a view and tells its listener about each one (the touch itself and its
 * action) without consuming it.
 */
public class ViewTouchHelper implements View.OnTouchListener {
    private ActionListener actionListener;

    public interface ActionListener {
        void onAction(int action);

        void onTouched();
    }

    private final View backView;

    public ViewTouchHelper(View view, Context context) {
        backView = view;
        view.setOnTouchListener(this);
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (actionListener != null) {
            actionListener.onTouched();
            actionListener.onAction(event.getActionMasked());
        }
        return false;
    }

    /** Told when a swipe to the right across the view ends (the "back" gesture). */
    public interface BackListener {
        void onBackPress();
    }

    private float downX;

    /** Listens on the view for a swipe right of at least a third of its width. */
    public void attachBackListener(final BackListener listener) {
        final ViewTouchHelper helper = this;
        final View.OnTouchListener actions = this;
        backView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    helper.downX = event.getX();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getX() - helper.downX > v.getWidth() / 3f) {
                    listener.onBackPress();
                }
                return actions.onTouch(v, event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
            }
        });
    }
}
