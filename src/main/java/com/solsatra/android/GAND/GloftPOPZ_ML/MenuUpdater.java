package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Shows the manager's current screen, then releases the runnable that waited for it.
 */
class MenuUpdater implements Runnable {
	private final MenuManager manager;

	MenuUpdater(MenuManager manager) {
		this.manager = manager;
	}

	public void run() {
		Screen screen = MenuManager.currentScreen;
		screen.view = new GameView(manager.activity, screen);
		manager.activity.setContentView(screen.view);
		manager.activity.currentScreen = screen;
		MenuManager.ready = true;
		if (MenuManager.pendingRunnable != null) {
			screen.post(MenuManager.pendingRunnable);
			MenuManager.pendingRunnable = null;
		}
	}
}
