/*
 * Animation that resizes a view's layout params from its size at initialize to a target height and
 * width.
 */
package com.zalnera.waiyutu.activity;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class SizeAnimation extends Animation {

    View view;
    /**
     * The start sizes are filled in by initialize, so the animation always begins from the view's
     * size when it starts.
     */
    int targetHeight, targetWidth, startHeight, startWidth;

    // view 想要拉伸的视图，height 新的高度，width 新的宽度
    public SizeAnimation (View view, int height, int width){
        this.view = view;
        targetHeight = height;
        targetWidth = width;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The size is interpolated and cut to int. For example, a start height of 100, a target of
        // 300 and an interpolatedTime of 0.5 give 200.
        params.height = startHeight + (int)((targetHeight - startHeight) * interpolatedTime);
        params.width = startWidth + (int)((targetWidth - startWidth) * interpolatedTime);
        // requestLayout is needed because changing the layout params alone does not trigger a new
        // measure.
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        startHeight = height;
        startWidth = width;
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework that this animation changes the view's bounds.
        return true;
    }
}
