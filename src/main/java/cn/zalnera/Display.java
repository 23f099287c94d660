package cn.zalnera;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * 获取屏幕尺寸
 * 
 *
 */
public class Display {
	/**
	 * 获取屏幕尺寸
	 *
	 * @param context 上下文
	 * @return 返回屏幕尺寸
	 */
	public static Point getSizeOfDisplay(Context context) {
		// WindowsManager - Your ticket to the window manager interface.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Display - Provides information about the size and density of a
		// logical display.
		android.view.Display display = wm.getDefaultDisplay();
		// Point - Describes a point with integer X and Y coordinates in a 2D
		// coordinate system
		Point outSize = new Point();
		// getSize fills outSize in place, in pixels.
		display.getSize(outSize);
		return outSize;
	}
	
	/**
	 * 获取屏幕宽度
	 *
	 * @param context 上下文
	 * @return 屏幕宽度
	 */
	public static int getDisplayWidth(Context context) {
		// Each call queries the window manager again, so the value follows the current rotation.
		return getSizeOfDisplay(context).x;
	}

	/**
	 * 获取屏幕高度
	 *
	 * @param context 上下文
	 * @return 屏幕高度
	 */
	public static int getDisplayHeight(Context context) {
		// Height in pixels, read fresh on every call.
		return getSizeOfDisplay(context).y;
	}
}
