/*
 * Draws a line under the first line of text after the normal TextView drawing. The paint starts in
 * the text colour, and setUnderLineColor can change it later and redraws the view.
 */
package com.zalnera.waiyutu.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with a line of its own colour drawn under its text.
 */
public class UnderLineTextView extends TextView {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UnderLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(getCurrentTextColor());
        // The stroke is one density unit wide, for example 3 px on a screen of density 3.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setUnderLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getLayout() == null) {
            return;
        }
        // The line sits one stroke width below the bottom of the laid-out text, measured from the
        // top padding.
        float y = getCompoundPaddingTop() + getLayout().getHeight() + linePaint.getStrokeWidth();
        // The length is the first line's width, capped at the view's width minus its left padding.
        float width = Math.min(getLayout().getLineWidth(0), getWidth() - getCompoundPaddingLeft());
        canvas.drawLine(getCompoundPaddingLeft(), y, getCompoundPaddingLeft() + width, y, linePaint);
    }
}
