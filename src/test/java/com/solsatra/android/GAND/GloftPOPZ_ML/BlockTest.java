package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Level 4's block (kind 21), continued to from saved progress: sliding (state 5) into the side
 * of the ledge (tiles 24-27 of row 8, x 576-671), it stops against it, from either side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BlockTest {

	/**
	 * Sets the block sliding at velX from x, level with the ledge, and lets it run.
	 */
	private static void slide(Host host, Creature block, int x, int velX) throws InterruptedException {
		Host.onUiThread(() -> {
			block.posX = x;
			block.posY = 215;
			block.fixedX = block.posX << 8;
			block.fixedY = block.posY << 8;
			block.setState(5);
			block.velX = velX;
		});
		host.run(300);
	}

	@Test
	public void theSlidingBlockStopsAgainstTheLedge() throws Exception {
		Host host = Host.afterSavedProgress(3);
		assertTrue(host.confirm(9));
		assertEquals(3, GameEngine.levelIndex);
		assertTrue(host.enterLevel());
		Creature block = null;
		for (Creature c : GameEngine.objects)
			if (c != null && c.kind == 21)
				block = c;

		slide(host, block, 560, 2048);
		assertEquals(4, block.state);
		assertEquals(575, block.bounds[2]);
		slide(host, block, 692, -2048);
		assertEquals(672, block.bounds[0]);
	}
}
