/*
 * Checks a first start of the game under Robolectric. The Host brings up the activity with its
 * game view and menus ready. Key and touch input reach GameEngine, and the screen states then
 * advance in order to the main menu, with a confirm key pressed at two of them.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class StartTest {

	@Test
	public void firstStartGoesThroughLanguageIntroAndTitleToTheMainMenu() throws Exception {
		Host host = new Host();
		// The 854-pixel-wide screen at a scale of 1.5 gives 569 logical pixels (854 / 1.5 = 569.3,
		// kept whole).
		assertEquals(569, GameActivity.screenWidth);
		assertSame(GameActivity.gameLoop, host.activity.currentScreen);
		assertTrue(((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0) instanceof GameView);
		assertTrue(MenuManager.ready);
		assertNull(MenuManager.pendingRunnable);

		host.press(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, GameEngine.lastKeyCode);
		host.release(KeyEvent.KEYCODE_DPAD_DOWN);
		// Touches are scaled the same way: 427 / 1.5 = 284.7 is kept as 284, and 240 / 1.5 = 160.
		host.touch(MotionEvent.ACTION_DOWN, 427, 240);
		assertEquals(284, GameEngine.touchX);
		assertEquals(160, GameEngine.touchY);
		host.touch(MotionEvent.ACTION_UP, 427, 240);

		// Each state is awaited in turn, and a false from runUntil fails the test at the first
		// screen not reached.
		assertTrue(host.runUntil(1, 5000));
		assertTrue(host.runUntil(28, 15000));
		assertEquals("EN", GameEngine.language);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.runUntil(26, 3000));
		assertTrue(host.runUntil(18, 20000));
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.runUntil(2, 3000));
	}
}
