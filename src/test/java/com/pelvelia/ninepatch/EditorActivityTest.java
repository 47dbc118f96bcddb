/*
 * Runs EditorActivity under Robolectric on a real nine-patch file that ninePatchFile writes with
 * NinePatch.saveToFile. open resolves the activity through Host from the manifest. It then idles
 * the main looper so the one-shot layout listener has placed the overlays before any assertion.
 * touch idles after every event for the same reason. The tests cover opening a file and failing to
 * decode one, dragging a region, margin overlap and reset, saving with name checks, the preview
 * and settings items, and the unsaved-changes dialog on back.
 */
package com.pelvelia.ninepatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** A 10x8 image with horizontal regions 1..2 and 5..6, vertical region 3..4, margins 2, 1, 2, 1. */
	private File ninePatchFile() throws Exception {
		// Starts as a plain 10x8 image and swaps the default regions for known ones; the saved
		// file gains a border and is 12x10.
		NinePatch ninePatch = new NinePatch(Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888), false);
		ninePatch.mRegions.clear();
		ninePatch.mRegions.add(new NinePatch.Region(1, 2, true));
		ninePatch.mRegions.add(new NinePatch.Region(5, 6, true));
		ninePatch.mRegions.add(new NinePatch.Region(3, 4, false));
		ninePatch.mMargins = new Rect(2, 1, 2, 1);
		File file = mFolder.newFile("image.9.png");
		ninePatch.saveToFile(file, 1);
		return file;
	}

	private EditorActivity open(File file) throws Exception {
		Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "image/png");
		EditorActivity editor = Host.<EditorActivity>start(intent).setup().get();
		// Runs the pending layout pass so refreshViews has positioned every overlay.
		shadowOf(Looper.getMainLooper()).idle();
		return editor;
	}

	private static void touch(View view, int action, float x, float y) {
		// Events go through dispatchTouchEvent, the path a real touch takes. Idling after each one
		// lets anything the handlers posted run before the next event.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensANinePatchWithARegionViewOverEachRegion() throws Exception {
		EditorActivity editor = open(ninePatchFile());
		// Width 10 shows the 1-px border was stripped from the 12-wide file.
		assertEquals(10, editor.mNinePatch.getWidth());
		List<RegionView> views = Host.find(editor.getWindow().getDecorView(), RegionView.class);
		// There is one view per region, in region order, so index 1 is horizontal region 5..6.
		assertEquals(3, views.size());
		// Columns 5 and 7 bound region 5..6 because upper bounds are inclusive. Mapping them
		// through the image matrix gives the screen edges the view should span.
		float[] bounds = { 5, 0, 7, 0 };
		editor.mImage.getImageMatrix().mapPoints(bounds);
		for (RegionView view : views)
			assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals((int) bounds[0], views.get(1).getLeft());
		assertEquals((int) bounds[2], views.get(1).getRight());

		File text = mFolder.newFile("text.png");
		new FileWriter(text).append("no image").close();
		// As on a device; by default the host decodes any data as a blank image.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// decodeFile now returns null for the text file, so the editor finishes itself.
		assertTrue(open(text).isFinishing());
		assertEquals(editor.getString(R.string.error_no_image), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingARegionMovesItAndKeepsTheRegionsSorted() throws Exception {
		EditorActivity editor = open(ninePatchFile());
		// Region 0 is horizontal 1..2, the first in sort order, and RegionView 0 was built for it.
		NinePatch.Region first = editor.mNinePatch.mRegions.get(0);
		RegionView view = Host.find(editor.getWindow().getDecorView(), RegionView.class).get(0);
		float[] scale = new float[9];
		editor.mImage.getImageMatrix().getValues(scale);

		// MSCALE_X is screen pixels per image pixel, so moving by 5 times it drags five image
		// pixels.
		float x = view.getWidth() / 2;
		touch(view, MotionEvent.ACTION_DOWN, x, 10);
		touch(view, MotionEvent.ACTION_MOVE, x + 5 * scale[Matrix.MSCALE_X], 10);
		touch(view, MotionEvent.ACTION_UP, x + 5 * scale[Matrix.MSCALE_X], 10);
		// 1..2 moved by 5 becomes 6..7, which now sorts after 5..6, so sortRegions puts it at
		// index 1.
		assertEquals(6, first.mLowerBound);
		assertEquals(7, first.mUpperBound);
		assertEquals(first, editor.mNinePatch.mRegions.get(1));
		assertTrue(editor.mUnsavedChanges);
	}

	@Test
	public void overlappedMarginsAreUnsetAndComeBackWhenMarginEditingStartsAgain() throws Exception {
		EditorActivity editor = open(ninePatchFile());
		shadowOf(editor).clickMenuItem(R.id.menu_margins);
		shadowOf(Looper.getMainLooper()).idle();
		MarginView margins = Host.find(editor.getWindow().getDecorView(), MarginView.class).get(0);
		assertEquals(View.VISIBLE, margins.getVisibility());
		assertEquals(View.GONE, Host.find(editor.getWindow().getDecorView(), RegionView.class).get(0).getVisibility());

		// Dragging from x 0 to twice the view width pushes the left margin past the right.
		// MarginView answers by unsetting the margins, hiding itself and showing the reset
		// message.
		float y = margins.getHeight() / 2;
		touch(margins, MotionEvent.ACTION_DOWN, 0, y);
		touch(margins, MotionEvent.ACTION_MOVE, margins.getWidth() * 2, y);
		touch(margins, MotionEvent.ACTION_UP, margins.getWidth() * 2, y);
		assertTrue(editor.mNinePatch.areMarginsUnset());
		assertEquals(View.GONE, margins.getVisibility());
		assertEquals(editor.getString(R.string.message_margins_howto_reset), ShadowToast.getTextOfLatestToast());

		// The first toggle leaves margin mode. The second re-enters it and, finding the margins
		// unset, starts them as an empty Rect.
		shadowOf(editor).clickMenuItem(R.id.menu_margins);
		shadowOf(editor).clickMenuItem(R.id.menu_margins);
		assertEquals(new Rect(), editor.mNinePatch.mMargins);
		assertEquals(View.VISIBLE, margins.getVisibility());
	}

	@Test
	public void saveRefusesABadNameAndWritesAGoodOneIntoTheSaveFolder() throws Exception {
		EditorActivity editor = open(ninePatchFile());
		File folder = mFolder.newFolder("saved");
		// The folder is read when the save item is chosen, so it must be stored before the click.
		PreferenceManager.getDefaultSharedPreferences(editor).edit()
				.putString(PreferenceActivity.PREF_SAVE_FOLDER, folder.getPath()).commit();
		// Region 0 becomes 1..3, so the saved file differs from the opened one. It ends at
		// exclusive 4, before 5, so it stays apart from 5..6.
		editor.mNinePatch.mRegions.get(0).mUpperBound = 3;
		editor.mUnsavedChanges = true;

		shadowOf(editor).clickMenuItem(R.id.menu_save);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) editor.getFragmentManager().findFragmentByTag("save")).getDialog();
		EditText name = Host.find(dialog.getWindow().getDecorView(), EditText.class).get(0);
		// The space fails IsAlphaNumeric, so the dialog stays open and nothing is written.
		name.setText("my name");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		assertEquals(editor.getString(R.string.error_file_name), ShadowToast.getTextOfLatestToast());
		assertEquals(0, folder.list().length);

		name.setText("mine");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(editor.mUnsavedChanges);
		// Decoding the saved file as a nine-patch shows that regions and margins survive the
		// border round trip.
		NinePatch saved = new NinePatch(BitmapFactory.decodeFile(new File(folder, "mine.9.png").getPath()), true);
		assertArrayEquals(NinePatchTest.regions(editor.mNinePatch), NinePatchTest.regions(saved));
		assertEquals(editor.mNinePatch.mMargins, saved.mMargins);
	}

	@Test
	public void previewAndSettingsItemsStartTheirScreens() throws Exception {
		EditorActivity editor = open(ninePatchFile());
		shadowOf(editor).clickMenuItem(R.id.menu_preview);
		Intent preview = shadowOf(editor).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		// The intent carries an "image" extra naming a file that exists.
		assertTrue(new File(preview.getStringExtra("image")).exists());

		shadowOf(editor).clickMenuItem(R.id.menu_settings);
		assertEquals(PreferenceActivity.class.getName(),
				shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksBeforeUnsavedChangesAreDropped() throws Exception {
		File file = ninePatchFile();
		EditorActivity editor = open(file);
		// Forcing the flag makes back show the dialog instead of finishing; the positive button is
		// Discard.
		editor.mUnsavedChanges = true;
		editor.onBackPressed();
		assertFalse(editor.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());

		// A freshly opened editor has no unsaved changes, so back finishes at once.
		EditorActivity unchanged = open(file);
		unchanged.onBackPressed();
		assertTrue(unchanged.isFinishing());
	}
}
