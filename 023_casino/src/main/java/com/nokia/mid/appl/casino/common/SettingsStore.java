/*
 * Keeps integer settings keyed by short ids in a static Hashtable that is loaded lazily from the
 * first record of the "hrcasino" record store on first access. setValue and remove change only the
 * in-memory map, so save must be called to persist those changes, while setValueLogged writes at
 * once. The map is stored as a single record of 8-byte pairs, key then value. reset deletes the
 * store so the next access starts from an empty one.
 */
package com.nokia.mid.appl.casino.common;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * This store contains the user settings for the casino application.
 */
public final class SettingsStore {
    /**
     * Null means not loaded yet; each accessor reads the store on first use.
     */
    public static Hashtable settings = null;
    public static boolean dirty = false;
    public static boolean[] toggles = { false, false, false, false, false };

    /**
     * Clearing the cache makes the next access reread the store, dropping any changes not yet
     * saved.
     */
    public SettingsStore() {
	settings = null;
    }

    public static void setValue(short setting, int value) {
	if (settings == null) {
	    settings = readRecords();
	    // readRecords returns null when the store cannot be read, so an empty map is started
	    // instead.
	    if (settings == null) {
		settings = new Hashtable();
	    }
	}
	Integer key = new Integer(setting);
	settings.put(key, new Integer(value));
	// setting 252 keeps the highest value ever stored in setting 253
	if (setting == 253 && value > getValue((short) 252))
	    setValue((short) 252, value);
    }

    /**
     * Works like setValue but prints each step and writes the whole map to the store at once,
     * including the recursive update of setting 252.
     */
    public static void setValueLogged(short setting, int value) {
	System.out.println("SETTING: " + setting + " VALUE: " + value);
	if (settings == null) {
	    settings = readRecords();
	}
	Integer key = new Integer(setting);
	settings.put(key, new Integer(value));
	if (setting == 253 && value > getValue((short) 252))
	    setValueLogged((short) 252, value);
	System.out.println("DOES IT CONTAIN " + value + ": " + settings.contains(new Integer(value)));
	writeRecords(settings);
    }

    public static void remove(short setting) {
	if (settings == null) {
	    settings = readRecords();
	}
	Integer key = new Integer(setting);
	if (settings.containsKey(key))
	    settings.remove(key);
    }

    public static void save() {
	writeRecords(settings);
    }

    /**
     * A missing key makes intValue throw on null, and the catch turns that, like any read failure,
     * into 0. For example, on a fresh store getValue(252) is 0, so the first positive value stored
     * in 253 is copied into 252.
     */
    public static int getValue(short setting) {
	try {
	    if (settings == null) {
		settings = readRecords();
	    }
	    Integer key = new Integer(setting);

	    return ((Integer) settings.get(key)).intValue();
	} catch (Exception e) {
	    System.out.println("Record loading error for setting: " + setting);
	    System.out.println(e.getMessage());
	    e.printStackTrace();
	    return 0;
	}
    }

    public static boolean hasValue(short setting) {
	if (settings == null) {
	    settings = readRecords();
	}
	return settings.containsKey(new Integer(setting));
    }

    /**
     * Writes setting map as 4 byte key value pairs in the same record.
     */
    private static void writeRecords(Hashtable obj) {
	RecordStore rs = null;
	try {
	    // Eight bytes per entry, with the key at index and the value at index+4; three settings
	    // give a 24-byte record.
	    byte[] storeBytes = new byte[obj.size() * 8];
	    int index = 0;
	    for (Enumeration i = obj.keys(); i.hasMoreElements();) {
		Integer key = (Integer) i.nextElement();
		storeBytes = putInt(index, key.intValue(), storeBytes);
		storeBytes = putInt(index + 4, ((Integer) obj.get(key)).intValue(), storeBytes);
		index += 8;
	    }
	    rs = RecordStore.openRecordStore("hrcasino", true);
	    // The whole map lives in one record: a new store gets it added as record 1, and after that
	    // record 1 is overwritten.
	    if (rs.getNumRecords() == 0) {
		rs.addRecord(storeBytes, 0, storeBytes.length);
	    } else {
		rs.setRecord(1, storeBytes, 0, storeBytes.length);
	    }
	    rs.closeRecordStore();
	} catch (Exception e) {
	    // Write errors are swallowed, and the store is closed only if it was opened.
	    if (rs != null) {
		try {
		    rs.closeRecordStore();
		} catch (Exception ce) {
		}
	    }
	}
    }

    /**
     * Used to reset the record store for the game.
     */
    public static void reset() {
	try {
	    settings = null;
	    RecordStore.deleteRecordStore("hrcasino");
	} catch (Exception e) {
	}
    }

    /**
     * Reads setting map as 4 byte key value pairs from the first record.
     */
    private static Hashtable readRecords() {
	Hashtable result = null;
	try {
	    // Opening with create set to true means a missing store gives an empty map rather than an
	    // error.
	    RecordStore rs = RecordStore.openRecordStore("hrcasino", true);
	    RecordEnumeration re = rs.enumerateRecords(null, null, false);
	    result = new Hashtable();
	    if (re.hasNextElement()) {
		byte[] rbytes = re.nextRecord();
		for (int ridx = 0; ridx < rbytes.length; ridx += 8) {
		    int idx = readInt(ridx, rbytes);
		    int val = readInt(ridx + 4, rbytes);
		    result.put(new Integer(idx), new Integer(val));
		}
	    }
	    rs.closeRecordStore();
	} catch (Exception e) {
	    System.out.println(e.getMessage());
	    e.printStackTrace();
	    result = null;
	}
	return result;
    }

    private static byte[] putInt(int start, int source, byte[] target) {
	byte[] bytevalue = toBytes(source);
	target[start + 0] = bytevalue[0];
	target[start + 1] = bytevalue[1];
	target[start + 2] = bytevalue[2];
	target[start + 3] = bytevalue[3];
	return target;
    }

    private static int readInt(int start, byte[] data) {
	byte[] value = new byte[4];
	value[0] = data[start + 0];
	value[1] = data[start + 1];
	value[2] = data[start + 2];
	value[3] = data[start + 3];
	return GameUtil.bytesToInt(value);
    }

    private static byte[] toBytes(int data) {
	// Low byte first: 258 becomes {2, 1, 0, 0}.
	return new byte[] { (byte) (data & 0xff), (byte) ((data >> 8) & 0xff), (byte) ((data >> 16) & 0xff),
		(byte) ((data >> 24) & 0xff) };
    }
}
