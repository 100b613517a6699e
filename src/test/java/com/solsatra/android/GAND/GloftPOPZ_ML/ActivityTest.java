package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	public void goingToTheBackgroundPausesAndComingBackResumes() throws Exception {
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
		assertTrue(host.activity.currentMenu == GameActivity.gameLoop);
		int frames = GameEngine.tickCount;
		host.run(500);
		assertTrue(GameEngine.tickCount > frames);
		assertTrue(host.runUntil(2, 1000));
	}
}
