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

    public ViewTouchHelper(View view, Context context) {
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
}
