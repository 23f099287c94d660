package text.span.builder;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * A SpannableStringBuilder that appends a piece of text with spans laid over just that piece.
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

    public SpannableBuilder appendText(CharSequence text) {
        append(text);
        return this;
    }

    public SpannableBuilder appendWithSpan(CharSequence text, Object span) {
        return append(text, span);
    }

    /** Appends the text with each of the spans laid over it. */
    public SpannableBuilder appendWithSpans(CharSequence text, Object... spans) {
        int start = length();
        append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableBuilder appendSpanned(CharSequence text, Object span, Object... more) {
        return append(text, span, more);
    }

    public SpannableBuilder appendStyled(Object span, CharSequence text) {
        return append(text, span);
    }
}
