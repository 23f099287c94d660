/*
 * Runnable that calls MainActivity.goHome on the launch callback's activity and then finishes that
 * same activity.
 */
package com.zalnera.waiyutu.activity;

class MainCloseTask implements Runnable {
    final MainActivity.LaunchCallback owner;

    MainCloseTask(MainActivity.LaunchCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MainActivity.goHome(owner.activity);
        owner.activity.finish();
    }
}
