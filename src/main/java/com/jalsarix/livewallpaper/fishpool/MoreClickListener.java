package com.jalsarix.livewallpaper.fishpool;

import android.content.Intent;
import android.view.View;

final class MoreClickListener implements View.OnClickListener {
	final PicselectActivity activity;

	MoreClickListener(PicselectActivity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the device's image picker; request code 1 is answered in
	 * PicselectActivity.onActivityResult.
	 */
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any image type is accepted; the picked content Uri comes back as the result's data.
		intent.setType("image/*");
		activity.startActivityForResult(intent, 1);
	}
}
