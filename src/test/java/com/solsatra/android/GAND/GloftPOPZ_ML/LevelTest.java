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
 * A new game: level 1 loads, the player moves, the game pauses and resumes, and a death leads to
 * the retry screen, from which the level starts again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LevelTest {

	@Test
	public void newGamePlaysPausesAndRetriesAfterDeath() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertEquals(0, GameEngine.levelIndex);
		host.run(4000);
		assertTrue(host.confirm(8));

		int x = GameEngine.player.posX;
		host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.run(800);
		host.release(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(GameEngine.player.posX > x);

		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(14, 2000));
		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(8, 2000));

		// The player walks up to the guard and strikes once; the guard wins the struggle that
		// follows unless the attack key is pressed fast enough.
		for (int i = 0; i < 30 && GameEngine.gameState == 8; i++) {
			host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
			host.run(600);
			host.release(KeyEvent.KEYCODE_DPAD_RIGHT);
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		assertTrue(host.runUntil(12, 30000));
		host.touch(MotionEvent.ACTION_DOWN, 15, 450);
		host.run(100);
		host.touch(MotionEvent.ACTION_UP, 15, 450);
		assertTrue(host.runUntil(8, 5000));
	}
}
