package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Stores and retrieves data from a persistent local record store.
 */
public final class RecordStoreCache {

	/** Null array (referred to when failure occurred). */
	private static final ContentSource[] EMPTY = new ContentSource[] {
			
	};

	/** Record store opened. */
	private RecordStore recordStore;

	/** Name of store (as you would expect). */
	private final String storeName;

	/**
	 * Creates a new instance using the named record store as backing storage
	 * facility.
	 * @param name
	 *            of the record store to use
	 */
	public RecordStoreCache(final String name) {
		// Nothing is opened until the first operation.
		this.storeName = name;
	}

	/**
	 * Adds an entry to this store.
	 * @param rec
	 *            ContentSource to be added as record in this
	 *            store.
	 * @return true if the addition succeeded, false otherwise.
	 */
	public final boolean addRecord(final ContentSource rec) {
		// Each operation opens the store and closes it again before returning.
		if (open()) {
			byte[] b = null;
			try {
				b = rec.getData();
			} catch (IOException ignore) {
			}
			if (b != null) {
				try {
					// this call returns the record ID
					recordStore.addRecord(b, 0, b.length);
					return true;
				} catch (RecordStoreException rse) {
					return false;
				} finally {
					close();
				}
			}
		}
		return false;
	}

	/**
	 * Obtains a list of all records added to the local cache.
	 * @return an array containing the records stored in the record store. 
	 */
	public final ContentSource[] getRecords() {
		if (open()) {
			RecordEnumeration en = null;
			try {
				// No filter or comparator is used, so the order of records is whatever RMS
				// enumerates.
				en = recordStore.enumerateRecords(null, null, false);
			} catch (RecordStoreNotOpenException rsnoe) {
			}
			if (en == null) {
				return RecordStoreCache.EMPTY;
			}

			Vector vec = new Vector(en.numRecords());
			while (en.hasNextElement()) {
				try {
					final int cacheId = en.nextRecordId();
					final byte[] record = recordStore.getRecord(cacheId);

					// getLength here returns the record ID, not the data length. deleteRecord and
					// CacheManager depend on that.
					vec.addElement(new ContentSource() {
						/** Record ID of the entry. */
						private final int length = cacheId;
						/** Data read. */
						private final byte[] data = record;

						public final int getLength() {
							return length;
						}

						public final byte[] getData() {
							return data;
						}
					});
				} catch (RecordStoreNotFoundException rsnfe) {
				} catch (InvalidRecordIDException ignore) {
				} catch (RecordStoreException ignore) {
				}
			}
			en.destroy();
			close();
			final ContentSource[] recs = new ContentSource[vec.size()];
			vec.copyInto(recs);
			return recs;
		}
		return RecordStoreCache.EMPTY;
	}

	/**
	 * Deletes the previously added entry with the record ID of that provided.
	 * @param sr
	 *            ContentSource whose record ID identifies the entry in
	 *            this store. 
	 */
	public final void deleteRecord(final ContentSource sr) {
		if (open()) {
			try {
				// The ContentSource's getLength is used as the record ID.
				recordStore.deleteRecord(sr.getLength());
			} catch (RecordStoreException ignore) {
			} finally {
				close();
			}
		}
	}

	/**
	 * Obtains number of records in store.
	 * @return -1 if failure occurs, 0 or more otherwise.
	 */
	public final int count() {
		return countRecords();
	}

	/**
	 * Returns the number of records actually present.
	 * @return the number of records actually present.
	 */
	private int countRecords() {
		int count;
		if (open()) {
			RecordEnumeration en = null;
			try {
				en = recordStore.enumerateRecords(null, null, false);
			} catch (RecordStoreNotOpenException rsnoe) {
			}
			// -1 signals that the store could not be enumerated.
			count = en != null ? en.numRecords() : -1;
			close();
		} else {
			count = -1;
		}
		return count;
	}

	/**
	 * Opens the named record store, creating the underlying persistence if
	 * possible.
	 * @return {@code true} if the record store was created or retrieved when
	 *         requested.
	 * 
	 */
	private boolean open() {
		boolean ok = false;
		// Synchronized so that open and close see a consistent recordStore reference.
		synchronized (this) {
			if (recordStore == null) {
				try {
					// true creates the store if it does not exist.
					recordStore = RecordStore.openRecordStore(storeName, true);
					ok = true;
				} catch (RecordStoreException e) {
					ok = false;
				}
			} else {
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Closes the underlying record store if not already closed.
	 */
	private void close() {
		synchronized (this) {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
					// The reference is cleared only when close succeeds; after a failure the next
					// open reuses it.
					recordStore = null;
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	/**
	 * Empties the store entirely, deleting the underlying store.
	 */
	public final void delete() {
		// RMS refuses to delete a store that is still open, so it is closed first.
		close();
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreException e) {
		}
	}
}
