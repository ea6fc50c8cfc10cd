/*
 * Creates the wallpaper engines and holds the state they share. That state covers the fish image
 * tables, the leaf bitmaps the engine loads, fixed leaf positions, the screen size with its
 * margin, and the Handler that drives frames.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.graphics.Bitmap;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

public class FishpoolWallpaperService extends WallpaperService {

	/**
	 * Each row is one colour with four drawable ids. createRandomFish picks a row index below the
	 * row count, and fishShadowImages must keep the same row order.
	 */
	static final int[][] fishImages = new int[][] {
	        { R.drawable.yellow1, R.drawable.yellow2, R.drawable.yellow3, R.drawable.yellow4 },
	        { R.drawable.brown1, R.drawable.brown2, R.drawable.brown3, R.drawable.brown4 },
	        { R.drawable.white1, R.drawable.white2, R.drawable.white3, R.drawable.white4 }
    };
	
	static final int[][] fishShadowImages = new int[][] {
		{ R.drawable.yellow11, R.drawable.yellow22, R.drawable.yellow33, R.drawable.yellow44 },
        { R.drawable.brown11, R.drawable.brown22, R.drawable.brown33, R.drawable.brown44 },
        { R.drawable.white11, R.drawable.white22, R.drawable.white33, R.drawable.white44 }
	};
	static final Bitmap[] leaves = new Bitmap[3];
	static final Bitmap[] leafShadows = new Bitmap[3];
	/**
	 * Flattened x,y pairs, one pair per leaf, in pool coordinates.
	 */
	static final int[] leafCoords = { 110, 150, 380, 330, 240, 660 };
	
	/**
	 * These values hold until onCreateEngine overwrites them with the display size plus 80.
	 */
	public static int screenWidth = 480;
	public static int screenHeight = 800;
	
	final Handler handler = new Handler();
	
	@Override
	public Engine onCreateEngine() {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		// The 80 px margin is 40 px on each side, matching the engine's -40 canvas offset.
		screenWidth = dm.widthPixels+80;
		screenHeight = dm.heightPixels+80;
		return new FishpoolWallpaperEngine(this);
	}

}
