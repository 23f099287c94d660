package com.zalnera.waiyutu.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The answer box of one word: an EditText that also keeps whether it is the box being edited
 * (focus 1) or not (0), as the word's focus listener sets it.
 */
public class MyEditText extends AppCompatEditText {
    private int focus;

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFocus(int focus) {
        this.focus = focus;
        refreshDrawableState();
    }

    public int getFocus() {
        return focus;
    }
}
