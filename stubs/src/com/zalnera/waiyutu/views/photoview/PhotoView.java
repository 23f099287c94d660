/*
 * Stand-in for the PhotoView library that the app carries under its own package (its source is
 * not part of the project): an ImageView that reports a tap with its place to an
 * OnPhotoTapListener. It does not zoom. Only the members the app calls.
 */
package com.zalnera.waiyutu.views.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PhotoView extends AppCompatImageView {
    private float lastX = -1, lastY = -1;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoTapListener(final PhotoViewAttacher.OnPhotoTapListener listener) {
        setOnClickListener(listener == null ? null : v -> {
            float x = lastX < 0 || getWidth() == 0 ? 0.5f : lastX / getWidth();
            float y = lastY < 0 || getHeight() == 0 ? 0.5f : lastY / getHeight();
            listener.onPhotoTap(v, x, y);
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        return super.onTouchEvent(event);
    }
}
