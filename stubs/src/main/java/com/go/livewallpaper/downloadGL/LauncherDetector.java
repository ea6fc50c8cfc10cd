/*
 * Stand-in for LauncherDetector of the launcher library com.go.livewallpaper.downloadGL, which no
 * registry serves: tells whether the launcher is installed.
 */
package com.go.livewallpaper.downloadGL;

import android.content.Context;
import android.content.pm.PackageManager;

public final class LauncherDetector {
	public static final String LAUNCHER_PACKAGE = "com.gau.go.launcherex";

	public static boolean isLauncherInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(LAUNCHER_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
