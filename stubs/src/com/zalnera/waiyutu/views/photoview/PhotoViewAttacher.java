/*
 * Part of the PhotoView stand-in (see PhotoView.java): the tap listener's interface.
 */
package com.zalnera.waiyutu.views.photoview;

import android.view.View;

public class PhotoViewAttacher {

    public interface OnPhotoTapListener {
        /** x and y are the tap's place as fractions of the view's width and height. */
        void onPhotoTap(View view, float x, float y);
    }
}
