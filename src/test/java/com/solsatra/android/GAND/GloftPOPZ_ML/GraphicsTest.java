/*
 * Checks the game's drawing layer by reading single pixels back from the Android bitmap under
 * Robolectric's native graphics: clip replacement, the extent of a rectangle outline, anchored
 * image placement, region transforms, alpha handling in drawRGB, and asset loading. Each test
 * draws on a fresh BitmapImage, whose untouched pixels read back as opaque black here.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	/**
	 * Opaque ARGB values, as getPixel returns them; setColor is given plain RGB such as 0xFF0000
	 * and its fill still reads back as RED.
	 */
	private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, BLACK = 0xFF000000;

	private static int pixel(BitmapImage image, int x, int y) {
		return image.bitmap.getPixel(x, y);
	}

	@Test
	public void setClipReplacesThePreviousClip() {
		BitmapImage image = BitmapImage.create(20, 20);
		Graphics g = image.getGraphics();
		g.setColor(0xFF0000);
		g.setClip(0, 0, 5, 5);
		// The second clip replaces the first rather than intersecting it: (2,2), inside only the
		// first clip, stays black, and (12,12), inside 10..14, turns red.
		g.setClip(10, 10, 5, 5);
		g.fillRect(0, 0, 20, 20);
		assertEquals(BLACK, pixel(image, 2, 2));
		assertEquals(RED, pixel(image, 12, 12));
		assertEquals(BLACK, pixel(image, 16, 16));
	}

	@Test
	public void drawRectCoversOneMorePixelThanItsSize() {
		BitmapImage image = BitmapImage.create(10, 10);
		Graphics g = image.getGraphics();
		g.setColor(0x0000FF);
		// With width and height 4 the outline spans 1..5 inclusive, so (5,5) is blue while (6,6)
		// and the interior (3,3) stay black.
		g.drawRect(1, 1, 4, 4);
		assertEquals(BLUE, pixel(image, 1, 1));
		assertEquals(BLUE, pixel(image, 5, 5));
		assertEquals(BLACK, pixel(image, 3, 3));
		assertEquals(BLACK, pixel(image, 6, 6));
	}

	@Test
	public void drawImageAnchorsCentreAndBottomRight() {
		BitmapImage dot = BitmapImage.createFromPixels(new int[] { RED, RED, RED, RED }, 2, 2, false);
		BitmapImage image = BitmapImage.create(10, 10);
		Graphics g = image.getGraphics();
		// The test expects anchor 3 to centre the 2x2 dot on (5,5), covering 4..5, so (6,6) stays
		// untouched.
		g.drawImage(dot, 5, 5, 3);
		assertEquals(RED, pixel(image, 4, 4));
		assertEquals(BLACK, pixel(image, 6, 6));
		// Bottom-right anchoring puts the dot's last pixel at (9,9), covering 8..9, so (7,7) stays
		// black.
		g.drawImage(dot, 10, 10, 8 | 32);
		assertEquals(RED, pixel(image, 9, 9));
		assertEquals(BLACK, pixel(image, 7, 7));
	}

	@Test
	public void drawRegionMirrorsByTransform() {
		// Only the top-left pixel is red, so its landing place shows each transform: identity at x
		// 0, mirrored to (3,0) at x 2, and to the bottom right (5,1) at x 4.
		BitmapImage src = BitmapImage.createFromPixels(new int[] { RED, BLUE, BLUE, BLUE }, 2, 2, false);
		BitmapImage image = BitmapImage.create(6, 2);
		Graphics g = image.getGraphics();
		g.drawRegion(src, 0, 0, 2, 2, 0, 0, 0, 0);
		g.drawRegion(src, 0, 0, 2, 2, 2, 2, 0, 0);
		g.drawRegion(src, 0, 0, 2, 2, 3, 4, 0, 0);
		assertEquals(RED, pixel(image, 0, 0));
		assertEquals(RED, pixel(image, 3, 0));
		assertEquals(BLUE, pixel(image, 2, 0));
		assertEquals(RED, pixel(image, 5, 1));
		assertEquals(BLUE, pixel(image, 4, 0));
	}

	@Test
	public void drawRGBBlendsOnlyWithAlpha() {
		BitmapImage image = BitmapImage.create(2, 1);
		Graphics g = image.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 2, 1);
		// With the alpha flag set, pixels of zero alpha leave the red below; without it the same
		// data is drawn as opaque blue.
		g.drawRGB(new int[] { 0x000000FF, 0x000000FF }, 0, 2, 0, 0, 2, 1, true);
		assertEquals(RED, pixel(image, 0, 0));
		g.drawRGB(new int[] { 0x000000FF, 0x000000FF }, 0, 2, 0, 0, 2, 1, false);
		assertEquals(BLUE, pixel(image, 1, 0));
	}

	@Test
	public void imageLoadsFromTheAssets() {
		// loadResource reads through this context, so it has to be set first.
		GameContext.setContext(RuntimeEnvironment.getApplication());
		BitmapImage logo = BitmapImage.loadResource("/logo.png");
		assertEquals(200, logo.getWidth());
		assertEquals(100, logo.getHeight());
		assertEquals(0xFF8A2020, pixel(logo, 100, 50));
	}
}
