/*
 * Checks the theme screen MyThemes, the launcher broadcasts and the engine's first-showing
 * broadcasts. A fake launcher is installed, and fake activities answering the component-control
 * action are registered in Robolectric's package manager. The test then reads the application's
 * broadcasts in the order they were sent.
 */
package com.jalsarix.livewallpaper.fishpool;

import static com.jalsarix.livewallpaper.fishpool.PoolTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.go.livewallpaper.downloadGL.ComponentControlReceiver;
import com.go.livewallpaper.downloadGL.DownloadConstants;
import com.go.livewallpaper.downloadGL.LauncherDownloader;
import com.go.livewallpaper.downloadGL.WallpaperHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesTest {
	/**
	 * Broadcasts are compared by their action string.
	 */
	static final String HIDE_OTHERS_ICON = "com.jiubang.intent.action.HIDE_OTHERS_ICON";

	@Test
	public void withoutLauncherTheDownloadScreenSendsTheUserToGetIt() {
		// No launcher package is installed, so MyThemes shows the download screen.
		MyThemes themes = Robolectric.buildActivity(MyThemes.class).setup().get();
		assertEquals(Color.rgb(65, 105, 225), markman(themes));
		Button download = themes.findViewById(R.id.download);
		assertEquals(themes.getString(R.string.download_button), download.getText().toString());
		// Download opens the launcher's store page and closes the screen.
		download.performClick();
		assertEquals("market://details?id=com.gau.go.launcherex",
				shadowOf(themes).getNextStartedActivity().getDataString());
		assertTrue(themes.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseDeviceShowsTheChineseMarkman() {
		MyThemes themes = Robolectric.buildActivity(MyThemes.class).setup().get();
		assertEquals(Color.rgb(220, 20, 60), markman(themes));
	}

	@Test
	public void launcherDownloadClickRefreshesTheButton() throws Exception {
		ActivityController<MyThemes> controller = Robolectric.buildActivity(MyThemes.class).setup();
		Button download = controller.get().findViewById(R.id.download);
		// The test creates a file at the path where the downloader keeps the launcher package.
		File apk = LauncherDownloader.downloadedPackage();
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		// A new intent without the click extra leaves the label as download, even though the file
		// exists.
		controller.newIntent(new Intent());
		assertEquals(controller.get().getString(R.string.download_button), download.getText().toString());
		controller.newIntent(new Intent().putExtra(DownloadConstants.EXTRA_DOWNLOAD_CLICKED, true));
		// The click extra turns the label into install.
		assertEquals(controller.get().getString(R.string.install_button), download.getText().toString());
	}

	@Test
	public void downloadScreenHidesOtherIconsAfterThreeSeconds() throws Exception {
		// Threads left by earlier tests are joined first, so the later join waits on this screen's
		// thread.
		joinHideIconThreads();
		// Exactly one activity answers the control action, which is the case in which the hide
		// broadcast goes out.
		answerControl("a");
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(MyThemes.class).setup();
		// Nothing has been sent yet, because the thread waits three seconds first.
		assertEquals(List.of(), sent());
		joinHideIconThreads();
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(List.of(HIDE_OTHERS_ICON), sent());
		// The "name" extra is the package name joined to the service class name with no separator.
		assertEquals("com.jalsarix.livewallpaper.fishpool" + FishpoolWallpaperService.class.getName(),
				broadcasts().get(0).getStringExtra("name"));
	}

	@Test
	public void hideIconsNeedsExactlyOneActivityAnsweringControl() {
		MyThemes themes = Robolectric.buildActivity(MyThemes.class).create().get();
		// With two answering activities, nothing may be sent.
		answerControl("a");
		answerControl("b");
		// An interrupt cuts the thread's wait short.
		Thread.currentThread().interrupt();
		// run() is called on the test thread itself, so the outcome is known as soon as it
		// returns.
		new HideIconThread(themes).run();
		assertEquals(List.of(), sent());
	}

	@Test
	public void withLauncherTheHowToScreenOpensAndThemesCloses() {
		// Installing the launcher package makes MyThemes open the how-to screen instead.
		installLauncher();
		ActivityController<MyThemes> controller = Robolectric.buildActivity(MyThemes.class).setup();
		MyThemes themes = controller.get();
		Intent opened = shadowOf(themes).getNextStartedActivity();
		assertEquals(HowToActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(themes.isFinishing());
		HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class, opened).setup().get();
		// The how-to screen's only content is a TextView, the first child of the content frame.
		TextView text = (TextView) ((ViewGroup) howTo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(howTo.getString(R.string.how_to), text.getText().toString());
		// Destroying the theme screen must not kill the process.
		controller.destroy();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void exitDialogKeyClosesTheThemes() {
		MyThemes themes = Robolectric.buildActivity(MyThemes.class).setup().get();
		// Back on the exit dialog finishes the theme screen under it.
		new ExitDialog(themes).onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(themes.isFinishing());
	}

	@Test
	public void engineFirstShowingRegistersThemesAndHidesIconsOnce() {
		FishpoolWallpaperEngine engine = visible(engine());
		// The first showing sends the theme registration first and then the hide broadcast. Its
		// "className" extra names MyThemes.
		assertEquals(List.of(WallpaperHelper.ACTION_REGISTER_THEME, HIDE_OTHERS_ICON), sent());
		assertEquals(MyThemes.class.getName(), broadcasts().get(0).getStringExtra("className"));
		engine.onVisibilityChanged(false);
		engine.onVisibilityChanged(true);
		// Hiding and showing again sends nothing more.
		assertEquals(2, sent().size());
	}

	@Test
	public void engineFirstShowingWithLauncherHidesTheThemeIcon() {
		installLauncher();
		FishpoolWallpaperEngine engine = visible(engine());
		engine.onVisibilityChanged(true);
		// With the launcher installed, only the theme-icon hide is sent, even across two showings.
		assertEquals(List.of("com.go.livewallpaper.action.hide_theme_icon"), sent());
	}

	private static int markman(MyThemes themes) {
		return ((BitmapDrawable) themes.findViewById(R.id.markman).getBackground()).getBitmap()
				.getPixel(1, 1);
	}

	/** Waits for the hide-icon threads of the download screens made so far. */
	private static void joinHideIconThreads() throws InterruptedException {
		// The hide-icon threads are found by their class among all live threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof HideIconThread) {
				thread.join();
			}
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static void installLauncher() {
		PackageInfo launcher = new PackageInfo();
		launcher.packageName = "com.gau.go.launcherex";
		shadowOf(app().getPackageManager()).installPackage(launcher);
	}

	private static void answerControl(String packageName) {
		ResolveInfo answer = new ResolveInfo();
		answer.activityInfo = new ActivityInfo();
		answer.activityInfo.packageName = packageName;
		answer.activityInfo.name = packageName + ".Control";
		// Each call adds one more activity that answers the control action.
		shadowOf(app().getPackageManager())
				.addResolveInfoForIntent(new Intent(ComponentControlReceiver.ACTION), answer);
	}

	private static List<Intent> broadcasts() {
		return shadowOf(app()).getBroadcastIntents();
	}

	private static List<String> sent() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : broadcasts()) {
			actions.add(intent.getAction());
		}
		return actions;
	}
}
