package util;

import android.content.Context;
import android.widget.Toast;

/**
 * Text checks and short messages.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Shows text in a toast; duration is Toast.LENGTH_SHORT (0) or LENGTH_LONG (1). */
    public static void showToast(Context context, int duration, String text) {
        Toast.makeText(context, text, duration).show();
    }

    /** Shows text in a short toast; kind is the caller's message kind (0 plain). */
    public static void showMessage(Context context, int kind, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
