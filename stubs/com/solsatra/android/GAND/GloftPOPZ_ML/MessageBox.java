package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Stand-in for the maker's in-game promotion screen ("more games"), an outside service that
 * is not part of this project. It reports itself absent: it never shows, and any key closes it.
 */
class MessageBox {
	static boolean canShow() {
		return false;
	}

	static boolean isReady() {
		return false;
	}

	static void show(String title, int language) {
	}

	static boolean handleKey(int key) {
		return true;
	}

	static void paint(Graphics graphics) {
	}
}
