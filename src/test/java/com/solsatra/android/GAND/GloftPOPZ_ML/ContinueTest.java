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
 * Progress saved by an earlier run (English, Easy with two levels done) is read at the next start:
 * no language question, the main menu opens with Continue, which loads level 3, a runner level,
 * and the run along the road ends with its results; Next starts level 4, whose opening cutscene
 * runs under the letterbox bars until BACK skips it to its message, and the level stays in play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ContinueTest {

	@Test
	public void savedProgressContinuesWithTheRunnerLevel() throws Exception {
		Host host = Host.afterSavedProgress(2);
		assertTrue(host.confirm(9));
		assertEquals(2, GameEngine.levelIndex);
		host.confirmUntil(8);
		assertTrue(host.runUntil(15, 60000));

		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.runUntil(9, 3000));
		assertEquals(3, GameEngine.levelIndex);
		host.confirmUntil(8);
		assertEquals("level 4's cutscene under the letterbox", 40, GameEngine.letterboxHeight);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals("skipped to its message", 21, GameEngine.gameState);
		assertTrue(host.readMessage());
		host.run(2000);
		assertEquals(0, GameEngine.letterboxHeight);
		assertEquals("level 4 still in play", 8, GameEngine.gameState);
	}
}
