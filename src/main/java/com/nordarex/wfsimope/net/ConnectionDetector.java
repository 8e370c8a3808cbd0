/*
 * Answers whether the device's active network is connected by asking ConnectivityManager on every
 * call, so nothing is cached between calls.
 */
package com.nordarex.wfsimope.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

	private Context context;

	private ConnectionDetector(Context context) {
		// Keeps the application context, so an instance never holds on to the Activity passed in.
		this.context = context.getApplicationContext();
	}

	public static ConnectionDetector getConnectionDetector(Context context) {
		return new ConnectionDetector(context);
	}

	/**
	 * 当前活动网络是否已连接
	 */
	public boolean isConnectingToInternet() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
