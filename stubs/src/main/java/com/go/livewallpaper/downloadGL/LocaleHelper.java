/*
 * Stand-in for LocaleHelper of the launcher library com.go.livewallpaper.downloadGL, which no
 * registry serves: tells whether the device speaks Chinese.
 */
package com.go.livewallpaper.downloadGL;

import android.content.Context;

public final class LocaleHelper {
	public static boolean isChinese(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
	}
}
