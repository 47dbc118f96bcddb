/*
 * Decodes the image file named by the intent's URI into a NinePatch and shows it in an ImageView.
 * It lays one RegionView per region and one MarginView over the image in the same layout. The
 * overlays and the tests work on the package-private fields. refreshViews repositions every
 * overlay, so it must run after the first layout and after any change of mode or margins. The menu
 * toggles margin editing, opens the preview and settings screens, and saves through
 * FileSaveFragment. That dialog calls onCanSave and then onConfirmSave, and a successful write
 * clears mUnsavedChanges. While changes are unsaved, back asks before it closes the editor.
 */
package com.pelvelia.ninepatch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the image with a RegionView over each stretch region and a MarginView over the content
 * area, which those views edit through the members below.
 */
public class EditorActivity
	extends SherlockActivity
	implements FileSaveFragment.Callbacks {

	/**
	 * The model the overlays edit in place; its regions are the same objects the RegionViews were
	 * built with.
	 */
	NinePatch mNinePatch;
	ImageView mImage;
	/**
	 * Toggled by the margins menu item; refreshViews passes the new mode to the overlays.
	 */
	boolean mIsEditingMargins;
	/**
	 * Set by edits, such as a region drag or margins started below; cleared only by a successful
	 * save.
	 */
	boolean mUnsavedChanges;

	/**
	 * Filled once at creation, in the order mNinePatch.mRegions had then; sorting the model later
	 * does not reorder this list.
	 */
	private ArrayList<RegionView> mRegionViews = new ArrayList<RegionView>();
	private MarginView mMarginView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String file = Uri.decode(getIntent().getDataString().substring(7));
		Bitmap bitmap = BitmapFactory.decodeFile(file);
		// decodeFile returns null for a missing or undecodable file. finish only marks the
		// activity to close, so the toast still shows, and the return skips building views over no
		// image.
		if (bitmap == null) {
			finish();
			Toast.makeText(this, R.string.error_no_image, Toast.LENGTH_LONG).show();
			return;
		}

		// The flag is true only for file names ending in ".9.png".
		mNinePatch = new NinePatch(bitmap, file.endsWith(".9.png"));
		// Shows the image without its border, so overlay positions map image pixels through this
		// view's matrix.
		mImage = (ImageView) findViewById(R.id.image);
		mImage.setImageBitmap(mNinePatch.mImage);

		// Adding the overlays after the ImageView in the same RelativeLayout draws them on top;
		// MarginView goes last, above the regions.
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
		for (NinePatch.Region region : mNinePatch.mRegions) {
			RegionView regionView = new RegionView(this, region);
			mRegionViews.add(regionView);
			layout.addView(regionView);
		}
		mMarginView = new MarginView(this);
		layout.addView(mMarginView);

		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				// The image matrix is only known once the image is laid out. Refreshing lays the
				// overlays out again, so the listener goes first.
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				refreshViews();
			}
		});
	}

	/**
	 * Each overlay recomputes its place from the model and the current image matrix.
	 */
	private void refreshViews() {
		for (RegionView regionView : mRegionViews) {
			regionView.refreshView();
		}
		mMarginView.refresh();
	}

	/**
	 * Keeps the regions in NinePatch's order after a drag has moved one past another.
	 */
	public void sortRegions() {
		// Sorts the model list in place using Region.compareTo, so horizontal regions come first;
		// mRegionViews keeps its order.
		Collections.sort(mNinePatch.mRegions);
	}

	@Override
	public void onBackPressed() {
		// With nothing unsaved, back closes at once. Otherwise the dialog's Discard finishes and
		// Cancel leaves the editor open.
		if (!mUnsavedChanges) {
			super.onBackPressed();
			return;
		}
		new AlertDialog.Builder(this)
			.setMessage(R.string.message_unsaved_changes)
			.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	@Override
	public boolean onCanSave(String directory, String fileName) {
		// Refused names keep the dialog open.
		if (fileName.length() == 0 || !FileSaveFragment.IsAlphaNumeric(fileName)) {
			// A name such as "my name" fails the check because of its space; returning false
			// leaves the dialog open for another try.
			Toast.makeText(this, R.string.error_file_name, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	public void onConfirmSave(String directory, String fileName) {
		try {
			// The ".9.png" suffix is always added, so reopening the file reads its border; PNG is
			// lossless and ignores the quality.
			mNinePatch.saveToFile(new File(directory, fileName + ".9.png"), 1);
			// Reached only after the write succeeded; both failure paths leave the flag set.
			mUnsavedChanges = false;
		} catch (IOException exception) {
			Log.e("NinePatch", "Unable to save", exception);
			Toast.makeText(this, R.string.error_write_file, Toast.LENGTH_LONG).show();
		} catch (OutOfMemoryError exception) {
			Log.e("NinePatch", "Error saving", exception);
			Toast.makeText(this, R.string.error_image_too_large, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_margins:
			mIsEditingMargins = !mIsEditingMargins;
			// Unset margins, as MarginView leaves them after an overlap, start again as the whole
			// image; message_margins_howto_reset tells the user so.
			if (mIsEditingMargins && mNinePatch.areMarginsUnset()) {
				mNinePatch.mMargins = new Rect();
				mUnsavedChanges = true;
			}
			// Lets the overlays switch between region and margin editing, and show any margins
			// just created.
			refreshViews();
			break;
		case R.id.menu_preview:
			Intent intent = PreviewActivity.getIntent(this, mNinePatch);
			// A null intent starts nothing.
			if (intent != null) {
				startActivity(intent);
			}
			break;
		case R.id.menu_save:
			FileSaveFragment dialog = FileSaveFragment.newInstance(".9.png", android.R.string.ok,
					android.R.string.cancel, R.string.menu_save, R.string.hint_file_name,
					android.R.drawable.ic_menu_save);
			String folder = PreferenceManager.getDefaultSharedPreferences(this)
					.getString(PreferenceActivity.PREF_SAVE_FOLDER, "");
			// An empty setting keeps the dialog's own starting directory.
			if (folder.length() > 0) {
				dialog.setDirectory(new File(folder));
			}
			dialog.show(getFragmentManager(), "save");
			break;
		case R.id.menu_settings:
			startActivity(new Intent().setClassName(getApplicationContext(), PreferenceActivity.class.getCanonicalName()));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
