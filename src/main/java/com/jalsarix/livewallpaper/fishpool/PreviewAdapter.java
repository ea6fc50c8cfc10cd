package com.jalsarix.livewallpaper.fishpool;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The background gallery's adapter: one image view for each background resource.
 */
class PreviewAdapter extends BaseAdapter {
	final PicselectActivity activity;

	private ArrayList<Integer> items = new ArrayList<Integer>();

	PreviewAdapter(PicselectActivity activity) {
		this.activity = activity;
	}

	/**
	 * The list is kept, not copied, so later changes to it show only after another
	 * notifyDataSetChanged.
	 */
	public void setItems(ArrayList<Integer> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; anything else gets a new one.
		ImageView image = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(activity);
		image.setImageResource(items.get(position));
		// The backgrounds fill the screen, so each preview takes three fifths of its width.
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// On a screen 480 px wide, each preview is 288 px wide and fills the gallery's height.
		image.setLayoutParams(new Gallery.LayoutParams(activity.getResources()
				.getDisplayMetrics().widthPixels * 3 / 5, ViewGroup.LayoutParams.MATCH_PARENT));
		return image;
	}
}
