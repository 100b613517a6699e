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
 * Level 1's spring (kind 9 in state 30), past the ledge: a jump onto it launches the player up
 * and sideways at the spring's speeds, over to the ledge, whose edge he takes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SpringTest {

	@Test
	public void theSpringLaunchesThePlayerSidewaysOntoTheLedge() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertTrue(host.enterLevel());
		Creature hero = GameEngine.player;
		for (int i = 0; i < 60 && hero.posX < 592; i++) {
			host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 30);
			host.run(50);
		}
		int x = hero.posX;
		host.hold(KeyEvent.KEYCODE_DPAD_UP, 100);
		for (int i = 0; i < 30 && hero.state != 113; i++)
			host.run(16);
		assertEquals(113, hero.state);
		assertTrue(hero.velX < 0);
		for (int i = 0; i < 30 && hero.posY != 191; i++)
			host.run(100);
		assertEquals(191, hero.posY);
		assertTrue(hero.posX < x - 48);
	}
}
