/*
 * A background thread that waits three seconds and then asks the package manager which activities
 * answer the component-control action. When exactly one activity matches, it broadcasts a
 * hide-icon intent whose name extra joins this package's name with the wallpaper service's class
 * name.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.go.livewallpaper.downloadGL.ComponentControlReceiver;

import java.util.List;

final class HideIconThread extends Thread {
	final MyThemes themes;

	HideIconThread(MyThemes themes) {
		this.themes = themes;
	}

	public void run() {
		try {
			// An interrupt only ends the wait early, and the query still runs.
			Thread.sleep(3000);
		} catch (InterruptedException e) {

		}

		Intent control = new Intent(ComponentControlReceiver.ACTION);
		List<ResolveInfo> activities = themes.getPackageManager().queryIntentActivities(
				control, 0);
		if (activities != null) {

			// When no activity matches, or several do, nothing is sent.
			if (activities.size() == 1) {
				Intent intent = new Intent();
				intent.setAction("com.jiubang.intent.action.HIDE_OTHERS_ICON");
				intent.putExtra("name", themes.getPackageName() + FishpoolWallpaperService.class.getName());

				themes.sendBroadcast(intent);
			}
		}
	}
}
