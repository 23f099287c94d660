/*
 * Handles the photo list reply for the user photo screen. A non-empty reply is parsed as
 * JSONResult<List<UserPhoto>>. On code 0 the screen gets a new PhotoAdapter, wrapped in a
 * header/footer adapter, and a two-column staggered grid with vertical and horizontal dividers. If
 * the reply's data is null, the adapter is built from the photos already held. Parse errors are
 * printed, and failures are ignored.
 */
package com.zalnera.waiyutu.activity;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.decoration.CourseItemDecoration;
import cn.zalnera.JSONResult;
import com.zalnera.waiyutu.model.UserPhoto;
import com.zalnera.waiyutu.utils.RequestCallback;
import com.zalnera.waiyutu.views.recyclerview.ExStaggeredGridLayoutManager;
import com.zalnera.waiyutu.views.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import com.zalnera.waiyutu.views.recyclerview.HeaderSpanSizeLookup;

import cn.zalnera.AppUtils;

import java.lang.reflect.Type;
import java.util.List;

class UserPhotoCallback implements RequestCallback {
    final UserPhotoActivity activity;

    UserPhotoCallback(UserPhotoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReqSuccess(Object result) {
        String resultStr = (String) result;
        if (!AppUtils.isEmpty(resultStr)) {
            try {
                // The token keeps the List<UserPhoto> type, so Gson builds UserPhoto items instead
                // of maps.
                final Type type = new UserPhotoListTypeToken2(this).getType();
                final JSONResult<List<UserPhoto>> response = new Gson().fromJson(resultStr, type);
                if (response != null && response.code == 0) {
                    // When data is null, the existing photos list is kept and the adapter is still
                    // rebuilt.
                    if (response.data != null) {
                        activity.photos = response.data;
                    }

                    // PhotoAdapter is an inner class of the activity, so it is created through the
                    // activity instance.
                    activity.adapter = activity.new PhotoAdapter(activity);
                    activity.wrapperAdapter = new HeaderAndFooterRecyclerViewAdapter(activity.adapter);
                    activity.recyclerView.setAdapter(activity.wrapperAdapter);

                    // Two spans, and orientation 1, which is StaggeredGridLayoutManager.VERTICAL.
                    final ExStaggeredGridLayoutManager layoutManager = new ExStaggeredGridLayoutManager(2, 1);
                    // The lookup reads the wrapper back from the RecyclerView, so setAdapter must
                    // run before this line.
                    layoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup((HeaderAndFooterRecyclerViewAdapter) activity.recyclerView.getAdapter(), layoutManager.getSpanCount()));
                    activity.recyclerView.setLayoutManager(layoutManager);

                    // Each decoration takes an orientation, a size of 16 and the background color;
                    // one is added for each direction.
                    CourseItemDecoration decoration = new CourseItemDecoration(StaggeredGridLayoutManager.VERTICAL, 16,
                            ContextCompat.getColor(activity, R.color.colorBackground));
                    activity.recyclerView.addItemDecoration(decoration);
                    decoration = new CourseItemDecoration(StaggeredGridLayoutManager.HORIZONTAL, 16,
                            ContextCompat.getColor(activity, R.color.colorBackground));
                    activity.recyclerView.addItemDecoration(decoration);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReqFailed(Object errorString) {
        // The error text is cast but unused, so the list stays unchanged on failure.
        String errString = (String) errorString;
    }
}
