/*
 * Writes a byte stream into paged record stores, filling one page buffer at a time and storing it
 * as a record whose first two bytes hold the data length. Positions are mapped to a store, record
 * and offset through RecordStorage, in the same way as RecordInputStream. When the buffer is full,
 * write calls flush to store the page before loading the next one. Writing over existing data
 * keeps the old length, and bytes appended past the stored end are reported to the owning
 * RecordStorage through addLength.
 */
package com.nokia.mid.appl.emcl4.stream;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.appl.emcl4.data.MailSettings;
import com.nokia.mid.appl.emcl4.storage.RecordStorage;

public final class RecordOutputStream
        extends OutputStream {

    private byte[] buffer;
    private int bufferPos;
    private int position;
    /**
     * Starts at 0, which no store number matches since numbering begins at 1, so the first load
     * always opens a store.
     */
    private int storeNumber;
    /**
     * Is -1 for a page not yet in the store, which flush appends instead of updating.
     */
    private int recordId;
    /**
     * Counts the bytes of the loaded record, header included; a bufferPos at or beyond it means
     * the byte is new.
     */
    private int loadedLength = 0;
    private String storeName;
    private RecordStore recordStore;
    private RecordStorage storage;

    public RecordOutputStream(RecordStorage aStorage, String aStoreName, int aStartPosition) {
        storage = aStorage;
        position = aStartPosition;
        storeName = aStoreName;
        // Starting in mid-record places the first byte at its offset inside the page, for example
        // 7 for position 5.
        bufferPos = RecordStorage.recordOffset(position);
        recordStore = null;
    }

    private void openStore(int aNumber) throws RecordStoreException {
        closeStore();
        recordStore = RecordStore.openRecordStore(new StringBuffer().append(storeName).append("_").append(aNumber).toString(), true);
    }

    private void loadRecord() throws RecordStoreException {
        int loadStore = RecordStorage.storeNumber(position);
        int loadRecord = RecordStorage.recordIndex(position);
        // Crossing into another store closes the old one and opens the new one, creating it if
        // needed.
        if (storeNumber != loadStore) {
            openStore(loadStore);
            storeNumber = loadStore;
        }
        if (buffer == null) {
            buffer = new byte[MailSettings.getStoragePageSize()];
        }
        for (int i = 0; i < buffer.length; i++) {
            // 0xff marks bytes never written. write uses loadedLength to decide whether a byte
            // extends the stored length.
            buffer[i] = (byte) 0xff;
        }
        // Record ids start at 1, so a count of at least loadRecord means the page exists; it is
        // copied in to be overwritten in place.
        if (recordStore.getNumRecords() >= loadRecord) {
            byte[] rec = recordStore.getRecord(loadRecord);
            System.arraycopy(rec, 0, buffer, 0, rec.length);
            loadedLength = rec.length;
            recordId = loadRecord;
        } else {
            recordId = -1;
            loadedLength = 0;
        }
    }

    private void closeStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
        }
        recordStore = null;
    }

    public final void write(int b) throws IOException {
        // When no store is open yet or the page is full, the current page is written out and the
        // page for position is loaded. flush has already moved bufferPos to that page's offset.
        if (bufferPos >= MailSettings.getStoragePageSize() || recordStore == null) {
            flush();
            try {
                loadRecord();
            } catch (RecordStoreException e) {
                throw new IOException(e.toString());
            }
        }
        boolean isempty = bufferPos >= loadedLength;
        buffer[bufferPos] = (byte) b;
        // Length grows only when a byte past the stored record is written. Rewriting bytes already
        // present does not change it.
        if (isempty && storage != null) {
            storage.addLength(1);
        }
        bufferPos++;
        position++;
    }

    public final void flush() throws IOException {
        try {
            if (recordStore != null) {
                int length = bufferPos - 2;
                // An existing record overwritten only in part keeps its full stored length, so
                // rewriting its first bytes does not cut off the rest.
                if (recordId != -1 && bufferPos < loadedLength) {
                    length = loadedLength - 2;
                    bufferPos = loadedLength;
                }
                buffer[0] = (byte)((length & 0xff00) >> 8);
                buffer[1] = (byte)(length & 0x00ff);

                int recordNum = recordStore.getNumRecords();
                // addRecord returns the new id, which is kept so later flushes of this page update
                // that record instead of adding another.
                if (recordId == -1) {
                    recordId = recordStore.addRecord(buffer, 0, bufferPos);
                } else if (recordNum >= recordId) {
                    recordStore.setRecord(recordId, buffer, 0, bufferPos);
                } else {
                    throw new RecordStoreException("Number of records is < that record id needed.");
                }
                loadedLength = bufferPos;
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
        // Brings bufferPos back to the next write offset after the length adjustment above. After
        // a full page of size 100 it becomes 2 for the following page.
        bufferPos = RecordStorage.recordOffset(position);
    }

    public final void close() throws IOException {
        try {
            flush();
        } finally {
            try {
                closeStore();
            } catch (RecordStoreException e) {
                throw new IOException(e.toString());
            }
        }
        buffer = null;
        position = storeNumber = -1;
        bufferPos = 0;
        System.gc();
    }
}
