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
			// Waits three seconds before querying; an interrupt just cuts the wait short.
			Thread.sleep(3000);
		} catch (InterruptedException e) {

		}

		Intent it = new Intent(ComponentControlReceiver.ACTION);
		List<ResolveInfo> ls = themes.getPackageManager().queryIntentActivities(
				it, 0);
		if (ls != null) {

			// The hide broadcast is sent only when exactly one activity answers the control
			// action.
			if (ls.size() == 1) {
				Intent i = new Intent();
				i.setAction("com.jiubang.intent.action.HIDE_OTHERS_ICON");
				// The extra is the package name joined directly to the service class name, with no
				// separator.
				i.putExtra("name", (themes.getPackageName()) + FishpoolWallpaperService.class.getName());

				themes.sendBroadcast(i);
			}
		}
	}
}
