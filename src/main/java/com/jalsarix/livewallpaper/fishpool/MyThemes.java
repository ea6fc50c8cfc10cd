/*
 * Entry activity that checks LauncherDetector. If the launcher is missing, it shows a download
 * screen with a language-specific image and a download button, then starts HideIconThread.
 * Otherwise it opens HowToActivity in a new task and finishes. The download button is
 * re-initialised on resume when pendingRefresh is set, and when a new intent reports a download
 * click. onDestroy releases the dialog and receiver and clears instance.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;

import com.go.livewallpaper.downloadGL.DownloadConstants;
import com.go.livewallpaper.downloadGL.LauncherDetector;
import com.go.livewallpaper.downloadGL.LauncherDownloader;
import com.go.livewallpaper.downloadGL.LocaleHelper;

public class MyThemes extends Activity {
	/**
	 * In the shown code, only onDestroy writes instance, setting it to null. Nothing here assigns
	 * scale.
	 */
	public static float scale = 1.0f;
	public static MyThemes instance = null;

	private ImageView markmanView = null;

	private BroadcastReceiver receiver = null;

	/**
	 * Read and cleared in onResume. This file never sets it to true.
	 */
	private boolean pendingRefresh = false;

	private ExitDialog exitDialog = null;

	LauncherDownloader downloadHelper = null;

	private final String launcherPackage = "com.gau.go.launcherex";

	private Button downloadButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!LauncherDetector.isLauncherInstalled(this)) {
			setContentView(R.layout.launcher);
			markmanView = findViewById(R.id.markman);
			if (LocaleHelper.isChinese(getApplicationContext())) {
				markmanView.setBackgroundResource(R.drawable.markman_cn);
			} else {
				markmanView.setBackgroundResource(R.drawable.markman_en);
			}

			initDownloadButton();

			new HideIconThread(this).start();
		} else {
			Intent intent = new Intent(this, HowToActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// Finishing keeps this activity from staying behind HowToActivity.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (pendingRefresh) {
			refresh();
			pendingRefresh = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (exitDialog != null)
			exitDialog.dismiss();
		
		if (receiver != null) {
			try {
				// Unregistering goes through the application context. If the receiver was never
				// registered there, the resulting IllegalArgumentException is caught and printed.
				getApplication().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		instance = null;

		// Ending the process here also resets static state such as scale and instance. It is left
		// running when the download screen was not shown, as the instructions screen runs in it.
		if (markmanView != null)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents flagged with the download-click extra refresh the button. Other new intents
		// are ignored.
		boolean fromLauncherDownloadClick = intent.getBooleanExtra(
				DownloadConstants.EXTRA_DOWNLOAD_CLICKED, false);
		if (fromLauncherDownloadClick) {
			refresh();
		}
	}

	public void refresh() {
		initDownloadButton();
	}

	public void close() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	}

	/**
	 * On the forwarding path no content view is set, so findViewById returns null and this does
	 * nothing.
	 */
	private void initDownloadButton() {
		downloadButton = findViewById(R.id.download);
		if (downloadButton != null) {
			downloadButton.setOnClickListener(new DownloadClickListener(this));
			// The label switches to the install text once LauncherDownloader reports a finished
			// download. Otherwise it keeps the layout's text.
			if (LauncherDownloader.isDownloaded()) {
				downloadButton.setText(getString(R.string.install_button));
			}
		}
	}
}
