/*
 * Keeps one serialized CacheEntry per record store, naming the store by the decimal id, and opens
 * and closes it around every operation under a lock shared by all instances. Each instance
 * remembers the rounded size it last wrote or read in lastSize, and the static totalSize sums
 * those shares, so writes, reads and delete first subtract the old share. dirty gates reading:
 * until the store is opened, written or flagged at construction, and again after delete,
 * readRecord returns null without touching storage.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class RecordStoreHelper {
	private RecordStore store;
	private final int storeId;
	private static final int lock[] = new int[0];
	private boolean dirty = false;
	private static int totalSize = 0;
	private int lastSize = 0;

	/**
	 * Shared by all instances and set by the first constructor call that finds them still
	 * negative; values passed in later calls are ignored.
	 */
	private static long minSize = -1;
	private static long sizeUnit = -1;

	public RecordStoreHelper(int recordId, boolean dummy, long SIZE_UNIT,
			long MIN_SIZE) throws IllegalArgumentException {
		if (sizeUnit < 0) {
			sizeUnit = SIZE_UNIT;
		}
		if (minSize < 0) {
			minSize = MIN_SIZE;
		}
		this.dirty = dummy;
		storeId = recordId;
	}

	private void openStore(boolean readOnly) throws RecordException,
			RecordFullException {
		try {
			// The boolean is openRecordStore's createIfNecessary flag, so write2 and
			// getAvailableSize create a missing store, while readRecord passes false and a missing
			// store surfaces as a RecordException.
			store = RecordStore.openRecordStore(Integer.toString(storeId),
					readOnly);

			dirty = true;

		} catch (RecordStoreFullException e) {
			throw new RecordFullException(
					storeId,
					e,
					"open(): caught rsFull while opening db",
					RecordStoreHelper.class);
		} catch (Exception e) {
			throw new RecordException(
					storeId,
					e,
					"open(): while opening",
					RecordStoreHelper.class);
		}
	}

	public final void write2(CacheEntry element, byte[] serializedData)
			throws RecordException, RecordFullException {
		synchronized (lock) {
			try {
				openStore(true);
				byte[] recordData = serializedData != null ? serializedData
						: CacheEntry.toBytes(element);
				store.addRecord(recordData, 0, recordData.length);
				// Swaps this helper's previous share of totalSize for the new one; a lastSize of
				// -1 means nothing has been counted since delete.
				if (lastSize != -1) {
					totalSize = (int) (totalSize - roundToUnit(lastSize));
				}
				lastSize = recordData.length;
				totalSize += roundToUnit(lastSize);
				dirty = true;
			} catch (RecordFullException e) {
				throw e;
			} catch (RecordStoreFullException e) {
				throw new RecordFullException(
						storeId,
						e,
						"write(" + element.getKey() + ")",
						RecordStoreHelper.class);
			} catch (Exception e) {
				throw new RecordException(
						storeId,
						e,
						"write(" + element.getKey() + ")",
						RecordStoreHelper.class);
			} finally {
				closeStore();
			}
		}
	}

	final String readString() throws RecordException, RecordFullException {
		String value;
		byte[] recordData;
		value = null;
		if ((recordData = readRecord()) != null) {
			try {
				value = CacheEntry.stringFromBytes(recordData);
			} catch (IOException e) {
			}
		}
		return value;
	}

	private byte[] readRecord() throws RecordException, RecordFullException {
		byte[] data = null;
		synchronized (lock) {
			if (dirty) {
				try {
					openStore(false);
					RecordEnumeration en = store.enumerateRecords(null, null,
							false);
					// Only the last record the enumeration yields is kept, and with a null
					// comparator the enumeration order is not defined.
					while (en.hasNextElement()) {
						int next = en.nextRecordId();
						data = store.getRecord(next);
					}
					en.destroy();

					if (lastSize != -1) {
						totalSize = (int) (totalSize - roundToUnit(lastSize));
					}
					// An empty store counts as size 0.
					this.lastSize = data != null ? data.length : 0;
					totalSize += roundToUnit(lastSize);
				} catch (RecordStoreFullException e) {
					throw new RecordFullException(
							storeId,
							e,
							"getRecord(): rs with id=" + storeId + " is full",
							RecordStoreHelper.class);
				} catch (Exception e) {
					throw new RecordException(storeId, e, "read(): rs with id="
							+ storeId + " is corrupted",
							RecordStoreHelper.class);
				} finally {
					closeStore();
				}
			}
		}
		return data;
	}

	public final CacheEntry read2() throws RecordException, RecordFullException {
		CacheEntry element;
		byte[] recordData;
		element = null;
		recordData = readRecord();
		try {
			element = CacheEntry.fromBytes(recordData);
		} catch (IOException e) {
		}
		return element;
	}

	public final boolean delete() {
		try {
			synchronized (lock) {
				dirty = false;
				closeStore();

				if (lastSize != -1) {
					totalSize = (int) (totalSize - roundToUnit(lastSize));
				}

				lastSize = -1;
				// If the store is already gone, RecordStoreNotFoundException is swallowed and
				// delete still returns true; any other failure returns false.
				RecordStore.deleteRecordStore(Integer.toString(storeId));
			}

		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private void closeStore() {

		try {
			synchronized (lock) {
				if (store != null) {
					// Closes every open reference until the store reports it is not open.
					while (true) {
						store.closeRecordStore();
					}
				}
			}

		} catch (RecordStoreNotOpenException e) {
		} catch (Exception e) {
		}

	}

	public static long getTotalSize() {
		return totalSize;
	}

	/**
	 * Opens with creation allowed, so asking can create an empty store; any failure to open reads
	 * as 0.
	 */
	final long getAvailableSize() {
		synchronized (lock) {
		try {
			openStore(true);
			long available = store.getSizeAvailable();
			closeStore();
			return available;
		} catch (RecordStoreNotOpenException e) {
			return 0;
		} catch (RecordException e) {
			return 0;
		} catch (RecordFullException e) {
			return 0;
		}
		}

	}

	/**
	 * Adds sizeUnit, then truncates to a multiple of minSize: with both at 64, a size of 100 gives
	 * (164 / 64) * 64 = 128.
	 */
	public static long roundToUnit(int size) {
		long localSize = size + sizeUnit;
		return (localSize / minSize) * minSize;
	}
}
