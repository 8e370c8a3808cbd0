/*
 * Measures the default display of an Activity and stores the width and height in public static
 * fields. It also derives four layout sizes from the width, which later readers take from those
 * statics. isTablet and setDisPlayMetrics refresh the same fields the same way, while getWidth and
 * getHeight read system metrics directly and never touch the cache.
 */
package com.nordarex.wsviewhelpersdk.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

public class ScreenUtils {

	public static int WIDTH;

	public static int HEIGHT;

	// 主页主屏幕RelativeLayout的宽度
	public static int MAIN_RLWIDTH;

	// 主页主屏幕LinearLayout的宽度
	public static int MAIN_INWIDTH;

	// 主页小窗口RelativeLayout的宽度
	public static int SON_RLWIDTH;

	// 主页小窗口RelativeLayout的高度
	public static int SON_RLHEIGHT;

	/**
	 * 计算屏幕尺寸并判断是否横屏（宽大于高）
	 */
	public static boolean isTablet(Activity act) {
		boolean flag = false;
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WIDTH = dm.widthPixels; // 屏幕的宽度
		HEIGHT = dm.heightPixels;
		// Multiplying before dividing keeps integer precision, and each division truncates. For a
		// width of 1080: MAIN_RLWIDTH = 35640/72 = 495, MAIN_INWIDTH = 23760/49 = 484, SON_RLWIDTH
		// = 117720/360 = 327, SON_RLHEIGHT = 1308/3 = 436.
		MAIN_RLWIDTH = WIDTH * 33 / 72;
		MAIN_INWIDTH = MAIN_RLWIDTH * 48 / 49;
		SON_RLWIDTH = WIDTH * 109 / 360;
		SON_RLHEIGHT = SON_RLWIDTH * 4 / 3;

		Log.e("mark", "屏幕的宽:" + WIDTH + "屏幕的高:" + HEIGHT);

		// Only a width strictly greater than the height yields true; a square display yields
		// false.
		if (WIDTH > HEIGHT) {
			flag = true;
		}

		return flag;
	}

	/**
	 * 主要适配功能调用，计算屏幕及布局尺寸
	 */
	public static void setDisPlayMetrics(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WIDTH = dm.widthPixels; // 屏幕的宽度
		HEIGHT = dm.heightPixels;
		MAIN_RLWIDTH = WIDTH * 33 / 72;
		MAIN_INWIDTH = MAIN_RLWIDTH * 48 / 49;
		SON_RLWIDTH = WIDTH * 109 / 360;
		SON_RLHEIGHT = SON_RLWIDTH * 4 / 3;

		Log.e("mark", "屏幕的宽:" + WIDTH + "屏幕的高:" + HEIGHT);
	}

	public static int getHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	public static int getWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

}
