package com.zalnera.waiyutu.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import com.zalnera.waiyutu.R;

/**
 * A clickable span drawn in a colour of its own (the link colour unless one is given), with no
 * underline.
 */
public abstract class MyClickableSpan extends ClickableSpan {
    private final int color;

    public MyClickableSpan(Context context) {
        this(context, R.color.color_link);
    }

    public MyClickableSpan(Context context, int colorRes) {
        color = ContextCompat.getColor(context, colorRes);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }
}
