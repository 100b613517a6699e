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
 * A new game over saved progress (Easy, three levels done): Normal stays locked, Easy asks before
 * it overwrites, and Yes (the left soft key, by touch) wipes the slot and starts level 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class NewGameTest {

	@Test
	public void newGameOverProgressAsksAndWipesTheSlot() throws Exception {
		Host host = Host.afterSavedProgress(3);
		// Continue comes first, then New game; its list opens on Easy.
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(0, GameEngine.selectedIndex);

		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(500);
		assertEquals("Normal is locked", 2, GameEngine.gameState);
		assertEquals(1, GameEngine.selectedIndex);

		host.key(KeyEvent.KEYCODE_DPAD_UP);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(500);
		assertEquals("asks first", 2, GameEngine.gameState);
		host.touchLeftLabel();
		assertTrue(host.runUntil(9, 3000));
		assertEquals(0, GameEngine.levelIndex);
		byte[] saved = new byte[512];
		SaveFile.open("/pop.sav", false).getRecord(1, saved, 0);
		assertEquals(0, saved[8]);
	}
}
