package com.nokia.mid.appl.fit2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Loads the images from the resource file and manages the record stores.
 */
public class StorageManager
{
	/**
	 * Image IDs belonging to each image group.
	 */
	private static final byte[][] groupIndices = {
		new byte[] {8, 9, 10, 11, 15, 16,17,30, 55, 57,58},
		new byte[] {2,18,21, 22, 23, 24, 25, 26, 27, 28, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
					41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 60, 61, 62, 63, 64},
		new byte[] {2,12,13,14,29,31,33,35,37,39,41,43,45,47,49,51,53,62,64},
		new byte[] {9,10,11,58},
		new byte[] {13,14,20,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,59}
	};

	/** Palette mapping the pixel values to RGB colours. */
	private int[] palette;
	
	/** Length of byte array is number of image and value is IDs. */
	private byte[] loadedIds;
	
	/** Images that have been loaded. */
	private Image[] images;
	
	/** Offsets of the images from the beginning of the resource file. */
	private int[] imageOffsets;

	/** Last load state of images. */
	private byte currentGroup = -1;

	static StorageManager instance;
	
	/**
	 * Created on first use; that first call also ensures the record stores and reads the image
	 * header.
	 */
	public static synchronized StorageManager getInstance() {
		if (instance == null) {
			 instance = new StorageManager();
		}
		return instance;
	}
	
	private StorageManager() {
		 initStores();
		 int neededCount = 0;
		 try {
			 DataInputStream in = new DataInputStream((getClass().getResourceAsStream("/resources.dat")));
			 // Any other first short rejects the file; palette and imageOffsets then stay null,
			 // and later image loads fail inside their own catch.
			 if (in.readShort() != 102) {
			 	throw new IllegalArgumentException();
			 }
			 // File layout: magic short, image count short, 256 palette ints, then one int offset
			 // per image, each counted from the start of the file.
			 neededCount = in.readShort();
			 palette = readPalette(in);
			 imageOffsets = new int[neededCount];
			 for (int i = 0; i < imageOffsets.length; i++) {
			 	 imageOffsets[i] = in.readInt();
			 }
			 in.close();
		 } catch (Exception e) {
			System.err.println(new StringBuffer("Reading of images failed: ").append(e.getMessage()).toString());
		 }
	}

	/**
	 * Return image instance when it's already loaded.
	 *
	 * @param id ID of image
	 * @return image, or <code>null</code> if not yet loaded
	 */
	public Image getLoadedImage(int id) {
		if (id < 0 || loadedIds == null) return null;
		Image image = null;
		  
		for (int i = 0; i < loadedIds.length; i++) {
			if (loadedIds[i] == id) {
				image = images[i];
				break;
			}
		}
		return image;
	}
	 
	/**
	 * Load all images of the given group.
	 *
	 * @param group group index, or -1 to release the loaded images
	 */
	public synchronized void loadGroup(byte group) {
		if (group == -1) {
			currentGroup = group;
		    loadedIds = null;
		    return;
		}
		 
		// Asking for the group already loaded returns at once without reading the file.
		if (group == currentGroup) return;
		 
		int nbrPixelsLoadedInTotal = 0;
		DataInputStream in = null;
		try {
			in = new DataInputStream((getClass().getResourceAsStream("/resources.dat")));
			byte[] indices = groupIndices[group];
			// Parse from start to end.
			int len = indices.length;
			loadedIds = new byte[len];
			images = new Image[len];
			int baseOffset = 0;
	  
			for (int i = 0; i < len; i++) {
				int offset = imageOffsets[indices[i]];
				// skipBytes moves only forward and relative to the last position read, so the ids
				// in each group must be in ascending file-offset order; an image placed before the
				// previous one would not be reached.
				int skipped = in.skipBytes(offset - baseOffset);
				for (; skipped < offset - baseOffset; skipped++) {
					in.readByte();
				}
				baseOffset = offset;
				short width = in.readShort();
				short height = in.readShort();
				// Accounts for the two shorts just read, so baseOffset stays at the true stream
				// position; a 10 by 8 image takes 4 + 80 bytes.
				baseOffset += 4;
				int pixelLoadedCount = width * height;
				if (pixelLoadedCount == 0) {
					images[i] = null;
					continue;
				}
				int[] rgb = new int[pixelLoadedCount];
				nbrPixelsLoadedInTotal += pixelLoadedCount;
				for (int p = 0; p < pixelLoadedCount; p++) {
				    // readByte gives -128..127 and adding 128 turns it into a palette index
				    // 0..255; for example the byte -128 reads colour 0 and 127 reads colour 255.
				    int num = 128 + in.readByte();
				    rgb[p] = palette[num];
				}
				baseOffset += pixelLoadedCount;
				// Create the RGB image.
				loadedIds[i] = indices[i];
				images[i] = Image.createRGBImage(rgb, width, height, true);
			}
			 
			currentGroup = group;
		} catch (Exception e) {
			// No group is loaded.
			currentGroup = -1;
			System.err.println(new StringBuffer().append(e).append(":").append(e.getMessage()).toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Return today's date as a number made of year, month and day */
	public int getTodayKey() {
		 Calendar c = Calendar.getInstance();
		 // Calendar.MONTH counts from 0, so March gives 2; month index 2 and day 15 add 215 to
		 // year * 10000.
		 return (c.get(Calendar.YEAR) * 10000)  +  (c.get(Calendar.MONTH) * 100) +  (c.get(Calendar.DAY_OF_MONTH));
	}
	  
	private int[] readPalette(DataInputStream s) throws IOException {
		 int[] rgb = new int[256 ];
		 for (int i = 0; i < rgb.length; i++){
		 	rgb[i] = s.readInt();
		 }
		 return rgb;
	}
	
	public Image loadImage(int id) {
		Image image = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream((getClass().getResourceAsStream("/resources.dat")));
			// Parse from start to end.
			int offset = imageOffsets[id];
			int skipped = in.skipBytes(offset);
			for (; skipped < offset; skipped++) {
				in.readByte();
			}
			short width = in.readShort();
			short height = in.readShort();
			int pixelLoadedCount = width * height;
			int[] rgb = new int[pixelLoadedCount];
			for (int p = 0; p < pixelLoadedCount; p++) {
				int num = 128 + in.readByte();
				rgb[p] = palette[num];
			}
			image = Image.createRGBImage(rgb, width, height, true);
		} catch (Exception e) {
			// No group is loaded.
			currentGroup = -1;
			System.err.println(new StringBuffer().append(e).append(":").append(e.getMessage()).toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return image;
	}

	public synchronized byte[] readRecord(int recID, int recordId) {
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = openStore(recID, false);
			return rs.getRecord(toRecordId(recID, recordId));
		} catch (Exception e) {
			System.out.println("Could not read from record store: " + e);
		} finally {
			closeStore(rs);
		}
		// Null on any failure, as data is never assigned.
		return data;
	}

	/**
	 * Write a new record into record store, return record ID
	 */
	public synchronized int addRecord(byte[] data, int recID) {
		int nextRecId = -1;
		RecordStore rs = null;
		try {
			rs = openStore(recID, false);
			nextRecId = rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
		return nextRecId;
	}

	/**
	 * Replace old record with new record
	 */
	public synchronized int writeRecord(byte[] data, int recID, int recordId) {
		RecordStore rs = null;
		int id = toRecordId(recID, recordId);
		try {
			rs = openStore(recID, false);
			rs.setRecord(id, data, 0, data.length);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
		// The ID is returned even when the write failed.
		return id;
	}

	/**
	 * Clear record. Doesn't remove it.
	 */
	public synchronized void clearRecord(int recID, int recordId) {
		RecordStore rs = null;
		int id = toRecordId(recID, recordId);
		try {
			rs = openStore(recID, false);
			// The record keeps its ID with empty data, so the indexes of the other records do not
			// shift.
			rs.setRecord(id, null, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	public synchronized void ensureRecords(int recID, int amount) {
		RecordStore rs = null;
		try {
			// Creates the store only when opening it fails, then adds empty records until the
			// store holds amount records.
			try {
				rs = openStore(recID, false);
			} catch (Exception e) {
				rs = openStore(recID, true);
			}

			for (int i = rs.getNumRecords(); i < amount; i++) {
				rs.addRecord(null, 0, 0);
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			closeStore(rs);
		}
	}

	public void deleteRecord(int store, int id) {
		removeRecordById(store, toRecordId(store, id));
	}

	public void removeRecordById(int store, int id) {
		RecordStore rs = null;
		try {
			rs = openStore(store, false);
			rs.deleteRecord(id);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Get next available record id (first available on create).
	 */
	public synchronized int nextRecordId(int recID) {
		int id = 0;
		RecordStore rs = null;
		try {
			rs = openStore(recID, false);
			id = rs.getNextRecordID();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
		return id;
	}

	/**
	 * Delete and re-create record store
	 */
	public void resetStore(int recID, int items) {
		try {
			// Deleting first lets the new store number its records again from 1, so the bases in
			// toRecordId line up.
			RecordStore.deleteRecordStore(storeName(recID));
			ensureRecords(recID, items);
		} catch (Exception e) {
			System.out.println("Could not recycle record store: " + e);
		}
	}

	/**
	 * Recycle all record stores
	 */
	public synchronized void resetAll() {
		resetStore(0, 1);
		resetStore(1, 1);
		resetStore(3, 1);
		resetStore(5, 0);
	}

	/**
	 * Initialize all record stores
	 */
	synchronized void initStores() {
		ensureRecords(0, 1);
		ensureRecords(1, 1);
		ensureRecords(3, 1);
		ensureRecords(5, 0);
	}

	/**
	 * Calculate first allowed record ID for given store
	 */
	static synchronized int toRecordId(int recID, int index) {
		// Adds a per-code base to the index; toRecordId(2, 3) is 5, toRecordId(5, 3) is 3, and an
		// unknown code uses base 0.
		int recordId = 0;
		switch (recID) {
		case 0:
			recordId = 1;
			break;
		case 1:
			recordId = 1;
			break;
		case 2:
			recordId = 2;
			break;
		case 3:
			recordId = 1;
			break;
		case 4:
			recordId = 0;
			break;
		case 5:
			recordId = 0;
			break;
		}
		return recordId + index;
	}

	/** Close the RMS instance */
	void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	private RecordStore openStore(int recID, boolean create)
		throws Exception {
		return RecordStore.openRecordStore(storeName(recID), create, RecordStore.AUTHMODE_ANY, true);
	}

	/**
	 * Returns the record store name for the given store code.
	 * 
	 * @param recID store code
	 * @return record store name
	 */
	private String storeName(int recID) {
		// Codes 1 and 2 share "plan" and codes 3 and 4 share "diary"; they differ only by the base
		// in toRecordId. Code 0 and unknown codes use "setting".
		String name = "setting";
		switch (recID) {

		case 1:
	    case 2:
	    	name = "plan";
	    	break;
	    case 3:
	    case 4:
	    	name = "diary";
	    	break;
	    case 5:
	    	name = "monitor";
	    	break;
		case 0:
	    default:
	    	name = "setting";
		}
		return name;
	}

}
