package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * A new game: level 1 loads and opens with its message, read page by page; the player moves
 * and jumps, the game pauses (by MENU, and on return from the background) and resumes, and the
 * pause menu restarts the level and quits to the main menu, each after its confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class LevelTest {

	@Test
	public void newGamePlaysPausesRestartsAndQuits() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(host.confirm(9));
		assertEquals(0, GameEngine.levelIndex);
		// The level card takes the key once the level has loaded; the level opens with its
		// message, two pages, and play goes on after them.
		assertTrue(host.enterLevel());

		int start = GameEngine.player.posX, x = start;
		host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 600);
		assertTrue(GameEngine.player.posX > x);

		// A jump leaves the floor and lands on a tile top again.
		int floor = GameEngine.player.posY, top = floor;
		host.hold(KeyEvent.KEYCODE_DPAD_UP, 100);
		for (int i = 0; i < 100; i++) {
			host.run(16);
			top = Math.min(top, GameEngine.player.posY);
		}
		assertTrue(top < floor);
		assertTrue(GameEngine.player.posY <= floor);
		assertEquals(23, GameEngine.player.posY % 24);

		// The move pad at the bottom left does the same by touch, the cell held lit: its left part
		// walks back, over the open floor the hero came by, and the hero stops when the finger
		// lifts; its upper left part jumps forward, a diagonal jump. The keys work on after it (MENU
		// below).
		x = GameEngine.player.posX;
		host.touch(MotionEvent.ACTION_DOWN, 60, 375);
		host.run(300);
		host.touch(MotionEvent.ACTION_UP, 60, 375);
		host.run(300);
		assertTrue(GameEngine.player.posX < x - 24);
		x = GameEngine.player.posX;
		host.run(500);
		assertTrue(Math.abs(GameEngine.player.posX - x) <= 24);
		top = floor = GameEngine.player.posY;
		host.touch(MotionEvent.ACTION_DOWN, 45, 260);
		for (int i = 0; i < 30; i++) {
			host.run(16);
			top = Math.min(top, GameEngine.player.posY);
		}
		host.touch(MotionEvent.ACTION_UP, 45, 260);
		assertTrue(top < floor);
		assertTrue(GameEngine.player.posX < x - 24);
		host.run(1500);

		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(14, 2000));
		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(8, 2000));

		// Leaving the app during play: on return the pause menu is open.
		host.background();
		host.foreground();
		assertTrue(host.runUntil(14, 2000));
		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(8, 2000));

		// Pause, Restart level, and Yes on its confirmation: the level starts again, with its
		// message, the hero back at his start.
		assertTrue(GameEngine.player.posX != start);
		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(14, 2000));
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.touchLeftLabel();
		assertTrue(host.runUntil(21, 5000));
		assertTrue(host.readMessage());
		assertEquals(start, GameEngine.player.posX);

		// Pause, Main menu, and Yes: back to the main menu.
		host.key(KeyEvent.KEYCODE_MENU);
		assertTrue(host.runUntil(14, 2000));
		host.key(KeyEvent.KEYCODE_DPAD_UP);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.touchLeftLabel();
		assertTrue(host.runUntil(2, 5000));
	}
}
