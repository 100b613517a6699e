/*
 * Starts, resumes and ends the game. The first start waits for screen-size detection, which can
 * change screenWidth, then creates the static engine and menu manager, which later starts reuse.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

public class GameActivity extends BaseGameActivity {
	static GameActivity instance;

	public static long seed = 1161981756646125696L;
	public static int screenWidth = 569;
	public static int screenHeight = 320;

	static GameEngine gameLoop = null;
	static MenuManager menuManager = null;
	private boolean setupDone;

	// Busy-waits until device detection reports ready
	private void waitForDetection() {
		// Each pass calls detect(), which returns false until the detector thread reads a positive
		// width and height.
		do {
			System.out.println("AndroidDetection.setupGLLibConfig()" + ScreenSizeDetector.detect());
		} while (!ScreenSizeDetector.detect());

		instance = this;
	}

	@Override
	public void startGame() {

		if (!setupDone) {
			setupDone = true;
			waitForDetection();
		}

		if (menuManager == null) {
			menuManager = MenuManager.getInstance(this);
		}

		if (gameLoop == null) {
			gameLoop = new GameEngine();

			menuManager.setScreen(gameLoop);

			// The engine runs on its own thread, started once; later starts resume it.
			new Thread(gameLoop).start();
		} else {
			menuManager.setScreen(gameLoop);
			gameLoop.resume();
		}
	}

	@Override
	public void stopGame() {
		gameLoop.pause();
	}

	public void shutdown(boolean arg) {
		this.setupDone = false;
		if (gameLoop != null) {
			GameEngine.setStopped(true);
		}
		exitProcess();
		System.exit(0);
	}

}
