package com.jalsarix.livewallpaper.fishpool;

import android.view.View;
import android.widget.AdapterView;

class PickItemSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {
	final PicselectActivity activity;

	PickItemSelectedListener(PicselectActivity activity) {
		this.activity = activity;
	}

	/**
	 * Clears every spot before highlighting the new one, so only one stays lit.
	 */
	public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
		activity.resetSpots();
		activity.highlightSpot(i);
		activity.selectedIndex = i;
	}

	public void onNothingSelected(AdapterView adapterview) {
		// With nothing selected the index falls back to the first background.
		activity.selectedIndex = 0;
	}
}
