package text.span.builder;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * A SpannableStringBuilder that appends a piece of text with a span laid over just that piece.
 */
public class SpannableBuilder extends SpannableStringBuilder {

    public SpannableBuilder append(CharSequence text, Object span) {
        int start = length();
        append(text);
        setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /** Appends text with each of the spans laid over it. */
    /** Appends the text with each of the spans laid over it. */
    public SpannableBuilder appendText(CharSequence text) {
        append(text);
        return this;
    }

    public SpannableBuilder appendWithSpan(CharSequence text, Object span) {
        return append(text, span);
    }

    public SpannableBuilder appendWithSpans(CharSequence text, Object... spans) {
        int start = length();
        append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /** append(text, span) with the span given first. */
    public SpannableBuilder appendSpan(Object span, CharSequence text) {
        return append(text, span);
    }
}
