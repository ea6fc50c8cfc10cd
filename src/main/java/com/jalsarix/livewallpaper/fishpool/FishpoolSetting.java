/*
 * Settings screen for the wallpaper. It builds its preference list from an XML resource and sends
 * taps on keyed entries either to the background picker or to outside viewers through ACTION_VIEW
 * intents. When the picker returns, its image string is stored under "bg" in the default shared
 * preferences.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class FishpoolSetting extends PreferenceActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		final String key = preference.getKey();
		// The picker is started with request code 2, and onActivityResult only reads results that
		// carry that same code.
		if ("bg".equals(key)) {
			Intent intent=new Intent(FishpoolSetting.this, PicselectActivity.class);
			startActivityForResult(intent, 2);
		}
		else if ("more".equals(key)) {
			Uri uri = Uri.parse("market://search?q=pub:\"Example Works\"");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if ("matrix".equals(key)) {
			Uri uri = Uri.parse("market://details?id=com.example.livewallpaper.matrix3");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if ("website".equals(key)) {
			Uri uri = Uri.parse("http://www.exampleworks.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if ("about".equals(key)) {
			Uri uri = Uri.parse("mailto:support@exampleworks.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		// Every branch, and any key not listed, still reaches the superclass, so the preference
		// tree's own click handling, such as opening nested screens, keeps working.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		if(requestCode==2)
		{
			if(resultCode==RESULT_OK)
			{
				// PicselectActivity fills "return_IMG" with the string form of a picked content
				// URI. The engine also accepts a numeric drawable id under the same key.
				String filename=data.getStringExtra("return_IMG");
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// The engine reads "bg" from "com.jalsarix.livewallpaper.fishpool_preferences", the
				// default shared preferences file, so it picks this value up on its next load.
				editor.putString("bg", filename);
				// commit() writes synchronously, so the value is on disk before this method
				// returns.
				editor.commit();
			}
		}
	} 

}
