/*
 * Measures the default display of an activity's window and caches the pixel width, height and box
 * sizes derived from the width in public static fields. Other code reads these fields after either
 * method has run, and both methods compute the same values.
 */
package com.nordarex.yzvideo.yzvideo.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

public class ScreenUtils {

	public static int WIDTH;// 屏幕的宽
	public static int HEIGHT;// 屏幕的高

	/*
	 * 大框尺寸
	 */
	public static int MAIN_RLWIDTH;
	public static int MAIN_INWIDTH;

	/*
	 * 小框尺寸
	 */
	public static int SON_RLWIDTH;
	public static int SON_RLHEIGHT;

	// 获取当前设备的尺寸信息
	public static void setDisPlayMetrics(Activity act) {
		DisplayMetrics dMetrics = new DisplayMetrics();
		WindowManager wm = act.getWindowManager();
		wm.getDefaultDisplay().getMetrics(dMetrics);

		WIDTH = dMetrics.widthPixels;
		HEIGHT = dMetrics.heightPixels;

		// For a 1080-pixel width, MAIN_RLWIDTH = 1080*33/72 = 495, MAIN_INWIDTH = 495*48/49 = 484
		// after integer truncation, SON_RLWIDTH = 1080*109/360 = 327 and SON_RLHEIGHT = 327*4/3 =
		// 436.
		MAIN_RLWIDTH = WIDTH * 33 / 72;
		MAIN_INWIDTH = MAIN_RLWIDTH * 48 / 49;

		SON_RLWIDTH = WIDTH * 109 / 360;
		SON_RLHEIGHT = SON_RLWIDTH * 4 / 3;

		Log.e("mark", "屏幕的宽:" + WIDTH + "屏幕的高:" + HEIGHT);
	}

	/**
	 * @return 屏幕宽大于高时视为平板电脑返回true, 否则返回false.
	 */
	public static boolean isTablet(Activity act) {
		DisplayMetrics dMetrics = new DisplayMetrics();
		WindowManager wm = act.getWindowManager();
		wm.getDefaultDisplay().getMetrics(dMetrics);

		WIDTH = dMetrics.widthPixels;
		HEIGHT = dMetrics.heightPixels;

		MAIN_RLWIDTH = WIDTH * 33 / 72;
		MAIN_INWIDTH = MAIN_RLWIDTH * 48 / 49;

		SON_RLWIDTH = WIDTH * 109 / 360;
		SON_RLHEIGHT = SON_RLWIDTH * 4 / 3;

		Log.e("mark", "屏幕的宽:" + WIDTH + "屏幕的高:" + HEIGHT);

		// Tablet is judged only by width exceeding height at call time, so a phone held in
		// landscape returns true.
		if (WIDTH > HEIGHT) {
			// 平板方案
			return true;
		} else {
			// 普通手机方案
			return false;
		}
	}

}
