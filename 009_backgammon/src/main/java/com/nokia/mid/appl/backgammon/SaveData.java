package com.nokia.mid.appl.backgammon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 * A serializable structure that stores saved game information.
 */
class SaveData {
	
	/**
	 * Application version.
	 */
	private int version;
	
	/**
	 * Player item collection.
	 */
	private PlayerRecord[] records;
	
	/** 
	 * Other data collection.
  	 */
	private int[] values;
	
	/** 
	 * Constructs an empty data set.
	 */
	public SaveData() {
		// Version -1 marks a set whose version has not been set.
		version = -1;
		values = new int[0];
		records = new PlayerRecord[0];
	}
	
	/**
	 * Constructs a data set from the provided byte array. 
	 * 
	 * @param bytes the data to be used.
	 * @throws IOException if an IO-related error occurs.
	 */

	public SaveData(byte[] bytes) throws IOException {
		ByteArrayInputStream data = new ByteArrayInputStream(bytes);
		DataInputStream input = new DataInputStream(data);
		version = input.readInt();
		// Counts are read as one signed byte, and toBytes writes them the same way, so a round
		// trip holds only counts from 0 to 127.
		byte size = input.readByte();
		values = new int[size];
		for (int i = 0; i < size; i++) { values[i] = input.readInt(); }		
		size = input.readByte();
		records = new PlayerRecord[size];
		for (int i = 0; i < size; i++) {
			// Field order must match the write order in toBytes exactly.
			PlayerRecord r = new PlayerRecord(
				input.readByte(), input.readUTF(), input.readUTF(), input.readUTF(), 
				input.readInt(), input.readInt(), input.readInt(), input.readInt());
			records[i] = r;
		}		
	}
	
	/**
	 * Sets the application version.
	 */
	public void setVersion(int version) {
		this.version = version;
	}
	
	/**
	 * Returns the application version.
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * Adds a record to the set.
	 */
	public void addRecord(PlayerRecord record) {
		PlayerRecord[] dest = new PlayerRecord[records.length + 1];
		System.arraycopy(records, 0, dest, 0, records.length);
		dest[dest.length - 1] = record;
		records = dest;
	}
	
	/**
	 * Adds a data element to the set.
	 */
	public void addValue(int value) {
		int[] dest = new int[values.length + 1];
		System.arraycopy(values, 0, dest, 0, values.length);
		dest[dest.length - 1] = value;
		values = dest;
	}
	
	/**
	 * Removes the first value element in the set.
	 */
	public void removeFirstValue() {
		// On an empty set the new size is -1 and this throws NegativeArraySizeException.
		int[] dest = new int[values.length - 1]; 
		System.arraycopy(values, 1, dest, 0, values.length - 1);
		values = dest;
	}
	
	/**
	 * Returns all records of the set.
	 */
	public PlayerRecord[] getRecords() {
		return records;
	}
	
	/**
	 * Returns the record of the specified type and key, or null if there is none.
	 */
	public PlayerRecord findRecord(byte type, String key) {
		int index = this.indexOfRecord(type, key);
		PlayerRecord result = null;
		if (index == -1) { result = null; } 
		else { result = records[index]; }
		return result;
	}	
	
	/**
	 * Removes the specified record in the set.
	 */
	public void removeRecord(byte type, String key) {
		int index = this.indexOfRecord(type, key);
		if (index > -1) {
			int position = 0;
			// Runs only when a match exists, so the length is at least 0.
			PlayerRecord[] dest = new PlayerRecord[records.length - 1]; 
			for (int i = 0; i < records.length; i++) {
				if (i != index) {
					dest[position] = records[i];
					position++;
				}
			}
			records = dest;
		}
	}	
	
	/**
	 * Checks whether the data structure has any records.
	 */
	public boolean hasRecords() {
		boolean result = false;
		if (records.length > 0) { result = true; }
		return result;
	}
	
	/**
	 * Serializes the data set into a byte array.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(data);
		byte[] result = null;
		try {
			output.writeInt(version);
			output.writeByte(values.length);
			for (int i = 0; i < values.length; i++) {
				output.writeInt(values[i]); 	
			}
			output.writeByte(records.length);
			for (int i = 0; i < records.length; i++) {
				output.writeByte(records[i].getType());
				output.writeUTF(records[i].getName());				
				output.writeUTF(records[i].getTitle());
				output.writeUTF(records[i].getNote());
				output.writeInt(records[i].getLevel());
				output.writeInt(records[i].getRank());
				output.writeInt(records[i].getScore());
				output.writeInt(records[i].getFlags()); 
			}	
			output.flush();
			output.close();
			data.flush();
			data.close();
			// Closing a ByteArrayOutputStream keeps its contents, so toByteArray still returns the
			// written bytes. Returns null on IOException.
			result = data.toByteArray();
		}
		catch (IOException e) { result = null; }
		return result;		
	}
	
	/**
	 * Returns the other values.
	 */
	public int[] getValues() {
		return values;
	}
	
	/**
	 * Returns the index of the specified record in the list.
	 */
	private int indexOfRecord(byte type, String key) {
		int result = -1;
		for (int i = 0; i < records.length; i++) {
			if (type == records[i].getType()) {
				// Only type 1 records are matched by title; for other types the key is ignored and
				// the first record of that type wins. For type 1 the key must be non-null.
				if (type != 1) { return i; }
				else if (key.equals(records[i].getTitle())) { return i; }
			}
		}
		return result;
	}	
	
}
