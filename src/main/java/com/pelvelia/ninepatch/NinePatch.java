/*
 * Holds a bitmap without its border, plus stretch regions and content margins. It is built either
 * from a bordered nine-patch bitmap, whose black marks are read, or from a plain bitmap that gets
 * regions over the middle third. Editors change mRegions and mMargins directly. getDivs merges a
 * sorted copy of the regions into stretch bands. getNinePatchDrawable uses those bands for
 * on-screen stretching, and saveToFile uses them to paint the border back. Margins are kept as
 * left/top offsets and right/bottom distances from the far edge; getMarginsAsPoints turns them
 * into pixel indexes for the overlap check.
 */
package com.pelvelia.ninepatch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * An image with its stretch regions and content margins. In a PNG nine-patch they are the opaque
 * black runs of a 1-px border: regions on the top row and left column, margins on the bottom row
 * and right column.
 */
public class NinePatch {
	/**
	 * Bounds are inclusive pixel indexes in the image without border, so a region whose upper
	 * bound is below its lower bound has no thickness.
	 */
	public static class Region implements Comparable<Region> {
		public int mLowerBound;
		public int mUpperBound;
		// True for a run of columns, marked on the top row.
		public boolean mIsHorizontal;

		public Region(int lowerBound, int upperBound, boolean isHorizontal) {
			mLowerBound = lowerBound;
			mUpperBound = upperBound;
			mIsHorizontal = isHorizontal;
		}

		/**
		 * Horizontal regions come first, then each axis by lower and upper bound.
		 */
		@Override
		public int compareTo(Region other) {
			// Region(5, 6, true) sorts before Region(1, 2, false); Region(1, 2, true) sorts before
			// Region(1, 3, true).
			if (mIsHorizontal != other.mIsHorizontal)
				return mIsHorizontal ? -1 : 1;
			if (mLowerBound != other.mLowerBound)
				return mLowerBound - other.mLowerBound;
			return mUpperBound - other.mUpperBound;
		}
	}

	// The image without border.
	public Bitmap mImage;
	// Kept in Region order; EditorActivity re-sorts them after a drag.
	public ArrayList<Region> mRegions = new ArrayList<Region>();
	/**
	 * Left and top are the first content pixel; right and bottom are distances from the last
	 * pixel. Null while the margins are unset.
	 */
	public Rect mMargins;

	public NinePatch(Bitmap bitmap, boolean isNinePatch) {
		if (!isNinePatch) {
			mImage = bitmap;
			// A plain image gets one region over the middle third of each axis, so the editor has
			// regions to drag. Width 9 gives 3..5.
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			mRegions.add(new Region(width / 3, width - 1 - width / 3, true));
			mRegions.add(new Region(height / 3, height - 1 - height / 3, false));
			// A plain image starts with its margins unset.
			return;
		}

		// These are the inner size: a bordered 12x10 bitmap gives 10x8.
		int width = bitmap.getWidth() - 2;
		int height = bitmap.getHeight() - 2;
		// Takes the inner rectangle starting at (1, 1), leaving the border out.
		mImage = Bitmap.createBitmap(bitmap, 1, 1, width, height);
		// Top row, then left column. Each call adds runs in ascending order, so the list already
		// sorts the way compareTo does.
		addRegions(readMarks(bitmap, true, 0), true);
		addRegions(readMarks(bitmap, false, 0), false);

		// The bottom row sits at y = height + 1 and the right column at x = width + 1. Bottom
		// marks at inner indexes 1..7 of 10 give {1, 2}, so left 1 and right 2.
		int[] horizontal = getSpan(readMarks(bitmap, true, height + 1));
		int[] vertical = getSpan(readMarks(bitmap, false, width + 1));
		// Without bottom and right marks the margins stay unset; an axis without marks alone has
		// no margins.
		if (horizontal != null || vertical != null) {
			if (horizontal == null)
				horizontal = new int[2];
			if (vertical == null)
				vertical = new int[2];
			// Rect takes left, top, right, bottom, so the horizontal span supplies left and right.
			mMargins = new Rect(horizontal[0], vertical[0], horizontal[1], vertical[1]);
		}
	}

	/**
	 * Marks of one border line, indexed like the image: the row at y for horizontal, else the
	 * column at x. Only opaque black marks.
	 */
	private static boolean[] readMarks(Bitmap bitmap, boolean isHorizontal, int line) {
		// The length leaves out the two corner pixels, and index i reads border pixel i + 1.
		boolean[] marks = new boolean[(isHorizontal ? bitmap.getWidth() : bitmap.getHeight()) - 2];
		for (int i = 0; i < marks.length; i++) {
			int pixel = isHorizontal ? bitmap.getPixel(i + 1, line) : bitmap.getPixel(line, i + 1);
			// This is an exact match with opaque black, so red, grey or partly transparent black
			// count as no mark.
			marks[i] = pixel == Color.BLACK;
		}
		return marks;
	}

	private void addRegions(boolean[] marks, boolean isHorizontal) {
		int start = 0;
		for (int i = 0; i < marks.length; i++) {
			// A run starts at a mark with no mark before it and ends at a mark with no mark after
			// it. Marks at 2, 3 and 6 give Region(2, 3) and Region(6, 6).
			if (marks[i] && (i == 0 || !marks[i - 1]))
				start = i;
			if (marks[i] && (i == marks.length - 1 || !marks[i + 1]))
				mRegions.add(new Region(start, i, isHorizontal));
		}
	}

	/**
	 * The first mark and the distance of the last mark from the end, or null without marks.
	 */
	private static int[] getSpan(boolean[] marks) {
		int first = -1;
		int last = -1;
		for (int i = 0; i < marks.length; i++) {
			if (marks[i]) {
				if (first < 0)
					first = i;
				last = i;
			}
		}
		// Gaps are ignored, because only the first and last marks count. A single mark at index 2
		// of 8 gives {2, 5}.
		return first < 0 ? null : new int[] { first, marks.length - 1 - last };
	}

	public int getWidth() {
		return mImage.getWidth();
	}

	public int getHeight() {
		return mImage.getHeight();
	}

	/**
	 * {left, top, right, bottom} as pixel indexes, the inverse of what MarginView stores: width
	 * 100 and right 10 give 89.
	 */
	public float[] getMarginsAsPoints() {
		// Requires mMargins to be set; areMarginsOverlapped checks for that before it calls this.
		return new float[] { mMargins.left, mMargins.top, getWidth() - 1 - mMargins.right,
				getHeight() - 1 - mMargins.bottom };
	}

	public boolean areMarginsOverlapped() {
		if (areMarginsUnset())
			return false;
		float[] points = getMarginsAsPoints();
		// Equal points still leave one content pixel. Width 10 with left 5 and right 4 gives 5 and
		// 5, which is not overlapped; right 5 gives 5 and 4, which is.
		return points[0] > points[2] || points[1] > points[3];
	}

	public void unsetMargins() {
		mMargins = null;
	}

	public boolean areMarginsUnset() {
		return mMargins == null;
	}

	/**
	 * Start and end (exclusive) pairs of one axis's regions: sorted, overlapping and touching
	 * regions joined, regions without thickness left out.
	 */
	private int[] getDivs(boolean isHorizontal) {
		// A sorted copy is used so mRegions keeps the order the editor gave it.
		ArrayList<Region> regions = new ArrayList<Region>(mRegions);
		Collections.sort(regions);
		int[] divs = new int[2 * regions.size()];
		int count = 0;
		for (Region region : regions) {
			// Skips the other axis and regions with no thickness, such as Region(9, 8).
			if (region.mIsHorizontal != isHorizontal || region.mUpperBound < region.mLowerBound)
				continue;
			// In lower-bound order, a region starting at or before the current exclusive end
			// overlaps or touches it. 1..2 gives [1, 3), then 3..4 starts at 3, which is not after
			// 3, so the band becomes [1, 5).
			if (count > 0 && region.mLowerBound <= divs[count - 1]) {
				divs[count - 1] = Math.max(divs[count - 1], region.mUpperBound + 1);
			} else {
				divs[count++] = region.mLowerBound;
				divs[count++] = region.mUpperBound + 1;
			}
		}
		// Trims the array to the pairs actually written.
		return Arrays.copyOf(divs, count);
	}

	/**
	 * The image stretched at the regions, padded by the margins (none while unset).
	 */
	public NinePatchDrawable getNinePatchDrawable(Resources resources) {
		// Horizontal regions mark the columns that stretch across x.
		int[] xDivs = getDivs(true);
		int[] yDivs = getDivs(false);
		// Unset margins give zero padding; a set Rect is copied into its own instance.
		Rect padding = areMarginsUnset() ? new Rect() : new Rect(mMargins);

		// A serialized Res_png_9patch in native byte order: a 32-byte header, then the divs and
		// no colours. wasDeserialized must not be -1, which marks no chunk.
		ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length))
				.order(ByteOrder.nativeOrder());
		chunk.put((byte) 1).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) 0);
		// Offsets point past the header: x divs at 32, y divs right after them. With 2 x divs and
		// 2 y divs, the chunk is 48 bytes.
		chunk.putInt(32).putInt(32 + 4 * xDivs.length);
		// Padding goes left, right, top, bottom here, unlike Rect's left, top, right, bottom
		// order.
		chunk.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
		// The colour offset points at the end of the chunk, where no colours follow.
		chunk.putInt(32 + 4 * (xDivs.length + yDivs.length));
		for (int div : xDivs)
			chunk.putInt(div);
		for (int div : yDivs)
			chunk.putInt(div);

		return new NinePatchDrawable(resources, mImage, chunk.array(), padding, null);
	}

	/**
	 * Writes the image with its 1-px border as a PNG nine-patch; quality goes to Bitmap.compress.
	 */
	public void saveToFile(File file, int quality) throws IOException {
		int width = getWidth();
		int height = getHeight();
		// Allocates the image plus two pixels each way for the border; the inner pixels go in at
		// (1, 1).
		Bitmap bitmap = Bitmap.createBitmap(width + 2, height + 2, Bitmap.Config.ARGB_8888);
		int[] pixels = new int[width * height];
		mImage.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.setPixels(pixels, 0, width, 1, 1, width, height);

		markDivs(bitmap, getDivs(true), true, 0);
		markDivs(bitmap, getDivs(false), false, 0);
		// Unset margins write no bottom or right marks, so rereading the file leaves them unset.
		if (!areMarginsUnset()) {
			// Each margin becomes one run from left up to width - right, exclusive. Left 1 and
			// right 3 on width 14 mark columns 1..10, which getSpan reads back as {1, 3}.
			markDivs(bitmap, new int[] { mMargins.left, width - mMargins.right }, true, height + 1);
			markDivs(bitmap, new int[] { mMargins.top, height - mMargins.bottom }, false, width + 1);
		}

		OutputStream out = new FileOutputStream(file);
		// The finally closes the stream even when compress throws.
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Divs are start and exclusive-end pairs in inner indexes; the + 1 steps past the corner
	 * pixel.
	 */
	private static void markDivs(Bitmap bitmap, int[] divs, boolean isHorizontal, int line) {
		for (int i = 0; i < divs.length; i += 2) {
			for (int j = divs[i]; j < divs[i + 1]; j++) {
				if (isHorizontal)
					bitmap.setPixel(j + 1, line, Color.BLACK);
				else
					bitmap.setPixel(line, j + 1, Color.BLACK);
			}
		}
	}
}
