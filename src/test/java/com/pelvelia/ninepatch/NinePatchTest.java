/*
 * Checks NinePatch against hand-drawn bitmaps. bordered makes a grey image inside a transparent
 * 1-px frame where the tests paint marks. regions flattens the region list for array comparison.
 * reread saves a NinePatch and decodes the file as a nine-patch, so the border format round-trips.
 * The tests cover reading marks, the plain-image defaults, region merging on save, the drawable's
 * padding and stretching, and the overlap check.
 */
package com.pelvelia.ninepatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NinePatchTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** A grey image of the given size with a 1-px border for marks. */
	static Bitmap bordered(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width + 2, height + 2, Bitmap.Config.ARGB_8888);
		// Transparent pixels are not opaque black, so an unpainted border reads as no marks.
		bitmap.eraseColor(Color.TRANSPARENT);
		for (int x = 1; x <= width; x++)
			for (int y = 1; y <= height; y++)
				bitmap.setPixel(x, y, Color.GRAY);
		return bitmap;
	}

	/** Regions as {horizontal ? 1 : 0, lower, upper} triples, in list order. */
	static int[] regions(NinePatch ninePatch) {
		int[] result = new int[3 * ninePatch.mRegions.size()];
		for (int i = 0; i < ninePatch.mRegions.size(); i++) {
			NinePatch.Region region = ninePatch.mRegions.get(i);
			result[3 * i] = region.mIsHorizontal ? 1 : 0;
			result[3 * i + 1] = region.mLowerBound;
			result[3 * i + 2] = region.mUpperBound;
		}
		return result;
	}

	static NinePatch reread(NinePatch ninePatch, File file) throws Exception {
		ninePatch.saveToFile(file, 1);
		return new NinePatch(BitmapFactory.decodeFile(file.getPath()), true);
	}

	@Test
	public void readsTheBorderMarksAndStripsThem() {
		Bitmap bitmap = bordered(10, 8);
		// Columns 3, 4 and 7 are inner indexes 2, 3 and 6, giving regions 2..3 and 6..6; the red
		// pixel at 9 is no mark.
		for (int x : new int[] { 3, 4, 7 })
			bitmap.setPixel(x, 0, Color.BLACK);
		bitmap.setPixel(9, 0, Color.RED);
		// Rows 2..5 are inner indexes 1..4, which gives vertical region 1..4.
		for (int y = 2; y <= 5; y++)
			bitmap.setPixel(0, y, Color.BLACK);
		// Bottom x 2..8 is inner 1..7 of 10, giving left 1 and right 2. Right y 3..6 is inner 2..5
		// of 8, giving top 2 and bottom 2.
		for (int x = 2; x <= 8; x++)
			bitmap.setPixel(x, 9, Color.BLACK);
		for (int y = 3; y <= 6; y++)
			bitmap.setPixel(11, y, Color.BLACK);

		NinePatch ninePatch = new NinePatch(bitmap, true);
		assertEquals(10, ninePatch.getWidth());
		assertEquals(8, ninePatch.getHeight());
		assertEquals(Color.GRAY, ninePatch.mImage.getPixel(0, 0));
		assertArrayEquals(new int[] { 1, 2, 3, 1, 6, 6, 0, 1, 4 }, regions(ninePatch));
		assertEquals(new Rect(1, 2, 2, 2), ninePatch.mMargins);

		// With only one right-column mark, inner 2 of 8 gives top 2 and bottom 5. The horizontal
		// margins fall back to 0 because the bottom row has no marks.
		bitmap.eraseColor(Color.GRAY);
		bitmap.setPixel(11, 3, Color.BLACK);
		assertEquals(new Rect(0, 2, 0, 5), new NinePatch(bitmap, true).mMargins);
		// With no marks on either margin line, the margins stay unset.
		bitmap.setPixel(11, 3, Color.GRAY);
		assertTrue(new NinePatch(bitmap, true).areMarginsUnset());
	}

	@Test
	public void plainImageIsTakenWholeAndSavedWithRegionsJoinedAndEmptyOnesLeftOut() throws Exception {
		// A plain image is not stripped, so the 14x8 bordered bitmap is taken whole. Its regions
		// are 14/3 = 4 to 13 - 4 = 9 and 8/3 = 2 to 7 - 2 = 5.
		NinePatch ninePatch = new NinePatch(bordered(12, 6), false);
		assertEquals(14, ninePatch.getWidth());
		assertArrayEquals(new int[] { 1, 4, 9, 0, 2, 5 }, regions(ninePatch));
		assertTrue(ninePatch.areMarginsUnset());
		// 2..4 touches 4..9, so they merge into 2..9. 9..8 has no thickness and is dropped.
		// Vertical 0..0 stays apart from 2..5.
		ninePatch.mRegions.add(new NinePatch.Region(2, 4, true));
		ninePatch.mRegions.add(new NinePatch.Region(9, 8, true));
		ninePatch.mRegions.add(new NinePatch.Region(0, 0, false));
		ninePatch.mMargins = new Rect(1, 0, 3, 2);

		NinePatch read = reread(ninePatch, mFolder.newFile("a.9.png"));
		assertArrayEquals(new int[] { 1, 2, 9, 0, 0, 0, 0, 2, 5 }, regions(read));
		assertEquals(ninePatch.mMargins, read.mMargins);
		// Pixel (1, 1) of the plain image was the first grey pixel, and save and read keep it.
		assertEquals(Color.GRAY, read.mImage.getPixel(1, 1));

		ninePatch.unsetMargins();
		assertTrue(reread(ninePatch, mFolder.newFile("b.9.png")).areMarginsUnset());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawableIsPaddedByTheMarginsAndStretchesOnlyTheRegions() {
		// The inner 3x3 has a red, green, blue middle row; the top mark at x 2 and the left mark
		// at y 2 make the middle column and row stretch.
		Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(1, 2, Color.RED);
		bitmap.setPixel(2, 2, Color.GREEN);
		bitmap.setPixel(3, 2, Color.BLUE);
		bitmap.setPixel(2, 0, Color.BLACK);
		bitmap.setPixel(0, 2, Color.BLACK);
		// The bottom mark at inner 0 gives left 0 and right 2. Right marks at inner 0..1 give top
		// 0 and bottom 1.
		bitmap.setPixel(1, 4, Color.BLACK);
		bitmap.setPixel(4, 1, Color.BLACK);
		bitmap.setPixel(4, 2, Color.BLACK);
		NinePatch ninePatch = new NinePatch(bitmap, true);

		NinePatchDrawable drawable = ninePatch.getNinePatchDrawable(RuntimeEnvironment.getApplication().getResources());
		// Without filtering, stretched pixels repeat exactly, so the colours can be compared
		// exactly.
		drawable.setFilterBitmap(false);
		Rect padding = new Rect();
		assertTrue(drawable.getPadding(padding));
		assertEquals(new Rect(0, 0, 2, 1), padding);

		// At width 7, red and blue keep one column each and green fills the other five; height 3
		// is unscaled, so row 1 is the middle row.
		Bitmap drawn = Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 7, 3);
		drawable.draw(new Canvas(drawn));
		int[] row = new int[7];
		drawn.getPixels(row, 0, 7, 0, 1, 7, 1);
		assertArrayEquals(new int[] { Color.RED, Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN,
				Color.GREEN, Color.BLUE }, row);

		// Unset margins give zero padding, and getPadding then returns false.
		ninePatch.unsetMargins();
		assertFalse(ninePatch.getNinePatchDrawable(RuntimeEnvironment.getApplication().getResources())
				.getPadding(padding));
	}

	@Test
	public void marginsOverlapOnlyOnceTheLeftPointPassesTheRight() {
		// 8x8 inner but plain, so width is 10 and the points run 0..9.
		NinePatch ninePatch = new NinePatch(bordered(8, 8), false);
		assertNull(ninePatch.mMargins);
		assertFalse(ninePatch.areMarginsOverlapped());

		// Right 4 gives a right point of 10 - 1 - 4 = 5, which equals left, so one column of
		// content remains.
		ninePatch.mMargins = new Rect(5, 0, 4, 0);
		assertArrayEquals(new float[] { 5, 0, 5, 9 }, ninePatch.getMarginsAsPoints(), 0);
		assertFalse(ninePatch.areMarginsOverlapped());
		ninePatch.mMargins.right = 5;
		assertTrue(ninePatch.areMarginsOverlapped());
	}
}
