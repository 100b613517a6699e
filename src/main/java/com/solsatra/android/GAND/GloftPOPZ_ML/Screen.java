package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.Vector;

/**
 * One screen of the activity. MenuUpdater shows it in a GameView; its options menu items stay
 * empty unless a subclass adds some.
 */
public class Screen {
	public Vector items = new Vector();
	public ItemListener itemListener = null;
	GameView view = null;

	public interface ItemListener {
		void onItemSelected(OptionsMenuItem item, Screen screen);
	}

	public void onDraw(Canvas canvas) {
	}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onSizeChanged(int w, int h) {
	}

	/**
	 * Runs r on the UI thread.
	 */
	public void post(Runnable r) {
		view.post(r);
	}
}
