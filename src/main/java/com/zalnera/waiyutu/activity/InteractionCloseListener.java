/*
 * Click listener that closes the given InteractionActivity by calling finish on it.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

class InteractionCloseListener implements View.OnClickListener {
    final InteractionActivity activity;
    @Override
    public void onClick(View v) {
        activity.finish();
    }

    InteractionCloseListener(InteractionActivity act) {
        activity = act;
    }
}
