/*
 * Builds the app's launch activity against the stub server and keeps it running for the configured
 * time. It then visits each visible, measured window root in the order WindowManagerGlobal lists
 * them. For each one it prints the non-empty texts and paints the root into one bitmap, saved as a
 * PNG. The first such window sets the bitmap size on a white background; each later one is dimmed
 * over and drawn centred on top.
 */
package com.zalnera.waiyutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the manifest's launcher activity against the stub
 * server, lets it run for the given seconds (-Dseconds, default 5), then prints the texts on the
 * screen and writes a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        AppRun.server();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names only a class, so that class is loaded by name and checked to be
        // an Activity before it is built.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, intent).setup();
        // Long.getLong reads the system property "seconds"; for example -Dseconds=10 puts the end
        // 10000 ms after now.
        final long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
        // The condition depends only on the clock, so AppRun.until keeps running the app until the
        // deadline passes.
        AppRun.until(() -> System.currentTimeMillis() > end);

        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        Bitmap screen = null;
        Canvas canvas = null;
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // Roots that are hidden or have zero width are skipped, because a bitmap cannot be
            // created with zero width.
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            System.out.println("== window " + name);
            printTexts(root);
            if (screen == null) {
                screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(screen);
                canvas.drawColor(Color.WHITE);
            } else {
                // 0x99000000 is black with alpha 0x99 (153 of 255), laid over the windows drawn so
                // far as a dimming layer.
                canvas.drawColor(0x99000000);
            }
            int save = canvas.save();
            // Centres a smaller window; for example, a 1080×1920 screen and an 800×600 dialog give
            // a translation of (140, 660).
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            // Restoring to the saved count undoes the translation, so the next window starts from
            // the origin again.
            canvas.restoreToCount(save);
        }
        // The relative path resolves against the process working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that returns at any view that is not VISIBLE, so nothing under an invisible
     * or gone parent is printed. TextViews with empty text are skipped, while their children are
     * still visited.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
