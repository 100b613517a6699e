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
 * Death and retry: in level 1 the player walks past the checkpoint to the guard, starts the
 * struggle and leaves it to him; the guard wins and the game offers to restart the level. Yes
 * (the left soft key, by touch) brings the player back at the checkpoint with his health
 * restored, and the level's things as the checkpoint saved them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class RetryTest {

	@Test
	public void deathOffersARestartFromTheCheckpoint() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertTrue(host.enterLevel());
		int health = GameEngine.player.health;
		for (int i = 0; i < 7 && GameEngine.gameState == 8; i++) {
			host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 600);
		}
		// A few attacks start the struggle; left to the guard, it costs the player his life.
		for (int round = 0; round < 30 && GameEngine.gameState == 8; round++) {
			for (int i = 0; i < 5; i++)
				host.key(KeyEvent.KEYCODE_DPAD_CENTER);
			host.run(2000);
		}
		assertTrue(host.runUntil(12, 5000));

		host.touchLeftLabel();
		for (int i = 0; i < 20 && GameEngine.gameState != 8; i++)
			if (!host.readMessage())
				host.run(250);
		assertEquals(8, GameEngine.gameState);
		assertEquals(0, GameEngine.levelIndex);
		assertEquals(400, GameEngine.player.posX);
		assertEquals(health, GameEngine.player.health);
		// The level's things come back as the checkpoint saved them: the guard stands again.
		boolean guard = false;
		for (Creature c : GameEngine.objects)
			guard |= c != null && c.kind == 27 && c.posX == 768 && c.state == 0;
		assertTrue(guard);
	}
}
