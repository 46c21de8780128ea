/*
 * Checks the ImageTools helpers directly, without any screen. It covers the power-of-two sample
 * size, mutability and missing-file result of decodeSampledBitmap, the naming and size of
 * createThumbnail, and the colour-matrix effects. The colour checks run one sample colour through
 * the matrix by hand in apply, so each effect is judged by the colour it produces rather than by
 * its matrix entries. setUp calls TestSupport.hostAsOnADevice before each test.
 */
package com.torneto.scaryfaceswap;

import static com.torneto.scaryfaceswap.TestSupport.app;
import static com.torneto.scaryfaceswap.TestSupport.writeJpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The picture rules behind the editor and the menu: sub-sampling, thumbnails and the colour effects. */
@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.hostAsOnADevice();
	}

	private static String size(Bitmap bitmap) {
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void decodesByTheLargestPowerOfTwoThatKeepsEachSideAtItsRequest() throws Exception {
		String path = writeJpeg(new File(app().getCacheDir(), "400x300.jpg"), 400, 300).getPath();
		// A width request of 100 with no height limit picks sample 4: 400/4 = 100 still meets 100,
		// while 400/8 = 50 would not, so the result is 100x75.
		assertEquals("100x75", size(ImageTools.decodeSampledBitmap(app(), path, 0, 100, -1, false)));
		// The height decides here: 300/2 = 150 meets 100 but 300/4 = 75 does not, so the sample is
		// 2 and the result is 200x150.
		assertEquals("200x150", size(ImageTools.decodeSampledBitmap(app(), path, 0, 100, 100, false)));
		// Even sample 2 would give 200, below the 300 asked for, so the file is decoded at full
		// size.
		assertEquals("400x300", size(ImageTools.decodeSampledBitmap(app(), path, 0, 300, 300, false)));
		// With -1 on both sides there is no limit, and the image keeps its full 400x300.
		assertEquals("400x300", size(ImageTools.decodeSampledBitmap(app(), path, 0, -1, -1, false)));
		// The last argument asks for a mutable bitmap, and the next line checks that false gives
		// an immutable one.
		assertTrue(ImageTools.decodeSampledBitmap(app(), path, 0, 100, -1, true).isMutable());
		assertFalse(ImageTools.decodeSampledBitmap(app(), path, 0, 100, -1, false).isMutable());
		// A missing file yields null rather than an exception.
		assertNull(ImageTools.decodeSampledBitmap(app(), path + ".gone", 0, 100, 100, false));
		// no path: the resource, here a 120x150 face
		assertEquals("60x75", size(ImageTools.decodeSampledBitmap(app(), null, R.drawable.face1, -1, 70, false)));
	}

	@Test
	public void oneImageKeepsOneThumbnailOfTheGivenHeight() throws Exception {
		Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// The same source path and height give the same file, so the thumbnail is kept rather than
		// duplicated.
		String first = ImageTools.createThumbnail(app(), "/sdcard/a/photo.jpg", image, 60);
		String again = ImageTools.createThumbnail(app(), "/sdcard/a/photo.jpg", image, 60);
		// Only the directory differs from the first path, so the thumbnail name depends on the
		// whole path and not just the file name.
		String other = ImageTools.createThumbnail(app(), "/sdcard/b/photo.jpg", image, 60);
		assertEquals(first, again);
		assertFalse(first.equals(other));
		assertEquals(app().getFilesDir(), new File(first).getParentFile());
		// The width follows the aspect ratio: 400 * 60 / 300 = 80.
		assertEquals("80x60", size(android.graphics.BitmapFactory.decodeFile(first)));
	}

	/** The colour that the matrix makes of r, g, b (alpha 255), as r, g, b, a. */
	private static float[] apply(ColorMatrix cm, float r, float g, float b) {
		// getArray is row-major, 4 rows of 5: each output channel weighs r, g, b and a, then adds
		// the offset held in the fifth column.
		float[] m = cm.getArray();
		// The trailing 1 multiplies the fifth column, so each row's offset is added unchanged.
		float[] in = {r, g, b, 255, 1};
		float[] out = new float[4];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 5; col++) {
				out[row] += m[row * 5 + col] * in[col];
			}
		}
		return out;
	}

	@Test
	public void colourEffectsLeaveColoursAtTheirMiddleValueAndChangeThemElsewhere() {
		ColorMatrix cm = new ColorMatrix();
		// Entry 2 of each range serves as the neutral setting; applied together, these must leave
		// the identity matrix to within 0.0001.
		ImageTools.applyHue(cm, PhotoResources.hueRange[2]);
		ImageTools.applySaturation(cm, PhotoResources.saturationRange[2]);
		ImageTools.applyBrightness(cm, PhotoResources.brightnessRange[2]);
		ImageTools.applyContrast(cm, PhotoResources.contrastRange[2]);
		ImageTools.applyAlpha(cm, PhotoResources.alphaRange[2]);
		assertArrayEquals(new ColorMatrix().getArray(), cm.getArray(), 0.0001f);

		// reset restores the identity, so each effect below is measured on its own.
		cm.reset();
		ImageTools.applyHue(cm, 120); // red turns towards green
		float[] turned = apply(cm, 200, 40, 40);
		assertTrue(turned[1] > turned[0] && turned[1] > turned[2]);
		cm.reset();
		ImageTools.applySaturation(cm, -100); // grey
		float[] grey = apply(cm, 200, 40, 40);
		// Saturation -100 makes all three channels equal to within 0.01.
		assertEquals(grey[0], grey[1], 0.01);
		assertEquals(grey[1], grey[2], 0.01);
		cm.reset();
		ImageTools.applyBrightness(cm, 100); // white
		// Brightness 100 lifts even the weakest channel, blue at 40, to 255 or more.
		assertTrue(apply(cm, 200, 40, 40)[2] >= 255);
		cm.reset();
		ImageTools.applyContrast(cm, -100); // flat middle grey
		// Contrast -100 sends every colour channel to 128 and leaves alpha at 255.
		assertArrayEquals(new float[]{128, 128, 128, 255}, apply(cm, 200, 40, 40), 0.01f);
		cm.reset();
		ImageTools.applyAlpha(cm, 51);
		// Alpha 51 replaces the opaque 255 and leaves the colour channels untouched.
		assertArrayEquals(new float[]{200, 40, 40, 51}, apply(cm, 200, 40, 40), 0.01f);

		// each effect is concatenated after the ones before: brightness, then flat contrast
		cm.reset();
		ImageTools.applyBrightness(cm, 100);
		ImageTools.applyContrast(cm, -100);
		// Flat contrast erases what brightness did, so the result equals the contrast-only case;
		// in the reverse order the brightness offset would remain on top of the 128 grey.
		assertArrayEquals(new float[]{128, 128, 128, 255}, apply(cm, 200, 40, 40), 0.01f);
	}
}
