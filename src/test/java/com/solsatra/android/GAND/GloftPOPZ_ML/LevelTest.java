package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * A new game: level 1 loads, the player moves, and the game pauses and resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LevelTest {

	@Test
	public void newGameLoadsLevelOneWhereThePlayerMovesAndPauses() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertEquals(0, GameEngine.levelIndex);
		// The level card takes the key once the level has loaded.
		for (int i = 0; i < 10 && !host.confirm(8); i++)
			host.run(500);
		assertEquals(8, GameEngine.gameState);

		int x = GameEngine.player.posX;
		host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.run(800);
		host.release(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(GameEngine.player.posX > x);

		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(14, 2000));
		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(8, 2000));
	}
}
