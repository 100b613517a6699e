/*
 * Tests ScreenSizeDetector against display sizes given as Robolectric qualifiers. Before each test
 * the detector's singleton and the stored width are reset, then the test polls detect until it
 * reports done and reads the width left in GameActivity.screenWidth.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The detector maps the display to the game's logical width; the height is always 320.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectorTest {

	@Before
	public void newDetector() throws Exception {
		// Clearing the singleton by reflection makes each test detect afresh for its own
		// qualifiers.
		Field instance = ScreenSizeDetector.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		GameActivity.screenWidth = 0;
		GameContext.setContext(RuntimeEnvironment.getApplication());
	}

	private static int detectedWidth() throws InterruptedException {
		// detect is retried every 50 ms while it returns false, so a detector that never finishes
		// leaves the test hanging.
		while (!ScreenSizeDetector.detect())
			Thread.sleep(50);
		return GameActivity.screenWidth;
	}

	@Test
	@Config(qualifiers = "w854dp-h480dp-land-mdpi")
	public void wideScreenIs569() throws Exception {
		assertEquals(569, detectedWidth());
		assertEquals(0, ScreenSizeDetector.screenSizeIndex);
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-land-mdpi")
	public void halfVgaIs480() throws Exception {
		assertEquals(480, detectedWidth());
	}

	@Test
	@Config(qualifiers = "w427dp-h320dp-land-mdpi")
	public void smallScreenIs427() throws Exception {
		assertEquals(427, detectedWidth());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public void unlistedSizeKeepsTheWidth() throws Exception {
		// The width set beforehand shows that an unlisted size leaves it unchanged and gives index
		// -1.
		GameActivity.screenWidth = 569;
		assertEquals(569, detectedWidth());
		assertEquals(-1, ScreenSizeDetector.screenSizeIndex);
	}
}
