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
 * Level 1 played to its end: the player walks to the guard, wins the struggle by pressing the
 * attack key as fast as the frames come, walks on to the exit and sees the results, with the
 * progress saved; Next loads level 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ResultsTest {

	private static void walkRight(Host host, int steps) throws InterruptedException {
		for (int i = 0; i < steps && GameEngine.gameState == 8 && guardAhead(160) == null; i++) {
			host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 200);
		}
	}

	/** The guard, alive, at most this far before the player. */
	private static Creature guardAhead(int reach) {
		for (Creature c : GameEngine.objects)
			if (c != null && c.kind == 27 && c.health > 0 && c.posX - GameEngine.player.posX < reach)
				return c;
		return null;
	}

	@Test
	public void levelOneEndsWithItsResultsAndNextLoadsLevelTwo() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertTrue(host.enterLevel());

		// Up to the guard, which fights back, and strikes until it falls (a guard's struggle on
		// the way leaves it with a little health); then on to the exit.
		walkRight(host, 30);
		for (int i = 0; i < 2000 && GameEngine.gameState == 8 && guardAhead(1000) != null; i++) {
			if (guardAhead(60) == null) {
				host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 100);
			} else {
				host.hold(KeyEvent.KEYCODE_DPAD_CENTER, 1);
				host.run(1);
			}
		}
		walkRight(host, 30);
		assertTrue(host.runUntil(15, 5000));
		byte[] saved = new byte[512];
		SaveFile.open("/pop.sav", false).getRecord(1, saved, 0);
		assertEquals("next level of Easy saved", 1, saved[11]);

		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.runUntil(9, 3000));
		assertEquals(1, GameEngine.levelIndex);
	}
}
