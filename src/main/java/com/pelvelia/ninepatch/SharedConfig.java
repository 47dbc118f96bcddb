/*
 * Wraps a Context to clear the app's default shared preferences.
 */
package com.pelvelia.ninepatch;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored configuration: the default shared preferences that PreferenceActivity and
 * PreviewActivity write.
 */
public class SharedConfig {
	private Context mContext;

	public SharedConfig(Context context) {
		mContext = context;
	}

	/**
	 * Removes every stored setting, so each one returns to its default.
	 */
	public void ClearConfig() {
		// commit writes synchronously, so a read right after this sees no keys.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
	}
}
