/*
 * Base activity that links the Android lifecycle to the game. onStart publishes the activity to
 * GameContext, and onResume calls the subclass's startGame unless the game was only interrupted.
 * onPause and onStop both go through onBackground, which pauses a running Scene and calls
 * stopGame. The static interrupted flag is shared state: it is set there and cleared again by
 * onStart, onRestart and onResume. Key and trackball events go to currentScreen when it is a
 * Scene, while the options menu is built from, and dispatched through, the MenuManager's current
 * screen.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.Locale;

public abstract class BaseGameActivity extends Activity {

	/**
	 * Set by onBackground. A resume that follows only onPause skips startGame, while a resume
	 * after stop and restart finds it cleared by onStart and runs startGame again.
	 */
	public static boolean interrupted = false;
	public static boolean exiting = false;
	public static boolean tracing = false;
	public Configuration config;
	public Screen currentScreen = null;
	
	private int downKeyIndex;
	private int upKeyIndex;
	private int downScanCode;
	private int upScanCode;
	
	private static KeyCharacterMap keyCharMap;
	private boolean lastCharUpper = false;
	private static String UPPERCASE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static String LOWERCASE_LETTERS = "abcdefghijklmnopqrstuvwxyz";
	
	/**
	 * Gives the letter's position 0-25 for a key on the built-in keyboard, or -1 when the key
	 * makes no letter. For example, the key for 'c' gives 2. The lowercase match runs second, so
	 * it wins when both cases match, and lastCharUpper records which case won. Both stored key
	 * indexes are reset to -1 here before the caller stores one of them.
	 */
	private int charIndex(int keyCode) {
		int index = -1;
		try {
			char uc = keyCharMap.getMatch(keyCode, UPPERCASE_LETTERS.toCharArray());
			char lc = keyCharMap.getMatch(keyCode, LOWERCASE_LETTERS.toCharArray());
			upKeyIndex = downKeyIndex = -1;
			if(uc != 0) {
				index = UPPERCASE_LETTERS.indexOf(uc); lastCharUpper = true;
			}
			if(lc != 0) {
				index = LOWERCASE_LETTERS.indexOf(lc); 	lastCharUpper = false;
			}
		} catch(Exception e) {
			upKeyIndex = -1; downKeyIndex = -1;
			e.printStackTrace();
		}
		return index;
	}
	
	
	/**
	 * The interrupted guard makes the usual onPause then onStop pair pause the scene and call
	 * stopGame once.
	 */
	private void onBackground() {
		if (!interrupted) {
			MenuManager mm = MenuManager.getInstance(this);
			if (mm != null) {
				Screen screen = mm.getCurrentScreen();
				if ((screen != null) && (screen instanceof Scene))
					GameView.pauseScene((Scene) screen);
				}
			stopGame();
			interrupted = true;
		}
	}

	/**
	 * Hyphens become underscores, since Android resource names cannot hold '-'; "menu-title" is
	 * looked up as "menu_title". A blank name, a missing GameContext or an unknown name gives
	 * null, the last because getIdentifier returns 0.
	 */
	public final String getResourceString(String resourceName) {
		if (resourceName == null || resourceName.trim().length() == 0) {
			return null;
		}
		resourceName = resourceName.replace("-", "_");
		int i = 0;
		if (GameContext.getContext() != null) {
			i = getResources().getIdentifier(resourceName, "string",
					GameContext.getContext().getPackageName());
		}

		if (i == 0) {
			return null;
		}

		return getResources().getString(i);
	}

	protected abstract void startGame();

	protected abstract void stopGame();

	/**
	 * exiting is set before a one-second sleep, and only then do finish and System.exit(0) run. An
	 * interrupted sleep is ignored and the exit still happens.
	 */
	public final void exitProcess() {
		exiting = true;
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			
		}
		finish();
		System.exit(0);
	}

	public final void goToHome() {
		startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
	}

	/**
	 * Any failure to start the view intent, such as no activity handling the URI, is rethrown as
	 * BrowserException; after a successful start the result is false.
	 */
	public final boolean openUrl(String url) throws BrowserException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try { startActivity(intent); } catch (Exception e) {
			throw new BrowserException();
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any failure here, including a null context or current screen, is swallowed and the size
		// update is skipped.
		try {
			WindowManager wm = (WindowManager)GameContext.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int w=display.getWidth(), h=display.getHeight();
			config.updateFrom(newConfig);
			currentScreen.onSizeChanged(w,h);
		} catch(Exception e) {
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		keyCharMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
		// The full-screen window flag is passed as both value and mask.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before any content view is set, which MenuUpdater does
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		config = new Configuration();
		config.setToDefaults();
		config.orientation = -1;

		exiting = false;

		if (tracing) {
			Debug.startMethodTracing(getPackageName());
		}

		// getDrawable throws Resources.NotFoundException for id 0, so a missing icon stops
		// onCreate either way.
		int i = getResources().getIdentifier("icon", "drawable",
			getPackageName());

		if (getResources().getDrawable(i) == null) {
			throw new RuntimeException();
		}

		SoundPlayer.cleanTempFiles(this);
		
	}

	/**
	 * Each item's menu id is its position in screen.items, stored back in item.menuId so that
	 * onOptionsItemSelected can match the chosen MenuItem. Returns true even when there is no
	 * current screen.
	 */
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		Screen screen = MenuManager.getInstance(this).getCurrentScreen();
		if (screen != null) {
			int i = 0;
			Iterator iterator = screen.items.iterator();
			while (iterator.hasNext()) {
				OptionsMenuItem item = (OptionsMenuItem) iterator.next();
				item.menuId = menu.add(0, i, 0, item.getTitle()).getItemId();
				i++;
			}
		}
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
		exiting = true;
	}

	/**
	 * Returns false, so the platform's default key handling still runs after the Scene has seen
	 * the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if(currentScreen instanceof Scene) {
			Scene scene = (Scene)currentScreen;
			downKeyIndex = charIndex(keyCode);
			downScanCode = msg.getScanCode();
			scene.onKeyDown(keyCode);
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (currentScreen instanceof Scene) {
			Scene scene = (Scene)currentScreen;
			upKeyIndex = charIndex(keyCode);
			upScanCode = msg.getScanCode();
			scene.onKeyUp(keyCode);
		}
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem selected) {
		MenuManager mm = MenuManager.getInstance(this);
		Screen screen = mm.getCurrentScreen();
		if ((screen != null) && (screen.itemListener != null)) {
			Iterator iterator = screen.items.iterator();
			while (iterator.hasNext()) {
				OptionsMenuItem item = (OptionsMenuItem) iterator.next();
				if (item.menuId == selected.getItemId()) {
					screen.itemListener.onItemSelected(item, screen);
					return true;
				}
			}

		}
		return false;
	}

	protected void onPause() {
		super.onPause();
		onBackground();
		// Throws if no screen is set yet.
		currentScreen.onWindowFocusChanged(false);
		if (tracing)
			Debug.stopMethodTracing();
	}

	protected void onRestart() {
		super.onRestart();
		interrupted = false;
	}

	/**
	 * A SceneException from startGame is only printed, and the screen is still told it has focus.
	 */
	protected void onResume() {
		super.onResume();

		if (interrupted) {
			interrupted = false;
		} else {
			try { startGame(); }
			catch (SceneException e) {
				e.printStackTrace();
			}
			currentScreen.onWindowFocusChanged(true);
			interrupted = false;
		}
	}

	protected void onStart() {
		super.onStart();
		interrupted = false;
		GameContext.setContext(this);
		// J2ME programs read these properties; the locale is the language code upper-cased, so
		// "en" becomes "EN".
		System.setProperty("microedition.sensor.version", "1.0");
		String lang = Locale.getDefault().getLanguage();
		System.setProperty("microedition.locale", lang.toUpperCase());
	}

	protected void onStop() {
		super.onStop();
		onBackground();
	}

	/**
	 * Only a Scene can consume trackball motion, and only when its onTrackball returns true.
	 */
	public boolean onTrackballEvent(MotionEvent event) {
		boolean consumed = false;
		if (currentScreen instanceof Scene) {
			Scene scene = (Scene) currentScreen;
			consumed = scene.onTrackball(event.getX(), event.getY());
		}
		return consumed;
	}
}
