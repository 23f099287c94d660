/*
 * Starts the pay screen's loading animation; loadingAnimation must be set before this runs, since
 * it is used without a null check.
 */
package com.zalnera.waiyutu.activity;

class PayStartRunnable implements Runnable {
    final PayActivity activity;

    PayStartRunnable(PayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingAnimation.start();
    }
}
