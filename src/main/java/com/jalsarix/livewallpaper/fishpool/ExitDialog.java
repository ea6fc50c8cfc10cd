package com.jalsarix.livewallpaper.fishpool;

import android.app.AlertDialog;
import android.view.KeyEvent;

class ExitDialog extends AlertDialog {
	MyThemes themes;

	/**
	 * Any key press finishes the owning activity after the dialog's default handling.
	 */
	public boolean onKeyDown(int k, KeyEvent keyevent) {
		boolean flag = super.onKeyDown(k, keyevent);
		themes.finish();
		return flag;
	}

	protected ExitDialog(MyThemes themes) {
		super(themes);
		this.themes = themes;
	}
}
