/*
 * Click handler for PayActivity that sets result code -1, the value of Activity.RESULT_OK, and
 * closes the screen.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;

class PayFinishClickListener implements View.OnClickListener {
    final PayActivity activity;

    PayFinishClickListener(PayActivity payActivity) {//初始化，传入所有者
        activity = payActivity;
    }

    public void onClick(View v) {
        activity.setResult(-1);
        activity.finish();
    }
}
