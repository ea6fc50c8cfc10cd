package com.jalsarix.livewallpaper.fishpool;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Starts the wallpaper as the system does, and reads the engine's state. */
final class PoolTestSupport {
	/** The surface that a test engine draws on; the system's surface is not attached here. */
	static final Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);

	static FishpoolWallpaperService service() {
		return Robolectric.buildService(FishpoolWallpaperService.class).create().get();
	}

	static FishpoolWallpaperEngine engine() {
		// Made through onCreateEngine, so the engine belongs to the created service.
		FishpoolWallpaperEngine engine = (FishpoolWallpaperEngine) service().onCreateEngine();
		engine.onCreate(holder());
		return engine;
	}

	/** An engine made by the service whose surface is the bitmap frame. */
	static FishpoolWallpaperEngine drawingEngine() {
		FishpoolWallpaperService service = service();
		service.onCreateEngine();
		// The override makes every canvas lock in the engine draw into the frame bitmap.
		FishpoolWallpaperEngine engine = new FishpoolWallpaperEngine(service) {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return holder();
			}
		};
		engine.onCreate(holder());
		return engine;
	}

	static FishpoolWallpaperEngine visible(FishpoolWallpaperEngine engine) {
		engine.onVisibilityChanged(true);
		return engine;
	}

	static void prefs(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			// Numbers and Uris are stored as strings, as a ListPreference saves its value, so the
			// engine reads both the same way.
			editor.putString(key, String.valueOf(value));
		}
		// commit returns only once the value is written, so nothing is still pending when the test
		// goes on.
		editor.commit();
	}

	/**
	 * Runs posted frames one at a time. The clock moves 100 ms a frame: without a surface the
	 * host's canvas lock sleeps until 100 ms have passed since its last try.
	 */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			// One task per frame, so the frame that a frame reposts runs only at the next count.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	static boolean framePosted(FishpoolWallpaperEngine engine) {
		// The private field is read by name; renaming it in the engine breaks this.
		Runnable task = ReflectionHelpers.getField(engine, "frameRunnable");
		// Only a frame that is posted and not yet run counts.
		return engine.service.handler.hasCallbacks(task);
	}

	@SuppressWarnings("unchecked")
	static List<Fish> fishes(FishpoolWallpaperEngine engine) {
		return (List<Fish>) ReflectionHelpers.getField(engine, "fishes");
	}

	@SuppressWarnings("unchecked")
	static List<Vec2> foods(FishpoolWallpaperEngine engine) {
		return (List<Vec2>) ReflectionHelpers.getField(engine, "foods");
	}

	static SurfaceHolder holder() {
		return new SurfaceHolder() {
			public void addCallback(Callback callback) {}
			public void removeCallback(Callback callback) {}
			public boolean isCreating() { return false; }
			public void setType(int type) {}
			public void setFixedSize(int width, int height) {}
			public void setSizeFromLayout() {}
			public void setFormat(int format) {}
			public void setKeepScreenOn(boolean screenOn) {}
			// Each lock gives a new canvas on the shared frame bitmap.
			public Canvas lockCanvas() { return new Canvas(frame); }
			public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
			public void unlockCanvasAndPost(Canvas canvas) {}
			// Same size as frame; keep the two in step.
			public Rect getSurfaceFrame() { return new Rect(0, 0, 320, 470); }
			public Surface getSurface() { return null; }
		};
	}
}
