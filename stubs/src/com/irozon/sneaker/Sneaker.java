/*
 * Stand-in for the Sneaker library (not served by the registries here): shows a coloured bar with
 * the title (and message) at the top of the activity, hidden again after the duration when autoHide is on.
 * Only the members the app calls.
 */
package com.irozon.sneaker;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Sneaker {
    private final Activity activity;
    private String title = "", message = "";
    private int titleColor = android.R.color.white;
    private boolean autoHide = true;
    private int duration = 3000;

    private Sneaker(Activity activity) {
        this.activity = activity;
    }

    public static Sneaker with(Activity activity) {
        return new Sneaker(activity);
    }

    public Sneaker setTitle(String title, int colorRes) {
        this.title = title;
        this.titleColor = colorRes;
        return this;
    }

    public Sneaker setMessage(String message) {
        this.message = message;
        return this;
    }

    public Sneaker setMessage(String message, int colorRes) {
        this.message = message;
        return this;
    }

    public Sneaker setIcon(int iconRes, int tintRes, boolean circular) {
        return this;
    }

    public Sneaker autoHide(boolean autoHide) {
        this.autoHide = autoHide;
        return this;
    }

    public Sneaker setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /** Shows the bar on a background of the given colour resource. */
    public void sneak(int backgroundColorRes) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final TextView bar = new TextView(activity);
        bar.setText(message.isEmpty() ? title : title + "\n" + message);
        bar.setTextColor(ContextCompat.getColor(activity, titleColor));
        bar.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(24, 72, 24, 24);
        decor.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (autoHide) {
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    decor.removeView(bar);
                }
            }, duration);
        }
    }
}
