package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Stand-in for the maker's in-game promotion module ("more games"), an outside service that is
 * not part of this project. It reports itself absent, so the game removes the menu entry that
 * leads to it.
 */
class DeviceInfo {
	static void init(GameActivity activity, GameEngine engine, int width, int height) {
	}

	static boolean isIgp() {
		return false;
	}

	/**
	 * True, so that the menus keep all their rows: the entry that led here is already gone
	 * (isIgp), and a false here would hide the row after it as well.
	 */
	static boolean isFeatureEnabled() {
		return true;
	}

	static int getFeatureMode() {
		return 0;
	}

	static void drawImage(Graphics graphics, BitmapImage image, int x, int y, int anchor) {
	}

	static void onTouchDown(int x, int y) {
	}

	static void onTouchMove(int x, int y) {
	}

	static void onTouchUp(int x, int y) {
	}
}
