package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A single entry in the data store.
 * 
 * 
 */
public class SavedSettings implements ContentSource {

	/** Record ID in the store. */
	private int recordId = -1;

	/** The settings stored under this entry. */
	private Hashtable settings;

	/** A label for this data set. */
	private String label;

	/** The time stamp written when the entry was serialized. */
	private long timestamp = 0;


	public SavedSettings() {
		this(new Hashtable(), null);
	}
	
	public SavedSettings(Hashtable data, String label) {
		settings = data;
		this.label = label;
	}

	/**
	 * Layout: 8-byte current time (not the stored timestamp), the label, then key and value UTF
	 * pairs to the end. The label and every value must be non-null Strings, each under 65535
	 * encoded bytes.
	 */
	public byte[] readBytes() throws IOException {
		Enumeration e = settings.keys();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(b);
		dos.writeLong(System.currentTimeMillis());
		dos.writeUTF(label);
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			dos.writeUTF(key);
			dos.writeUTF((String) settings.get(key));
		}
		return b.toByteArray();
	}

	/**
	 * No pair count is stored, so pairs are read until the array is exhausted. Pairs are added to
	 * the existing table; duplicate keys keep the last value.
	 */
	public void deserialize(int index, byte[] data) throws IOException {
		recordId = index;
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		timestamp = din.readLong();
		label = din.readUTF();
		while (din.available() > 0) {
			String key = din.readUTF();
			String value = din.readUTF();
			settings.put(key, value);
		}
	}

	/**
	 * @return the record ID
	 */
	public int size() {
		// Returns the record id, which is -1 until deserialize has run.
		return recordId;
	}

	/**
	 * @return session settings as an address entry
	 */
	public HttpRequest toContact() {
		// Reads the "ADDRESS" and "CTRLPORT" keys; a missing key passes null.
		HttpRequest contact = new HttpRequest((String) settings.get("ADDRESS"));
		contact.setCtrlPort((String) settings.get("CTRLPORT"));
		
		return contact;
	}

	public String toString() {
		return settings.toString();
	}
	
	/** the label */
	public String getLabel() {
		return label;
	}

	long getTimestamp() {
		return timestamp;
	}

}
