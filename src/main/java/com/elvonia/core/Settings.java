/*
 * Activity that shows the settings layout and places a SettingsFragment into the app container,
 * replacing any fragment already there.
 */
package com.elvonia.core;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

public class Settings extends Activity {
	
	JSONObject config=null;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutResources.settings);
		SettingsFragment smp = new SettingsFragment();
		getFragmentManager().beginTransaction().replace(AppResources.IdResources.app, smp).commit();
		
	}

}
