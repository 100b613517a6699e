/*
 * A checked exception carrying only a message, declared by GameAudioFactory.createPlayer.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

public class SoundException extends Exception {
	public SoundException(String message) {
		super(message);
	}
}
