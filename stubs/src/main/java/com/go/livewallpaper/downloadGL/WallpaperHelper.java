/*
 * Stand-in for WallpaperHelper of the launcher library com.go.livewallpaper.downloadGL, which no
 * registry serves: holds the drawing flag and tells the launcher which activity is the wallpaper's
 * theme screen.
 */
package com.go.livewallpaper.downloadGL;

import android.content.Context;
import android.content.Intent;

public final class WallpaperHelper {
	public static final String ACTION_REGISTER_THEME = "com.go.livewallpaper.action.register_theme";

	/** Whether the wallpaper has drawn a frame on its surface. */
	public static boolean isDrawing = false;

	public static void registerThemeActivity(Context context, String packageName, String className) {
		Intent intent = new Intent(ACTION_REGISTER_THEME);
		intent.setPackage(LauncherDetector.LAUNCHER_PACKAGE);
		intent.putExtra("packageName", packageName);
		intent.putExtra("className", className);
		context.sendBroadcast(intent);
	}
}
