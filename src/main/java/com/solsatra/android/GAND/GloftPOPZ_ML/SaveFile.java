/*
 * Keeps numbered byte records in an in-memory list that open fills from a file and write rewrites
 * whole after each add or set. Record id n is list element n - 1, and record bytes are copied in
 * and out.
 */
package com.solsatra.android.GAND.GloftPOPZ_ML;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A record store kept in one file of the app. Records are numbered from 1, and every change is
 * written through at once.
 */
public class SaveFile {
	private final File file;
	private final Vector records = new Vector();

	private SaveFile(File file) {
		this.file = file;
	}

	/**
	 * "/pop.sav" is the file pop.sav in the app's files folder; a missing one is an empty store.
	 */
	public static SaveFile open(String name, boolean create) throws IOException {
		// Only the part after the last '/' names the file, so any folders are dropped; a name with
		// no '/' is used whole, as lastIndexOf gives -1.
		SaveFile store = new SaveFile(new File(GameContext.getContext().getFilesDir(), name.substring(name.lastIndexOf('/') + 1)));
		if (store.file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(store.file));
			// The file holds a record count, then each record as its length followed by its bytes,
			// the layout write produces.
			for (int n = in.readInt(); n > 0; n--) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				store.records.addElement(record);
			}
			in.close();
		}
		return store;
	}

	public int getRecordCount() {
		return records.size();
	}

	public int addRecord(byte[] data, int offset, int length) throws IOException {
		records.addElement(copy(data, offset, length));
		write();
		// The new record's id equals the new count, so the first add on an empty store returns 1.
		return records.size();
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws IOException {
		// An id outside 1 to the count makes setElementAt throw before the file is rewritten.
		records.setElementAt(copy(data, offset, length), id - 1);
		write();
	}

	public int getRecord(int id, byte[] buffer, int offset) {
		byte[] record = (byte[]) records.elementAt(id - 1);
		// The buffer must have room for record.length bytes from offset, or arraycopy throws.
		System.arraycopy(record, 0, buffer, offset, record.length);
		return record.length;
	}

	public void close() {
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		return record;
	}

	private void write() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			byte[] record = (byte[]) records.elementAt(i);
			out.writeInt(record.length);
			out.write(record);
		}
		out.close();
	}
}
