/*
 * Stand-in for ImmersionBar: the served 3.x (com.geyifeng.immersionbar) is built on androidx,
 * which this support-library build does not load. Colours the activity's status bar and picks
 * dark or light status-bar icons through the Window. Only the members the app calls.
 */
package com.gyf.immersionbar;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;

public class ImmersionBar {
    private final Activity activity;
    private int statusBarColor = -1;
    private boolean darkFont;
    private int navigationBarColor = -1;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    /** The status bar's colour, a colour resource. */
    public ImmersionBar statusBarColor(int colorRes) {
        statusBarColor = ContextCompat.getColor(activity, colorRes);
        return this;
    }

    /** Dark status-bar icons; the alpha is for systems that can't darken them (ignored here). */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont, float statusAlpha) {
        darkFont = isDarkFont;
        return this;
    }

    /** A status bar the content shows through. */
    public ImmersionBar transparentStatusBar() {
        statusBarColor = android.graphics.Color.TRANSPARENT;
        return this;
    }

    /** A navigation bar the content shows through. */
    public ImmersionBar transparentNavigationBar() {
        navigationBarColor = android.graphics.Color.TRANSPARENT;
        return this;
    }

    public void init() {
        Window window = activity.getWindow();
        if (statusBarColor != -1) window.setStatusBarColor(statusBarColor);
        if (navigationBarColor != -1) window.setNavigationBarColor(navigationBarColor);
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = darkFont ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }
}
