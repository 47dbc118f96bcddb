/*
 * Starts the app through its launcher intent and prints the text of every TextView on the first
 * screen. It then checks that the home screen's reset button clears stored settings.
 */
package com.pelvelia.ninepatch;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as its host would and prints what is on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherShowsHomeWhoseButtonClearsTheSettings() throws Exception {
		// setPackage limits resolution to this app's own launcher activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.pelvelia.ninepatch");
		Activity home = Host.start(launcher).setup().get();
		// These lines only print; nothing is asserted about the texts.
		for (TextView view : Host.find(home.getWindow().getDecorView(), TextView.class))
			System.out.println(view.getClass().getSimpleName() + ": " + view.getText());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
		// A known key is stored first, so its removal proves the clear ran.
		prefs.edit().putBoolean(PreferenceActivity.PREF_SHOW_INSERT, false).commit();
		home.findViewById(R.id.reset).performClick();
		assertFalse(prefs.contains(PreferenceActivity.PREF_SHOW_INSERT));
	}
}
