/*
 * Posts a Runnable to the main looper, so it runs later on the UI thread.
 */
package com.nordarex.wsviewhelpersdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程执行，使回调到达UI线程
 */
public class AsyncRun {

	public static void run(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
