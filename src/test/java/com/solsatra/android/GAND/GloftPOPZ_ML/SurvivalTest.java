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
 * Survival, open once every story level has its total recorded and collected in full: level 1
 * without its story things, enemies coming out of the pods, and the hero's death ends the run
 * with its results, whose time is kept as the best.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SurvivalTest {

	@Test
	public void enemiesKeepComingUntilTheHeroFalls() throws Exception {
		for (int i = 0; i < 9; i++) {
			GameEngine.writeShort(GameEngine.saveData, 143 + i * 2, (short) 3);
			GameEngine.writeShort(GameEngine.saveData, 161 + i * 2, (short) 3);
		}
		Host host = Host.afterSavedProgress(9);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, GameEngine.gameMode);
		for (int i = 0; i < 10 && GameEngine.gameState != 8; i++)
			host.confirm(8);
		assertEquals(8, GameEngine.gameState);
		// Survival's hero starts with more health than the story's 52.
		assertEquals(88, GameEngine.player.health);
		host.run(3000);
		assertTrue(nearestEnemy() != null);

		// The hero, one blow from his end (as TimeAttackTest starts near the limit), goes to the
		// nearest enemy and there attacks a few times, which starts a guard's struggle, and leaves
		// the rest to it; bounded by real time, as a slower machine plays fewer frames a second.
		GameEngine.player.health = 1;
		long end = System.currentTimeMillis() + 240000;
		while (GameEngine.gameState == 8 && System.currentTimeMillis() < end) {
			Creature enemy = nearestEnemy();
			int away = enemy == null ? 0 : enemy.posX - GameEngine.player.posX;
			int key = away > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
			if (Math.abs(away) > 60) {
				host.hold(key, 100);
				host.run(200);
			} else {
				for (int j = 0; j < 5; j++)
					host.key(KeyEvent.KEYCODE_DPAD_CENTER);
				host.run(2000);
			}
		}
		assertTrue(host.runUntil(15, 3000));
		assertTrue(GameEngine.readShort(GameEngine.saveData, 215) > 0);
	}

	private static Creature nearestEnemy() {
		Creature nearest = null;
		for (Creature c : GameEngine.objects)
			if (c != null && (c.kind == 27 || c.kind == 53 || c.kind == 38) && c.health > 0 && (nearest == null
					|| Math.abs(c.posX - GameEngine.player.posX) < Math.abs(nearest.posX - GameEngine.player.posX)))
				nearest = c;
		return nearest;
	}
}
