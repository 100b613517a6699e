package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * J2ME drawing on an Android Canvas: colours are opaque RGB, setClip replaces the clip, and
 * anchors and region transforms keep their J2ME values.
 */
public class Graphics {
	Canvas canvas;
	private final Paint paint = new Paint();
	private int clipSave = -1;

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
	}

	public void setColor(int rgb) {
		paint.setColor(0xFF000000 | rgb);
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/**
	 * The outline covers w + 1 by h + 1 pixels, as in J2ME.
	 */
	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x + .5f, y + .5f, x + w + .5f, y + h + .5f, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1 + .5f, y1 + .5f, x2 + .5f, y2 + .5f, paint);
	}

	/**
	 * Angles in degrees, counter-clockwise from three o'clock.
	 */
	public void drawArc(int x, int y, int w, int h, int start, int arc) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(x + .5f, y + .5f, x + w + .5f, y + h + .5f, -start, -arc, false, paint);
	}

	/**
	 * Anchor bits: 1 horizontal centre, 8 right, 2 vertical centre, 32 bottom; 0 is top left.
	 */
	public void drawImage(BitmapImage image, int x, int y, int anchor) {
		if ((anchor & 1) != 0)
			x -= image.width / 2;
		else if ((anchor & 8) != 0)
			x -= image.width;
		if ((anchor & 2) != 0)
			y -= image.height / 2;
		else if ((anchor & 32) != 0)
			y -= image.height;
		canvas.drawBitmap(image.bitmap, x, y, paint);
	}

	/**
	 * Transform 2 mirrors left to right, 1 top to bottom, 3 both (a half turn). The anchor is
	 * always top left.
	 */
	public void drawRegion(BitmapImage src, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
		canvas.save();
		canvas.scale((transform & 2) != 0 ? -1 : 1, (transform & 1) != 0 ? -1 : 1, dx + w / 2f, dy + h / 2f);
		canvas.drawBitmap(src.bitmap, new Rect(sx, sy, sx + w, sy + h), new Rect(dx, dy, dx + w, dy + h), paint);
		canvas.restore();
	}

	/**
	 * Pixel (x + i, y + j) is rgb[offset + i + j * scan].
	 */
	public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		canvas.drawBitmap(rgb, offset, scan, x, y, w, h, alpha, paint);
	}

	/**
	 * Replaces the clip set by the previous call.
	 */
	public void setClip(int x, int y, int w, int h) {
		if (clipSave >= 0)
			canvas.restoreToCount(clipSave);
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}
}
