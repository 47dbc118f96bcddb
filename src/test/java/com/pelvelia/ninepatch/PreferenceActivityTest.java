/*
 * Drives the settings screen under Robolectric. open starts PreferenceActivity by class name
 * through Host. enter types into an edit-text preference's dialog and confirms it as a user would.
 * One test checks that the save folder is stored only when it can be created. The other picks a
 * background colour and checks that it persists across screens and reaches the preview.
 */
package com.pelvelia.ninepatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private PreferenceActivity open() throws Exception {
		return Host.<PreferenceActivity>start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
				PreferenceActivity.class.getCanonicalName())).setup().get();
	}

	private static void enter(PreferenceActivity settings, EditTextPreference preference, String text) {
		// Clicking opens the dialog whose EditText and positive button the next lines use.
		preference.performClick(settings.getPreferenceScreen());
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the confirm click posted, so the stored value and any toast are in
		// place before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saveFolderIsStoredOnlyWhenItCanBeCreated() throws Exception {
		PreferenceActivity settings = open();
		EditTextPreference folder = (EditTextPreference) settings.findPreference(PreferenceActivity.PREF_SAVE_FOLDER);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

		// A directory under a regular file can't be created, so the path is refused with a toast
		// and not stored.
		enter(settings, folder, new File(mFolder.newFile("plain"), "sub").getPath());
		assertEquals(settings.getString(R.string.error_create_directory), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains(PreferenceActivity.PREF_SAVE_FOLDER));

		// Nested folders that don't exist yet are created, and the path is stored.
		String created = new File(mFolder.getRoot(), "new/folder").getPath();
		enter(settings, folder, created);
		assertEquals(created, prefs.getString(PreferenceActivity.PREF_SAVE_FOLDER, null));
		assertTrue(new File(created).isDirectory());

		// The home item closes the settings screen.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void chosenColourIsWhatThePreviewReads() throws Exception {
		PreferenceActivity settings = open();
		ListPreference background = (ListPreference) settings.findPreference(PreferenceActivity.PREF_BACKGROUND);
		background.performClick(settings.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) background.getDialog();
		// The list item at position 3 is the one whose value is "#FF0000".
		dialog.getListView().performItemClick(null, 3, 3);
		// The host leaves the dismissal that ListPreference posts unrun.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("#FF0000", background.getValue());
		// A second screen reads the same stored int back through ColorPreference's formatting.
		assertEquals("#FF0000", ((ListPreference) open().findPreference(PreferenceActivity.PREF_BACKGROUND)).getValue());

		// The preview reads the stored int and paints its root with opaque red.
		PreviewActivity preview = PreviewActivityTest.view(PreviewActivityTest.ninePatchFile(mFolder)).setup().get();
		assertEquals(Color.RED, ((ColorDrawable) preview.findViewById(R.id.root).getBackground()).getColor());
	}
}
