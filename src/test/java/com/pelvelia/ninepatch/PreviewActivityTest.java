/*
 * Robolectric tests of the preview screen. One helper writes a 12x6 nine-patch with known margins
 * to a temporary folder, and another opens that file through a VIEW intent started by Host. The
 * tests then drive the activity that results. One test checks the image padding, stretching by
 * seek bar, and that hiding the insert box is stored and applies to a fresh launch. The other
 * checks that data which is no image finishes the activity with a toast.
 */
package com.pelvelia.ninepatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** A 12x6 .9.png with margins 2, 1, 3, 1. */
	static File ninePatchFile(TemporaryFolder folder) throws Exception {
		NinePatch ninePatch = new NinePatch(Bitmap.createBitmap(12, 6, Bitmap.Config.ARGB_8888), false);
		// The left value of 2 is the one the first test expects as the image view's left padding.
		ninePatch.mMargins = new Rect(2, 1, 3, 1);
		File file = folder.newFile("preview.9.png");
		ninePatch.saveToFile(file, 1);
		return file;
	}

	static ActivityController<PreviewActivity> view(File file) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/png");
		return Host.<PreviewActivity>start(intent);
	}

	@Test
	public void seekBarsStretchTheImageAndTheInsertBoxIsRemembered() throws Exception {
		File file = ninePatchFile(mFolder);
		PreviewActivity preview = view(file).setup().get();
		// Runs the tasks posted to the main looper during setup, so the view state read below has
		// settled.
		shadowOf(Looper.getMainLooper()).idle();
		View image = preview.findViewById(R.id.image);
		assertEquals(2, image.getPaddingLeft());
		((SeekBar) preview.findViewById(R.id.seek_width)).setProgress(7);
		// The width becomes the background's minimum width plus the seek progress, so a progress
		// of 7 adds 7 pixels.
		assertEquals(image.getBackground().getMinimumWidth() + 7, image.getLayoutParams().width);

		assertEquals(View.VISIBLE, preview.findViewById(R.id.insert).getVisibility());
		preview.findViewById(R.id.preference_show_insert).performClick();
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.insert).getVisibility());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(preview)
				.getBoolean(PreferenceActivity.PREF_SHOW_INSERT, true));
		// A second activity on the same file reads the stored preference, so its insert box starts
		// invisible.
		assertEquals(View.INVISIBLE, view(file).setup().get().findViewById(R.id.insert).getVisibility());
	}

	@Test
	public void aFileThatIsNoImageFinishesWithAToast() throws Exception {
		File text = mFolder.newFile("text.9.png");
		// The file keeps its .9.png name but holds only text, so the name alone does not make it
		// count as an image.
		new FileWriter(text).append("no image").close();
		// As on a device; by default the host decodes any data as a blank image.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// A device stops the lifecycle at onCreate once the activity finishes there.
		assertTrue(view(text).create().get().isFinishing());
		// The latest toast must show the app's error_no_image text.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_image),
				ShadowToast.getTextOfLatestToast());
	}
}
