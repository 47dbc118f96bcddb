/*
 * Draws a rectangle over the editor's image that marks the nine-patch margins and turns drags on
 * its edges into new margin values. Margins are mapped from image pixels to screen points through
 * the image matrix, and drag positions are mapped back through the inverse matrix. ACTION_DOWN
 * chooses the edges to move, ACTION_MOVE updates mMargins, and ACTION_UP clears the choice and
 * discards overlapping margins.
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
import android.widget.Toast;

@SuppressLint("ViewConstructor")
public class MarginView extends ImageView implements View.OnTouchListener {

	/**
	 * Edge flags are set on ACTION_DOWN, read on ACTION_MOVE and cleared on ACTION_UP.
	 */
	boolean mDragLeft;
	float mDragStartX;
	float mDragStartY = 0;
	boolean mDragTop;
	boolean mDragRight;
	boolean mDragBottom = false;
	EditorActivity mContext;

	public MarginView(EditorActivity context) {
		super(context);
		mContext = context;

		setVisibility(View.GONE);
		setBackgroundResource(R.drawable.margin);
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Indexes as used here: [0] left x, [1] top y, [2] right x, [3] bottom y, each in
			// screen space after mapping.
			float[] startMarginAsPoints = mContext.mNinePatch
					.getMarginsAsPoints();
			mContext.mImage.getImageMatrix().mapPoints(startMarginAsPoints);

			// Adding the view's offset puts the touch in the parent's coordinates, the same space
			// as the mapped margin points.
			mDragStartX = event.getX() + getLeft();
			mDragStartY = event.getY() + getTop();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			// Stays 20 when the preference does not parse; parsed values below 10 are raised to
			// 10, so "5" gives 10.
			double grabRegion = 20;
			try {
				grabRegion = Double.valueOf(prefs.getString(
						PreferenceActivity.PREF_EDGE_SENSITIVITY, ""));
				grabRegion = Math.max(grabRegion, 10);
			} catch (NumberFormatException ex) {
			}

			// Left is tested before right and top before bottom, so at most one edge per axis is
			// picked; with left at 100, right at 130 and a grab distance of 20, a touch at 115
			// picks left. Returning false when no edge is picked means this view receives no later
			// events for the gesture.
			if (mDragStartX - startMarginAsPoints[0] < grabRegion)
				mDragLeft = true;
			else if (startMarginAsPoints[2] - mDragStartX < grabRegion)
				mDragRight = true;

			if ((mDragStartY - startMarginAsPoints[1]) < grabRegion)
				mDragTop = true;
			else if (startMarginAsPoints[3] - mDragStartY < grabRegion)
				mDragBottom = true;

			result = mDragLeft | mDragTop | mDragRight | mDragBottom;
		}
			break;

		// The margins are marked as changed on every release, even when no edge was moved.
		case MotionEvent.ACTION_UP:
			mDragLeft = false;
			mDragRight = false;
			mDragTop = false;
			mDragBottom = false;

			if (mContext.mNinePatch.areMarginsOverlapped()) {
				mContext.mNinePatch.unsetMargins();
				Toast.makeText(mContext, R.string.message_margins_howto_reset,
						Toast.LENGTH_SHORT).show();
			}

			refresh();

			mContext.mUnsavedChanges = true;
			result = true;
			break;

		case MotionEvent.ACTION_MOVE: {
			float[] currentMarginAsPoints = mContext.mNinePatch
					.getMarginsAsPoints();
			mContext.mImage.getImageMatrix().mapPoints(currentMarginAsPoints);

			float x = event.getX() + getLeft();
			float y = event.getY() + getTop();

			Matrix invertedMatrix = new Matrix();

			if (mContext.mImage.getImageMatrix().invert(invertedMatrix)) {
				// Do not limit to < left or > right. Instead apply limit AFTER
				// we invert into image coordinates. This makes it easier to
				// go from 1 & last back to 0 or full image width.
				if (mDragLeft)
					currentMarginAsPoints[0] = x;
				if (mDragRight)
					currentMarginAsPoints[2] = x;
				if (mDragTop)
					currentMarginAsPoints[1] = y;
				if (mDragBottom)
					currentMarginAsPoints[3] = y;

				invertedMatrix.mapPoints(currentMarginAsPoints);

				// Adding .5 before truncating rounds to the nearest pixel, for example 12.6 gives
				// 13, and values below 0 become 0.
				if (mDragLeft) {
					mContext.mNinePatch.mMargins.left = (int) Math.max(
							currentMarginAsPoints[0] + .5, 0);
				}

				if (mDragTop) {
					mContext.mNinePatch.mMargins.top = (int) Math.max(
							currentMarginAsPoints[1] + .5, 0);
				}

				// Right is stored as a distance back from the last column: with width 50 and x at
				// 45.7, right is 49 - 45 = 4.
				if (mDragRight) {
					mContext.mNinePatch.mMargins.right = ((mContext.mNinePatch
							.getWidth() - 1) - (int) Math.min(
							currentMarginAsPoints[2],
							(mContext.mNinePatch.getWidth() - 1)));
				}

				if (mDragBottom) {
					mContext.mNinePatch.mMargins.bottom = ((mContext.mNinePatch
							.getHeight() - 1) - (int) Math.min(
							currentMarginAsPoints[3],
							(mContext.mNinePatch.getHeight() - 1)));
				}

				refresh();
			}

			result = true;
		}
			break;
		}

		return result;
	}

	public void refresh() {
		// Shown only in margin-editing mode with margins set and not overlapping; it is sized and
		// placed from the mapped margin points.
		if (mContext.mIsEditingMargins && !mContext.mNinePatch.areMarginsUnset()
				&& !mContext.mNinePatch.areMarginsOverlapped()) {
			setVisibility(View.VISIBLE);

			float[] currentMarginAsPoints = mContext.mNinePatch
					.getMarginsAsPoints();
			mContext.mImage.getImageMatrix().mapPoints(currentMarginAsPoints);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					(int) (currentMarginAsPoints[2] - currentMarginAsPoints[0]),
					(int) (currentMarginAsPoints[3] - currentMarginAsPoints[1]));

			params.leftMargin = (int) currentMarginAsPoints[0];
			params.topMargin = (int) currentMarginAsPoints[1];
			setLayoutParams(params);
		} else {
			setVisibility(View.GONE);
		}
	}
}
