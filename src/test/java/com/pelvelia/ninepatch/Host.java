/*
 * Test helpers for the Robolectric tests. start resolves an intent through the package manager to
 * the activity the manifest registers and builds a controller for it. find walks a view tree and
 * collects the views of one type.
 */
package com.pelvelia.ninepatch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric as the host: starts the activity that the manifest registers for an intent.
 */
class Host {
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// The cast is unchecked, so the caller's T must match the resolved activity class.
		return Robolectric.buildActivity((Class<T>) Class.forName(info.activityInfo.name), intent);
	}

	/**
	 * The views of a tree that are of the given type, in drawing order.
	 */
	static <T extends View> List<T> find(View view, Class<T> type) {
		// Pre-order walk: a parent comes before its children, and children go in index order.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}
}
