/*
 * Handles the album-tags request result. It parses the response string as a JSONResult holding a
 * list of AlbumTags, stores that list on the owning activity and redraws the tag adapter. A JSON
 * parse error is only printed, so the screen keeps what it showed before.
 */
package com.zalnera.waiyutu.activity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.model.AlbumTags;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.utils.RequestCallback;

import java.lang.reflect.Type;
import java.util.List;

class AlbumTagsReqCallback implements RequestCallback {
    final AlbumTagsActivity activity;

    AlbumTagsReqCallback(AlbumTagsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object o) {
        String result = (String) o;
        try {
            Type type = new AlbumTagsTypeToken(this).getType();
            JSONResult<List<AlbumTags>> tags = new Gson().fromJson(result, type);
            // Only a non-null result with code 0 touches the UI. A null data list keeps the
            // previous albumTags, but the tag views are still reset and the adapter still
            // notified.
            if (null != tags && tags.code == 0) {
                if (null != tags.data) {
                    this.activity.albumTags = tags.data;
                }
                AlbumTagsActivity.AlbumTagsAdapter.resetTagViews(
this.activity.adapter);
                this.activity.adapter.notifyDataSetChanged();
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailed(Object o) {
        String error = (String) o;
    }
}
