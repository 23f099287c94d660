package com.zalnera.waiyutu.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import com.zalnera.waiyutu.R;

/**
 * A clickable word without an underline. Kind 1 is a word answered wrong and is drawn red; any
 * other kind keeps the text's colour.
 */
public abstract class ClickableColorSpan extends ClickableSpan {
    private final int kind;
    private final int errorColor;

    public ClickableColorSpan(int kind, Context context) {
        this.kind = kind;
        this.errorColor = ContextCompat.getColor(context, R.color.red_400);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (kind == 1) {
            ds.setColor(errorColor);
        }
        ds.setUnderlineText(false);
    }
}
