package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The other touch controls (option 94): in play the screen around the hero is a grid, and a
 * touch on its part right of him walks him right, above him jumps; the pause icon pauses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TouchGridTest {

	/**
	 * Touches the screen for ms at x, y logical pixels from the hero's feet on the screen.
	 */
	private static void touchBeside(Host host, int x, int y, long ms) throws InterruptedException {
		float px = (GameEngine.player.posX - GameEngine.viewX + x) * 1.5f;
		float py = (GameEngine.player.posY - GameEngine.cameraY + y) * 1.5f;
		host.touch(MotionEvent.ACTION_DOWN, px, py);
		host.run(ms);
		host.touch(MotionEvent.ACTION_UP, px, py);
	}

	@Test
	public void theGridAroundTheHeroMovesHim() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		for (int i = 0; i < 4; i++)
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		for (int i = 0; i < 4; i++)
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(GameEngine.altMode);
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertEquals(0, GameEngine.levelIndex);
		assertTrue(host.enterLevel());

		int x = GameEngine.player.posX;
		touchBeside(host, 100, -30, 400);
		host.run(300);
		assertTrue(GameEngine.player.posX > x + 24);

		int floor = GameEngine.player.posY, top = floor;
		touchBeside(host, 0, -150, 100);
		for (int i = 0; i < 30; i++) {
			host.run(16);
			top = Math.min(top, GameEngine.player.posY);
		}
		assertTrue(top < floor);

		// the pause icon at the top right pauses
		host.touch(MotionEvent.ACTION_DOWN, 780, 40);
		host.run(100);
		host.touch(MotionEvent.ACTION_UP, 780, 40);
		assertTrue(host.runUntil(14, 2000));
	}
}
