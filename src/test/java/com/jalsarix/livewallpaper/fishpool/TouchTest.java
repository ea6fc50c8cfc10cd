/*
 * Checks how the engine turns touches into behaviour: taps draw fish, double taps drop food, and
 * long presses hold a target. Touches arrive through onTouchEvent, and the tests read the private
 * fish and food state by reflection. A touch at screen point (150, 200) maps to pool point (190,
 * 240), 40 px further on both axes.
 */
package com.jalsarix.livewallpaper.fishpool;

import static com.jalsarix.livewallpaper.fishpool.PoolTestSupport.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
	@Test
	public void tapDrawsTheFishWithin270PxForFortyFrames() {
		prefs("fish_count", 8);
		// The tap at (150, 200) lands here in pool coordinates.
		Vec2 tapped = new Vec2(190, 240);
		double mean = 0;
		// The fish wander at random, so five pools are averaged.
		for (int round = 0; round < 5; round++) {
			FishpoolWallpaperEngine engine = visible(engine());
			List<Fish> fishes = fishes(engine);
			Fish far = fishes.get(0);
			// This fish is 280 px from the tap, just past the 270 px reach.
			moveTo(far, 190, 520);
			for (int i = 1; i < 8; i++) {
				// The other seven fish sit on a 150 px circle around the tap, at angles 2πi/7.
				double angle = 2 * Math.PI * i / 7;
				moveTo(fishes.get(i), 190 + 150 * Math.cos(angle), 240 + 150 * Math.sin(angle));
			}
			tap(engine, 150, 200);
			for (Fish each : fishes) {
				// Every fish turns at the tap itself, even the one out of reach.
				assertEquals(TURNING, state(each));
			}
			frames(1);
			assertEquals(TURNING, state(fishes.get(1)));
			// After one frame, the fish out of reach has stopped turning.
			assertNotEquals(TURNING, state(far));
			frames(39);
			// The pull lasts 40 frames, and touchPoint is cleared on the 41st.
			assertNotNull(ReflectionHelpers.getField(engine, "touchPoint"));
			for (Fish each : fishes.subList(1, 8)) {
				// Dividing by 35 (five rounds of seven fish) makes the sum a mean distance.
				mean += each.getLocation().subtract(tapped).length() / 35;
			}
			frames(1);
			assertNull(ReflectionHelpers.getField(engine, "touchPoint"));
			engine.onVisibilityChanged(false);
		}
		// Fish that start 150 px from the tap end about 110 px from it; pushed away, about 230.
		assertTrue(mean < 170);
	}

	@Test
	public void doubleTapDropsFoodThatANearFishTakesAndEats() {
		prefs("fish_count", 1);
		FishpoolWallpaperEngine engine = visible(engine());
		Fish fish = fishes(engine).get(0);
		moveTo(fish, 250, 240);
		// The two taps 200 ms apart count as a double tap and drop food at the tap's pool point.
		tap(engine, 150, 200);
		later(200);
		tap(engine, 150, 200);
		List<Vec2> foods = foods(engine);
		assertEquals(1, foods.size());
		Vec2 food = foods.get(0);
		assertEquals(190, food.getX(), 0);
		assertEquals(240, food.getY(), 0);
		frames(1);
		// The fish, 60 px away, takes the food on the next frame and is no longer free.
		assertFalse(fish.isFree());
		// Once the first tap's 40 frames are over, put the fish's head a stroke short of the food.
		frames(40);
		Vec2 back = new Vec2(fish.getVelocity());
		back.normalize();
		// The offset is half the body width plus one frame's travel, against the direction of
		// swimming.
		back.scale(-fish.bodyBitmaps[0].getWidth() / 2 - fish.getVelocity().length());
		Vec2 start = food.add(back);
		moveTo(fish, start.getX(), start.getY());
		frames(1);
		// Reaching the food removes it and frees the fish.
		assertTrue(foods.isEmpty());
		assertTrue(fish.isFree());
	}

	@Test
	public void onlyTapsLessThan500MsApartDropFood() {
		FishpoolWallpaperEngine engine = visible(engine());
		tap(engine, 100, 100);
		// Taps 500 ms apart do not count as a double tap. The next tap, 200 ms later, does.
		later(500);
		tap(engine, 100, 100);
		assertEquals(0, foods(engine).size());
		later(200);
		tap(engine, 100, 100);
		assertEquals(1, foods(engine).size());
	}

	@Test
	public void poolKeepsTenPiecesOfFoodDroppingTheOldest() {
		FishpoolWallpaperEngine engine = visible(engine());
		for (int i = 0; i < 11; i++) {
			// The eleventh piece pushes out the first, so x runs from 1 to 10, oldest first.
			engine.addFood(i, i);
		}
		List<Vec2> foods = foods(engine);
		assertEquals(10, foods.size());
		assertEquals(1, foods.get(0).getX(), 0);
		assertEquals(10, foods.get(9).getX(), 0);
	}

	@Test
	public void onlyAFreeFishWithinReachTakesFood() {
		prefs("fish_count", 3);
		FishpoolWallpaperEngine engine = visible(engine());
		List<Fish> fishes = fishes(engine);
		// The fish 139 px from the food takes it, and the one 141 px away stays free.
		moveTo(fishes.get(0), 200, 339);
		moveTo(fishes.get(1), 200, 341);
		moveTo(fishes.get(2), 200, 300);
		// A fish with a secondary target is not free, so its targetPoint stays null.
		fishes.get(2).setSecondaryTarget(new Vec2(200, 300));
		engine.addFood(200, 200);
		engine.updateFish();
		assertFalse(fishes.get(0).isFree());
		assertTrue(fishes.get(1).isFree());
		assertNull(ReflectionHelpers.getField(fishes.get(2), "targetPoint"));
	}

	@Test
	public void longPressDrawsTheFishUntilTheFingerLifts() {
		prefs("fish_count", 2);
		FishpoolWallpaperEngine engine = visible(engine());
		long t = SystemClock.uptimeMillis();
		// A press with no release holds every fish's secondary target at the pool point.
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
		frames(8);
		for (Fish fish : fishes(engine)) {
			Vec2 pressed = ReflectionHelpers.getField(fish, "secondaryTarget");
			assertEquals(190, pressed.getX(), 0);
			assertEquals(240, pressed.getY(), 0);
		}
		t = SystemClock.uptimeMillis();
		// Lifting the finger frees every fish.
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 200, 0));
		for (Fish fish : fishes(engine)) {
			assertTrue(fish.isFree());
		}
	}

	/**
	 * The value Fish keeps in its state byte while turning.
	 */
	static final byte TURNING = 1;

	private static byte state(Fish fish) {
		return ReflectionHelpers.getField(fish, "state");
	}

	private static void moveTo(Fish fish, double x, double y) {
		fish.getLocation().setX(x);
		fish.getLocation().setY(y);
	}

	/**
	 * A down and an up at the same instant make a tap.
	 */
	private static void tap(FishpoolWallpaperEngine engine, float x, float y) {
		long t = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Taps are spaced in real time. An interrupt fails the test.
	 */
	private static void later(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
