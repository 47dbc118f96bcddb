/*
 * Shows the app's settings screen from an XML resource and checks the chosen save folder by
 * creating it before the new value is accepted; the action bar's up button goes back.
 */
package com.pelvelia.ninepatch;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

public class PreferenceActivity
	extends SherlockPreferenceActivity
	implements Preference.OnPreferenceChangeListener {

	/**
	 * Keys shared with the editor and the preview, which read these values from the default
	 * shared preferences.
	 */
	public static final String PREF_BACKGROUND = "color_background";
	public static final String PREF_EDGE_SENSITIVITY = "preference_edge_sensitivity";
	public static final String PREF_INSERT = "color_insert";
	public static final String PREF_SAVE_FOLDER = "preference_save_folder";
	public static final String PREF_SHOW_INSERT = "show_insert";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Only the save folder gets a change listener, so other preferences are stored without any
		// check.
		Preference pref = findPreference(PREF_SAVE_FOLDER);
		pref.setOnPreferenceChangeListener(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valid = true;

		String path = newValue.toString();
		// The trailing slash only shapes the File built below; the value stored on success is
		// newValue as given.
		if (!path.endsWith("/")) {
			path = path + "/";
		}

		File directory = new File(path);
		// The return value of mkdirs is ignored because the exists check also accepts a folder
		// that was already there.
		directory.mkdirs();
		if (!directory.exists()) {
			Toast.makeText(this, R.string.error_create_directory, Toast.LENGTH_LONG).show();
			valid = false;
		}

		// Returning false rejects the change, so the previously stored folder stays in place.
		return valid;
	}

}
