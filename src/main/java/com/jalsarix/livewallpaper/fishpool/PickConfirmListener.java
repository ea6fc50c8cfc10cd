package com.jalsarix.livewallpaper.fishpool;

import android.content.Intent;
import android.view.View;

final class PickConfirmListener implements android.view.View.OnClickListener {
	final PicselectActivity activity;

	PickConfirmListener(PicselectActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		System.out.println(activity.previewGallery.getSelectedItemPosition());
		Intent intent = new Intent();
		intent.putExtra(
				"return_IMG",
				String.valueOf(PicselectActivity.backgrounds[activity.selectedIndex]));
		// -1 is the value of Activity.RESULT_OK.
		activity.setResult(-1, intent);
		activity.finish();
	}
}
