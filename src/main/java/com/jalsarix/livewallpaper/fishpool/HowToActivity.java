package com.jalsarix.livewallpaper.fishpool;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells how to set the live wallpaper; MyThemes opens it when the launcher is installed.
 */
public class HowToActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The text view is the whole layout; ThemesTest reads it as the content view's first
		// child.
		TextView text = new TextView(this);
		text.setText(R.string.how_to);
		setContentView(text);
	}
}
