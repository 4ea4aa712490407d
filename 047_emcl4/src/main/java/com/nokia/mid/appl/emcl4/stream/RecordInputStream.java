/*
 * Reads the paged record stores written by RecordOutputStream as one byte stream. The current
 * position is turned into a store number, record index and offset through RecordStorage. One
 * record at a time is held in a buffer whose first two bytes give how many data bytes it carries.
 * A single store stays open and is swapped when the position crosses into another store. Running
 * past the last record leaves the buffer null, which read, available and reset treat as the end of
 * the data.
 */
package com.nokia.mid.appl.emcl4.stream;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.nokia.mid.appl.emcl4.storage.RecordStorage;
import com.nokia.mid.appl.emcl4.storage.StorageException;

public final class RecordInputStream
        extends InputStream {

    /**
     * Saved by mark and cleared to -1 by reset, so one mark serves a single reset.
     */
    private int markBufferPos;
    private int markPosition;
    private int position = 0;
    private int bufferPos = 0;
    private int recordLength = 0;
    private int currentRecordIndex;
    private String storeName;
    private byte buffer[];
    /**
     * Is -1 when no store is open; loadRecord compares it with the wanted store to decide whether
     * to reopen.
     */
    private int openStoreNumber;
    private RecordStore recordStore;

    public RecordInputStream(String aStoreName)
            throws StorageException {
        this(aStoreName, 0);
    }

    public RecordInputStream(String aStoreName, int aStartPosition)
            throws StorageException {
        position = aStartPosition;
        storeName = aStoreName;
        openStoreNumber = -1;
        recordStore = null;
        try {
            loadRecord();
        } catch (StorageException e) {
            try {
                closeStore();
            } catch (RecordStoreException ignored) {
            }
            throw e;
        }
    }

    private void openStore(int aNumber) throws RecordStoreException {
        if (recordStore != null) {
            // Callers must close the current store first; closeStore resets openStoreNumber so the
            // two stay in step.
            throw new RecordStoreException("RecordStore is opened");
        }
        recordStore = RecordStore.openRecordStore(new StringBuffer().append(storeName).append("_").append(aNumber).toString(), false);
        openStoreNumber = aNumber;
    }

    private void closeStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
        }
        recordStore = null;
        openStoreNumber = -1;
    }

    private void loadRecord() throws StorageException {
        int loadStore = RecordStorage.storeNumber(position);
        int loadRecord = RecordStorage.recordIndex(position);
        recordLength = 0;
        try {
            // Dropping the buffer first means any failure below leaves it null, which read reports
            // as the end of the stream.
            buffer = null;
            System.gc();
            if (openStoreNumber != loadStore) {
                closeStore();
                openStore(loadStore);
            }
            if (recordStore.getNumRecords() < loadRecord) {
                // A record id past the store's count is raised as a store error, so reaching the
                // end of the data shows up as STORE_ERROR.
                throw new InvalidRecordIDException("Record does not exist");
            } else {
                buffer = recordStore.getRecord(loadRecord);
                // Big-endian count of the data bytes after the header; a full page of size 100
                // stores 98 here.
                recordLength = (buffer[0] << 8) & 0xff00 | buffer[1] & 0xff;
                currentRecordIndex = loadRecord;
            }
        } catch (RecordStoreNotFoundException ex) {
            throw new StorageException(StorageException.NOT_FOUND, ex.getMessage());
        } catch (RecordStoreFullException ex) {
            throw new StorageException(StorageException.STORAGE_FULL, ex.getMessage());
        } catch (RecordStoreException ex) {
            throw new StorageException(StorageException.STORE_ERROR, ex.getMessage());
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        // Puts the read offset where position falls in the record, for example 2 at a page start,
        // so a start position in mid-record works.
        bufferPos = (buffer != null) ? RecordStorage.recordOffset(position) : 0;
    }

    public final int read() throws IOException {
        if (buffer == null) {
            return -1;
        }
        if (bufferPos >= (recordLength + 2)) {
            try {
                // Only IO_ERROR becomes an IOException. Other errors, such as a missing next
                // record, leave buffer null and fall through to the end-of-stream check.
                loadRecord();
            } catch (StorageException e) {
                if (e.code == StorageException.IO_ERROR) {
                    throw new IOException(e.getMessage());
                }
            }
        }
        // no further record, or past the data of a partly filled last one: end of stream
        if (buffer == null || bufferPos >= (recordLength + 2)) {
            return -1;
        }
        int b = buffer[bufferPos];
        position++;
        bufferPos++;
        return b & 0xff;
    }

    public final long skip(long n) throws IOException {
        // There is no bounds check, so the new position may lie past the stored data; later reads
        // then return -1, yet n is still returned as skipped. The record is reloaded only when the
        // store or record changes; otherwise only bufferPos moves.
        position += n;
        bufferPos = RecordStorage.recordOffset(position);
        if (RecordStorage.recordIndex(position) != currentRecordIndex
                || RecordStorage.storeNumber(position) != openStoreNumber) {
            try {
                loadRecord();
            } catch (StorageException e) {
                if (e.code == StorageException.IO_ERROR) {
                    throw new IOException(e.getMessage());
                }
            }
        }
        return n;
    }

    public final int available() {
        // Counts only the bytes left in the current record, not those in later records.
        return (buffer != null) ? recordLength + 2 - bufferPos : 0;
    }

    public final void close() throws IOException {
        try {
            closeStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            // Runs even when closing fails, so the stream never keeps its buffer.
            position = bufferPos = 0;
            buffer = null;
            System.gc();
        }
    }

    public final boolean markSupported() {
        return true;
    }

    public final void mark(int readLimit) {
        markPosition = position;
        markBufferPos = bufferPos;
    }

    public final void reset() throws IOException {
        position = markPosition;
        bufferPos = markBufferPos;
        // Reloads when the buffer was dropped at the end of the data or the mark lies in another
        // record; loadRecord then recomputes bufferPos from position.
        if (buffer == null || RecordStorage.recordIndex(position) != currentRecordIndex
                || RecordStorage.storeNumber(position) != openStoreNumber) {
            try {
                loadRecord();
            } catch (StorageException e) {
                if (e.code == StorageException.IO_ERROR) {
                    throw new IOException(e.getMessage());
                }
            }
        }
        markBufferPos = markPosition = -1;
    }
}
