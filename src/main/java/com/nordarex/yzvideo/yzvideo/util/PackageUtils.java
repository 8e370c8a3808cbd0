/*
 * Reads the versionName of the running app's own package through PackageManager, returning null
 * when the package lookup fails.
 */
package com.nordarex.yzvideo.yzvideo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
	public static String getVersionID(Context ctx) {
		String version = null;

		try {

			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionName;

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Null here means getPackageInfo threw and only a stack trace was printed.
		return version;
	}
}
