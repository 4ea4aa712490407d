package com.nokia.mid.appl.casino.videopoker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 *	Load/store one or more integer values (saved in a RecordStore)
 */
final class SettingsStore {
	/**
	 * All fields are static, so constructing another SettingsStore replaces the keys and values
	 * that get and set work on.
	 */
	static private RecordStore store;
	static private String[] keys;
	static private int[] values;
	static private int count;
	
	public SettingsStore(String[] keys) {
		// Initialize internal values
		count = keys.length;
		SettingsStore.keys = new String[count];
		values = new int[count];
		
		// Copy keys
		for(int i=0;i<count;i++) {
			SettingsStore.keys[i] = keys[i];
		}
		
		// Load
		load();
	}
	
	public static int getInt(String key) {
		for(int i=0;i<count;i++) {
			if(key.compareTo(keys[i])==0) {
				return values[i];
			}
		}
		
		// A key that is not in the list returns -1, while a key that was just reset reads 0.
		return -1;
	}
	
	/**
	 * An unknown key is ignored, and only the first matching key is updated.
	 */
	public static void setInt(String key, int value) {
		for(int i=0;i<count;i++) {
			if(key.compareTo(keys[i])==0) {
				values[i] = value;
				break;
			}
		}
	}
	
	private boolean reset() {
		try {
			// Set initial values to 0
			for(int i=0;i<count;i++) {
				values[i] = 0;
			}
			
			// Store initial values
			return writeStore();
		}
		catch(Exception e) {
			return false;
		}
	}
	
	private boolean load() {
		try {
			// Open the RecordStore
			store = RecordStore.openRecordStore("settings", true);
			
			// Check for number of records
			int numRecords = store.getNumRecords();
			
			// Records are matched to keys by position, so any change in the key count sets every
			// value back to 0.
			if(numRecords!=count) {
				// Invalid store, reset
				return reset();
			}
			
			// Read the values
			if(numRecords==count) {
				for(int i=0;i<count;i++) {
					// Record IDs start at 1, so record i+1 holds keys[i].
					byte[] record = store.getRecord(i+1);
					DataInputStream ds = new DataInputStream(new ByteArrayInputStream(record));
					values[i] = ds.readInt(); 
				}
			}
			
			// Close the record store
			store.closeRecordStore();
			
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	public final boolean save() {
		return writeStore();
	}
	
	// Store current values
	static private boolean writeStore() {
		// Closing the store first lets deleteRecordStore succeed. Errors are ignored because the
		// store may already be closed.
		try {
			store.closeRecordStore();
		}
		catch(Exception e) { }
		
		// Delete the existing RecordStore
		try {
			// Recreating the store makes the record IDs restart at 1 in key order, which is the
			// layout load reads.
			RecordStore.deleteRecordStore("settings");
		}
		catch(Exception e) { }
		
		// Write the current values
		try {
			// Open the RecordStore
			store = RecordStore.openRecordStore("settings", true);
			
			// Add records for all values
			for(int i=0;i<count;i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				
				// Save the current value
				dos.writeInt(values[i]);
				
				// Save to RecordStore
				byte[] record = baos.toByteArray();
				store.addRecord(record, 0, record.length);
				
				// Close output stream
				dos.close();
			}
			
			// Close the record store
			store.closeRecordStore();
			
			return true;
		}
		catch(Exception e) {
			try {
				store.closeRecordStore();
			}
			catch(Exception e2) { }
			return false;
		}
	}
}
