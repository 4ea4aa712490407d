package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Handles operations with a single record store, taking care of getting
 * exceptions from RMS stubs and converting them to our exceptions. RMS methods
 * that could throw an exception are wrapped in synchronized blocks, also if
 * caller does not specifically requires synchronous access to storage there's
 * always a risk that an RMS operation will access recordstore while another
 * operation is already busy. 
 */
final class RecordStorage {
	/** Current store to perform operations on */
    private RecordStore store;

    /** Id of the record store. Used as its name and in error messages */
    private final int recordId;

    /** Synchronization object */
    private final static int[] lock = new int[0];

    private boolean opened = false;

    /**
     * Sum over all instances of each store's last known size, in block units from roundToBlocks.
     */
    private static int totalBytes = 0;
    /**
     * Set to -1 by delete(), so this store's share is not subtracted again.
     */
    private int lastSize = 0;

    /** RMS store settings used to calculate size of data blocks, checks for
     * new value before being set */
    private static long blockSize = -1;

    /** RMS store settings used to calculate size of data blocks,
     * checks for new value before being set */
    private static long overhead = -1;

    /**
     * Cached after the first lookup of the named class; a missing class surfaces as
     * NoClassDefFoundError.
     */
    static Class ownerClass;

    public RecordStorage(final int _recordId,
        boolean _opened,
        final long recordSize,
        final long storeBlockSize) throws IllegalArgumentException {

        // Only the first constructed instance sets overhead and blockSize; values passed later are
        // ignored.
        if (overhead < 0) {
            overhead = recordSize;
        }

        if (blockSize < 0) {
            blockSize = storeBlockSize;
        }

        recordId = _recordId;
        // readBytes returns null unless opened is true, set either here or by a successful open.
        opened = _opened;
    }   

    private final void openStore(final boolean doBackup) throws RecordStoreException2, RecordFullException {
        try {
            // The store name is the decimal id, so 7 becomes "7". Passing true creates the store
            // when it is missing.
            store = RecordStore.openRecordStore(Integer.toString(recordId), doBackup);
            opened = true;
        } catch(RecordStoreFullException e) {
            throw new RecordFullException(
                recordId,
                e,
                "open(): caught rsFull while opening db",
				(ownerClass == null) ? 
                    (ownerClass = classForName("com.nokia.mid.appl.vira.do")) :                    ownerClass);
        } catch(Exception e) {
            throw new RecordStoreException2(
                recordId,
                e, "open(): while opening",
				(ownerClass == null) ? 
                    (ownerClass = classForName("com.nokia.mid.appl.vira.do")) : 
                    ownerClass);
        }
    }

    /**
     * @param data Data ready to be stored for further recovery, if null - bytes will be taken from namedBlob
     */
    public final void write2(final NamedBlob blob, byte[] data) throws RecordStoreException2, RecordFullException {
        synchronized (lock) {
            try {
                // Each write adds a new record rather than replacing one; reads return the last
                // enumerated record.
                openStore(true);
                if (data == null) {
					data = NamedBlob.toBytes(blob);
                }

				store.addRecord(data, 0, data.length);

                if (lastSize != -1) {
                    totalBytes -= roundToBlocks(lastSize);
                }
            	lastSize = data.length;
                // totalBytes grows by the new record's size in block units.
                totalBytes += roundToBlocks(lastSize);

                opened = true;
            } catch (RecordFullException e) {
                throw e;
            } catch (RecordStoreFullException e) {
                throw new RecordFullException(
                    recordId, e,
                    "write(" + blob.getName() + ")",
			        (ownerClass == null) ?
                        (ownerClass = classForName("com.nokia.mid.appl.vira.do")) : ownerClass);
            } catch (Exception e) {
                throw new RecordStoreException2(
                    recordId, e,
                    "write(" + blob.getName() + ")",
                    (ownerClass == null) ?
                        (ownerClass = classForName("com.nokia.mid.appl.vira.do")) : ownerClass);
            } finally {
                // Runs on success and failure, so every open here is matched by closing.
                closeStore();
            }
        }
    }

    final String readString() throws RecordStoreException2, RecordFullException {
        String res = null;
        final byte[] data = readBytes();

        if (data != null) {
            try {
                res = NamedBlob.readNameFromBytes(data);
            } catch (IOException e) {
            }
        }

        return res;
    }

    private final byte[] readBytes() throws RecordStoreException2, RecordFullException {
        byte[] result = null;

        synchronized (lock) {
            if (opened) {
                try {
                    openStore(false);
                    final RecordEnumeration rs = store.enumerateRecords(null, null, false);

                    // the last enumerated record is the one returned
                    while(rs.hasNextElement()) {
                        final int idx = rs.nextRecordId();
                        result = store.getRecord(idx);
                    }
                    rs.destroy();

                    // Replaces this store's previous contribution to totalBytes with the size just
                    // read; an empty store counts as 0 bytes.
                    if (lastSize != -1) {
						totalBytes -= roundToBlocks(lastSize);
					}

                    if (result != null) {
                        lastSize = result.length;
                    } else {
                        lastSize = 0;
                    }

                    totalBytes += roundToBlocks(lastSize);
                } catch (RecordStoreFullException e) { // should not ever arise here
                    throw new RecordFullException(
                        recordId,
                        e,
                        "getRecord(): rs with id=" + recordId + " is full",
    			        (ownerClass == null) ?
                            (ownerClass = classForName("com.nokia.mid.appl.vira.do")) :
                            ownerClass);
                } catch (Exception e) {
                    throw new RecordStoreException2(
                        recordId,
                        e,
                        "read(): rs with id=" + recordId + " is corrupted",
    			        (ownerClass == null) ?
                            (ownerClass = classForName("com.nokia.mid.appl.vira.do")) :
                            ownerClass);
                } finally {
                    closeStore();
                }
            }
        }

        // null when the store was not opened or holds no records.
        return result;
    }

    public final NamedBlob readRecord() throws RecordStoreException2, RecordFullException {
        NamedBlob res = null;
        final byte[] data = readBytes();

        // A decoding IOException yields null rather than an exception.
        try {
            res = (NamedBlob.fromBytes(data));
        } catch (IOException e) {
        }

        return res;
    }

    /**
     * Wipes out the data
	 * @return boolean Returns true if no exception was thrown by the destroyer of a storage,
	 * false otherwise
     */
    public final boolean delete() {
        try {
            synchronized (lock) {
                // Clearing opened first makes later reads return null.
                opened = false;
                closeStore();

                if (lastSize != -1) {
					totalBytes -= roundToBlocks(lastSize);
				}
				lastSize = -1;
                // A store that did not exist still counts as deleted and returns true; any other
                // failure returns false.
                RecordStore.deleteRecordStore(Integer.toString(recordId));
            }
        } catch (RecordStoreNotFoundException e) {			
		} catch (Exception e) {
			return false;
		}

        return true;
    }

    public final void closeStore() {
        try {
            synchronized (lock) {
                if (store != null) {
                    // close until every open is released; the loop ends with an exception
                    while (true) {
                        store.closeRecordStore();
                    }
                }
            }
        } catch(RecordStoreNotOpenException e) {
            // ignore but never throw
        } catch (Exception e) {
            // ignore but never throw
        }
    }

    public final static long getTotalBytes() {
        return totalBytes;
    }

    final long getAvailableSize() {
        long size = 0;

        synchronized (lock) {
        try {
            openStore(true);
            // Any failure to open or query returns 0.
            size = store.getSizeAvailable();
            closeStore();
        } catch (RecordStoreNotOpenException e) {
            size = 0;
        } catch (RecordStoreException2 e) {
        } catch (RecordFullException e) {
		}
        }
        return size;
    }

    /**
     * Rounds down to a whole multiple of blockSize, using the values set by the first constructor.
     * For example, bytes 100, overhead 16 and blockSize 64 give 116 / 64 = 1 block, which is 64.
     */
    public static final long roundToBlocks(int bytes) {
	    final long total = bytes + overhead;

	    final long blocks = total / blockSize;

	    return blocks * blockSize;
    }

    static final Class classForName(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turned into an Error, so the lookup can run inside catch handlers that throw only
            // storage exceptions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
