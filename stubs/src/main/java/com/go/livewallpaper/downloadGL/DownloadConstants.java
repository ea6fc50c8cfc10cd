/*
 * Stand-in for DownloadConstants of the launcher library com.go.livewallpaper.downloadGL, which no
 * registry serves.
 */
package com.go.livewallpaper.downloadGL;

public final class DownloadConstants {
	/** Set on the intent that reopens the theme screen after a click on the launcher's download. */
	public static final String EXTRA_DOWNLOAD_CLICKED = "com.go.livewallpaper.extra.download_clicked";
}
