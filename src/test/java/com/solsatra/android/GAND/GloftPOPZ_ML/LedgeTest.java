package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Level 1: DOWN on the floor crouches and UP stands; a jump beside the ledge half way grabs its
 * edge and climbs onto it; DOWN there hangs from the edge, UP climbs back, and DOWN from the
 * hang lets go; a fall of eight tiles costs health.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LedgeTest {

	/**
	 * DOWN for half a second, then the game runs until the hero is in state (an animation into
	 * it runs in real time, however slow the machine), for at most three seconds.
	 */
	private static void down(Host host, Creature hero, int state) throws InterruptedException {
		host.hold(KeyEvent.KEYCODE_DPAD_DOWN, 500);
		for (int i = 0; i < 30 && hero.state != state; i++)
			host.run(100);
	}

	@Test
	public void theHeroCrouchesClimbsTheLedgeAndHangsFromIt() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertTrue(host.enterLevel());
		Creature hero = GameEngine.player;

		// crouching down (state 13) ends crouched (14)
		down(host, hero, 14);
		assertEquals(14, hero.state);
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		host.run(500);
		assertNotEquals(14, hero.state);

		// to the right of the ledge (tiles 18-21 of row 8, its top at 191), by short steps
		host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 500);
		for (int i = 0; i < 40 && hero.posX < 520; i++) {
			host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 30);
			host.run(100);
		}
		host.run(300);
		assertEquals(287, hero.posY);
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		host.run(1500);
		assertEquals(191, hero.posY);

		down(host, hero, 30);
		assertEquals(30, hero.state);
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		host.run(1000);
		assertNotEquals(30, hero.state);
		assertEquals(191, hero.posY);

		// hanging again, DOWN lets go: he drops to the floor
		down(host, hero, 30);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		for (int i = 0; i < 30 && hero.posY != 287; i++)
			host.run(100);
		assertEquals(287, hero.posY);

		// a fall of eight tiles, away from the ledge, hurts (Actor.takeFallDamage, scaled by the hero's
		// full health)
		int health = hero.health;
		Host.onUiThread(() -> {
			hero.posX = 150;
			hero.posY = Actor.jumpStartY = 287 - 8 * 24;
			hero.fixedX = hero.posX << 8;
			hero.fixedY = hero.posY << 8;
		});
		for (int i = 0; i < 30 && hero.posY != 287; i++)
			host.run(100);
		assertEquals(287, hero.posY);
		assertTrue(hero.health < health);
	}
}
