/*
 * Parses a response body into JSONResult<CarrotUnion>. On code 0 with data, it stores the data on
 * the activity, refreshes the activity's views and then notifies its adapter.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.zalnera.waiyutu.model.CarrotUnion;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;

import cn.zalnera.AppUtils;

class CarrotUnionResponseCallback implements RequestCallback {
    final CarrotUnionActivity activity;

    @Override
    public void onReqSuccess(Object response) {
        String json = (String) response;
        if (!AppUtils.isEmpty(json)) {
            Type courseType = new CarrotUnionTypeToken(this).getType();
            JSONResult<CarrotUnion> result = new Gson().fromJson(json, courseType);
            // Only code 0 with non-null data changes the activity; an empty body or any other
            // result leaves the previous carrotUnion and views as they were.
            if (result != null && result.code == 0) {
                if (result.data != null) {
                    activity.carrotUnion = result.data;
                    activity.updateViews();
                    activity.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    CarrotUnionResponseCallback(CarrotUnionActivity activity) {
        this.activity = activity;
    }

    /**
     * Failures change nothing on screen.
     */
    @Override
    public void onReqFailed(Object response) {
        String json = (String) response;
    }
}
