/*
 * Reads the versionName of the calling app's own package from PackageManager. It returns null
 * after printing the stack trace when the package lookup throws NameNotFoundException, and also
 * when the package has no versionName.
 */
package com.nordarex.wsviewhelpersdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

	public static String getVersionID(Context ctx) {
		String versionName = null;
		PackageManager packageManager = null;
		PackageInfo packInfo = null;

		try {
			packageManager = ctx.getPackageManager();
			packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

}
