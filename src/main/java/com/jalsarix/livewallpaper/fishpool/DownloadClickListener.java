/*
 * Handles a click by storing a new DownloadHelper on the owning MyThemes screen, starting it, and
 * then closing that screen.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.view.View;

import com.go.livewallpaper.downloadGL.DownloadHelper;

final class DownloadClickListener implements View.OnClickListener {
	final MyThemes themes;

	DownloadClickListener(MyThemes themes) {
		this.themes = themes;
	}

	public void onClick(View view) {
		themes.downloadHelper = new DownloadHelper(themes);
		themes.downloadHelper.start();
		themes.close();
	}
}
