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
 * Level 9's bird (kind 38), continued to from saved progress: it follows the player overhead and
 * swoops down at him, and attack pressed while it is down within his reach is the finishing move
 * (state 173), which takes the bird out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FinishTest {

	@Test
	public void attackOnTheSwoopingBirdIsTheFinishingMove() throws Exception {
		Host host = Host.afterSavedProgress(8);
		assertTrue(host.confirm(9));
		assertEquals(8, GameEngine.levelIndex);
		assertTrue(host.enterLevel());
		Creature bird = null;
		for (Creature c : GameEngine.objects)
			if (c != null && c.kind == 38)
				bird = c;
		GameEngine.player.health = 200;
		for (int i = 0; i < 60 && GameEngine.player.posX < 1150; i++)
			host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 100);

		// the player waits under it and attacks once it is down from its swoop (state 4)
		boolean finishing = false;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !finishing;) {
			if (bird.state == 4)
				host.hold(KeyEvent.KEYCODE_DPAD_CENTER, 16);
			host.run(16);
			finishing = GameEngine.player.state == 173;
		}
		assertTrue(finishing);
		host.run(3000);
		assertEquals(0, bird.health);
		assertEquals(20, bird.state);
	}
}
