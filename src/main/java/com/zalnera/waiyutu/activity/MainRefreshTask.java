/*
 * Runnable whose only work is calling showAgreementDialog on the held MainActivity.
 */
package com.zalnera.waiyutu.activity;

class MainRefreshTask implements Runnable {
    final MainActivity activity;

    MainRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showAgreementDialog();
    }
}
