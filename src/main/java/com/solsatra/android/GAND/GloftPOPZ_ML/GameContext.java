package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the running activity and serves the game's resources from its assets.
 */
public class GameContext {
	public static final boolean debug = false;
	private static Context context;

	public static void setContext(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * "/1" is the asset "1". Gives null when there is no such asset.
	 */
	public static InputStream getResourceAsStream(String path) {
		try {
			return context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
		} catch (IOException e) {
			return null;
		}
	}
}
