/*
 * Keeps PicselectActivity's indicator spots and selectedIndex in step with the gallery's
 * selection.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.view.View;
import android.widget.AdapterView;

class PickItemSelectedListener implements AdapterView.OnItemSelectedListener {
	final PicselectActivity activity;

	PickItemSelectedListener(PicselectActivity activity) {
		this.activity = activity;
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// All spots are cleared before the new position is highlighted, so only one stays lit.
		activity.resetSpots();
		activity.highlightSpot(position);
		activity.selectedIndex = position;
	}

	public void onNothingSelected(AdapterView<?> parent) {
		// With nothing selected, the confirm handler falls back to index 0.
		activity.selectedIndex = 0;
	}
}
