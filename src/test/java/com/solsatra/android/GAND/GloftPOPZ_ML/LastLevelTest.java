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
 * The ninth level of Easy, continued from saved progress, played to its results: the player runs
 * on and attacks fast the bird that swoops at him and the guard (whose struggle he wins). Finishing it unlocks Normal, which then starts a new game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LastLevelTest {

	@Test
	public void theNinthLevelUnlocksTheNextDifficulty() throws Exception {
		Host host = Host.afterSavedProgress(8);
		assertTrue(host.confirm(9));
		assertEquals(8, GameEngine.levelIndex);
		assertTrue(host.enterLevel());
		for (int step = 0; step < 80 && GameEngine.gameState == 8; step++) {
			if (foeAhead() == null) {
				host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 400);
			}
			for (int i = 0; i < 100 && GameEngine.gameState == 8 && foeAhead() != null; i++) {
				host.hold(KeyEvent.KEYCODE_DPAD_CENTER, 1);
				host.run(1);
			}
		}
		assertTrue(host.runUntil(15, 5000));
		assertEquals(1, GameEngine.readByte(GameEngine.saveData, 6));

		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.runUntil(2, 3000));
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(host.confirm(9));
		assertEquals(1, GameEngine.activeIndex);
	}

	/**
	 * The guard or the bird, alive, close before the player.
	 */
	private static Creature foeAhead() {
		for (Creature c : GameEngine.objects)
			if (c != null && (c.kind == 27 || c.kind == 38) && c.health > 0 && c.posX - GameEngine.player.posX > -20
					&& c.posX - GameEngine.player.posX < 100)
				return c;
		return null;
	}
}
