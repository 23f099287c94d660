/*
 * Loads the poster cover list. It parses the reply as a JSONResult and, when the code is 0 and
 * data is present, replaces activity.covers with that list. notifyDataSetChanged runs after any
 * non-empty reply, even when parsing failed or the code was non-zero, so the adapter redraws from
 * whatever covers holds.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.List;

import cn.zalnera.AppUtils;

class PosterLoadCallback implements RequestCallback {
    final PosterActivity activity;

    @Override
    public void onReqSuccess(Object response) {
        String rs = (String) response;
        if (!AppUtils.isEmpty(rs)) {
            try {
                Type jsonType = new PosterCoverListType(this).getType();
                Gson gson = new Gson();
                JSONResult res = gson.fromJson(rs, jsonType);
                // The raw List cast drops the element type; the type from PosterCoverListType
                // decides which objects Gson builds.
                if (res != null && res.code == 0 && res.data != null) activity.covers = (List) res.data;
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            activity.coverAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReqFailed(Object response) {
        String res = (String) response;
    }

    PosterLoadCallback(PosterActivity activity) {
        this.activity = activity;
    }
}
