package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Android's part for the game under Robolectric: starts GameActivity, lets its UI thread run in
 * real time (the test class runs with LooperMode INSTRUMENTATION_TEST, so the main looper has a
 * thread of its own), draws the screen every 16 ms as the display would, and passes keys and
 * touches in on the UI thread.
 */
class Host {
	GameActivity activity;
	private ActivityController<GameActivity> controller;
	private Bitmap screen;
	private long downTime;
	/** The status of the app's exit, once it has asked to exit. */
	static volatile Integer exitStatus;

	Host() {
		onUiThread(() -> activity = (controller = Robolectric.buildActivity(GameActivity.class)).setup().get());
	}

	/**
	 * From now on the app's exit is refused, as it would end the test's own JVM, and its status
	 * kept in exitStatus; false lets it exit again.
	 */
	@SuppressWarnings("removal")
	static void refuseExit(boolean refuse) {
		System.setSecurityManager(!refuse ? null : new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}

	static void onUiThread(Runnable task) {
		CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				task.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The user leaves the game for another app.
	 */
	void background() {
		onUiThread(() -> controller.pause().stop());
	}

	/**
	 * The user comes back to the game.
	 */
	void foreground() {
		onUiThread(() -> controller.restart().start().resume());
	}

	/**
	 * The game's view takes another size, width x height pixels, after a change of the screen's
	 * configuration, as on a rotation or a resized window; the activity keeps running (its
	 * configChanges). (Robolectric's display change waits for the main looper to idle, which the
	 * running game never lets it do, so the view is sized here.)
	 */
	void resize(int width, int height) {
		onUiThread(() -> {
			Configuration config = new Configuration(activity.getResources().getConfiguration());
			config.screenWidthDp = width;
			config.screenHeightDp = height;
			controller.configurationChange(config);
			activity.currentScreen.view.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		});
	}

	private View view() {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Lets the game run for ms of real time, with the Android clock kept at real time.
	 */
	void run(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(16)) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			frame();
		}
	}

	/**
	 * Runs until the game shows screen state, for at most ms, and on for a moment so that the
	 * screen takes input; true when it shows it.
	 */
	boolean runUntil(int state, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; run(16))
			if (GameEngine.gameState == state) {
				run(300);
				return true;
			}
		return false;
	}

	/**
	 * Starts the game over the progress an earlier run saved (English, Easy with levelsDone
	 * levels done) and goes to the main menu, which comes without the language question. The
	 * progress is written by the game's own handleSave and reaches the new start only through
	 * the save file.
	 */
	static Host afterSavedProgress(int levelsDone) throws InterruptedException {
		GameContext.setContext(RuntimeEnvironment.getApplication());
		GameEngine.writeByte(GameEngine.saveData, 2, 1);
		GameEngine.writeByte(GameEngine.saveData, 8, levelsDone);
		GameEngine.writeByte(GameEngine.saveData, 11, levelsDone);
		GameEngine.handleSave(true);
		GameEngine.saveData = new byte[512];
		Host host = new Host();
		if (!host.runUntil(18, 20000) || !host.confirm(2))
			throw new AssertionError("no main menu: state " + GameEngine.gameState);
		return host;
	}

	/**
	 * From a new start to the main menu: the language screen of a first start is confirmed.
	 */
	void toMainMenu() throws InterruptedException {
		if (!runUntil(28, 20000) || !confirm(26) || !runUntil(18, 20000) || !confirm(2))
			throw new AssertionError("no main menu: state " + GameEngine.gameState);
	}

	/**
	 * DPAD centre, then runs until the game shows screen state; true when it does.
	 */
	boolean confirm(int state) throws InterruptedException {
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		return runUntil(state, 3000);
	}

	/**
	 * From the level card into a hall level: confirms the card until the level has loaded and
	 * shows its opening message, then reads the message to its end; true when the level is in
	 * play.
	 */
	boolean enterLevel() throws InterruptedException {
		return confirmUntil(21) && readMessage();
	}

	/**
	 * Confirms the level card, up to ten times while the level loads, until the game shows
	 * screen state; true when it does.
	 */
	boolean confirmUntil(int state) throws InterruptedException {
		boolean shown = false;
		for (int i = 0; i < 10 && !(shown = confirm(state)); i++)
			run(500);
		return shown;
	}

	/**
	 * Confirms a message box page by page until play goes on; true when it does.
	 */
	boolean readMessage() throws InterruptedException {
		for (int i = 0; i < 8 && GameEngine.gameState == 21; i++)
			key(KeyEvent.KEYCODE_DPAD_CENTER);
		return GameEngine.gameState == 8;
	}

	Bitmap frame() {
		onUiThread(() -> {
			View view = view();
			screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(screen));
		});
		return screen;
	}

	void press(int keyCode) {
		onUiThread(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
	}

	void release(int keyCode) {
		onUiThread(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
	}

	/**
	 * A key pressed, held for ms, and released.
	 */
	void hold(int keyCode, long ms) throws InterruptedException {
		press(keyCode);
		run(ms);
		release(keyCode);
	}

	/**
	 * A key pressed, held for some frames, and released.
	 */
	void key(int keyCode) throws InterruptedException {
		hold(keyCode, 100);
		run(100);
	}

	void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		onUiThread(() -> view().dispatchTouchEvent(event));
	}

	/**
	 * Touches the left soft-key label ("Yes" on a confirmation) at the bottom left.
	 */
	void touchLeftLabel() throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, 15, 450);
		run(100);
		touch(MotionEvent.ACTION_UP, 15, 450);
	}

	File shot(String name) throws Exception {
		File file = new File("target/play/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
