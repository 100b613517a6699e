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
 * Level 5's big foe (kind 34), continued to from saved progress: it sees the player coming and
 * takes up the fight, between its drops around him stepping up to strike him, and the player's
 * attacks beat it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FoeTest {

	@Test
	public void theBigFoeStrikesThePlayerAndIsBeaten() throws Exception {
		Host host = Host.afterSavedProgress(4);
		assertTrue(host.confirm(9));
		assertEquals(4, GameEngine.levelIndex);
		assertTrue(host.enterLevel());
		Creature foe = null;
		for (Creature c : GameEngine.objects)
			if (c != null && c.kind == 34)
				foe = c;
		// the player stands through its strikes (as BossTest), bounded by real time
		GameEngine.player.health = 200;

		// he walks up to it and waits: it strikes him (state 3), which costs him health
		boolean struck = false;
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
				&& !(struck && GameEngine.player.health < 200);) {
			if (foe.posX - GameEngine.player.posX > 70)
				host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 100);
			else
				host.run(100);
			struck |= foe.state == 3;
		}
		assertTrue(foe.engaged);
		assertTrue(struck);
		assertTrue(GameEngine.player.health < 200);

		// his attacks take its health until it falls (state 7)
		for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end && foe.health > 0;) {
			host.hold(KeyEvent.KEYCODE_DPAD_CENTER, 50);
			host.run(50);
		}
		host.run(2000);
		assertTrue(foe.health <= 0);
		assertEquals(7, foe.state);
	}
}
