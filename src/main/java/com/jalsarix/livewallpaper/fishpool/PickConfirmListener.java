/*
 * Handles the confirm button by returning the chosen background as the string form of
 * backgrounds[selectedIndex] under "return_IMG" with RESULT_OK, then finishing the picker.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class PickConfirmListener implements View.OnClickListener {
	final PicselectActivity activity;

	PickConfirmListener(PicselectActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		System.out.println(activity.previewGallery.getSelectedItemPosition());
		Intent intent = new Intent();
		// selectedIndex is whatever the item-selected listener last stored.
		intent.putExtra(
				"return_IMG",
				String.valueOf(PicselectActivity.backgrounds[activity.selectedIndex]));
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}
