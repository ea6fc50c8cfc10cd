/*
 * Stand-in for LauncherDownloader of the launcher library com.go.livewallpaper.downloadGL, which no
 * registry serves. The launcher's download server can't be had: a downloader hands the user on to
 * the launcher's store page, or installs a package that is already downloaded.
 */
package com.go.livewallpaper.downloadGL;

import android.os.Environment;

import java.io.File;

public abstract class LauncherDownloader {
	/** Where a downloaded launcher package is kept. */
	public static File downloadedPackage() {
		return new File(Environment.getExternalStorageDirectory(), "Download/"
				+ LauncherDetector.LAUNCHER_PACKAGE + ".apk");
	}

	public static boolean isDownloaded() {
		return downloadedPackage().isFile();
	}

	public abstract void start();
}
