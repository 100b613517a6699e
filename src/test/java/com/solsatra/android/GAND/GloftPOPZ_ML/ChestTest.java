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
 * The chests' prizes count on across starts: over a save holding two prizes, level 2's chest
 * (kind 33), opened by attacks, gives the third, which raises the hero's health by 12.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ChestTest {

	@Test
	public void theThirdPrizeOverASaveRaisesTheHealth() throws Exception {
		GameEngine.writeByte(GameEngine.saveData, 14, 2);
		Host host = Host.afterSavedProgress(1);
		assertTrue(host.confirm(9));
		assertTrue(host.enterLevel());
		assertEquals(52, GameEngine.maxHealth);
		Creature hero = GameEngine.player;
		for (int i = 0; i < 60 && hero.posX < 220; i++) {
			host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 30);
			host.run(50);
		}
		for (int i = 0; i < 10 && GameEngine.gameState != 17; i++)
			host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("the chest's prize", 17, GameEngine.gameState);
		assertTrue(host.runUntil(8, 10000));
		host.run(2000);
		assertEquals(3, GameEngine.coinsCollected);
		assertEquals(64, GameEngine.maxHealth);
	}
}
