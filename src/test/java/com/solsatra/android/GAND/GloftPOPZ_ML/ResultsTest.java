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
		for (int i = 0; i < steps && GameEngine.gameState == 8; i++) {
			host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 600);
		}
	}

	@Test
	public void levelOneEndsWithItsResultsAndNextLoadsLevelTwo() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertTrue(host.enterLevel());

		walkRight(host, 7);
		for (int i = 0; i < 400 && GameEngine.gameState == 8; i++) {
			host.hold(KeyEvent.KEYCODE_DPAD_CENTER, 1);
			host.run(1);
		}
		walkRight(host, 12);
		assertTrue(host.runUntil(15, 5000));
		byte[] saved = new byte[512];
		SaveFile.open("/pop.sav", false).getRecord(1, saved, 0);
		assertEquals("next level of Easy saved", 1, saved[11]);

		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.runUntil(9, 3000));
		assertEquals(1, GameEngine.levelIndex);
	}
}
