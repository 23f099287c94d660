/*
 * Makes tapped ClickableSpans in a TextView work with one lazily made shared instance. Only down
 * and up events are handled. The touch point is moved into layout coordinates, mapped to a
 * character offset, and the spans there are looked up. Down is consumed so the matching up
 * arrives, and the click fires on up.
 */
package com.zalnera.waiyutu.views;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Runs the ClickableSpan under a tap and leaves no selection behind; a tap beside every span is
 * not consumed, so it reaches the view's own listeners.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {
    private static LinkMovementClickMethod instance;

    public static LinkMovementClickMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovementClickMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Subtracting the padding and adding the scroll turn the view coordinates into coordinates
        // in the text layout.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        if (widget.getLayout() == null) {
            // Before the first layout pass there is no layout to map the touch onto.
            return false;
        }
        int line = widget.getLayout().getLineForVertical(y);
        int offset = widget.getLayout().getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (spans.length == 0) {
            Selection.removeSelection(buffer);
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            // If several spans overlap at the offset, only the first one returned is clicked.
            spans[0].onClick(widget);
        }
        Selection.removeSelection(buffer);
        return true;
    }
}
