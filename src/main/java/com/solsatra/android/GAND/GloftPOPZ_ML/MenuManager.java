package com.solsatra.android.GAND.GloftPOPZ_ML;

public class MenuManager {

	BaseGameActivity activity;
	private static MenuManager instance = null;
	static Screen currentScreen = null;
	public static boolean ready = false;
	public static Runnable pendingRunnable = null;
	
	/**
	 * There is one shared instance. Each call rebinds it to the latest activity passed in.
	 */
	public static MenuManager getInstance(BaseGameActivity gameActivity) {
		if (instance == null) instance = new MenuManager();
		instance.activity = gameActivity;
		return instance;
	}

	public void setScreen(Screen newScreen) {
		Screen oldScreen = currentScreen;
		// A null screen keeps the current one, but an open options menu is still closed.
		if(newScreen != null) {
			currentScreen = newScreen;
			activity.runOnUiThread(new MenuUpdater(this));
		}
		if(oldScreen != null) {
			((GameActivity) GameContext.getContext()).closeOptionsMenu();
		}
	}

	public void postRunnable(Runnable runnable)  {
	    // Only one runnable is held; a later call before ready replaces it.
	    if (!ready)
	    	// UI not ready yet; keep it for later
	    	pendingRunnable = runnable;
	    else
	    	if (currentScreen != null)
	    		currentScreen.post(runnable);
	}
	
	public Screen getCurrentScreen() {
		return currentScreen;
	}
}
