/*
 * Implements okhttp3.Callback for CourseDetailActivity requests, receiving the failure and
 * response events of an enqueued call.
 */
package com.zalnera.waiyutu.activity;

import java.io.IOException;

class CourseDetailCallback implements okhttp3.Callback {
    CourseDetailCallback(CourseDetailActivity activity) {

    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {

    }

    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) {

    }
}
