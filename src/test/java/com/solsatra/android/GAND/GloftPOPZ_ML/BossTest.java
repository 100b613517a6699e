package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Level 8's boss, the sorcerer (kind 61), continued to from saved progress: it takes up the fight
 * at once and shows its health bar; it hovers over the floor where the player cannot reach it,
 * until after its rounds of shots and strikes the companion pulls it down beside the player,
 * whose strike reach then takes its health, each hit with its splash, and its bar goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BossTest {

	@Test
	public void theCompanionPullsTheSorcererDownWhereThePlayerBeatsIt() throws Exception {
		Host host = Host.afterSavedProgress(7);
		assertTrue(host.confirm(9));
		assertEquals(7, GameEngine.levelIndex);
		assertTrue(host.enterLevel());
		Creature sorcerer = null;
		// its shots are kind 61 too, made by createSprite with no animation record (animIndex -1)
		for (Creature c : GameEngine.objects)
			if (c != null && c.kind == 61 && c.animIndex >= 0)
				sorcerer = c;
		assertEquals(3000, sorcerer.health);
		// The player stands through all its rounds (as SurvivalTest sets health, here to outlast
		// them), bounded by real time, as a slower machine plays fewer frames a second.
		GameEngine.player.health = 200;
		host.run(1000);
		assertTrue(sorcerer.engaged);
		assertTrue(sorcerer.posY < GameEngine.player.posY - 48);

		long end = System.currentTimeMillis() + 180000;
		while (sorcerer.health > 0 && System.currentTimeMillis() < end)
			host.run(500);
		assertTrue(sorcerer.health <= 0);
		assertTrue(Math.abs(sorcerer.posY - GameEngine.player.posY) <= 12);
		// the companion that pulled it down stands on the floor beside the player
		assertTrue(Math.abs(GameEngine.cursorActor.posY - GameEngine.player.posY) <= 12);
		host.run(3000);
		assertFalse(sorcerer.engaged && sorcerer.health > 0);
		// the splashes of its hits (kind 75) have played and gone
		for (Creature c : GameEngine.objects)
			assertFalse(c != null && c.kind == 75);
		assertEquals(8, GameEngine.gameState);
	}
}
