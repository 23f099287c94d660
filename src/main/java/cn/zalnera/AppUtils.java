/*
 * Gathers static helpers used across the app: dp, sp and pixel conversion, toast and Sneaker
 * messages, saving and capturing bitmaps, deleting files, resolving content uris to paths, MD5 and
 * hex, reshaping JSON, and a device-registration request. The class keeps no mutable state of its
 * own. Methods that need app-wide values read them from AppConfig2 fields (dcimDirectory,
 * pushToken, userId, userToken, appVersion) and from WytApplication.screenHeight, so those must be
 * set before such a call. The private deleteFile, deleteDirectory and getDataColumn exist only to
 * serve deletePath and parseUriPath.
 */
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
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.irozon.sneaker.Sneaker;
import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.WytApplication;
import com.zalnera.waiyutu.utils.CallbackWrapper;
import com.zalnera.waiyutu.utils.RequestCallback;
import helper.CommonHelper;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

/**
 * Small helpers for text, sizes, toasts, files, dates, views and requests.
 */
public class AppUtils {

    /**
     * Whitespace-only text counts as non-empty here; use isBlank when spaces should count as
     * nothing.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Two nulls are equal and a null never equals a non-null. Otherwise a's equals decides, so
     * argument order matters for any type whose equals is not symmetric.
     */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating. For
     * example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * This is the inverse of dpToPx with the same rounding. For example, 28 px at density 2.75
     * gives 10.18 + 0.5, which truncates to 10 dp.
     */
    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * duration goes straight to Toast, so it is expected to be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * String.trim strips every char at or below U+0020, so text made only of spaces, tabs or
     * newlines counts as blank.
     */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    /**
     * All the phone-number rules live in StringUtil; this only forwards the call.
     */
    public static boolean isPhoneNumber(String phone) {
        return StringUtil.isPhoneNumber(phone);
    }

    /**
     * The PNG encoder is lossless, so the quality of 100 has no effect on the bytes. The bitmap is
     * recycled only after compress has copied its pixels, and after that the caller must not draw
     * or read it.
     */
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
        // mkdirs creates any missing parent folders and its result is ignored. A folder that
        // cannot be made surfaces as the IOException from FileOutputStream.
        File file = new File(AppConfig2.dcimDirectory, fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked. A failed write therefore aborts
            // before the scanner broadcast, and no half-written file is announced.
            throw new RuntimeException("can't save " + file, e);
        }
        // The scan broadcast asks the media scanner to index the new file so it shows up in
        // gallery apps.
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
        // The retriever is released in the finally block on every path, including a failed
        // setDataSource.
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration metadata is a decimal string of milliseconds. If it is missing, the
            // method returns 0 instead of failing. A non-numeric value throws
            // NumberFormatException, which is a RuntimeException and so becomes an IOException
            // below.
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            // setDataSource reports unreadable paths with runtime exceptions. These are turned
            // into one checked IOException that callers must handle.
            throw new IOException("can't read " + path, e);
        } finally {
            retriever.release();
        }
    }

    /** A text size in sp as pixels. */
    public static int textSizeToPx(Context context, float sp) {
        // scaledDensity includes the user's font-size setting, so the result grows with the system
        // font scale. It rounds the same way as dpToPx.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /** Writes the bitmap to path, as JPEG unless the path ends in .png. */
    public static void saveBitmap(String path, Bitmap bitmap) {
        // The format is chosen by a case-insensitive suffix test: "a.PNG" is saved as PNG, and any
        // other name, including ".webp", becomes JPEG at quality 90. Write errors are only
        // printed, so the caller cannot tell that the save failed.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * This computes exactly what textSizeToPx computes.
     */
    public static int spToPx(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * resId must be a string resource; Toast looks up its text.
     */
    public static void showToastById(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** Saves the bitmap as a JPEG under the app's files and returns the file's path. */
    public static String saveBitmap(Bitmap bitmap, String fileName, Context context) throws IOException {
        // The file goes into an "images" folder under the app's private files dir. Unlike the
        // two-argument saveBitmap, an IOException here reaches the caller.
        File file = new File(context.getFilesDir(), "images/" + fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** Display options that round the image's corners by the given radius in pixels. */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions roundedImageOptions(int radius) {
        // The options cache in both memory and disk. The radius is in pixels, so convert with
        // dpToPx first when a dp value is meant.
        return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(radius)).build();
    }

    /** A url without its query and fragment: the same file under a fresh signature keeps one key. */
    public static String urlKey(String url) {
        // The url is cut at whichever of '#' or '?' comes first. For example, "a/b.png?sig=1#x"
        // gives "a/b.png" and "a#x?y" gives "a". A url with neither mark is returned whole.
        int end = url.length();
        if (url.indexOf('#') >= 0) end = url.indexOf('#');
        if (url.indexOf('?') >= 0 && url.indexOf('?') < end) end = url.indexOf('?');
        return url.substring(0, end);
    }

    public static final int appVersion = 0;

    static {
        // Base64 alphabet; the resulting array is not kept
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    }

    /**
     * Turns a file, content or document uri into a filesystem path. It returns "" for a null uri
     * or an unmapped document uri, and null when the content query finds no row.
     */
    public static String parseUriPath(Context context, Uri uri) {
        String filePath = "";
        if (uri == null) {
            return filePath;
        }
        // Uris from the system document picker carry a document id whose form depends on the
        // provider authority, for example "primary:Music/a.mp3" or "image:42".
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] split = docId.split(":");
                String type = split[0];
                // Only the primary volume is mapped: "primary:Download/a.pdf" becomes the external
                // storage dir plus "/Download/a.pdf". Ids on other volumes return "".
                if (split.length >= 2 && "primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return filePath;
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The downloads document id is a numeric row id. It is appended to the public
                // downloads uri and then queried by the getDataColumn call at the end. A
                // non-numeric id throws NumberFormatException.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId).longValue());
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String[] split2 = docId.split(":");
                if (split2.length < 2) {
                    return filePath;
                }
                String type2 = split2[0];
                Uri contentUri = null;
                // For "image:42" this picks the images table and later selects the row whose _id
                // is "42", the part after the colon.
                if ("image".equals(type2)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type2)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type2)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split2[1]});
            } else {
                return filePath;
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file uri already holds the filesystem path.
            return uri.getPath();
        }
        // Any other uri is treated as a content uri and queried for its _data column.
        return getDataColumn(context, uri, null, null);
    }

    public static String getImageSize(String path) {
        // inJustDecodeBounds makes the decoder read only the image header and allocate no pixels.
        // Only outWidth and outHeight are filled, giving a string such as "1080,1920".
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth + "," + options.outHeight;
    }

    /**
     * The window token comes from v, so v must be attached to a window. Focus is cleared after the
     * keyboard is hidden.
     */
    public static void hideKeyboard(Context context, View v) {
        ((InputMethodManager) context.getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
    }

    /**
     * Returns true when a "yyyy-MM-dd" date is today or later by calendar day, ignoring the time
     * of day. A later year is true and an earlier year is false. Within the same year, day of year
     * 40 against today's 38 is true. Empty input is false.
     */
    public static boolean isDateNotPast(String mDateString) {
        if (!AppUtils.isEmpty(mDateString)) {
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar mCalendarNow = Calendar.getInstance();
            mCalendarNow.setTime(new Date(System.currentTimeMillis()));
            Calendar mCalendarBirth = Calendar.getInstance();
            Date mDate = null;
            try {
                mDate = mSimpleDateFormat.parse(mDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mCalendarBirth.setTime(mDate);
            int year = mCalendarBirth.get(Calendar.YEAR);
            int yearNow = mCalendarNow.get(Calendar.YEAR);
            // Despite their names, month and monthNow hold the day of the year (1 to 366), not the
            // month.
            int month = mCalendarBirth.get(Calendar.DAY_OF_YEAR);
            int monthNow = mCalendarNow.get(Calendar.DAY_OF_YEAR);
            if (year == yearNow) {
                return month >= monthNow;
            } else {
                if(year>yearNow) return true;
                else return false;
            }
        }
        return false;
    }

    /**
     * Returns false for a null context or when there is no active network at all.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        if (mContext != null) {
            NetworkInfo mNetworkInfo = ((ConnectivityManager) mContext.getSystemService("connectivity")).getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, always 32 chars, with each byte written as
     * two digits. Both checked exceptions are rethrown unchecked.
     */
    public static String md5(String pwd) {
        byte[] digest = null;
        try {
            digest = MessageDigest.getInstance("MD5").digest(pwd.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e2) {
            throw new RuntimeException("UnsupportedEncodingException", e2);
        }
        StringBuilder stringBuilder = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 255 maps a signed byte to 0..255. For example, byte -1 becomes 255 and
            // prints "ff", and byte 10 gets a padding zero and prints "0a".
            int i = b & 255;
            if (i < 16) {
                stringBuilder.append("0");
            }
            stringBuilder.append(Integer.toHexString(i));
        }
        return stringBuilder.toString();
    }

    /**
     * When shown, the layout gets a height of 55 dp; when hidden, it is GONE with a 1 dp height.
     * The height is changed on the existing params object and applies at the view's next layout.
     */
    public static void setLayoutVisible(boolean isNotify, LinearLayout llAddAudio, Context context) {
        ViewGroup.LayoutParams layoutParams = llAddAudio.getLayoutParams();
        if (isNotify) {
            layoutParams.height = AppUtils.dpToPx(context, 55.0f);
            llAddAudio.setVisibility(View.VISIBLE);
        } else {
            llAddAudio.setVisibility(View.GONE);
            layoutParams.height = AppUtils.dpToPx(context, 1.0f);
        }
    }

    public static void registerDevice() {
        // Nothing is sent until a push token exists. The form carries the token, the user id, the
        // access token, app_type "2", the app version and the device brand.
        if (!AppUtils.isEmpty(AppConfig2.pushToken)) {
            FormBody.Builder mBuilder = new FormBody.Builder();
            mBuilder.add("token", AppConfig2.pushToken);
            mBuilder.add("user_id", AppConfig2.userId);
            mBuilder.add("access_token", AppConfig2.userToken);
            mBuilder.add("app_type", "2");
            mBuilder.add("app_ver", AppConfig2.appVersion);
            mBuilder.add("brand", android.os.Build.BRAND);
            FormBody mBody = mBuilder.build();
            Request.Builder mRequestBuilder = new Request.Builder();
            mRequestBuilder.post(mBody);
            // ApiUrls builds the endpoint url from the action name "user_register_device".
            mRequestBuilder.url(ApiUrls.apiUrl("user_register_device"));
            Request mRequest = mRequestBuilder.build();
            Call mCall = OKHttpClientFactory.getAsyncHttpClient().newCall(mRequest);
            // The call is enqueued asynchronously, and CallbackWrapper adapts okhttp's callback to
            // RequestCallback. The success payload is cast to String and only logged; the failure
            // payload is cast and otherwise unused.
            mCall.enqueue(new CallbackWrapper<>(new RequestCallback() {
                @Override
                public void onReqSuccess(Object str) {
                    Log.d("device", "onReqSuccess: " + ((String) str));
                }

                @Override
                public void onReqFailed(Object mToast) {
                    String str = (String) mToast;
                }
            }));
        }
    }

    /**
     * Shows a Sneaker banner with only a title, an empty message and the notice icon. Title and
     * icon are tinted with R.color.clearBg, and the banner auto-hides. time goes to sneak.
     */
    public static void showSneaker(Activity context, String text, int time) {
        Sneaker.with(context)
                .setTitle(text, R.color.clearBg)
                .setMessage("")
                .autoHide(true)
                .setIcon(R.drawable.is_notice, R.color.clearBg, false)
                .sneak(time);
    }

    /**
     * Same banner as showSneaker, but setDuration(duration) also controls how long it stays before
     * auto-hiding.
     */
    public static void showSneakerWithDuration(Activity context, String text, int time, int duration) {
        Sneaker.with(context)
                .setTitle(text, R.color.clearBg)
                .setMessage("")
                .setIcon(R.drawable.is_notice, R.color.clearBg, false)
                .autoHide(true)
                .setDuration(duration)
                .sneak(time);
    }

    /**
     * Flags 0 and 2 (InputMethodManager.HIDE_NOT_ALWAYS) make the keyboard show if hidden and hide
     * if shown.
     */
    public static void toggleKeyboard(Context mContext) {
        ((InputMethodManager) mContext.getSystemService("input_method")).toggleSoftInput(0, 2);
    }

    /**
     * Note the reversed sense: true means the permission is not granted.
     */
    public static boolean lacksPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * API 23 is where runtime permission checks apply.
     */
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Null-safe; dismiss is skipped when the popup is already gone.
     */
    public static void dismissPopup(PopupWindow mPopupWindow) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Merges a JSON list of string maps into one object, and later duplicate keys overwrite
     * earlier ones. For example, [{"a":"1"},{"a":"2","b":"3"}] gives {"a":"2","b":"3"}. Empty
     * input or "{}" gives "{}".
     */
    public static String toJsonMapList(String json) {
        HashMap<String, String> mHashMap = new HashMap<>();
        if (!AppUtils.isEmpty(json) && !json.equals("{}")) {
            List<Map<String, String>> mListMap = (List<Map<String, String>>) CommonHelper.fromJson(json, new TypeToken<List<Map<String, String>>>() {
            }.getType());
            for (int i = 0; i < mListMap.size(); i++) {
                Set set = mListMap.get(i).entrySet();
                Iterator iterator = set.iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    mHashMap.put(((String) entry.getKey()), ((String) entry.getValue()));
                }
            }
        }
        return new Gson().toJson(mHashMap).toString();
    }

    /**
     * Splits a JSON object into a list of one-entry maps. For example, {"a":"1","b":"2"} gives
     * [{"a":"1"},{"b":"2"}], ordered by the parsed map's iteration. Empty input or "{}" gives
     * "[]".
     */
    public static String toJsonListMap(String json) {
        List<Map<String, String>> mListMap = new ArrayList<>();
        if (!AppUtils.isEmpty(json) && !json.equals("{}")) {
            Map<String, String> mMap = (Map<String, String>) CommonHelper.fromJson(json, new TypeToken<Map<String, String>>() {
            }.getType());
            Set mSet = mMap.entrySet();
            Iterator mIterator = mSet.iterator();
            while (mIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) mIterator.next();
                Map<String, String> map = new HashMap<>();
                map.put(((String) entry.getKey()), ((String) entry.getValue()));
                mListMap.add(map);
            }
        }
        return new Gson().toJson(mListMap).toString();
    }

    /**
     * The text passes through CommonHelper.toStringBuilder and is parsed as UTF-8 bytes. Any
     * failure is printed and null is returned, so callers must check for null.
     */
    public static Document parseXml(String tagChild) {
        StringBuilder sb = CommonHelper.toStringBuilder(tagChild);
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            InputStream in = new ByteArrayInputStream(sb.toString().getBytes("utf-8"));
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(in);
            // The stream is closed only on success, but a ByteArrayInputStream holds no system
            // resource.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void startOrbitAnimation(View target, float radius, float centerX, float centerY, int type) {
        float[] x = new float[20];
        float[] y = new float[20];
        Path orbit = new Path();
        for (int i = 0; i < 20; i++) {
            double angle = i * 6.283185307179586d / 20.0d;
            x[i] = (float) (((double) radius) * Math.sin(angle) + ((double) centerX));
            y[i] = (float) (((double) radius) * Math.cos(angle) + ((double) centerY));
        }
        if (type == 0) {
            for (int i = 0; i < 20; i++) {
                if (i == 0) {
                    orbit.moveTo(x[i], y[i]);
                } else {
                    orbit.lineTo(x[i], y[i]);
                }
            }
        } else {
            for (int i = 19; i >= 0; i--) {
                if (i == 19) {
                    orbit.moveTo(x[i], y[i]);
                } else {
                    orbit.lineTo(x[i], y[i]);
                }
            }
        }
        // close joins the last point back to the first, so each restart begins where the previous
        // lap ended.
        orbit.close();
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, View.X, View.Y, orbit);
        animator.setDuration(26000);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    /**
     * alpha runs from 0 (fully transparent) to 1 (opaque) and applies to the whole window. Setting
     * the attributes back makes the change take effect.
     */
    public static void setWindowAlpha(float alpha, Window window) {
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        window.setAttributes(lp);
    }

    /**
     * Writes each byte as two lowercase hex digits. Null or empty input returns null, not "".
     */
    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder("");
        if (data == null || data.length <= 0) {
            return null;
        }
        for (int i = 0; i < data.length; i++) {
            String hexStr = Integer.toHexString(data[i] & 255);
            if (hexStr.length() < 2) {
                sb.append(0);
            }
            sb.append(hexStr);
        }
        return sb.toString();
    }

    /**
     * Renders the view into a new ARGB bitmap of its current size. The bitmap is first filled with
     * a gradient that runs from R.color.clearBg to the same colour over screenHeight, so the fill
     * is flat. Measuring and laying out with the exact current size and position make draw use the
     * current bounds. A view of zero width or height makes createBitmap throw.
     */
    public static Bitmap captureView(View target, Context context) {
        Paint paint = new Paint();
        Shader shader = new LinearGradient(0, 0, 0, WytApplication.screenHeight, ContextCompat.getColor(context, R.color.clearBg), ContextCompat.getColor(context, R.color.clearBg), Shader.TileMode.CLAMP);
        paint.setShader(shader);
        Bitmap captureView = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(captureView);
        target.measure(View.MeasureSpec.makeMeasureSpec(target.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(target.getHeight(), View.MeasureSpec.EXACTLY));
        target.layout((int) target.getX(), (int) target.getY(), ((int) target.getX()) + target.getMeasuredWidth(), ((int) target.getY()) + target.getMeasuredHeight());
        canvas.drawRect(0.0f, 0.0f, (float) captureView.getWidth(), (float) captureView.getHeight(), paint);
        canvas.drawBitmap(captureView, 0.0f, 0.0f, paint);
        target.draw(canvas);
        return captureView;
    }

    /**
     * Works like captureView, but the background fill is a rounded rectangle with the given corner
     * radius in pixels. The view is then drawn over the whole bitmap without clipping.
     */
    public static Bitmap captureRoundedView(View target, Context context, float radius) {
        Paint paint = new Paint();
        Shader shader = new LinearGradient(0, 0, 0, WytApplication.screenHeight, ContextCompat.getColor(context, R.color.clearBg), ContextCompat.getColor(context, R.color.clearBg), Shader.TileMode.CLAMP);
        paint.setShader(shader);
        Bitmap captureRoundedView = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(captureRoundedView);
        target.measure(View.MeasureSpec.makeMeasureSpec(target.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(target.getHeight(), View.MeasureSpec.EXACTLY));
        target.layout((int) target.getX(), (int) target.getY(), ((int) target.getX()) + target.getMeasuredWidth(), ((int) target.getY()) + target.getMeasuredHeight());
        Rect rect = new Rect(0, 0, captureRoundedView.getWidth(), captureRoundedView.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        canvas.drawBitmap(captureRoundedView, 0.0f, 0.0f, paint);
        target.draw(canvas);
        return captureRoundedView;
    }

    /**
     * Inserts an empty row into the images table, external if storage is "mounted" and internal
     * otherwise, and returns the new row's uri for content to be written into.
     */
    public static Uri createImageUri(Context mContext) {
        String status = Environment.getExternalStorageState();
        ContentValues value = new ContentValues();
        return mContext.getContentResolver().insert(status.equals("mounted") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI, value);
    }

    /**
     * Returns false when nothing exists at the path. Otherwise it deletes a single file or a whole
     * directory tree.
     */
    public static boolean deletePath(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(path);
        }
        return deleteDirectory(path);
    }

    private static boolean deleteDirectory(String dirPath) {
        // A trailing separator is added so every directory path has the same form before use.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = CommonHelper.concat(dirPath, File.separator);
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        File[] files = dirFile.listFiles();
        boolean flag = true;
        // Children are removed before their directory because File.delete only removes empty
        // directories. The first failure stops the loop and leaves the remaining entries in place.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } else if (files[i].isDirectory()) {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        // The directory itself is deleted only if every child went, and the method reports false
        // if that final delete fails.
        if (!flag || !dirFile.delete()) {
            return false;
        }
        return true;
    }

    /**
     * A best-effort version of deletePath: failures are ignored, the walk continues past them, and
     * nothing is returned.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] listFiles = fileOrDirectory.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    if (listFiles[i].isFile()) {
                        listFiles[i].delete();
                    } else if (listFiles[i].isDirectory()) {
                        deleteRecursively(listFiles[i]);
                    }
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * Returns false when the path is missing, is a directory, or cannot be deleted.
     */
    private static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists() || !file.isFile() || !file.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the _data column of the first matching row, or null when the cursor is null or
     * empty. The finally block closes the cursor even if getColumnIndexOrThrow throws.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                String string = cursor.getString(cursor.getColumnIndexOrThrow(column));
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return string;
            } else if (cursor == null || cursor.isClosed()) {
                return null;
            } else {
                cursor.close();
                return null;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Converts bytes to megabytes with two decimals and an "M". For example, 1572864 gives
     * "1.50M", and a negative size is clamped to "0.00M". The float division can lose precision
     * for very large sizes.
     */
    public static String formatFileSize(long fileS) {
        String str;
        if (fileS < 0L) {
            fileS = 0;
        }
        str = new DecimalFormat("0.00").format((float) fileS / 1024 / 1024) + "M";
        return str;
    }

    /**
     * Looks up the image's _id by its _data path and, if found, returns the images uri with that
     * id appended. If no row matches but the file exists, it inserts a row for the path and
     * returns the new uri. Otherwise it returns null.
     */
    public static Uri getImageUriFromPath(Context context, String filePath) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, "_data=? ", new String[]{filePath}, null);
        Uri mUri;
        if (cursor != null && cursor.moveToFirst()) {
            mUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        } else if (new File(filePath).exists()) {
            ContentValues mContentValues = new ContentValues();
            mContentValues.put("_data", filePath);
            mUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContentValues);
        } else {
            mUri = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return mUri;
    }

    /**
     * Returns the raw 16-byte MD5 digest. Any failure is printed and null is returned.
     */
    public static byte[] md5Bytes(String str) {
        byte[] digest = null;
        try {
            byte[] byteStr = str.getBytes("UTF-8");
            digest = MessageDigest.getInstance("MD5").digest(byteStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Returns a random UUID as a 36-character string with hyphens; the value is also logged.
     */
    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        String uniqueId = uuid.toString();
        Log.d("debug", "----->UUID" + uuid);
        return uniqueId;
    }

    /**
     * Builds a code of four distinct digits from 0 to 9. The set rejects repeats, so drawing
     * continues until there are four. The order comes from the set's iteration, not the draw
     * order, and a leading zero is possible, as in "0357".
     */
    public static String generateRandomCode() {
        Random mRandom = new Random();
        HashSet<Integer> set = new HashSet<>();
        while (set.size() < 4) {
            set.add(mRandom.nextInt(10));
        }
        StringBuffer sb = new StringBuffer();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            sb.append("" + ((Integer) iterator.next()).intValue());
        }
        return sb.toString();
    }

    /**
     * Estimates the scroll offset as the first visible position times the first child's height,
     * plus how far that child sits above the top. For example, position 3, height 100 and top -40
     * give 340. The estimate is exact only when all rows share one height.
     */
    public static int getListViewScrollY(ListView listView) {
        View itemView = listView.getChildAt(0);
        if (itemView == null) {
            return 0;
        }
        int lastVisiblePosition = listView.getFirstVisiblePosition();
        return (itemView.getHeight() * lastVisiblePosition) + (-itemView.getTop());
    }

    /**
     * Reads the platform dimen by name and falls back to 0 when it is absent. The result is in dp,
     * not pixels: 72 px at density 3 gives 24.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return AppUtils.pxToDp(context, result);
    }

    public static String getEscapedUserAgent() {
        String rawAgent = System.getProperty("http.agent");
        StringBuffer newAgent = new StringBuffer();
        int length = rawAgent.length();
        for (int i = 0; i < length; i++) {
            char codeUnit = rawAgent.charAt(i);
            if (codeUnit <= 31 || codeUnit >= 127) {
                newAgent.append(String.format("\\u%04x", (int) codeUnit));
            } else {
                newAgent.append(codeUnit);
            }
        }
        return newAgent.toString();
    }
}
