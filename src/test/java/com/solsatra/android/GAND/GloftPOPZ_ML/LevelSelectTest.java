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
 * With no progress yet: time attack lists the nine levels, all locked; the level select of a
 * difficulty offers only its first level, which loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LevelSelectTest {

	@Test
	public void lockedLevelsStayShutAndTheFirstLevelLoads() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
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

		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, GameEngine.selectedIndex);
		assertTrue(host.confirm(9));
		assertEquals(0, GameEngine.levelIndex);
	}
}
