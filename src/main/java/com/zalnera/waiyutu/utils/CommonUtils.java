/*
 * Static helpers with no shared state between them. They format times from epoch strings and build
 * query strings and RSA signatures. They also style the status bar through an overlay view, a
 * blended color and vendor dark-icon flags set by reflection. Other helpers share a webpage
 * through the WeChat SDK, run a flip animation, and start worker threads. The time helpers differ
 * in unit: formatMessageTime takes milliseconds, while formatUnixDate, formatUnixDateChinese and
 * formatRelativeTime take seconds.
 */
package com.zalnera.waiyutu.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalnera.AppUtils;

import com.zalnera.waiyutu.R;
import com.zalnera.waiyutu.activity.WytApplication;
import com.zalnera.waiyutu.model.User;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CommonUtils {

    /**
     * The timestamp string is parsed as a double and truncated to long milliseconds, so "1234.9"
     * becomes 1234 ms.
     */
    public static String formatMessageTime(String timestamp) {
        StringBuilder message = new StringBuilder();
        // 时间
        Long msgTimestamp = new Double(Double.parseDouble(timestamp)).longValue();
        long timestampNow = System.currentTimeMillis();
        // 是否是同一天
        boolean sameDay = false;
        try {
            Calendar pre = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            // Both instants are formatted and parsed back with the same pattern, which drops the
            // milliseconds before the day comparison.
            String preDate = formatter.format(new Long(timestampNow));
            String dateNow = formatter2.format(new Long(msgTimestamp));

            Date datePre = formatter.parse(preDate);
            Date dateNow2 = formatter2.parse(dateNow);

            pre.setTime(datePre);
            now.setTime(dateNow2);

            // Two instants count as the same day when era, year and day-of-year all match in the
            // default time zone.
            if (pre.get(Calendar.ERA) == now.get(Calendar.ERA) && pre.get(Calendar.YEAR) == now.get(Calendar.YEAR) && pre.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                sameDay = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A parse failure leaves sameDay false, so the full "yyyy-MM-dd HH:mm" form is used.
        if (sameDay) {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm");
            message.append(f.format(new Date(msgTimestamp)));
        } else {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            message.append(f.format(new Date(msgTimestamp)));
        }
        return message.toString();
    }

    public static String formatCurrentTime(SimpleDateFormat f) {
        long timestamp = System.currentTimeMillis();
        return f.format(new Date(timestamp));
    }

    /**
     * Returns only "sign=<url-encoded Base64 signature>", not the query itself. Keys are sorted
     * and joined as key=value with "&", and values are not encoded. For example, {b:"2", a:"1"} is
     * signed as "a=1&b=2". The map must have at least one entry, because keys.get(-1) throws on an
     * empty map.
     */
    public static String buildSignedParams(Map<String, String> params, String privateKeyText) {

        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);

        StringBuilder paramsBuilder = new StringBuilder();
        // Every key except the last is followed by "&", so the signed text has no trailing
        // separator.
        for (int i = 0; i < keys.size()-1; i++) {
            String key = keys.get(i);
            paramsBuilder.append(key + "=" + params.get(key));
            paramsBuilder.append("&");
        }
        String key = keys.get(keys.size()-1);
        paramsBuilder.append(key + "=" + params.get(key));

        String query = paramsBuilder.toString();

        String sign = null;
        try {
            // privateKeyText must be Base64 of a PKCS#8 RSA key. The UTF-8 query bytes are signed
            // with SHA256withRSA, and any exception is only printed.
            byte[] keyBytes = java.util.Base64.getDecoder().decode(privateKeyText);
            PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyf.generatePrivate(privateSpec);
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(privateKey);
            signature.update(query.getBytes("UTF-8"));
            byte[] signed = signature.sign();
            sign = java.util.Base64.getEncoder().encodeToString(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String urlSign = "";
        try {
            urlSign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "sign=" + urlSign;
    }

    public static void setTranslucentStatusBar(Activity activity, @IntRange(from = 0, to = 255) int statusBarAlpha, View fitsWindowView) {
        // 设置透明状态栏，这样才能让 ContentView 向上
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        // 设置状态栏全透明
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The overlay view is looked up inside the content root, so calling this again reuses the
        // same view instead of stacking new ones.
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);

        View statusView = contentView.findViewById(R.id.status_bar_view);
        if (null != statusView) {
            if (statusView.getVisibility() == View.GONE) {
                statusView.setVisibility(View.VISIBLE);
            }
            // Alpha tints the overlay black: 0 leaves it clear and 255 makes it opaque black.
            statusView.setBackgroundColor(Color.argb(statusBarAlpha, 0, 0, 0));
        } else {
            //如果没有就在顶部添加一个
            statusView = new View(activity);
            // The height comes from the system status_bar_height dimen, read through
            // getStatusBarHeight.
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity));
            statusView.setLayoutParams(layoutParams);
            statusView.setBackgroundColor(Color.argb(statusBarAlpha, 0, 0, 0));
            //设置唯一ID
            statusView.setId(R.id.status_bar_view);
            //顶部布局部分添加
            contentView.addView(statusView);
        }
        if (fitsWindowView != null) {
            //预留状态栏的位置
            Object needFitsSystemWindow = fitsWindowView.getTag(-123);
            // The tag under key -123 marks a view that has already been shifted. For example,
            // topMargin 10 with a bar height of 24 becomes 34 once, and later calls leave it
            // there.
            if (needFitsSystemWindow == null || !(boolean) needFitsSystemWindow) {
                // fitsWindowView must have MarginLayoutParams, otherwise this cast throws.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fitsWindowView.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin + getStatusBarHeight(activity), layoutParams.rightMargin, layoutParams.bottomMargin);
                fitsWindowView.setTag(-123, true);
            }
        }

    }

    /**
     * The description is the current user's nickname followed by "的口语作业", and the thumbnail is the
     * launcher icon scaled to 100x100. sceneType 0 shares to a chat session, and any other value
     * shares to the timeline. The result of sendReq is returned.
     */
    public static boolean shareWebpage(Context context, int sceneType, String tag, String url, String title) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = title;
        msg.description = User.getCurrentUser().getNickname() + "的口语作业";
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
        // Only the scaled copy is sent, so the decoded original is recycled here.
        thumb.recycle();
        msg.thumbData = AppUtils.bitmapToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildRequestId(tag);
        req.message = msg;
        req.scene = sceneType == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        return WytApplication.wxApi.sendReq(req);
    }

    // 以类型前缀加当前毫秒数作为微信请求的 transaction
    static String buildRequestId(String type) {
        // A null type yields the bare millisecond count.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Each call starts a new thread running a ShareWorker and returns without waiting for it.
     */
    public static void runInBackgroundThread(Context context, int sceneType) {
        ShareWorker worker = new ShareWorker(context, sceneType);
        Thread workThread = new Thread(worker);
        workThread.start();
    }

    public static String formatUnixDate(String unixTimestamp) {
        String date = null;
        try {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The input is in seconds. For example, "86400" becomes 86400000 ms, which is one day
            // after the epoch, formatted in the default time zone. Non-numeric input is printed
            // and null is returned.
            Long timestamp = Long.valueOf(unixTimestamp) * 1000;
            date = sd.format(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String formatDateChinese(String date) {
        String[] dates = date.split("-");
        // Exactly three "-" parts are required, so "a-b-c" becomes "a年b月c日" and any other shape
        // returns "".
        return dates.length != 3 ? "" : dates[0] + "年" + dates[1] + "月" + dates[2] + "日";
    }

    /**
     * Examples: 125 gives "2分5秒", 60 gives "1分", and 0 or any negative value gives "" because both
     * parts are skipped.
     */
    public static String formatDuration(int duration) {
        String result = "";
        int min = duration / 60;
        int sec = duration % 60;
        if (min > 0) {
            result += min + "分";
        }
        if (sec > 0) {
            result += sec + "秒";
        }
        return result;
    }

    public static Long parseDuration(String duration) {
        String[] times = duration.split(":");
        long hours = Long.valueOf(times[0]) * 60 * 60;
        long minutes = Long.valueOf(times[1]) * 60;
        // The input must be "H:M:S" with at least three parts, and the seconds may be fractional.
        // For example, "01:02:03.5" gives (3600+120)*1000+3500 = 3723500 ms.
        double seconds = Double.parseDouble(times[2]);
        return (hours + minutes) * 1000 + (long) (seconds * 1000);
    }

    private static int getStatusBarHeight(Context context) {
        // The framework dimen is found by name. If it is missing, getIdentifier returns 0 and
        // getDimensionPixelSize throws Resources.NotFoundException.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Darkens the color toward black by the factor a = 1 - alpha/255 and always returns it fully
     * opaque. For example, channels 255,128,64 with alpha 51 give a = 0.8, which becomes
     * 204,102,51 (0xFFCC6633). Alpha 0 returns the color unchanged, alpha included.
     */
    private static int blendStatusBarColor(@ColorInt int color, @IntRange(from = 0, to = 255) int statusBarAlpha) {
        if (statusBarAlpha == 0) { // 全透明
            return color;
        }
        float a = 1 - statusBarAlpha / 255f;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        red = (int) (red * a + 0.5);
        green = (int) (green * a + 0.5);
        blue = (int) (blue * a + 0.5);
        return 0xFF << 24 | red << 16 | green << 8 | blue;
    }

    public static void setStatusBarColor2(Activity activity, @ColorInt int statusBarColor, @IntRange(from = 0, to = 255) int statusBarAlpha) {
        // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 取消原先默认的半透明状态栏
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 按透明度混合后设置状态栏颜色
        statusBarColor = blendStatusBarColor(statusBarColor, statusBarAlpha);
        // The drawing flag must be added and the translucent flag cleared before this call, or the
        // color is not drawn.
        activity.getWindow().setStatusBarColor(statusBarColor);
    }

    /**
     * 取消小米、魅族及 6.0 以上系统的状态栏深色图标，并让布局延伸到状态栏下
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setLightStatusBar(Activity activity) {
        //小米
        setMiuiStatusBarMode(activity, false);

        //魅族
        setMeizuStatusBarMode(activity, false);

        //6.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Replaces all system UI flags with LAYOUT_FULLSCREEN alone, which clears
            // LIGHT_STATUS_BAR and also the LAYOUT_STABLE set by setTranslucentStatusBar.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * 设置状态栏深色模式兼容 Android 6.0 以上版本的状态栏
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setDarkStatusBar(Activity activity) {
        //小米
        setMiuiStatusBarMode(activity, true);

        //魅族
        setMeizuStatusBarMode(activity, true);

        //6.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Sets LIGHT_STATUS_BAR for dark icons together with fullscreen layout, replacing any
            // other flags.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * 设置小米手机状态栏深色图标
     *
     * 小米自己的处理方式
     */
    private static void setMiuiStatusBarMode(@android.support.annotation.NonNull Activity activity, boolean dark) {
        // setExtraFlags takes a value and a mask. With the flag as the mask, passing the flag sets
        // the dark bit and passing 0 clears it. On ROMs without the class, the exception is
        // swallowed.
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object argument to getInt is ignored.
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(activity.getWindow(), dark ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * 设置魅族状态栏的模式
     */
    private static void setMeizuStatusBarMode(@android.support.annotation.NonNull Activity activity, boolean dark) {
        // Toggles one bit in the private meizuFlags field and writes the attributes back. For
        // example, value 0b0100 with bit 0b0001 becomes 0b0101 when dark and 0b0100 when light.
        // Any reflection failure is ignored.
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            activity.getWindow().setAttributes(lp);
        } catch (Exception ignored) {

        }
    }

    /**
     * Keys keep the map's iteration order and are not sorted, unlike buildSignedParams. Values are
     * URL-encoded but keys are not, so {q:"a b"} gives "q=a+b". An empty map makes keys.get(-1)
     * throw.
     */
    public static String buildQueryString(Map<String, String> params) {

        List<String> keys = new ArrayList<>(params.keySet());

        StringBuilder paramsBuilder = new StringBuilder();
        for (int i = 0; i < keys.size()-1; i++) {
            String key = keys.get(i);
            paramsBuilder.append(buildParam(key, params.get(key), true));
            paramsBuilder.append("&"); // 最后一个参数没有&
        }
        String key = keys.get(keys.size()-1);
        paramsBuilder.append(buildParam(key, params.get(key), true));

        String query = paramsBuilder.toString();
        return query;
    }

    /**
     * With encode false, or if UTF-8 is unsupported, the raw value is appended.
     */
    private static String buildParam(String key, String value, boolean encode) {
        StringBuilder builder = new StringBuilder();
        builder.append(key);
        builder.append("=");
        if (encode) {
            try {
                builder.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.append(value);
            }
        } else {
            builder.append(value);
        }
        return builder.toString();
    }

    public static String formatUnixDateChinese(String unixTimestamp) {
        String date = null;
        try {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            // Takes seconds like formatUnixDate but formats as "yyyy年MM月dd日", and returns null on
            // non-numeric input.
            Long timestamp = Long.valueOf(unixTimestamp) * 1000;
            date = sd.format(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 翻转动画
     * @param v1  要执行翻转动画的v1
     * @param v2  要执行翻转动画的v2
     * @param tv  要执行翻转动画的TextView
     * @param duration  动画的执行时间
     * @param direction  动画翻转的方向（1与其他数值的翻转方向相反）
     */
    public static void flipViews(final View v1, final View v2, final TextView tv, final long duration, int direction){
        // v1 and tv rotate out together over duration. Only when v1's animator ends are both
        // hidden and v2 rotated in, so the whole flip takes twice duration. Direction 1 turns out
        // to +90 and in from -90; any other value mirrors this.
        final ObjectAnimator animIn;
        final ObjectAnimator animOut;
        final ObjectAnimator animTvOut;
        if (direction==1){
            animOut = ObjectAnimator.ofFloat(v1, "rotationX", 0, 90);
            animTvOut = ObjectAnimator.ofFloat(tv, "rotationX", 0, 90);
            animIn = ObjectAnimator.ofFloat(v2, "rotationX", -90, 0);
            animOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    tv.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    tv.setVisibility(View.GONE);
                    v1.setVisibility(View.GONE);
                    // v2 starts edge-on at ±90 degrees, so making it visible right after start
                    // shows nothing until it turns.
                    animIn.setDuration(duration).start();
                    v2.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animator) {

                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }else {
            animOut = ObjectAnimator.ofFloat(v1, "rotationX", 0, -90);
            animTvOut = ObjectAnimator.ofFloat(tv, "rotationX", 0, -90);
            animIn = ObjectAnimator.ofFloat(v2, "rotationX", 90, 0);
            animOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    tv.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    tv.setVisibility(View.GONE);
                    v1.setVisibility(View.GONE);
                    animIn.setDuration(duration).start();
                    v2.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        // animTvOut has no listener and runs in parallel with animOut.
        animOut.setDuration(duration).start();
        animTvOut.setDuration(duration).start();
    }


    /**
     * The date is parsed in the default time zone. A failure returns 0, which cannot be told apart
     * from the epoch itself.
     */
    public static long parseDateToMillis(String dateString, String pattern) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            Date date = sdf.parse(dateString);
            long millis = date.getTime();
            return millis;
        } catch (Exception e) {
            e.printStackTrace();
            return 0; // 或者其他默认值
        }
    }

    public static String formatMediaTime(Long originalTimestamp) {
        try {
            // 判断是否小时
            long hours = originalTimestamp / 1000 / 3600;
            // Formatting in UTC makes mm:ss show the length of the duration rather than a local
            // clock time. Because mm wraps at 60, the hours are prefixed separately: 3723000 ms
            // becomes "01:02:03". A null input is caught and yields null.
            String pattern = "mm:ss";

            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formattedDate = sdf.format(originalTimestamp);
            if (hours > 0) {
                formattedDate = String.format(Locale.getDefault(), "%02d:", hours) + formattedDate;
            }

            return formattedDate;
        } catch (Exception e) {
            e.printStackTrace();
            return null; // 或者其他默认值
        }
    }

    /**
     * The input is in seconds and may be fractional, while the current time is converted to
     * seconds for the comparison.
     */
    public static String formatRelativeTime(String originalTimeString, boolean addSuffix) {
        StringBuilder relativeTime = new StringBuilder();
        boolean hasSuffix;

        // Convert Unix timestamp string to double
        double originalTimestamp = Double.parseDouble(originalTimeString);

        // Get current Unix timestamp
        double currentTimestampInSeconds = System.currentTimeMillis() / 1000.0;

        // Calculate time difference in seconds
        double timeDiffInSeconds = currentTimestampInSeconds - originalTimestamp;

        // Check if the time difference is less than 1 minute
        if (timeDiffInSeconds < 60) {
            // A difference under 60 s, including a negative one for a future time, still shows
            // "1分钟".
            relativeTime.append("1分钟");
            hasSuffix = true;
        } else if (timeDiffInSeconds < 3600) {
            // %.0f rounds half up, so 90 s (1.5 minutes) shows "2分钟" and 3599 s shows "60分钟".
            relativeTime.append(String.format(Locale.getDefault(), "%.0f分钟", timeDiffInSeconds / 60));
            hasSuffix = true;
        } else if (timeDiffInSeconds < 86400) {
            relativeTime.append(String.format(Locale.getDefault(), "%.0f小时", timeDiffInSeconds / 3600));
            hasSuffix = true;
        } else if (timeDiffInSeconds < 30 * 86400) {
            relativeTime.append(String.format(Locale.getDefault(), "%.0f天", timeDiffInSeconds / 86400));
            hasSuffix = true;
        } else {
            // From 30 days on, an absolute yyyy-MM-dd date is shown and no suffix is added.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            relativeTime.append(sdf.format(new Date((long) (originalTimestamp * 1000))));
            hasSuffix = false;
        }

        // "前" is appended only when the caller asks for it and the text is relative.
        if (addSuffix && hasSuffix) {
            relativeTime.append("前");
        }

        return relativeTime.toString();
    }
    /**
     * Does the same as runInBackgroundThread, but takes the type first and starts a new thread on
     * each call.
     */
    public static void startCacheTask(int type, Context context) {
        ShareWorker worker = new ShareWorker(context, type);
        Thread workThread = new Thread(worker);
        workThread.start();
    }

    /**
     * Hands the bitmap to a BitmapSaveWorker on a new thread and returns without waiting for it.
     */
    public static void startBitmapSaveTask(int type, Context context, Bitmap bitmap) {
        BitmapSaveWorker worker = new BitmapSaveWorker(bitmap, context, type);
        Thread workThread = new Thread(worker);
        workThread.start();
    }

}
