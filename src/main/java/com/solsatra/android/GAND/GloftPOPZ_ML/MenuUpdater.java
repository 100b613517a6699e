package com.solsatra.android.GAND.GloftPOPZ_ML;

/**
 * Puts the manager's current menu on screen, then releases the runnable that waited for it.
 */
class MenuUpdater implements Runnable {
	private final MenuManager manager;

	MenuUpdater(MenuManager manager) {
		this.manager = manager;
	}

	public void run() {
		Screen menu = MenuManager.currentMenu;
		menu.view = new GameView(manager.activity, menu);
		manager.activity.setContentView(menu.view);
		manager.activity.currentMenu = menu;
		MenuManager.ready = true;
		if (MenuManager.pendingRunnable != null) {
			menu.post(MenuManager.pendingRunnable);
			MenuManager.pendingRunnable = null;
		}
	}
}
