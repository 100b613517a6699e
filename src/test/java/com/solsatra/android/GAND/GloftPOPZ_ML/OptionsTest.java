/*
 * Drives the options screen from the main menu and checks each change both in GameEngine flags and
 * in saveData bytes. The steps share one options screen whose cursor carries over, so every DOWN
 * count depends on the rows passed before it.
 */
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
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Options from the main menu: music, sound, touch mode, language and the data reset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OptionsTest {

	private static boolean menuMusicPlays() {
		return GameEngine.soundPlayers[0].player.isPlaying();
	}

	@Test
	public void optionsSwitchMusicSoundTouchModeLanguageAndResetTheData() throws Exception {
		// ShadowMediaPlayer needs media info for a data source before it can be prepared; this
		// gives every source 60 s and no preparation delay, so the music can report playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host host = new Host();
		host.toMainMenu();
		host.run(500);
		assertTrue(menuMusicPlays());
		for (int i = 0; i < 4; i++)
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);

		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(300);
		// The first press turns music off and the second turns it back on.
		assertFalse(GameEngine.musicOn);
		assertFalse(menuMusicPlays());
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(300);
		assertTrue(menuMusicPlays());

		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(GameEngine.soundOn);
		// Sound off is kept as 1 in byte 3.
		assertEquals(1, GameEngine.saveData[3]);

		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(host.confirm(28));
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(host.confirm(2));
		assertEquals(2, GameEngine.saveData[2]);

		// Reset data asks first; the "Yes" label, bottom left, answers.
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2, GameEngine.selectedIndex);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// Asking alone changes nothing: byte 3 still holds the sound setting until Yes is touched.
		assertEquals(1, GameEngine.saveData[3]);
		host.touchLeftLabel();
		host.run(300);
		assertEquals(0, GameEngine.saveData[3]);
		// The reset clears both the sound byte and the language byte written above.
		assertEquals(0, GameEngine.saveData[2]);

		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// Touch mode is kept as 1 in byte 4.
		assertTrue(GameEngine.altMode);
		assertEquals(1, GameEngine.saveData[4]);
	}
}
