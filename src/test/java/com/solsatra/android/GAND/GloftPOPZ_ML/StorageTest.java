/*
 * Exercises the storage and audio helpers reached through GameContext. A save file's record
 * survives close and reopen in the app's files directory, and a missing resource stream comes back
 * null. Each sound player built from an in-memory WAV writes its own copy of the data to a file,
 * plays, returns to its idle state on completion, and has its files removed by cleanTempFiles.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test runs with GameContext set to the Robolectric application, whose files
		// directory the save and sound files are checked in.
		GameContext.setContext(app);
	}

	@Test
	public void saveFileKeepsRecordOneAcrossReopen() throws IOException {
		SaveFile store = SaveFile.open("/pop.sav", true);
		assertEquals(0, store.getRecordCount());
		byte[] data = new byte[512];
		data[0] = 7;
		// addRecord returns the new record's id, 1 for the first. setRecord then overwrites that
		// record with byte 511 changed, so the reread checks the later contents.
		assertEquals(1, store.addRecord(data, 0, 512));
		data[511] = 9;
		store.setRecord(1, data, 0, 512);
		store.close();

		// The leading slash of "/pop.sav" is not part of the file name: the file is pop.sav in the
		// files directory.
		assertTrue(new File(app.getFilesDir(), "pop.sav").exists());
		SaveFile again = SaveFile.open("/pop.sav", true);
		assertEquals(1, again.getRecordCount());
		byte[] read = new byte[512];
		assertEquals(512, again.getRecord(1, read, 0));
		assertArrayEquals(data, read);
	}

	@Test
	public void missingResourceIsNull() {
		assertNull(GameContext.getResourceAsStream("/no-such-pack"));
	}

	/**
	 * Builds a minimal RIFF WAVE in little-endian order, as reverseBytes turns DataOutputStream's
	 * big-endian writes around. It is PCM format 1, one channel, 8000 Hz, 8000 bytes a second,
	 * block align 1 and 8 bits. The 800 zero sample bytes follow, and the RIFF size 36 + 800
	 * covers the header after that field plus the data.
	 */
	private static byte[] wav() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int samples = 800;
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		out.write(new byte[samples]);
		return bytes.toByteArray();
	}

	@Test
	public void soundPlayerPlaysFromItsOwnFileAndRewindsWhenDone() throws Exception {
		// Every source gets a length of 100 ms from the shadow media player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		byte[] sound = wav();
		SoundPlayer first = GameAudioFactory.createPlayer(new ByteArrayInputStream(sound), "audio/x-wav");
		SoundPlayer second = GameAudioFactory.createPlayer(new ByteArrayInputStream(sound), "audio/x-wav");
		// The asserts here show 300 before start and 400 while playing.
		assertEquals(300, first.getState());

		String[] files = app.fileList();
		Arrays.sort(files);
		assertEquals(2, files.length);
		// Two players left two files; sorted, the .tmp name comes first, and the other holds the
		// WAV bytes unchanged.
		assertTrue(files[0].endsWith(".tmp"));
		assertArrayEquals(sound, java.nio.file.Files.readAllBytes(new File(app.getFilesDir(), files[1]).toPath()));

		first.start();
		assertEquals(400, first.getState());
		((ShadowMediaPlayer) org.robolectric.shadow.api.Shadow.extract(first.player)).invokeCompletionListener();
		assertEquals(300, first.getState());
		assertEquals(300, second.getState());

		SoundPlayer.cleanTempFiles(app);
		assertEquals(0, app.fileList().length);
	}
}
