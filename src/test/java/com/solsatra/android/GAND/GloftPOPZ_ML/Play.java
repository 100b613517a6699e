package com.solsatra.android.GAND.GloftPOPZ_ML;

import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * README's start command: starts the game as Android would, on an 854x480 landscape screen, and
 * plays the steps of the file named by -Dsteps. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Play {

	@Test
	public void play() throws Exception {
		// "repeat N" ... "end" plays the lines between them N times, repeats inside it too; files
		// given as A,B play one after the other.
		List<String> lines = new ArrayList<>();
		Deque<List<String>> blocks = new ArrayDeque<>(List.of(lines));
		Deque<Integer> times = new ArrayDeque<>();
		for (String file : System.getProperty("steps", "steps/example.txt").split(","))
			for (String line : Files.readAllLines(Paths.get(file))) {
				String[] word = line.trim().split("\\s+");
				if (word[0].equals("repeat")) {
					blocks.push(new ArrayList<>());
					times.push(Integer.parseInt(word[1]));
				} else if (word[0].equals("end") && blocks.size() > 1) {
					List<String> block = blocks.pop();
					for (int i = times.pop(); i > 0; i--)
						blocks.peek().addAll(block);
				} else
					blocks.peek().add(line);
			}
		// Robolectric's media player plays a file once it knows its length; a minute is given to each.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// -Dfiles=DIR keeps the app's files (its save) in DIR from one start to the next.
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		String kept = System.getProperty("files");
		if (kept != null && new File(kept).isDirectory())
			copyFiles(new File(kept), files);
		// The app's exit (BACK on the main menu) would end this JVM: it is refused, and the steps
		// end there.
		Host.refuseExit(true);
		try {
			play(lines);
		} finally {
			Host.refuseExit(false);
			if (Host.exitStatus != null)
				System.out.println("the app exits with status " + Host.exitStatus);
			if (kept != null)
				copyFiles(files, new File(kept));
		}
	}

	private static void copyFiles(File from, File to) throws Exception {
		to.mkdirs();
		for (File file : from.listFiles())
			if (file.isFile())
				Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void play(List<String> lines) throws Exception {
		Host host = new Host();
		for (String line : lines) {
			if (Host.exitStatus != null)
				return;
			String[] step = line.trim().split("\\s+");
			// "when S STEP" plays STEP only while the screen shows state S, "unless S STEP" only
			// while it shows another.
			if (step[0].equals("when") || step[0].equals("unless")) {
				if ((GameEngine.gameState == Integer.parseInt(step[1])) != step[0].equals("when"))
					continue;
				step = Arrays.copyOfRange(step, 2, step.length);
			}
			switch (step[0]) {
			case "wait":
				host.run(Long.parseLong(step[1]));
				break;
			case "press":
				host.press(Integer.parseInt(step[1]));
				break;
			case "release":
				host.release(Integer.parseInt(step[1]));
				break;
			case "down":
				host.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(step[1]), Float.parseFloat(step[2]));
				break;
			case "move":
				host.touch(MotionEvent.ACTION_MOVE, Float.parseFloat(step[1]), Float.parseFloat(step[2]));
				break;
			case "up":
				host.touch(MotionEvent.ACTION_UP, Float.parseFloat(step[1]), Float.parseFloat(step[2]));
				break;
			case "shot":
				String playing = "";
				for (int i = 0; i < GameEngine.soundPlayers.length; i++)
					if (GameEngine.soundPlayers[i] != null && GameEngine.soundPlayers[i].player != null
							&& GameEngine.soundPlayers[i].player.isPlaying())
						playing += " " + i;
				System.out.println("saved " + host.shot(step[1]).getAbsolutePath() + " (screen state " + GameEngine.gameState
						+ ", level " + (GameEngine.levelIndex + 1) + ", sounds playing:" + (playing.isEmpty() ? " none" : playing) + ")");
				break;
			case "background":
				host.background();
				break;
			case "foreground":
				host.foreground();
				break;
			case "size":
				host.resize(Integer.parseInt(step[1]), Integer.parseInt(step[2]));
				break;
			}
		}
	}
}
