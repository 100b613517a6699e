package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Level 4's switch zones, continued to from saved progress: the player climbs onto the ledge and
 * steps into the zone there, the lead passes to the second character, which after the world's
 * pause, its banner confirmed, the keys move while the player waits; at the zone back the lead
 * returns and the keys move the player again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SwitchTest {

	private static Creature guard;
	private static int guardX;

	private static void step(Host host, int keyCode, long ms) throws InterruptedException {
		host.hold(keyCode, ms);
		host.run(150);
	}

	/**
	 * The world's pause at a switch shows a banner naming the character in the lead, which waits
	 * for a confirm (GameEngine.paintHud, switchTimer).
	 */
	private static void confirmBanner(Host host) throws InterruptedException {
		for (int i = 0; i < 20 && GameEngine.switchTimer > 0; i++)
			step(host, KeyEvent.KEYCODE_DPAD_CENTER, 100);
		assertEquals(0, GameEngine.switchTimer);
	}

	@Test
	public void theLeadPassesToTheCompanionAndBack() throws Exception {
		Host host = Host.afterSavedProgress(3);
		assertTrue(host.confirm(9));
		assertEquals(3, GameEngine.levelIndex);
		assertTrue(host.enterLevel());
		for (int i = 0; i < 30 && GameEngine.player.posX < 540; i++)
			step(host, KeyEvent.KEYCODE_DPAD_RIGHT, 200);
		step(host, KeyEvent.KEYCODE_DPAD_UP, 150);
		host.run(1000);
		assertEquals(8 * 24 - 1, GameEngine.player.posY);
		for (int i = 0; i < 10 && !Actor.companionLeads; i++)
			step(host, KeyEvent.KEYCODE_DPAD_LEFT, 60);
		assertTrue(Actor.companionLeads);
		confirmBanner(host);

		// an enemy measures its distance to the character in the lead (between two frames here,
		// with the level's guard set down to the companion's right)
		Host.onUiThread(() -> {
			guard = null;
			for (Creature c : GameEngine.objects)
				if (c != null && c.kind == 27)
					guard = c;
			guardX = guard.posX;
			guard.posX = GameEngine.cursorActor.posX + 150;
			guard.updateBounds();
			guard.updatePlayerDistance();
		});
		assertEquals(guard.bounds[0] - GameEngine.cursorActor.bounds[2], guard.distance);
		// and back at its place, out of the way of the character in the lead, whom it keeps at a
		// distance as it does the player
		Host.onUiThread(() -> guard.posX = guardX);
		int player = GameEngine.player.posX, companion = GameEngine.cursorActor.posX;
		for (int i = 0; i < 20 && Actor.companionLeads; i++)
			step(host, KeyEvent.KEYCODE_DPAD_RIGHT, 150);
		assertFalse(Actor.companionLeads);
		assertTrue(GameEngine.cursorActor.posX > companion + 100);
		assertEquals(player, GameEngine.player.posX);

		confirmBanner(host);
		for (int i = 0; i < 20 && GameEngine.player.posX == player; i++)
			step(host, KeyEvent.KEYCODE_DPAD_RIGHT, 300);
		assertTrue(GameEngine.player.posX > player);
	}
}
