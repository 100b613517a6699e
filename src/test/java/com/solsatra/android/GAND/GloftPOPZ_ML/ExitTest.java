package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * BACK on the main menu ends the app: the activity finishes and the process exits with status 0.
 * The exit is caught here (a security manager refuses it), as it would end the test's own JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExitTest {

	@Test
	public void backOnTheMainMenuEndsTheApp() throws Exception {
		Host host = new Host();
		host.toMainMenu();
		Host.refuseExit(true);
		try {
			host.key(KeyEvent.KEYCODE_BACK);
			for (int i = 0; i < 30 && Host.exitStatus == null; i++)
				host.run(100);
		} finally {
			Host.refuseExit(false);
		}
		assertEquals(Integer.valueOf(0), Host.exitStatus);
		assertTrue(host.activity.isFinishing());
	}
}
