/*
 * Background picker for the wallpaper. A Gallery shows the three built-in backgrounds alongside
 * three spot indicators, with OK and "more" buttons handled by separate listener classes. A result
 * with request code 1 is handed back to the caller as "return_IMG", which FishpoolSetting stores
 * under "bg".
 */
package com.jalsarix.livewallpaper.fishpool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

public class PicselectActivity extends Activity {

	
	/**
	 * These are the same three drawable ids, in the same order, as the gallery items built in
	 * onCreate.
	 */
	static final int[] backgrounds = new int[] {
		R.drawable.bg1, R.drawable.bg2, R.drawable.bg3
	};
	
	ImageView spotOne = null;
	ImageView spotTwo = null;
	ImageView spotThree = null;
	Gallery previewGallery = null;
	Button okButton = null;
	Button moreButton = null;
	
	int selectedIndex = 0;
	
	LayoutInflater inflater = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Set the screen content from a layout resource.
		setContentView(R.layout.picselect);

		// Get handles to the spot images, the gallery and the buttons.
		spotOne = findViewById(R.id.spot_one);
		spotTwo = findViewById(R.id.spot_two);
		spotThree = findViewById(R.id.spot_three);
		previewGallery = findViewById(R.id.preview_gallery);
		okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(new PickConfirmListener(this));
		moreButton = findViewById(R.id.more);
		moreButton.setOnClickListener(new MoreClickListener(this));
		
		// Gallery items are drawable ids. Their positions 0..2 line up with the three spots that
		// highlightSpot handles.
		PreviewAdapter adapter = new PreviewAdapter(this);
		ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(R.drawable.bg1);
		items.add(R.drawable.bg2);
		items.add(R.drawable.bg3);
		adapter.setItems(items);
		
		previewGallery.setAdapter(adapter);
		previewGallery.setOnItemSelectedListener(new PickItemSelectedListener(this));

	}
	
	/**
	 * Turns all three spots off. highlightSpot only turns one spot on and never clears the others,
	 * so callers reset first.
	 */
	public void resetSpots()
	{
		spotOne.setImageDrawable(getResources().getDrawable(R.drawable.off));
		spotTwo.setImageDrawable(getResources().getDrawable(R.drawable.off));
		spotThree.setImageDrawable(getResources().getDrawable(R.drawable.off));
	}
	public void highlightSpot(int position)
	{
		// Positions outside 0..2 change nothing.
		if(position==0)
		{
			spotOne.setImageDrawable(getResources().getDrawable(R.drawable.on));
		}		
		else if(position==1)
		{
			spotTwo.setImageDrawable(getResources().getDrawable(R.drawable.on));
		}		
		else if(position==2)
		{
			spotThree.setImageDrawable(getResources().getDrawable(R.drawable.on));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result with request code 1 closes the picker. Cancelled results leave
		// it open.
		if(requestCode==1)
		{
			if(resultCode==RESULT_OK)
			{
				Uri uri=data.getData();
				Intent intent=new Intent();
				// The URI travels as a string. The engine later fails to parse it as an int and
				// opens it through the ContentResolver instead.
				intent.putExtra("return_IMG", uri.toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	
}
