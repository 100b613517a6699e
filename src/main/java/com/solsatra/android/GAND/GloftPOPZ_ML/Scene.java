package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A full-screen drawing surface (a J2ME Canvas). It draws and takes touches in the game's
 * logical size, GameActivity.screenWidth x GameActivity.screenHeight, scaled to the view.
 */
public class Scene extends Screen {

	public void pause() {
		onPause();
	}

	public void resume() {
		onResume();
	}

	public void onKeyDown(int keyCode) {
		onKeyPressed(keyCode);
	}

	public void onKeyUp(int keyCode) {
		onKeyReleased(keyCode);
	}

	public boolean onTrackball(float x, float y) {
		return false;
	}

	/**
	 * The display's size, known before any view is laid out.
	 */
	public int getWidth() {
		return GameContext.getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeight() {
		return GameContext.getContext().getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Asks for a redraw from any thread. The whole view is drawn again.
	 */
	public void drawCacheRegion(int x, int y, int w, int h) {
		if (view != null)
			view.postInvalidate();
	}

	protected void onKeyPressed(int keyCode) {
	}

	protected void onKeyReleased(int keyCode) {
	}

	protected void onPause() {
	}

	protected void onResume() {
	}

	protected void onPointerPressed(int x, int y) {
	}

	protected void onPointerDragged(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
	}

	public void render(Graphics graphics) {
	}

	public void onDraw(Canvas canvas) {
		canvas.save();
		canvas.scale(view.getWidth() / (float) GameActivity.screenWidth, view.getHeight() / (float) GameActivity.screenHeight);
		render(new Graphics(canvas));
		canvas.restore();
	}

	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) (event.getX() * GameActivity.screenWidth / view.getWidth());
		int y = (int) (event.getY() * GameActivity.screenHeight / view.getHeight());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onPointerPressed(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			onPointerDragged(x, y);
			break;
		case MotionEvent.ACTION_UP:
			onPointerReleased(x, y);
			break;
		}
		return true;
	}
}
