/*
 * Walks the main menu by keys from a first start, asserting selectedIndex after each move to pin
 * the row count and the wrap at both ends, then opens About, Help and High scores and checks that
 * BACK returns to the main menu (state 2).
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The main menu and the screens it opens: About, Help (its pages across the screen) and High
 * scores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MenuTest {

	@Test
	public void mainMenuWrapsAndOpensAboutHelpAndHighScores() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		assertEquals(0, GameEngine.selectedIndex);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(1, GameEngine.selectedIndex);
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		// From row 0 a second UP wraps to the last row.
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		// Seven rows: no "more games" entry, the last one is About.
		assertEquals(6, GameEngine.selectedIndex);
		assertTrue(host.confirm(6));
		assertTrue(GameEngine.lookupString(GameEngine.aboutTextGroup, 0).contains("1.0.0"));
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.runUntil(2, 2000));
		// Returning from About resets the selection to the first row.
		assertEquals(0, GameEngine.selectedIndex);

		host.key(KeyEvent.KEYCODE_DPAD_UP);
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(5, GameEngine.selectedIndex);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(5));
		// The page's separator lines run across the whole width of the screen.
		Bitmap page = host.frame();
		boolean line = false;
		for (int y = 0; y < page.getHeight(); y++)
			line |= page.getPixel(page.getWidth() - 20, y) == 0xff4dd3ea;
		assertTrue(line);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, GameEngine.selectedIndex);
		host.key(KeyEvent.KEYCODE_DPAD_LEFT);
		host.key(KeyEvent.KEYCODE_DPAD_LEFT);
		// Help pages wrap too: from page 1, LEFT gives 0 and then 12.
		assertEquals(12, GameEngine.selectedIndex);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.runUntil(2, 2000));
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.runUntil(2, 2000));

		for (int i = 0; i < 4; i++)
			host.key(KeyEvent.KEYCODE_DPAD_UP);
		// From row 0, four UP presses wrap through 6, 5 and 4 to row 3.
		assertEquals(3, GameEngine.selectedIndex);
		assertTrue(host.confirm(4));
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// RIGHT on the High scores screen moves to difficulty 1.
		assertEquals(1, GameEngine.difficulty);
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.runUntil(2, 2000));
	}
}
