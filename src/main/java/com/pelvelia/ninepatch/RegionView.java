/*
 * A touch-draggable strip drawn over the editor image that shows and edits the pixel span of one
 * nine-patch region along one axis. getMappedBounds turns the region's image-pixel bounds into
 * view coordinates through the image matrix. refreshView sizes and places the strip from those
 * coordinates. onTouch picks which edge to drag on press, maps raw screen movement back into image
 * pixels on move, and on release has the activity re-sort its regions and flag unsaved changes.
 */
package com.pelvelia.ninepatch;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class RegionView extends ImageView implements View.OnTouchListener
{
	public static final int DRAG_NONE = -1;
	public static final int DRAG_LOWER = 0;
	public static final int DRAG_UPPER = 1;
	public static final int DRAG_BOTH = 2;
	
	NinePatch.Region mRegion;
	float mDragStart = 0;
	int mDragEdge = DRAG_NONE;
	int mLowerBoundDragStart = 0;
	int mUpperBoundDragStart = 0;
	private EditorActivity mContext;
	

	public RegionView(EditorActivity context, NinePatch.Region region)
	{
		super(context);
		mContext = context;
		mRegion = region;
		setBackgroundResource(isHorizontal() ? R.drawable.horizontal : R.drawable.vertical);
		refreshView();
		setOnTouchListener(this);
	}
	
	/**
	 * The upper bound is inclusive, so adding 1 gives the far pixel edge. Each bound fills both
	 * the x and y slot, so one mapPoints call gives horizontal values at indices 0 and 2 and
	 * vertical values at 1 and 3; for bounds 3..5 the points mapped are (3,3) and (6,6).
	 */
	private float[] getMappedBounds()
	{
		float[] bounds = new float[4];
		bounds[0] = mRegion.mLowerBound;
		bounds[2] = mRegion.mUpperBound + 1;
		bounds[1] = mRegion.mLowerBound;
		bounds[3] = mRegion.mUpperBound + 1;
		mContext.mImage.getImageMatrix().mapPoints(bounds);
		return bounds;
	}
	
	public boolean isHorizontal()
	{
		return mRegion.mIsHorizontal;
	}
	
	public boolean onTouch(View v, MotionEvent evt)
	{
		float[] bounds = getMappedBounds();
		switch (evt.getAction())
		{
			case MotionEvent.ACTION_UP:
				mDragEdge = DRAG_NONE;
				mContext.sortRegions();
				mContext.mUnsavedChanges = true;
				return true;
				
			case MotionEvent.ACTION_DOWN:
				// Drag start bounds are kept in view coordinates, truncated to int.
				mLowerBoundDragStart = (int)bounds[isHorizontal() ? 0 : 1];
				mUpperBoundDragStart = (int)bounds[isHorizontal() ? 2 : 3];
				float pos = isHorizontal() ? evt.getX() : evt.getY();
				
				// Raw screen coordinates stay fixed while refreshView moves this view, so the drag
				// delta measured from them does not drift.
				mDragStart = isHorizontal() ? evt.getRawX() : evt.getRawY();
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
				String s = p.getString(PreferenceActivity.PREF_EDGE_SENSITIVITY, "");
				// Falls back to 20 when the preference is missing or unparsable; parsed values
				// below 10 are raised to 10.
				double sensitivity = 20;
				try
				{
					sensitivity = Double.valueOf(s);
					sensitivity = Math.max(sensitivity, 10);
				}
				catch (NumberFormatException e) {}
				// The far-end test runs first, so on a strip narrower than the sensitivity the
				// upper edge wins: with sensitivity 20, width 30 and x 15, 30 - 15 = 15 < 20 gives
				// DRAG_UPPER. A touch near either cross-axis side within twice the sensitivity
				// moves the whole region. Any other press is not consumed.
				if ((isHorizontal() ? getWidth() : getHeight()) - pos < sensitivity)
					mDragEdge = DRAG_UPPER;
				else if (pos < sensitivity)
					mDragEdge = DRAG_LOWER;
				else if ((isHorizontal() ? evt.getY() : evt.getX()) < 2 * sensitivity)
					mDragEdge = DRAG_BOTH;
				else if ((isHorizontal() ? v.getHeight() - evt.getY() : v.getWidth() - evt.getX()) < 2 * sensitivity)
					mDragEdge = DRAG_BOTH;
				else
					return false;
				return true;
				
			case MotionEvent.ACTION_MOVE:
				if (mDragEdge == DRAG_NONE)
					return false;
				float delta = (isHorizontal() ? evt.getRawX() : evt.getRawY()) - mDragStart;
				Matrix m = new Matrix();
				// Moves the view-space start bounds by the delta and maps them back to image
				// pixels; if the matrix cannot be inverted the bounds stay unchanged but the event
				// is still consumed.
				if (mContext.mImage.getImageMatrix().invert(m))
				{
					int lowerBound = (int)(mLowerBoundDragStart + delta);
					int upperBound = (int)(mUpperBoundDragStart + delta);
					bounds[0] = bounds[1] = lowerBound;
					bounds[2] = bounds[3] = upperBound;
					m.mapPoints(bounds);
					
					// Rounds to the nearest pixel and clamps at 0; DRAG_BOTH updates both bounds.
					if (mDragEdge != DRAG_UPPER)
						mRegion.mLowerBound = Math.max((int)(0.5 + bounds[isHorizontal() ? 0 : 1]), 0);
					// The far edge lies one past the inclusive upper bound, as in getMappedBounds.
					if (mDragEdge != DRAG_LOWER)
						mRegion.mUpperBound = Math.min((int)(0.5 + bounds[isHorizontal() ? 2 : 3]) - 1, isHorizontal() ?
								mContext.mNinePatch.getWidth() - 1 : mContext.mNinePatch.getHeight() - 1);
					
					refreshView();
				}
				return true;
		}
		return false;
	}
	
	public void refreshView()
	{
		// Strips are hidden while margins are being edited.
		if (mContext.mIsEditingMargins)
		{
			setVisibility(View.GONE);
			return;
		}
		float[] bounds = getMappedBounds();
		// The strip fills the cross axis.
		int width = (int)(isHorizontal() ? (bounds[2] - bounds[0]) : RelativeLayout.LayoutParams.MATCH_PARENT);
		int height = (int)(!isHorizontal() ? (bounds[3] - bounds[1]) : RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		RelativeLayout.LayoutParams iLp = (RelativeLayout.LayoutParams)mContext.mImage.getLayoutParams();
		if (isHorizontal())
		{
			lp.leftMargin = (int)(bounds[0] + iLp.leftMargin);
			lp.topMargin = 0;
			// if it's a region with no thickness (used for sorting and placement) then hide
			if (width <= 0)
				setVisibility(View.GONE);
			else
				setVisibility(View.VISIBLE);
		}
		else
		{
			lp.topMargin = (int)(bounds[1] + iLp.topMargin);
			lp.leftMargin = 0;
			if (height <= 0)
				setVisibility(View.GONE);
			else
				setVisibility(View.VISIBLE);
		}
		bringToFront();
		setLayoutParams(lp);
	}
	
	/**
	 * These setters neither clamp nor order the bounds; the caller must keep them within the
	 * image.
	 */
	public void setBounds(int lowerBound, int upperBound)
	{
		mRegion.mLowerBound = lowerBound;
		mRegion.mUpperBound = upperBound;
		refreshView();
	}
	
	public void setLowerBound(int lowerBound)
	{
		mRegion.mLowerBound = lowerBound;
		refreshView();
	}
	
	public void setUpperBound(int upperBound)
	{
		mRegion.mUpperBound = upperBound;
		refreshView();
	}
}
