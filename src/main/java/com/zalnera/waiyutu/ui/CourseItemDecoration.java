package com.zalnera.waiyutu.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing of a horizontal course row: a gap of spaceWidth before every item but the first,
 * filled with the given colour; top adds space above each item.
 */
public class CourseItemDecoration extends RecyclerView.ItemDecoration {
    private final int top;
    private final int spaceWidth;
    private final Paint paint = new Paint();

    public CourseItemDecoration(int top, int spaceWidth, int color) {
        this.top = top;
        this.spaceWidth = spaceWidth;
        paint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(position > 0 ? spaceWidth : 0, top, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) > 0) {
                c.drawRect(child.getLeft() - spaceWidth, child.getTop(), child.getLeft(), child.getBottom(), paint);
            }
        }
    }
}
