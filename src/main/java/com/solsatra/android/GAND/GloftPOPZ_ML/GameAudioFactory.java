package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.InputStream;

/**
 * Makes sound players. Each player copies its sound to a file of its own, named *.tmp so that
 * the next start deletes it; MediaPlayer finds the format from the data itself.
 */
class GameAudioFactory {
	private static int playerCount = 0;

	static SoundPlayer createPlayer(InputStream input, String type) throws SoundException {
		return new SoundPlayer("sound" + (playerCount++) + ".tmp", input);
	}
}
