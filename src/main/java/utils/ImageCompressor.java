package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads an image file scaled down to a target size, decoding only as many pixels as needed.
 */
public class ImageCompressor {
    private static final ImageCompressor instance = new ImageCompressor();

    public static ImageCompressor getInstance() {
        return instance;
    }

    /** The image at path scaled to width × height, or null if it can't be read. */
    public Bitmap compress(int width, int height, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        return decoded == null ? null : Bitmap.createScaledBitmap(decoded, width, height, true);
    }
}
