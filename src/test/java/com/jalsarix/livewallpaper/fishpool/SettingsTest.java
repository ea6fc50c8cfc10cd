/*
 * Checks the settings screen, the background picker and the engine's background loading. Values
 * pass between them as strings in shared preferences. The "bg" key holds either a drawable id in
 * decimal or an image Uri, and the engine reads it when it is shown.
 */
package com.jalsarix.livewallpaper.fishpool;

import static com.jalsarix.livewallpaper.fishpool.PoolTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * BG1 and BG2 are the pixels expected at (1, 1) of backgrounds bg1 and bg2. SPOT_ON and
	 * SPOT_OFF are the pixels expected at (6, 6) of a lit and an unlit picker spot.
	 */
	static final int BG1 = Color.rgb(70, 130, 180);
	static final int BG2 = Color.rgb(46, 139, 87);
	static final int SPOT_ON = Color.rgb(255, 140, 0);
	static final int SPOT_OFF = Color.rgb(105, 105, 105);

	@Test
	public void settingsScreenSavesWhatTheEngineReads() {
		PreferenceScreen screen = settings().getPreferenceScreen();
		for (String key : new String[] { "fish_count", "leaf", "bg", "more", "matrix", "website", "about" }) {
			assertNotNull(key, screen.findPreference(key));
		}
		((ListPreference) screen.findPreference("fish_count")).setValue("6");
		((CheckBoxPreference) screen.findPreference("leaf")).setChecked(false);
		// The engine is made after the settings are saved, and it reads them when it is first
		// shown.
		FishpoolWallpaperEngine engine = visible(engine());
		assertEquals(6, fishes(engine).size());
		assertFalse((Boolean) ReflectionHelpers.getField(engine, "leafEnabled"));
	}

	@Test
	public void linkItemsShowTheirWordAndOpenTheirAddress() {
		FishpoolSetting settings = settings();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// Each row holds the preference key, its title string, and the start of the address its
		// click opens.
		Object[][] links = { { "more", R.string.more, "market://search?q=" },
				{ "matrix", R.string.matrix, "market://details?id=" },
				{ "website", R.string.website, "http://" }, { "about", R.string.about, "mailto:" } };
		for (Object[] link : links) {
			Preference item = screen.findPreference((String) link[0]);
			// With no view to reuse, the item inflates its own row, which has a pref_title text
			// and a pref_img image.
			View view = item.getView(null, settings.getListView());
			assertEquals(settings.getString((Integer) link[1]),
					((TextView) view.findViewById(R.id.pref_title)).getText().toString());
			assertNotNull(((ImageView) view.findViewById(R.id.pref_img)).getDrawable());
			settings.onPreferenceTreeClick(screen, item);
			Intent opened = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertTrue(opened.getDataString().startsWith((String) link[2]));
		}
	}

	@Test
	public void backgroundItemOpensThePickerAndSavesItsAnswer() {
		FishpoolSetting settings = settings();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The background item opens the picker with request code 2. The picker's own image chooser
		// uses code 1.
		settings.onPreferenceTreeClick(screen, screen.findPreference("bg"));
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		assertEquals(PicselectActivity.class.getName(), started.intent.getComponent().getClassName());
		// The picker returns the chosen resource id as a decimal string in "return_IMG", and the
		// settings screen saves it under "bg".
		shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("return_IMG", String.valueOf(R.drawable.bg2)));
		assertEquals(String.valueOf(R.drawable.bg2), PreferenceManager
				.getDefaultSharedPreferences(settings).getString("bg", null));
	}

	@Test
	public void pickerLightsTheSelectedSpotAloneAndReturnsItsBackground() {
		PicselectActivity picker = Robolectric.buildActivity(PicselectActivity.class).setup().get();
		// Item 1 is the second background, so only spotTwo should light. Idling the looper lets
		// the gallery's selection callback run.
		picker.previewGallery.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SPOT_OFF, pixel(picker.spotOne));
		assertEquals(SPOT_ON, pixel(picker.spotTwo));
		assertEquals(SPOT_OFF, pixel(picker.spotThree));
		// OK returns the selected resource id and closes the picker.
		picker.okButton.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(String.valueOf(R.drawable.bg2),
				shadowOf(picker).getResultIntent().getStringExtra("return_IMG"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void pickerMoreReturnsThePickedImage() {
		PicselectActivity picker = Robolectric.buildActivity(PicselectActivity.class).setup().get();
		picker.moreButton.performClick();
		IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The chosen image's Uri is passed back unchanged, as a string in "return_IMG".
		shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked.toString(), shadowOf(picker).getResultIntent().getStringExtra("return_IMG"));
	}

	@Test
	public void engineShowsTheSavedBackground() throws Exception {
		// prefs stores the id through String.valueOf, so the engine reads the same decimal form
		// the picker writes.
		prefs("bg", R.drawable.bg2);
		FishpoolWallpaperEngine engine = visible(engine());
		assertEquals(BG2, background(engine).getPixel(1, 1));

		// A file Uri is decoded as well. An 8 by 8 red PNG in the cache directory should show red
		// at (1, 1).
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs("bg", Uri.fromFile(image));
		engine.onVisibilityChanged(true);
		assertEquals(Color.RED, background(engine).getPixel(1, 1));

		// A Uri whose file does not exist falls back to bg1.
		prefs("bg", Uri.fromFile(new File(image.getParentFile(), "gone.png")));
		engine.onVisibilityChanged(true);
		assertEquals(BG1, background(engine).getPixel(1, 1));
	}

	@Test
	public void backgroundIsDecodedAgainOnlyWhenTheSettingChanges() {
		prefs("bg", R.drawable.bg3);
		FishpoolWallpaperEngine engine = visible(engine());
		Bitmap shown = background(engine);
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		// When the setting is unchanged, the same Bitmap object is kept across showings. Only a
		// new value makes the engine decode again.
		assertSame(shown, background(engine));
		prefs("bg", R.drawable.bg1);
		engine.onVisibilityChanged(true);
		assertEquals(BG1, background(engine).getPixel(1, 1));
	}

	private static FishpoolSetting settings() {
		return Robolectric.buildActivity(FishpoolSetting.class).setup().get();
	}

	private static Bitmap background(FishpoolWallpaperEngine engine) {
		return ReflectionHelpers.getField(engine, "background");
	}

	private static int pixel(ImageView view) {
		// The pixel is read from near the middle of the spot's bitmap.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(6, 6);
	}
}
