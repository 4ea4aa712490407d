/*
 * Stores ContentSource byte payloads as records in one named MIDP record store, and reads, counts
 * or deletes them. Each public operation opens the store on demand, does its work and then closes
 * it. openStore and closeStore share the recordStore field under the object lock. Failures are
 * swallowed: addRecord reports false, getRecords returns an empty array, size returns -1 and
 * deleteRecord does nothing.
 */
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
 * Class for managing Record Management Store (RMS).
 */
public final class RmsStore {

    /** Zero length array for the queue constants. */
    private static final ContentSource[] EMPTY_RECORDS = new ContentSource[0];

    private final String storeName;
    /**
     * Open handle, or null when closed; openStore sets it and closeStore clears it only after a
     * successful close.
     */
    private RecordStore recordStore;

    /**
     * @param aStoreName Name of the RecordStore
     */
    public RmsStore(final String aStoreName) {
        this.storeName = aStoreName;
    }

    /**
     * Add a new record to the RMS.
     * @param s Holder for record data
     * @return <code>true</code> if the new record was stored, <code>false</code> otherwise.
     */
    public boolean addRecord(final ContentSource s) {
        // Becomes true only after RecordStore.addRecord returns; an IOException from the source
        // leaves data null, so nothing is stored and false is returned.
        boolean ok = false;
        if (this.openStore()) {
            byte[] data = null;
            try {
                data = s.readBytes();
            } catch (IOException ioe) {
            }
            if (data != null) {
                try {
                    this.recordStore.addRecord(data, 0, data.length);
                    ok = true;
                } catch (RecordStoreException rse) {
                } finally {
                    this.closeStore();
                }
            } else {
                // openStore succeeded on this path too, so the handle is closed here as well as in
                // the finally block above.
                this.closeStore();
            }
        }
        return ok;
    }

    /**
     * Get all records from the RMS.
     * @return <code>ContentSource[]</code> array of ContentSource objects.
     */
    public ContentSource[] getRecords() {
        Vector l = null;
        RecordEnumeration enumeration = null;
        ContentSource[] pool;

        if (this.openStore() == true) {
            try {
                // No comparator, no filter and no live refresh, so the enumeration is a snapshot
                // of the record IDs present at this moment.
                enumeration = this.recordStore.enumerateRecords(null /*cmp*/, null /*match*/, false /*refresh*/);
            } catch (RecordStoreNotOpenException rsnoe) {
                enumeration = null;
            }

            if (enumeration != null) {
                // Capacity hint only; records that fail to load below are skipped, so the result
                // can hold fewer entries than numRecords.
                l = new Vector(enumeration.numRecords());

                while (enumeration.hasNextElement()) {
                    try {
                        final int nextRecordId = enumeration.nextRecordId();
                        final byte[] record = this.recordStore.getRecord(nextRecordId);
                        // Each record is wrapped in an anonymous ContentSource whose size()
                        // returns the record ID, not the byte length; deleteRecord uses that value
                        // to find the record again.
                        l.addElement(new ContentSource() {

                            private final int id = nextRecordId;
                            private final byte[] data = record;

                            public int size() {
                                return this.id;
                            }

                            public byte[] readBytes() {
                                return this.data;
                            }
                        });
                    } catch (RecordStoreNotFoundException rse) {
                    } catch (InvalidRecordIDException rsne) {
                    } catch (RecordStoreException rse) {
                    }
                }
                this.closeStore();
                // For an empty store this yields a new zero-length array rather than
                // EMPTY_RECORDS.
                pool = new ContentSource[l.size()];
                l.copyInto(pool);
            } else {
                pool = EMPTY_RECORDS;
            }
        } else {
            // Every branch assigns pool, so callers never receive null, only an empty array, when
            // the store cannot be opened.
            pool = EMPTY_RECORDS;
        }
        return pool;
    }

    /**
     * Delete a single record from the RMS.
     * @param record record to be deleted
     */
    public void deleteRecord(ContentSource record) {
        if (this.openStore() == true) {
            try {
                // The record ID is taken from size(), so the argument must be a ContentSource
                // produced by getRecords; an unknown ID raises InvalidRecordIDException, which is
                // ignored.
                this.recordStore.deleteRecord(record.size());
            } catch (InvalidRecordIDException rsne) {
            } catch (RecordStoreNotOpenException rnoe) {
            } catch (RecordStoreException rse) {
            } finally {
                this.closeStore();
            }
        }
    }

    public int size() {
        return this.countRecords();
    }

    /**
     * Returns the number of records, or -1 when the store cannot be opened or enumerated.
     */
    private int countRecords() {
        int num;
        RecordEnumeration enumeration = null;
        if (this.openStore() == true) {
            try {
                enumeration = this.recordStore.enumerateRecords(null /*cmp*/, null /*match*/, false /*refresh*/);
            } catch (RecordStoreNotOpenException rsnoe) {
                enumeration = null;
            }

            if (enumeration != null) {
                num = enumeration.numRecords();
            } else {
                num = -1;
            }

            this.closeStore();
        } else {
            num = -1;
        }
        return num;
    }

    private boolean openStore() {
        boolean success;
        // Holding the lock makes the check and the open one step, so two threads cannot each open
        // a handle and overwrite the field.
        synchronized (this) {
            if (this.recordStore != null) {
                success = true;
            } else {
                try {
                    // Passing true creates the store on first use.
                    this.recordStore = RecordStore.openRecordStore(this.storeName, true);
                    success = true;
                } catch (RecordStoreException rse) {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Close the record store
     */
    private void closeStore() {
        synchronized (this) {
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeRecordStore();
                    // The field is cleared only after a successful close; if closing throws, the
                    // old handle stays and the next openStore reuses it.
                    this.recordStore = null;
                } catch (RecordStoreException rse) {
                }
            }
        }
    }
}
