/*
 * Runs GameEngine's static updateSound once on a separate thread, which then ends.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

class GameLoopThread extends Thread {
	private final GameEngine loop;

	GameLoopThread(GameEngine loop) {
		this.loop = loop;
	}

	@Override
	public void run() {
		GameEngine.updateSound();
	}

}
