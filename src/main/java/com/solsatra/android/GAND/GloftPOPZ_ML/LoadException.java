/*
 * A GameException subtype with empty no-argument and message-taking constructors.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

public class LoadException extends GameException {
	public LoadException() {
		
	}

	public LoadException(String message) {
		
	}
}
