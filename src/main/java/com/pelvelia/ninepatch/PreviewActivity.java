/*
 * Previews an image as a nine-patch background on a view whose width and height the user stretches
 * with two seek bars. Callers build the launch Intent with getIntent, which writes the nine-patch
 * to a cache temp file and passes its path as an extra; otherwise the activity reads a path from
 * the Intent's data URI. onCreate decodes the file, builds the drawable and wires the listeners,
 * and a layout listener sizes the seek bar ranges. onResume rereads the colors, so changes made on
 * the settings screen apply on return, and the show-insert checkbox is saved to the shared
 * preferences.
 */
package com.pelvelia.ninepatch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class PreviewActivity
	extends SherlockActivity
	implements SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Extra key holding the absolute path of the image to preview.
	 */
	private static final String ARG_FILE = "image";

	private NinePatchDrawable mDrawable;
	private SharedPreferences mPrefs;

	private ViewGroup mRootLayout;
	private View mImage;
	private TextView mInsert;
	private CheckBox mShowInsert;
	private SeekBar mWidth;
	private SeekBar mHeight;

	/**
	 * Returns null after showing a toast when the temp file cannot be written or the image runs
	 * out of memory, so callers must check before starting the activity.
	 */
	public static Intent getIntent(Context context, NinePatch ninePatch) {
		Intent intent = new Intent(context, PreviewActivity.class);

		try {
			// The temp name ends in ".9.png", which onCreate later tests with endsWith.
			File temp = File.createTempFile("preview", ".9.png", context.getCacheDir());
			ninePatch.saveToFile(temp, 1);

			intent.putExtra(ARG_FILE, temp.getAbsolutePath());
			return intent;
		} catch (IOException exception) {
			Log.e("NinePatch", "Unable to create temp file", exception);
			Toast.makeText(context, R.string.error_write_file, Toast.LENGTH_LONG).show();
		} catch (OutOfMemoryError exception) {
			Log.e("NinePatch", "Error creating file", exception);
			Toast.makeText(context, R.string.error_image_too_large, Toast.LENGTH_LONG).show();
		}
		return null;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mInsert.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
		// commit writes the flag synchronously so the next preview starts with the same choice.
		mPrefs.edit().putBoolean(PreferenceActivity.PREF_SHOW_INSERT, isChecked).commit();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent() == null) {
			finish();
		} else {
			String file = getIntent().getStringExtra(ARG_FILE);
			if (file == null) {
				// Without the extra, drops the first seven characters of the data string and
				// percent-decodes the rest to get a file path.
				file = Uri.decode(getIntent().getDataString().substring(7));
			}

			Bitmap bitmap = BitmapFactory.decodeFile(file);
			if (bitmap == null) {
				finish();
				Toast.makeText(this, R.string.error_no_image, Toast.LENGTH_LONG).show();
				return;
			}

			// The second argument is true only when the file name ends in ".9.png".
			mDrawable = new NinePatch(bitmap, file.endsWith(".9.png")).getNinePatchDrawable(getResources());
			// Turning off filtering keeps stretched pixels sharp instead of smoothed.
			mDrawable.setFilterBitmap(false);
			mPrefs = PreferenceManager.getDefaultSharedPreferences(PreviewActivity.this);

			mRootLayout = (ViewGroup) findViewById(R.id.root);
			mImage = mRootLayout.findViewById(R.id.image);
			mInsert = (TextView) mRootLayout.findViewById(R.id.insert);

			mShowInsert = (CheckBox) findViewById(R.id.preference_show_insert);
			mWidth = (SeekBar) findViewById(R.id.seek_width);
			mHeight = (SeekBar) findViewById(R.id.seek_height);
			// The root's size is known only after layout, so the ranges are set here on every
			// layout pass; a root 720 wide with a minimum drawable width of 60 gives a maximum of
			// 660, letting the image span the full 720.
			mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mWidth.setMax(mRootLayout.getWidth() - mDrawable.getMinimumWidth());
					mHeight.setMax(mRootLayout.getHeight() - mDrawable.getMinimumHeight());
				}
			});

			boolean showInsert = mPrefs.getBoolean(PreferenceActivity.PREF_SHOW_INSERT,
					getResources().getBoolean(R.bool.preference_default_show_insert));
			// INVISIBLE rather than GONE keeps the insert's space in the layout when hidden.
			mInsert.setVisibility(showInsert ? View.VISIBLE : View.INVISIBLE);
			mShowInsert.setChecked(showInsert);

			// Listeners are attached after setChecked so restoring the saved state does not write
			// it back.
			mShowInsert.setOnCheckedChangeListener(this);
			mWidth.setOnSeekBarChangeListener(this);
			mHeight.setOnSeekBarChangeListener(this);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mImage.setBackground(mDrawable);
			} else {
				mImage.setBackgroundDrawable(mDrawable);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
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

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		ViewGroup.LayoutParams params = mImage.getLayoutParams();

		switch (seekBar.getId()) {
		case R.id.seek_width:
			// Progress is added to the minimum size, so 0 shows the drawable at its smallest size
			// that still draws correctly.
			params.width = mDrawable.getMinimumWidth() + progress;
			break;
		case R.id.seek_height:
			params.height = mDrawable.getMinimumHeight() + progress;
			break;
		}

		mImage.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read here rather than in onCreate so colors changed on the settings screen apply when
		// the user returns.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mRootLayout.setBackgroundColor(prefs.getInt(PreferenceActivity.PREF_BACKGROUND,
				getResources().getColor(R.color.preference_default_color_background)));
		mInsert.setTextColor(prefs.getInt(PreferenceActivity.PREF_INSERT,
				getResources().getColor(R.color.preference_default_color_insert)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

}
