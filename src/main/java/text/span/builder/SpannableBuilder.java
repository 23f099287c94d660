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

    /** Appends the text with each of the spans laid over it. */
    public SpannableBuilder append(CharSequence text, Object span, Object... more) {
        int start = length();
        append(text, span);
        for (Object s : more) setSpan(s, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpannableBuilder appendSpanned(CharSequence text, Object span, Object... more) {
        return append(text, span, more);
    }

    public SpannableBuilder appendWithSpans(CharSequence text, Object span, Object... more) {
        return append(text, span, more);
    }

    public SpannableBuilder appendStyled(Object span, CharSequence text) {
        return append(text, span);
    }
}
