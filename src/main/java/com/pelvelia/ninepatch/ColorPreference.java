/*
 * Converts between the "#RRGGBB" strings the list shows and the int it stores: reads format the
 * stored int, and writes parse the chosen string.
 */
package com.pelvelia.ninepatch;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of colours, written "#RRGGBB", that stores the chosen colour as an int, since
 * PreviewActivity reads it with getInt.
 */
public class ColorPreference extends ListPreference {
	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// With no stored key the caller's default comes back, instead of the 0 fallback shown as
		// "#000000".
		if (!getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		// The mask drops alpha so exactly six hex digits print; a stored 0xFFFF0000 reads back as
		// "#FF0000".
		return String.format("#%06X", 0xFFFFFF & getPersistedInt(0));
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Color.parseColor(value));
	}
}
