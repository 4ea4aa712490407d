/*
 * Keeps integer settings keyed by short record numbers in a static Hashtable, read lazily from the
 * "hrcasino" record store and written back as one record. Each entry takes eight bytes, key then
 * value, lowest byte first, so a record of n bytes holds n/8 pairs. putSetting and removeSetting
 * change only the memory copy until save or saveSetting writes the whole table. Setting record 253
 * also raises 252 whenever the new value is larger.
 */
package com.nokia.mid.appl.casino.common;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SettingsStore {

	public static Hashtable settings = null;
	public static boolean[] settingFlags = new boolean[]{false, false, false, false, false};
	public static boolean initialized = false;	

	/**
	 * Discards the cached table so the next access rereads the store.
	 */
	public SettingsStore() {
		settings = null;
	}	
	
	public static void putSetting(short record, int value) {
		if(settings == null) settings = readRecords();
		Integer key = new Integer(record);
		settings.put(key, new Integer(value));
		// 253 also raises 252 when the new value is higher
		if(record == 253 && value > getSetting((short) 252)) {
			putSetting((short) 252, value);
		}
		
	}
	
	/**
	 * Like putSetting but writes the table; when 252 is raised, the nested call writes too, so the
	 * store is written twice.
	 */
	public static void saveSetting(short record, int value) {
		System.out.println("SETTING: " + record + " VALUE: " + value);
		if(settings == null) settings = readRecords();	
		Integer key = new Integer(record);
		settings.put(key, new Integer(value));
		if(record == 253 && value > getSetting((short) 252)) {
			saveSetting((short) 252, value);
		}
		System.out.println("DOES IT CONTAIN " + value + ": " + settings.contains(new Integer(value)));
		writeRecords(settings);
	}
	
	
	public static void removeSetting(short record) {
		if(settings == null) settings = readRecords();				
		Integer key = new Integer(record);
		if(!settings.containsKey(key)) return;
		settings.remove(key);
	}
	
	/**
	 * If nothing was read or set yet, settings is null, writeRecords fails inside its try and
	 * nothing is written.
	 */
	public static void save() {
		writeRecords(settings);
	}
	
	/**
	 * A missing key gives a null that makes intValue throw, which is caught, so unknown records
	 * read as 0; hasSetting tells a stored 0 apart.
	 */
	public static int getSetting(short record){
		try {
			if(settings == null) settings = readRecords();
			Integer key = new Integer(record);
		  return ((Integer)(settings.get(key))).intValue();
		} catch (Exception e) {
			System.out.println("Record loading error for setting: " + record);
			System.out.println(e.getMessage());
			e.printStackTrace();
			return 0;
		}
	}
	
	public static  boolean hasSetting(short record) {
		if(settings == null) settings = readRecords();
		return settings.containsKey(new Integer(record));
	}
	
	/**
	 * Packs the table in Hashtable enumeration order and overwrites the store's first record, or
	 * adds one if the store is empty; on error it only closes the store.
	 */
	private static void writeRecords(Hashtable saves) {
		RecordStore records = null;
		try {
			// Eight bytes per pair: four for the key, four for the value.
			byte[] data = new byte[saves.size() * 8];
			Enumeration keys = saves.keys();
			int i = 0;
			
			while(keys.hasMoreElements()) {
				Integer k = (Integer)keys.nextElement();
				int key = k.intValue();
				Integer v = (Integer)saves.get(k);
				int value = v.intValue();
				data = packInt(i, key, data);
				data = packInt(i + 4, value, data);
				i += 8;
			}
			records = RecordStore.openRecordStore("hrcasino", true);			
			RecordEnumeration recordsEnum = records.enumerateRecords(null, null, false);
			if(recordsEnum.hasNextElement()) {
				records.setRecord(recordsEnum.nextRecordId(), data, 0, data.length);
			} else {
				records.addRecord(data, 0, data.length);
			}
			recordsEnum.destroy();
			records.closeRecordStore();			
		} catch (Exception ex) {
			if(records != null) {
				try {
					records.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
	public static void deleteStore() {
	  try {
	    settings = null;
	    RecordStore.deleteRecordStore("hrcasino");
	  } catch (Exception e) {
	  }
	}
	/**
	 * Returns an empty table for a new or empty store and null on any error; since callers assign
	 * the result to settings, a failed read is retried on the next access.
	 */
	public static Hashtable readRecords()  {		
	        Hashtable preferences = null;
	  byte[] data = null;
		try {
  
		        RecordStore records = RecordStore.openRecordStore("hrcasino", true);	  	 	
		        RecordEnumeration recordsEnum = records.enumerateRecords(null, null, false);			        		        
		        preferences = new Hashtable();
		        if(recordsEnum.hasNextElement()) {
			        data = recordsEnum.nextRecord();
			        preferences = new Hashtable();
			        // A record length that is not a multiple of 8 throws on the last partial pair,
			        // so the whole read returns null.
			        for(int i = 0; i < data.length; i += 8) {
			          int key = unpackInt(i, data);
			          int value = unpackInt(i + 4, data);
			          preferences.put(new Integer(key), new Integer(value));
			        }
		        }
			records.closeRecordStore();

		} catch (Exception ex) {
		        System.out.println(ex.getMessage());
		        ex.printStackTrace();
	          return null;
		}
		
		return preferences;
	}
	
	/**
	 * Writes the four bytes of data at offset to offset+3, lowest first, and returns the same
	 * array.
	 */
	private static byte[] packInt(int offset, int data, byte[] dst) {
	  // LITTLE-ENDIAN  
	  byte[] num = intToBytes(data);
	  
	  dst[offset]   = num[0];
	  dst[offset+1] = num[1];
	  dst[offset+2] = num[2];
	  dst[offset+3] = num[3];
		
	  return dst;
	}
	/**
	 * Copies four bytes at offset and decodes them with GameUtil.readLittleEndianInt.
	 */
	private static int unpackInt(int offset, byte[] buffer) {
	  byte[] data = new byte[4];
	  data[0] = buffer[offset];
	  data[1] = buffer[offset+1];
	  data[2] = buffer[offset+2];
	  data[3] = buffer[offset+3];
	  return GameUtil.readLittleEndianInt(data);
	}

	/**
	 * Lowest byte first: 0x01020304 gives 04, 03, 02, 01.
	 */
	private static byte[] intToBytes(int v) {
	  byte[] b = new byte[4];
	  b[0] = (byte)(v & 0xff);
	  b[1] = (byte)((v >> 8) & 0xff);
	  b[2] = (byte)((v >> 16) & 0xff);
	  b[3] = (byte)((v >> 24) & 0xff);
	  return b;
	}
}
