/*
 * Checks the running wallpaper: the frame loop, drawing, fish count, neighbour links and the
 * pool's bounds. It also checks that the system's wallpaper picker can find the service. Frames
 * run one at a time through PoolTestSupport.frames. drawingEngine renders into a 320 by 470 bitmap
 * so that pixels can be read.
 */
package com.jalsarix.livewallpaper.fishpool;

import static com.jalsarix.livewallpaper.fishpool.PoolTestSupport.*;
import static org.junit.Assert.*;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	/**
	 * BG1 is bg1's pixel. LEAF1 is the pixel expected at leaf 1's centre.
	 */
	static final int BG1 = Color.rgb(70, 130, 180);
	static final int LEAF1 = Color.rgb(50, 205, 50);

	@Test
	public void visibleWallpaperSwimsItsFishFrameAfterFrame() {
		prefs("fish_count", 3);
		FishpoolWallpaperEngine engine = visible(engine());
		List<Fish> fishes = fishes(engine);
		assertEquals(3, fishes.size());
		Vec2[] start = new Vec2[3];
		for (int i = 0; i < 3; i++) {
			start[i] = new Vec2(fishes.get(i).getLocation());
		}
		// Showing the engine posts a frame, and each frame posts the next one.
		assertTrue(framePosted(engine));
		frames(20);
		assertTrue(framePosted(engine));
		double swum = 0;
		for (int i = 0; i < 3; i++) {
			swum += fishes.get(i).getLocation().subtract(start[i]).length();
		}
		// The three fish together must travel more than 60 px in 20 frames.
		assertTrue(swum > 60);
	}

	@Test
	public void pickerFindsTheWallpaperAndItsSettings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one wallpaper service is declared. Its meta-data names this service and its
		// settings screen.
		assertEquals(1, found.size());
		WallpaperInfo info = new WallpaperInfo(app, found.get(0));
		assertEquals(FishpoolWallpaperService.class.getName(), info.getServiceName());
		assertEquals(FishpoolSetting.class.getName(), info.getSettingsActivity());
	}

	@Test
	public void frameShowsBackgroundFishAndLeavesAsSet() {
		prefs("fish_count", 1);
		FishpoolWallpaperEngine engine = visible(drawingEngine());
		// Leaf 1 is centred at (110, 150) in pool coordinates, 40 px off the screen's.
		assertEquals(LEAF1, frame.getPixel(70, 110));

		prefs("leaf", false);
		// Showing the engine again rereads "leaf".
		engine.onVisibilityChanged(true);
		Fish fish = fishes(engine).get(0);
		// Pool point (240, 300) is screen point (200, 260). The fish drawn there covers the
		// background, while the corner at (10, 440) still shows it.
		fish.x = 240;
		fish.y = 300;
		engine.draw();
		assertNotEquals(LEAF1, frame.getPixel(70, 110));
		assertEquals(BG1, frame.getPixel(10, 440));
		assertNotEquals(BG1, frame.getPixel(200, 260));
	}

	@Test
	public void fishCountComesFromTheSettingAtEachShowing() {
		FishpoolWallpaperEngine engine = visible(engine());
		// With no setting saved, the pool holds four fish.
		assertEquals(4, fishes(engine).size());
		prefs("fish_count", 7);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		assertEquals(7, fishes(engine).size());
	}

	@Test
	public void fishWithin90PxAreNeighboursBothWays() {
		prefs("fish_count", 3);
		FishpoolWallpaperEngine engine = visible(engine());
		List<Fish> fishes = fishes(engine);
		// Fish 90 px apart are linked in both directions, and fish 91 px apart are not.
		place(fishes.get(0), 100, 100);
		place(fishes.get(1), 190, 100);
		place(fishes.get(2), 281, 100);
		engine.updateFishInteractions();
		assertEquals(List.of(fishes.get(1)), neighbours(fishes.get(0)));
		assertEquals(List.of(fishes.get(0)), neighbours(fishes.get(1)));
		assertEquals(List.of(), neighbours(fishes.get(2)));

		// Moving fish 1 away clears fish 0's list at the next update.
		place(fishes.get(1), 300, 300);
		engine.updateFishInteractions();
		assertEquals(List.of(), neighbours(fishes.get(0)));
	}

	@Test
	public void fishStayInsideThePool() {
		prefs("fish_count", 10);
		FishpoolWallpaperEngine engine = visible(engine());
		for (int i = 0; i < 400; i++) {
			frames(1);
			for (Fish fish : fishes(engine)) {
				Vec2 at = fish.getLocation();
				// Each fish stays at least 2 px inside the screen's edges over 400 frames.
				assertTrue(at.getX() >= 2 && at.getX() <= FishpoolWallpaperService.screenWidth - 2);
				assertTrue(at.getY() >= 2 && at.getY() <= FishpoolWallpaperService.screenHeight - 2);
			}
		}
	}

	@Test
	public void frameLoopStopsWhenHiddenOrSurfaceGoes() {
		FishpoolWallpaperEngine engine = visible(engine());
		// Hiding removes the posted frame, and running a frame posts no new one.
		engine.onVisibilityChanged(false);
		assertFalse(framePosted(engine));
		frames(1);
		assertFalse(framePosted(engine));

		engine.onVisibilityChanged(true);
		assertTrue(framePosted(engine));
		// After the surface goes, the next frame posts no successor.
		engine.onSurfaceDestroyed(holder());
		frames(1);
		assertFalse(framePosted(engine));
	}

	private static void place(Fish fish, int x, int y) {
		fish.x = x;
		fish.y = y;
	}

	private static List<?> neighbours(Fish fish) {
		List<?> list = ReflectionHelpers.getField(fish, "neighbors");
		// A fish that has never had neighbours holds null, which is read as an empty list.
		return list == null ? List.of() : list;
	}
}
