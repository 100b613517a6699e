package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A level's scripts (GameEngine.updateScripts): a block's commands run on its frame over the
 * object the script names.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

	@Test
	public void flagCommandsTakeFourByteMasks() {
		Creature hero = new Creature();
		hero.animIndex = 7;
		hero.flags = 0x10011;
		hero.enabled = true;
		GameEngine.player = hero;
		// one layer with one script on object 7 (op 2): a block on frame 0 clears bits 0x10010
		// (command 24) and sets bits 0x40000020 (command 23), each mask in four little-endian
		// bytes; the script ends in its restart offset
		GameEngine.scriptData = new byte[][][] {{{2, 0, 7, 0, 0, 0, 2, 24, 0x10, 0, 1, 0, 23, 0x20, 0, 0, 0x40, 0, 0}}};
		GameEngine.groupKeys = new short[1];
		GameEngine.groupFrames = new short[1];
		GameEngine.scriptPositions = new int[][] {{4}};
		GameEngine.updateScripts();
		assertEquals(0x40000021, hero.flags);
		assertTrue(hero.enabled);
	}
}
