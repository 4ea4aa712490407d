/*
 * Wraps one RMS record store named after an integer id: write2 appends a serialized CacheEntry,
 * and reads return the record visited last by an enumeration. Each operation opens the store, does
 * its work and closes it in a finally block, all under one class-wide lock, so calls from
 * different instances never interleave. A static running total estimates the storage used across
 * all stores in block-rounded bytes, computed by roundToBlocks with an overhead and block size
 * fixed by the first instance constructed. RecordStoreFullException is mapped to
 * CacheFullException and any other failure to CacheCorruptedException.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class RecordStorage {

    /**
     * Static monitor shared by every instance, so all store operations are serialized class-wide.
     */
    private static final int[] lock = new int[0];

    /**
     * readRecord does nothing while false; the constructor sets it from createIfNecessary, open2
     * sets it true and delete sets it false.
     */
    private boolean open = false;

    /**
     * Sum of the block-rounded record sizes counted by every instance; write2 and readRecord add
     * to it, and readRecord and delete subtract.
     */
    private static int totalBytes = 0;

    /**
     * Size of this store's last written or read record; -1 after delete means nothing is counted
     * for it.
     */
    private int lastSize = 0;

    /**
     * Static and -1 until the first constructor call sets it; sizes passed to later constructors
     * are ignored.
     */
    private static long blockSize = -1;

    private static long overhead = -1;

    private RecordStore rs;

    private final int id;

    /**
     * Touches no RMS data; the store is opened lazily by each operation.
     */
    public RecordStorage(
            int id,
            boolean createIfNecessary,
            long rsOverhead, long rsBlocksize)
            throws IllegalArgumentException {
        if (overhead < 0) {
            overhead = rsOverhead;
        }
        if (blockSize < 0) {
            blockSize = rsBlocksize;
        }
        this.id = id;
        open = createIfNecessary;
    }

    /**
     * The store name is the decimal id, so id 42 opens "42".
     */
    private void open2(boolean createOnNotFound)
    throws CacheCorruptedException, CacheFullException {
        try {
            rs = RecordStore.openRecordStore(Integer.toString(id), createOnNotFound);
            open = true;
            return;

        } catch (RecordStoreFullException rsfe) {

            throw new CacheFullException(
                    this.id,
                    rsfe,
                    "open(): caught rsFull while opening db", RecordStorage.class);

        } catch (Exception e) {

            throw new CacheCorruptedException(
                    this.id,
                    e,
                    "open(): while opening", RecordStorage.class);
        }
    }

    /**
     * When data is null the entry is serialized here. The rounded size of this record is added to
     * totalBytes.
     */
    public void write2(CacheEntry e, byte[] data)
    throws CacheCorruptedException, CacheFullException {
        synchronized (lock) {
            try {
                open2(true);

                if (data == null) {
                    data = CacheEntry.toBytes(e);
                }

                // addRecord appends a new record; earlier records stay in the store.
                rs.addRecord(data, 0, data.length);
                lastSize = data.length;
                totalBytes += (int) roundToBlocks(lastSize);
                open = true;

            } catch (RecordStoreFullException rsfe) {

                throw new CacheFullException(this.id, rsfe, new StringBuffer()
                .append("write(").append(e.getName()).append(")").toString(), RecordStorage.class);

            } catch (Exception ex) {

                throw new CacheCorruptedException(this.id, ex, new StringBuffer()
                .append("write(").append(e.getName()).append(")").toString(), RecordStorage.class);

            } finally {

                close();
            }
        }
    }

    /**
     * Returns null when readRecord yields nothing, otherwise only the name parsed from the record
     * bytes.
     */
    String readString() throws CacheCorruptedException, CacheFullException {
        byte[] data = readRecord();
        String ret = null;
        if (data != null) {
            try {
                ret = CacheEntry.readName(data);
            } catch (IOException ex) {
                throw new CacheCorruptedException(
                        this.id,
                        ex,
                        "readString(): while reading name", RecordStorage.class);
            }
        }
        return ret;
    }
    /**
     * Returns null without opening anything while open is false. The loop keeps the bytes of the
     * last record visited.
     */
    private byte[] readRecord()
    throws CacheCorruptedException, CacheFullException {
        byte[] ret = null;
        synchronized (lock) {
            if (open) {
                try {
                    open2(false);

                    RecordEnumeration e = rs.enumerateRecords(null, null, false);

                    int nextId = -1;
                    while (e.hasNextElement()) {
                        nextId = e.nextRecordId();
                        ret = rs.getRecord(nextId);
                    }
                    e.destroy();
                    // Swaps the old counted size for the new one: with overhead 0 and block size
                    // 100, a lastSize of 150 subtracts 200 and a new record of 250 adds 300.
                    if (lastSize != -1) {
                        totalBytes -= (int) roundToBlocks(lastSize);
                    }
                    if (ret != null) {
                        lastSize = ret.length;
                    } else {
                        lastSize = 0;
                    }
                    totalBytes += (int) roundToBlocks(lastSize);
                } catch (RecordStoreFullException rsfe) {
                    throw new CacheFullException(
                            this.id,
                            rsfe,
                            new StringBuffer().append("getRecord(): rs with id=")
                            .append(id).append(" is full").toString(), RecordStorage.class);

                } catch (Exception e) {
                    throw new CacheCorruptedException(
                            this.id,
                            e,
                            new StringBuffer().append("read(): rs with id=")
                            .append(id).append(" is corrupted").toString(), RecordStorage.class);

                } finally {
                    close();
                }
            }
        }
        return ret;
    }

    /**
     * The raw bytes from readRecord, which may be null, go straight to CacheEntry.deserialize.
     */
    public CacheEntry readObject() throws CacheCorruptedException, CacheFullException {
        CacheEntry dec = null;
        byte[] data = readRecord();
        try {
            dec = CacheEntry.deserialize(data);
        } catch (IOException ex) {
            throw new CacheCorruptedException(
                    this.id,
                    ex,
                    "readObject(): while deserializing", RecordStorage.class);
        }
        return dec;
    }

    /**
     * Returns true when the store was deleted or did not exist, false on any other failure.
     * Setting lastSize to -1 keeps a later delete or read from subtracting the same size again.
     */
    public boolean delete() {
        try {
            synchronized (lock) {
                open = false;
                close();
                if (lastSize != -1) {
                    totalBytes -= (int) roundToBlocks(lastSize);
                }
                lastSize = -1;
                RecordStore.deleteRecordStore(Integer.toString(id));
            }
        } catch (javax.microedition.rms.RecordStoreNotFoundException rsnfe) {
            // The file was not there, just return true
            return true;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * RMS needs one closeRecordStore per open, so the loop repeats until the store throws
     * RecordStoreNotOpenException; that exception is the loop's only exit. All exceptions are
     * swallowed and rs keeps its reference.
     */
    public void close() {
        try {
            synchronized (lock) {
                if (rs != null) {
                    // Close until the store reports that it is no longer open
                    while (true) {
                        rs.closeRecordStore();
                    }
                }
            }
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            // It was closed
        } catch (Exception e) {
            // Other exceptions are ignored
        }
    }

    public static long getTotalUsage() {
        return totalBytes;
    }

    /**
     * Opens, creating the store if needed, to query free space; any cache exception leaves the
     * result at 0.
     */
    long getAvailableSize() {
        long ret = 0;
        try {
            open2(true);
            ret = rs.getSizeAvailable();
            close();
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            ret = 0;
            // not open so return 0
        } catch (CacheCorruptedException e) {
        } catch (CacheFullException e) {
        }
        return ret;
    }

    /**
     * Rounds the record plus the per-record overhead up to whole blocks: with overhead 16 and
     * block size 64, 100 bytes give 116, one full block plus a remainder, so 2 blocks, or 128; 48
     * bytes give exactly 64, one block. Needs the constructor to have set blockSize first.
     */
    public static long roundToBlocks(int bytes) {
        long fullSize = bytes + overhead;
        long blocks = fullSize / blockSize;
        if ((fullSize % blockSize) != 0) {
            blocks++;
        }
        return (blocks * blockSize);
    }
}
