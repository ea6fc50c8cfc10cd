/*
 * Animates the fish pool on a wallpaper surface. Each time the wallpaper becomes visible,
 * onVisibilityChanged reads the fish count and leaf flag, loadResources rebuilds the fish and,
 * when the "bg" value changed, the background, and draw renders one frame. While visible, draw
 * then reposts frameRunnable on the service handler about every 30 ms. Touches go through a
 * GestureDetector. Single taps give the fish a short-lived steering point, two taps within 500 ms
 * drop food, and a long press sets a secondary target that ACTION_UP clears. Fish and food use
 * pool coordinates, which are screen coordinates plus 40 px on each axis.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.go.livewallpaper.downloadGL.LauncherDetector;
import com.go.livewallpaper.downloadGL.WallpaperHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

class FishpoolWallpaperEngine extends WallpaperService.Engine implements
		GestureDetector.OnGestureListener {

	/**
	 * The owning service supplies resources, preferences and the one Handler that schedules frames
	 * for this engine.
	 */
	final FishpoolWallpaperService service;

	/**
	 * Both defaults are overwritten from preferences every time the wallpaper becomes visible.
	 */
	private int fishCount = 4;
	private boolean leafEnabled = true;
	/**
	 * draw translates the canvas by these offsets, so pool point (40,40) lands on screen pixel
	 * (0,0). The touch handlers add 40 to match.
	 */
	private int offsetX = -40;
	private int offsetY = -40;

	private GestureDetector gestureDetector;

	private Random random = new Random();
	/**
	 * addFood holds this list at 10 items or fewer by dropping the oldest one.
	 */
	private ArrayList<Vec2> foods = new ArrayList<Vec2>();

	private ArrayList<Fish> fishes;

	private Paint paint = new Paint();

	private Bitmap background;
	private Bitmap foodBitmap;
	private Bitmap foodBitmapLarge;

	private boolean visible;

	/**
	 * draw always removes this runnable before posting it again, so at most one frame is pending
	 * on the handler.
	 */
	private final Runnable frameRunnable = new PoolRefreshTask(this);

	// Touch variables
	private int touchFrames;
	/**
	 * Set by a single tap and cleared by updateFish after 40 frames. A null value means no
	 * steering.
	 */
	private Vec2 touchPoint;
	/**
	 * A value of 0 in either tap time means no tap is recorded in that slot.
	 */
	private long firstTapTime;
	private long secondTapTime;
	private long tapInterval;

	FishpoolWallpaperEngine(FishpoolWallpaperService service) {
		// Engine is an inner class of WallpaperService, so it must be built against its service
		// instance.
		service.super();
		this.service = service;
	}

	/**
	 * Per-frame fish step. It applies any tap steering, lets idle fish claim food, moves each fish
	 * inside the margin-inclusive screen size, and then rounds the fish positions to ints.
	 */
	final void updateFish() {
		if (this.touchPoint != null) {
			this.touchFrames++;
			// At roughly 30 ms per frame, 40 frames make a steering window of about 1.2 s.
			if (this.touchFrames > 40) {
				this.touchFrames = 0;
				this.touchPoint = null;
			}

			for (int i = 0; i < this.fishes.size(); i++) {
				Fish fish = this.fishes.get(i);
				fish.steerTowards(this.touchPoint);
			}
		}

		for (int i = 0; i < this.fishes.size(); i++) {
			Fish fish = this.fishes.get(i);
			// Only free fish look for food. The list is scanned oldest first, and the first piece
			// within reach becomes the target.
			if (fish.isFree()) {
				int fs = this.foods.size();
				for (int j = 0; j < fs; j++) {
					Vec2 food = this.foods.get(j);
					if (fish.isWithinReach(food)) {
						System.out.println("get Food");
						fish.setTarget(food);
						break;
					}
				}
			}
			fish.update(FishpoolWallpaperService.screenWidth,FishpoolWallpaperService.screenHeight);
			// Drawing and neighbour checks read the fish's x and y in whole pixels.
			fish.x = (int) fish.getLocation().getX();
			fish.y = (int) fish.getLocation().getY();
		}

	}

	/**
	 * Rebuilds the neighbour lists from scratch. Each unordered pair is checked once and linked
	 * both ways when their integer positions are within 90 px. For example, fish at (0,0) and
	 * (54,72) are exactly 90 apart and become neighbours.
	 */
	final void updateFishInteractions() {
		for (int i = 0; i < this.fishes.size(); i++) {
			Fish fish1 = this.fishes.get(i);
			fish1.clearNeighbors();
		}
		for (int i = 0; i < this.fishes.size(); i++) {
			Fish fish1 = this.fishes.get(i);
			for (int j = i + 1; j < this.fishes.size(); j++) {
				Fish fish2 = this.fishes.get(j);
				double dist = AngleMath.distance(fish1.x,
						fish1.y, fish2.x,
						fish2.y);
				if (dist <= 90) {
					fish1.addNeighbor(fish2);
					fish2.addNeighbor(fish1);
				}
			}
		}
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);

		this.setTouchEventsEnabled(true);

		this.gestureDetector = new GestureDetector(this);
	}

	private void loadResources() {
		this.paint.setAntiAlias(true);

		// The fish are recreated on every load, so positions and targets reset each time the
		// wallpaper becomes visible.
		this.fishes = new ArrayList<Fish>(this.fishCount);
		for (int i = 0; i < this.fishCount; i++) {
			Fish f = createRandomFish(i);
			this.fishes.add(f);
		}

		updateFishInteractions();

		// Leaf
		if (this.leafEnabled) {
			loadLeafBitmaps();
		}

		// Background
		SharedPreferences preferences = this.service.getSharedPreferences(
				"com.jalsarix.livewallpaper.fishpool_preferences",
				Context.MODE_PRIVATE);
		// lastBackground starts null, so the first load always decodes. After that, decoding
		// happens only when the stored string changes.
		String nextBackground = preferences.getString("bg", "");

		if (!nextBackground.equals(lastBackground)) {
			lastBackground = nextBackground;
			// A background that can't be read must not leave the previous one showing.
			this.background = null;

			if (nextBackground != null && !nextBackground.equals("")) {
			
				try {
					// A URI string makes parseInt throw NumberFormatException, which sends it to
					// the catch branch. Any number other than the bg1 or bg2 id falls through to
					// bg3.
					int which=Integer.parseInt(nextBackground);
					if(which==R.drawable.bg1)
					{
						this.background = BitmapFactory.decodeResource(
								this.service.getResources(), R.drawable.bg1);
					}
					else if(which==R.drawable.bg2)
					{
						this.background = BitmapFactory.decodeResource(
								this.service.getResources(), R.drawable.bg2);
					}
					else
					{
						this.background = BitmapFactory.decodeResource(
								this.service.getResources(), R.drawable.bg3);
					}
				}
				catch(Exception ex)
				{
					// Not a resource id, so treat it as an image URI
					ex.printStackTrace();
					ContentResolver resolver = this.service.getContentResolver();
				
					Uri uri = Uri.parse(nextBackground);
					// try-with-resources closes the stream. If decodeStream cannot read the data
					// it yields null, and the bg1 fallback below then applies.
					try (InputStream in = resolver.openInputStream(uri)) {
                        this.background = BitmapFactory.decodeStream(in);
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                    }
				}
			} else {
				this.background = BitmapFactory.decodeResource(
						this.service.getResources(), R.drawable.bg1);
			}

			// Cant load the image, then load the original
			if (this.background == null) {
				this.background = BitmapFactory.decodeResource(
						this.service.getResources(), R.drawable.bg1);
			}

			if (this.background != null) {
				// Not equal to width & height, then scale it to full screen.
				if (background.getWidth() != FishpoolWallpaperService.screenWidth
						|| background.getHeight() != FishpoolWallpaperService.screenHeight) {
					// Ratio 1 stretches width and height independently to the margin-inclusive
					// screen size, without keeping the aspect ratio.
					this.background = scaleBitmap(background, 1);
				}
			}

		}

		this.foodBitmap = BitmapFactory.decodeResource(this.service
				.getResources(), R.drawable.food1);
		this.foodBitmapLarge = BitmapFactory.decodeResource(this.service
				.getResources(), R.drawable.food11);
	}

	/**
	 * For positive factors, ratio 0 scales uniformly by the larger factor so the result covers the
	 * screen. Any other ratio stretches each axis separately. Example: a 480x800 image with a
	 * target of 560x880 gives 1.167 and 1.1, and ratio 0 then yields about 560x933.
	 */
	public Bitmap scaleBitmap(Bitmap origin, int ratio) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();

		int newWidth = FishpoolWallpaperService.screenWidth;
		int newHeight = FishpoolWallpaperService.screenHeight;
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		if (ratio == 0) {
			float scale = scaleWidth;
			if (scale < 0) {
				if (!(scale < scaleHeight)) {
					scale = scaleHeight;
				}
			} else if (!(scale > scaleHeight)) {
				scale = scaleHeight;
			}
			matrix.postScale(scale, scale);
		} else {
			matrix.postScale(scaleWidth, scaleHeight);
		}
		return Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
	}

	/**
	 * Each index here pairs with the coordinate pair leafCoords[2i], leafCoords[2i+1] that draw
	 * uses.
	 */
	private void loadLeafBitmaps() {
		FishpoolWallpaperService.leaves[0] = BitmapFactory.decodeResource(this.service.getResources(), R.drawable.leaf1);
		FishpoolWallpaperService.leaves[1] = BitmapFactory.decodeResource(this.service.getResources(), R.drawable.leaf2);
		FishpoolWallpaperService.leaves[2] = BitmapFactory.decodeResource(this.service.getResources(), R.drawable.leaf3);
		
		FishpoolWallpaperService.leafShadows[0] = BitmapFactory.decodeResource(this.service.getResources(), R.drawable.leaf11);
		FishpoolWallpaperService.leafShadows[1] = BitmapFactory.decodeResource(this.service.getResources(), R.drawable.leaf22);
		FishpoolWallpaperService.leafShadows[2] = BitmapFactory.decodeResource(this.service.getResources(), R.drawable.leaf33);
	}

	private Fish createRandomFish(int fishIndex) {
		// Random type value; createFish does not use it
		byte newType = (byte) this.random.nextInt();

		// Randomly choose a color
		byte newColor = (byte) this.random.nextInt(FishpoolWallpaperService.fishImages.length);

		// With screenWidth 560, nextInt(550)+5 gives 5..554, and subtracting offsetX (-40) shifts
		// that to 45..594. All fish start at speed 3 with a random heading of 0..359 degrees.
		return createFish(newType, newColor, -this.offsetX
				+ this.random.nextInt(FishpoolWallpaperService.screenWidth - 10) + 5, -this.offsetY
				+ this.random.nextInt(FishpoolWallpaperService.screenHeight - 10) + 5, this.random
				.nextInt(360), 3);
	}

	private Fish createFish(byte type, byte color, int x, int y, int angle,
			int speed) {
		Vec2 loc = new Vec2(x, y);
		// The heading is in degrees. For example, 90 degrees at speed 3 gives a velocity of about
		// (0, 3).
		Vec2 vel = new Vec2(speed * (float) Math.cos(Math.toRadians(angle)),
				speed * (float) Math.sin(Math.toRadians(angle)));

		// The colour index picks matching rows from fishImages and fishShadowImages, so both
		// tables must stay aligned row for row.
		return new Fish(this.service, this, x, y, angle,
				FishpoolWallpaperService.fishImages[color],
				FishpoolWallpaperService.fishShadowImages[color], vel, loc, 0);
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		// Lifting the finger ends any long-press attraction before the gesture detector sees the
		// event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			releaseFish();
		}

		this.gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.service.handler.removeCallbacks(this.frameRunnable);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		this.visible = visible;
		// Preferences are re-read and all resources reloaded on each show, so settings changes
		// take effect when the wallpaper next appears.
		if (visible) {
			SharedPreferences preferences = service.getSharedPreferences(
					"com.jalsarix.livewallpaper.fishpool_preferences",
					Context.MODE_PRIVATE);
			String countStr = preferences.getString("fish_count", "4");
			this.fishCount = Integer.parseInt(countStr);
			this.leafEnabled = preferences.getBoolean("leaf", true);
			loadResources();
			draw();
			// initialized is set after the first visible call, so only the first visible call of
			// this engine sends one of the two hide-icon broadcasts. Which one it sends depends on
			// what LauncherDetector reports.
			if (!initialized) {
				if (!LauncherDetector.isLauncherInstalled(service)) {
					WallpaperHelper.registerThemeActivity(service.getApplicationContext(), service
							.getApplicationContext().getPackageName(),
							MyThemes.class.getName());

					Intent intent = new Intent();
					intent.setAction("com.jiubang.intent.action.HIDE_OTHERS_ICON");
					intent.putExtra("name", service.getPackageName()
							+ FishpoolWallpaperService.class.getName());
					intent.putExtra("isKillProcess", false);
					intent.putExtra("thisPkgName", service.getPackageName());
					service.sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction("com.go.livewallpaper.action.hide_theme_icon");
					intent.putExtra("isKillProcess", false);
					intent.putExtra("thisPkgName", service.getPackageName());
					service.sendBroadcast(intent);
				}
			}
			initialized = true;
		} else {
			// Hiding stops the frame loop. The next visible call restarts it through draw.
			this.service.handler.removeCallbacks(this.frameRunnable);
		}

	}

	@Override
	public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		super.onSurfaceChanged(surfaceHolder, format, width, height);

		// Redrawing here also reschedules the next frame when the engine is visible.
		draw();
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);

	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
		// draw sets this shared flag when it gets a canvas, and it is cleared here once the
		// surface is gone.
		WallpaperHelper.isDrawing = false;
		this.visible = false;
		this.service.handler.removeCallbacks(this.frameRunnable);
	}

	protected void draw() {
		SurfaceHolder holder = getSurfaceHolder();
		Canvas c = null;

		long start = System.currentTimeMillis();
		try {
			// lockCanvas can return null when the surface is not ready. Nothing is drawn then, but
			// the scheduling after the try still runs.
			c = holder.lockCanvas();
			if (c != null) {
				WallpaperHelper.isDrawing = true;

				// Draw the background.
				c.drawBitmap(this.background, 0, 0, this.paint);

				// All later drawing is in pool coordinates until the matching translate at the
				// end.
				c.translate(this.offsetX, this.offsetY);

				// Draw food.
				if (this.foods != null) {
					for (int i = 0; i < this.foods.size(); i++) {
						Vec2 food = this.foods.get(i);
						float foodX = (float) food.getX()
								- this.foodBitmap.getWidth() / 2;
						float foodY = (float) food.getY()
								- this.foodBitmap.getHeight() / 2;
						c.drawBitmap(this.foodBitmapLarge, foodX, foodY,
								this.paint);
					}
				}

				// Draw the fish shadows.
				for (int i = 0; i < this.fishes.size(); i++) {
					Fish f = this.fishes.get(i);
					// Each fish draws relative to its own position, and the translation is undone
					// afterwards so the next fish starts from the pool origin.
					c.translate(f.x, f.y);
					f.drawShadow(c);
					c.translate(-f.x, -f.y);
				}

				// A second pass over all fish, so the bodies are drawn on top of every shadow.
				for (int i = 0; i < this.fishes.size(); i++) {
					Fish f = this.fishes.get(i);
					c.translate(f.x, f.y);
					f.drawBody(c);
					c.translate(-f.x, -f.y);
				}

				// Draw leaves.
				if (this.leafEnabled) {
					for (int i = 0; i < FishpoolWallpaperService.leafShadows.length; i++) {
						// The leaf shadows are drawn 10 px down and right, underneath the
						// leaves.
						c.drawBitmap(FishpoolWallpaperService.leafShadows[i], FishpoolWallpaperService.leafCoords[2 * i]
								+ 10
								- FishpoolWallpaperService.leafShadows[i].getWidth() / 2,
								FishpoolWallpaperService.leafCoords[2 * i + 1]
										+ 10
										- FishpoolWallpaperService.leafShadows[i]
												.getHeight() / 2, this.paint);
					}

					// Leaves are centred on their coordinate pair. For example, leaf 0 at pool
					// (110,150) appears centred at screen (70,110).
					for (int i = 0; i < FishpoolWallpaperService.leaves.length; i++) {
						c.drawBitmap(FishpoolWallpaperService.leaves[i], FishpoolWallpaperService.leafCoords[2 * i]
								- FishpoolWallpaperService.leaves[i].getWidth() / 2,
								FishpoolWallpaperService.leafCoords[2 * i + 1]
										- FishpoolWallpaperService.leaves[i]
												.getHeight() / 2, this.paint);
					}
				}

				c.translate(-this.offsetX, -this.offsetY);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}

		final long end = System.currentTimeMillis();
		long diff = end - start;

		this.service.handler.removeCallbacks(this.frameRunnable);
		if (this.visible) {
			// Frame pacing targets 30 ms. A 12 ms draw schedules the next frame 18 ms later, and a
			// 45 ms draw schedules it immediately.
			diff = 30 - diff;
			if (diff < 0) {
				diff = 0;
			}
			this.service.handler.postDelayed(this.frameRunnable, diff);
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * Every fish keeps this secondary target until onTouchEvent sees ACTION_UP and calls
	 * releaseFish.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		// Touches are in screen coordinates; fish swim in pool coordinates, shifted by 40 px.
		this.attractFishTo(e.getX() + 40.0F, e.getY() + 40.0F);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Trace: a tap at t=1000 records firstTapTime and steers. A tap at t=1300 gives an interval of
	 * 300, drops food and clears both times. If that tap came at t=1800 instead, the interval of
	 * 800 moves 1800 into firstTapTime and steers again.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (this.firstTapTime == 0) {
			this.firstTapTime = System.currentTimeMillis();
			this.tapInterval = 0;
		} else if (this.secondTapTime == 0) {
			this.secondTapTime = System.currentTimeMillis();
			this.tapInterval = this.secondTapTime - this.firstTapTime;
		}

		// Two taps within 500 ms drop food, otherwise the fish react to the tap
		if (this.tapInterval > 0 && this.tapInterval < 500) {
			this.firstTapTime = 0;
			this.secondTapTime = 0;
			this.addFood(e.getX() + 40.0F, e.getY() + 40.0F);
		} else {
			if (this.tapInterval >= 500) {
				this.firstTapTime = this.secondTapTime;
				this.secondTapTime = 0;
			}

			this.touchPoint = new Vec2(e.getX() + 40.0F, e.getY() + 40.0F);
			for (int i = 0; i < this.fishes.size(); i++) {
				Fish fish = this.fishes.get(i);
				fish.startTurn();
			}
		}

		return true;
	}

	/**
	 * This removes the first element that List.remove(Object) matches against food. A null
	 * argument is ignored.
	 */
	public void removeFood(Vec2 food) {
		if (food != null) {
			this.foods.remove(food);
		}
	}

	public void addFood(float x, float y) {
		if (this.foods.size() >= 10) {
			this.foods.remove(0);
		}
		this.foods.add(new Vec2(x, y));
	}

	public void attractFishTo(float x, float y) {
		// Every fish shares this single Vec2 instance as its secondary target.
		Vec2 touchPoint = new Vec2(x, y);
		for (int i = 0; i < this.fishes.size(); i++) {
			Fish f = this.fishes.get(i);
			f.setSecondaryTarget(touchPoint);
		}
	}

	public void releaseFish() {
		for (int i = 0; i < this.fishes.size(); i++) {
			Fish f = this.fishes.get(i);
			f.setSecondaryTarget(null);
		}
	}

	String lastBackground;
	private boolean initialized;
}
