/*
 * Measures the display on a background thread and maps known sizes to a size index and a game
 * screen width. The first detect() call creates the one instance and starts its thread, which
 * polls the scene's size once a second into volatile statics. detect() returns false until the
 * width and height are both positive.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

public class ScreenSizeDetector extends Scene implements Runnable
{
	public static int screenSizeIndex = -1;

	private static volatile boolean sizeKnown;
	private static volatile int displayWidth;
	private static volatile int displayHeight;
	private static ScreenSizeDetector instance = null;

	ScreenSizeDetector()
	{
		displayWidth = -1;
		displayHeight = -1;
		sizeKnown = false;
	}

	// detect screen size and return true if size is known
	public static boolean detect()
	{
		if (instance == null) {
			instance = new ScreenSizeDetector();
			Thread thread = new Thread(instance);
			thread.start();
		}
		if ((displayWidth <= 0) || (displayHeight <= 0)) {
			screenSizeIndex = -1;
			return false;
		}

		// 854x480 and 569x320 give index 0 and width 569; 480x320 gives 1 and 480; 320x240 and
		// 427x320 give 2 and 427. 640x360 sets the index to -1, and any other size keeps the
		// earlier values. Every one of these cases returns true.
		if ((displayWidth == 854) && (displayHeight == 480))
		{
			screenSizeIndex = 0;
			GameActivity.screenWidth = 569;
		}

		else if ((displayWidth == 569) && (displayHeight == 320))
		{
			screenSizeIndex = 0;
			GameActivity.screenWidth = 569;
		}

		else if ((displayWidth == 480) && (displayHeight == 320))
		{
			screenSizeIndex = 1;
			GameActivity.screenWidth = 480;
		}

		else if ((displayWidth == 640) && (displayHeight == 360))
		{
			screenSizeIndex = -1;
		}

		else if ((displayWidth == 320) && (displayHeight == 240))
		{
			screenSizeIndex = 2;
			GameActivity.screenWidth = 427;
		}

		else if ((displayWidth == 427) && (displayHeight == 320))
		{
			screenSizeIndex = 2;
			GameActivity.screenWidth = 427;
		}

		return true;
	}

	public void draw(Graphics graphics) {
	
	}

	public void run() {
		while (!sizeKnown) {
			try {
				displayWidth = getWidth();
				displayHeight = getHeight();
				Thread.sleep(1000L);
				if ((displayWidth > 0) && (displayHeight > 0))
					sizeKnown = true;
			} catch (Exception e) {
				displayWidth = -1;
				displayHeight = -1;
			}
		}
	}
}
