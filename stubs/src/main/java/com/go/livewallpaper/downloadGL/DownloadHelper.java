/*
 * Stand-in for DownloadHelper of the launcher library com.go.livewallpaper.downloadGL, which no
 * registry serves: opens the installer for a downloaded launcher, else the launcher's store page.
 */
package com.go.livewallpaper.downloadGL;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DownloadHelper extends LauncherDownloader {
	private final Context context;

	public DownloadHelper(Context context) {
		this.context = context;
	}

	@Override
	public void start() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (isDownloaded()) {
			intent.setDataAndType(Uri.fromFile(downloadedPackage()),
					"application/vnd.android.package-archive");
		} else {
			intent.setData(Uri.parse("market://details?id=" + LauncherDetector.LAUNCHER_PACKAGE));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
