package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ActivityTest {

	@Test
	public void backgroundPausesForegroundResumesAndASizeChangeIsTaken() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host host = new Host();
		host.toMainMenu();
		host.run(500);
		assertTrue(GameEngine.soundPlayers[0].player.isPlaying());

		host.background();
		assertTrue(GameEngine.musicPaused);
		assertFalse(GameEngine.soundPlayers[0].player.isPlaying());

		host.foreground();
		host.run(500);
		assertFalse(GameEngine.musicPaused);
		assertTrue(host.activity.currentScreen == GameActivity.gameLoop);
		int frames = GameEngine.tickCount;
		host.run(500);
		assertTrue(GameEngine.tickCount > frames);
		assertTrue(host.runUntil(2, 1000));

		// The view turns to 569x320 pixels, one to one with the game's logical size: a touch on
		// the second row of the menu (logical 285, 144), Select level, opens its difficulty menu.
		// At the old scale the same pixel lay on the first row, New game, which starts level 1
		// (state 9).
		host.resize(569, 320);
		host.run(300);
		assertEquals(569, host.activity.currentScreen.view.getWidth());
		host.touch(MotionEvent.ACTION_DOWN, 285, 144);
		host.run(100);
		host.touch(MotionEvent.ACTION_UP, 285, 144);
		host.run(300);
		assertEquals(2, GameEngine.gameState);
	}
}
