/*
 * addData copies the samples, clamps the progress and invalidates the view. onDraw then scales
 * every bar against the largest absolute sample and colours it by where its centre falls relative
 * to the progress.
 */
package com.zalnera.waiyutu.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频波形：每个采样画一根竖条，高度按最大采样归一。已播放部分（0～1 的进度之前）与未播放部分颜色不同。
 */
public class AudioWaveView extends View {
    private final List<Double> samples = new ArrayList<>();
    private float progress;
    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AudioWaveView(Context context) {
        super(context);
        playedPaint.setColor(Color.rgb(0x3c, 0xb3, 0x71));
        restPaint.setColor(Color.rgb(0xc8, 0xc8, 0xc8));
    }

    /**
     * 设置波形数据与播放进度（已播放时长 / 总时长）。数据为空时不画。
     */
    public void addData(List<Double> data, float progress) {
        samples.clear();
        if (data != null) {
            // Each element is checked as a Number, so null or any element of another type counts
            // as 0 instead of throwing.
            for (Object sample : data) {
                samples.add(sample instanceof Number ? ((Number) sample).doubleValue() : 0d);
            }
        }
        // Clamped to 0–1: 1.4 becomes 1, -0.2 becomes 0, and NaN becomes 0.
        this.progress = Float.isNaN(progress) ? 0f : Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the view asks for 3 px per sample (100 samples → 300);
        // otherwise it takes the size it is offered.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? samples.size() * 3 : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = samples.size();
        if (count == 0 || getWidth() == 0) {
            return;
        }
        double max = 0;
        for (double sample : samples) {
            max = Math.max(max, Math.abs(sample));
        }
        // A width of 300 with 100 samples gives a step of 3 and bars 1.8 px wide.
        float step = (float) getWidth() / count;
        float barWidth = Math.max(1f, step * 0.6f);
        float middle = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float half = max > 0 ? (float) (Math.abs(samples.get(i)) / max) * middle : 0f;
            // Every bar is at least 2 px tall, so silent samples still show a line.
            half = Math.max(half, 1f);
            float left = i * step;
            canvas.drawRect(left, middle - half, left + barWidth, middle + half,
                    (i + 0.5f) / count <= progress ? playedPaint : restPaint);
        }
    }
}
