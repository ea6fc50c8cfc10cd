package com.jalsarix.livewallpaper.fishpool;

import android.app.AlertDialog;
import android.view.KeyEvent;

class ExitDialog extends AlertDialog {
	MyThemes themes;

	/**
	 * Any key press finishes the owning activity after the dialog's default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		themes.finish();
		return handled;
	}

	protected ExitDialog(MyThemes themes) {
		super(themes);
		this.themes = themes;
	}
}
