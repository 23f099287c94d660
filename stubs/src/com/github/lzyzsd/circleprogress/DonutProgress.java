/*
 * Stand-in for DonutProgress of lzyzsd's circleprogress: the registry serves only 1.1.0, which has
 * no setStartingDegree and no float progress, both of which the app calls. A ring whose arc shows
 * progress of max, starting at the given degree. Only the members the app calls.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private float progress;
    private int max = 100;
    private int startingDegree;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setStartingDegree(int degree) {
        startingDegree = degree;
        invalidate();
    }

    public void setMax(int max) {
        if (max > 0) this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(float progress) {
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(2, getWidth() / 10f);
        paint.setStrokeWidth(stroke);
        box.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        canvas.drawArc(box, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x2A, 0x8C, 0xF0));
        canvas.drawArc(box, startingDegree, 360f * progress / max, false, paint);
    }
}
