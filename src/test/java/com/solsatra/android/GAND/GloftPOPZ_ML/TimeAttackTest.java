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
 * Time attack on the level whose story run collected enough (save byte 116 for level 1): the
 * level plays against its limit, running out of time brings the retry question, and BACK (No)
 * leaves for the main menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class TimeAttackTest {

	@Test
	public void runningOutOfTimeAsksForARetryAndNoGoesToTheMenu() throws Exception {
		GameEngine.writeByte(GameEngine.saveData, 116, 1);
		Host host = Host.afterSavedProgress(1);
		// Continue, New game, Load, Extra
		for (int i = 0; i < 3; i++)
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, GameEngine.gameMode);
		assertTrue(host.confirm(9));
		assertTrue(host.enterLevel());

		// The clock is set to two seconds before level 1's limit of 210 seconds.
		GameEngine.timers[2] = (GameEngine.levelTimeLimits[0] - 2) * 1000;
		host.run(500);
		assertEquals(8, GameEngine.gameState);
		assertTrue(host.runUntil(12, 5000));
		host.key(KeyEvent.KEYCODE_BACK);
		assertTrue(host.runUntil(2, 5000));
	}
}
