/*
 * Wraps the MIDP record store API. Each public method opens the named store, does one read, write
 * or delete, and closes the store again, so no store stays open between calls. Records can be
 * selected by a key that KeyFilter matches against the UTF string each record starts with; a null
 * or empty key selects every record. Most failures are printed and turned into a false, zero, null
 * or partial result rather than thrown.
 */
package com.nokia.mid.appl.search.util;

import com.nokia.mid.appl.search.xmlparser.MSPluginXMLParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RmsHandler {


	/**
	 * Returns null when the store is missing and creation was not requested; other record store
	 * errors also leave null, after printing.
	 */
	private static RecordStore openStore(String storeName, boolean createStore) {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(storeName, createStore);
		} catch (RecordStoreNotFoundException e) {
			return null;
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return r;
	}

	public boolean addRecord(String storeName, byte[] data, boolean createStore) {

		if (storeName == null || storeName.equals(""))
			return false;

		RecordStore rs = null;

		try {
			rs = openStore(storeName, createStore);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (rs == null) {
			return false;
		}

		// Free space is checked before writing; too little space closes the store and returns
		// false without attempting the add.
		if (!hasSpaceFor(rs, data)) {
			closeStore(rs);
			return false;
		}

		try {
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			return false;
		} finally {
			closeStore(rs);
		}

		return true;
	}

	private static void closeStore(RecordStore r) {
		if (r == null) {
			return;
		}
		try {
			r.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the single record that matches the key by deleting it and adding the data as a new
	 * record, so the data gets a new, higher id. It returns false unless exactly one record
	 * matches; with no key, the store must hold exactly one record. A missing store fails inside
	 * the try and also returns false.
	 */
	public boolean setRecord(String storeName, String key, byte[] data) {

		KeyFilter filter = null;
		if (key != null && !key.equals("")) {
			filter = new KeyFilter();
			filter.setKey(key);
		}

		RecordStore r = openStore(storeName, false);

		try {
			RecordEnumeration rEnum = r.enumerateRecords(filter, null, false);
			if (rEnum == null) {
				return false;
			}
			if (rEnum.numRecords() != 1) {
				return false;
			}

			int id = rEnum.nextRecordId();
			rEnum.destroy();
			r.deleteRecord(id);
			r.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeStore(r);
		}

		return true;
	}

	
	
	/**
	 * Scans every record for one whose plugin id, parsed from its bytes, equals pluginName. The
	 * first match is deleted, together with the separate record store named after the plugin. A
	 * missing store counts as success, while no match or any error returns false.
	 */
	public boolean removePlugin(String storeName, String pluginName) {
		
		RecordStore r = openStore(storeName, false);
		if(r == null) {
			return true;
		}
		
		RecordEnumeration rEnum = null;
		try {
			rEnum = r.enumerateRecords(null, null, false);
			while(rEnum.hasNextElement()) {
				int id = rEnum.nextRecordId();
				byte[] record = r.getRecord(id);
				String value = MSPluginXMLParser.parsePluginId(record);
				
				if(value.equals(pluginName)) {
					r.deleteRecord(id);
					// The plugin's own store is deleted while this store is still open; the
					// finally block closes this one after the return.
					deleteRecordStore(pluginName);
					return true;
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (rEnum != null)
				rEnum.destroy();
			closeStore(r);
		}
		
		
		return false;
	}
	
	
	public void removeRecords(String storeName, String key) {

		KeyFilter filter = null;
		if (key != null && !key.equals("")) {
			filter = new KeyFilter();
			filter.setKey(key);
		}

		RecordStore r = openStore(storeName, false);
		if (r == null) {
			return;
		}
		RecordEnumeration rEnum = null;
		try {
			rEnum = r.enumerateRecords(filter, null, false);

			while (rEnum.hasNextElement()) {
				r.deleteRecord(rEnum.nextRecordId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rEnum != null)
				rEnum.destroy();
			closeStore(r);
		}
	}

	private static boolean hasSpaceFor(RecordStore r, byte[] data) {
		try {
			int free = r.getSizeAvailable();
			if (free >= data.length) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public boolean deleteRecordStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
			return true;
		} catch (RecordStoreNotFoundException e) {
			// nothing to delete
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A missing store makes r null, so the call fails inside the try and 0 is returned; closeStore
	 * ignores null.
	 */
	public int getNumRecords(String storeName) {
		RecordStore r = openStore(storeName, false);
		try {
			return r.getNumRecords();
		} catch (Exception e) {
			return 0;
		} finally {
			closeStore(r);
		}
	}
	
	/**
	 * Returns null for a missing store, but an empty or partial Vector when enumeration fails, so
	 * null means only that the store does not exist. Records come back in no defined order, unlike
	 * getAllRecordsOrdered.
	 */
	public Vector getAllRecords(String storeName, String key) {

		RecordStore rs = openStore(storeName, false);
		if (rs == null)
			return null;

		KeyFilter filter = null;
		if (key != null && !key.equals("")) {
			filter = new KeyFilter();
			filter.setKey(key);
		}

		Vector records = new Vector();
		RecordEnumeration enumeration = null;
		try {

			enumeration = rs.enumerateRecords(filter, null, false);
			while (enumeration.hasNextElement()) {
				records.addElement(enumeration.nextRecord());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (enumeration != null)
				enumeration.destroy();

			closeStore(rs);
		}
		return records;
	}
	
	public Vector getAllRecords(String storeName) {
		return getAllRecords(storeName, null);
	}
	
	/**
	 * Checks the suite's store names without opening any store; listRecordStores returns null when
	 * the suite has no stores.
	 */
	public static boolean doesRecordStoreExists(String name) {
		String[] list = RecordStore.listRecordStores();
		if (list == null) {
			return false;
		}
		for(int i = 0; i < list.length;i++) {
			if(list[i].equals(name)) {
				return true;
			}
		}
		
		return false;
	}
	
	public Vector getAllRecordsOrdered(String storeName) {
		RecordStore rs = openStore(storeName, false);
		
		if (rs == null)
			return null;
		
		Vector vs = new Vector();
		
		try {

			// Reads every id below the next one in id order. A deleted id (a record deleted or
			// replaced earlier) is skipped.
			for(int i = 0; i < rs.getNextRecordID() - 1; i++) {
				try {
					// Ids start at 1: with getNextRecordID() returning 5, i runs from 0 to 3 and
					// ids 1 to 4 are read.
					vs.addElement(rs.getRecord(i+1));
				} catch (InvalidRecordIDException e) {
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
		
		return vs;
	}

	/**
	 * Matches records whose leading UTF string equals the key.
	 */
	private final class KeyFilter implements RecordFilter {

		private String key;

		public final void setKey(String key) {
			this.key = key;
		}

		/**
		 * A record too short to hold a leading UTF string fails to read and simply does not match.
		 */
		public final boolean matches(byte[] data) {
			boolean result = false;
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				String keyName = dis.readUTF();
				dis.close();
				bais.close();
				result = key.equals(keyName);
			} catch (Exception e) {
			} finally {
				try {
					dis.close();
					bais.close();
				} catch (Exception e) {
				}
			}
			return result;
		}
	}
}
