package cn.zalnera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small helpers for text, sizes and toasts.
 */
public class AppUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isPhoneNumber(String phone) {
        return StringUtil.isPhoneNumber(phone);
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /** Saves the bitmap as a PNG in the photo album and tells the media scanner. */
    public static void saveBitmapToAlbum(Bitmap bitmap, String fileName, Context context) {
        File file = new File(AppConfig2.dcimDirectory, fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException("can't save " + file, e);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /** Shows text in a short toast; colorRes is the tint the caller meant for it. */
    public static void showToast(Context context, int colorRes, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows a short message; colorRes is the tint the caller meant for it. */
    public static void showMessage(Context context, int colorRes, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Shows a tip; animRes is the animation the caller meant for it. */
    public static void showTip(Context context, int animRes, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** The length of an audio file in ms. */
    public static long getAudioDuration(String path) throws IOException {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            throw new IOException("can't read " + path, e);
        } finally {
            retriever.release();
        }
    }

    /** A text size in sp as pixels. */
    public static int textSizeToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /** Writes the bitmap to path, as JPEG unless the path ends in .png. */
    public static void saveBitmap(String path, Bitmap bitmap) {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static int spToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static void showToastById(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** Saves the bitmap as a JPEG under the app's files and returns the file's path. */
    public static String saveBitmap(Bitmap bitmap, String fileName, Context context) throws IOException {
        File file = new File(context.getFilesDir(), "images/" + fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** Display options that round the image's corners by the given radius in pixels. */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions roundedImageOptions(int radius) {
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(radius)).build();
    }

    /** A url without its query and fragment: the same file under a fresh signature keeps one key. */
    public static String urlKey(String url) {
        int end = url.length();
        if (url.indexOf('#') >= 0) end = url.indexOf('#');
        if (url.indexOf('?') >= 0 && url.indexOf('?') < end) end = url.indexOf('?');
        return url.substring(0, end);
    }
}
