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
 * With two levels of Easy done: time attack lists the nine levels, all locked (no level's story
 * run collected enough); the level select of Easy browses the levels done and the next one, no
 * further, and the one chosen loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LevelSelectTest {

	@Test
	public void lockedLevelsStayShutAndAnOpenLevelLoads() throws Exception {
		Host host = Host.afterSavedProgress(2);
		// Continue, New game, Load, Extra
		for (int i = 0; i < 3; i++)
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, GameEngine.gameMode);
		for (int i = 0; i < 3; i++)
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(3, GameEngine.selectedIndex);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(500);
		assertEquals(2, GameEngine.gameState);
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_BACK);
		host.run(300);

		// back at the top: Load
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		for (int i = 0; i < 5; i++)
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2, GameEngine.selectedIndex);
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(host.confirm(9));
		assertEquals(1, GameEngine.levelIndex);
	}
}
