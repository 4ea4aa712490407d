/*
 * Maps a linear byte position onto a chain of record stores named after the storage with a numeric
 * suffix. Each store holds fixed-size pages whose first two bytes carry a length, and this class
 * hands out the streams that read and write that chain. The static helpers turn a position into a
 * store number, a record index and an in-record offset. Both stream classes call them, so all
 * three must change together. Opening an output stream first creates a lock store, which
 * releaseLock or deleteStorage later removes, and the writer reports newly written bytes back
 * through addLength.
 */
package com.nokia.mid.appl.emcl4.storage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.nokia.mid.appl.emcl4.data.MailSettings;
import com.nokia.mid.appl.emcl4.stream.RecordInputStream;
import com.nokia.mid.appl.emcl4.stream.RecordOutputStream;

public final class RecordStorage {

    /**
     * Pages per record store, the storage file size divided by the page size. It is static, so
     * each construction resets it for every instance, and recordIndex reads it.
     */
    private static int blockScale = 0;
    private RecordInputStream currentInput;
    private RecordOutputStream currentOutput;
    private long length = 0;
    private boolean locked = false;
    private String storeName;

    public RecordStorage(String aName) {
        storeName = aName.toLowerCase();
        // Spaces become underscores in the name that prefixes every numbered record store and the
        // lock store.
        storeName = aName.replace(' ', '_');
        blockScale = MailSettings.getStorageFileSize() / MailSettings.getStoragePageSize();
    }

    /**
     * Each page holds page size minus 2 data bytes, so the bracketed term adds 2 header bytes for
     * every page up to the current one before dividing by the file size. With page size 100 and
     * file size 1000, position 979 gives 999 and store 1, while position 980 gives 1002 and store
     * 2.
     */
    public static int storeNumber(int aPosition) {
        return (aPosition + (aPosition / (MailSettings.getStoragePageSize() - 2) + 1) * 2) / MailSettings.getStorageFileSize() + 1;
    }

    public static int recordIndex(int aPosition) {
        // Adds back 2 bytes per page of every earlier store, so the remainder starts at zero in
        // each store. With the numbers above, position 979 is record 10 of store 1 and position
        // 980 is record 1 of store 2, since record ids start at 1.
        return (aPosition + (aPosition + (aPosition / (MailSettings.getStoragePageSize() - 2) + 1) * 2) / MailSettings.getStorageFileSize() * (blockScale * 2)) % MailSettings.getStorageFileSize() / (MailSettings.getStoragePageSize() - 2) + 1;
    }

    public static int recordOffset(int aPosition) {
        // Skips the 2-byte length header. With page size 100, position 97 maps to offset 99 and
        // position 98 to offset 2 of the next page.
        return 2 + aPosition % (MailSettings.getStoragePageSize() - 2);
    }

    public final void deleteStorage() throws StorageException {
        boolean ok = true;
        String[] stores = RecordStore.listRecordStores();
        String prefix = new StringBuffer().append(storeName).append("_").toString();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                String entry = stores[i];
                int idx = entry.indexOf(prefix);
                // Only stores named with the prefix followed by a digit are removed, so the .lock
                // store is not matched here. It is left to releaseLock below, which deletes it
                // only when this instance took the lock.
                if (idx > -1 && Character.isDigit(entry.charAt(idx + prefix.length()))
                        && entry.startsWith(prefix)) {
                    try {
                        RecordStore.deleteRecordStore(entry);
                    } catch (RecordStoreException ex) {
                        ex.printStackTrace();
                        // A failed deletion does not stop the loop: the remaining stores are still
                        // tried, and the error is reported once at the end.
                        ok = false;
                    }
                }
            }
        }
        releaseLock(false);
        if (!ok) {
            throw new StorageException(StorageException.IO_ERROR, "Storage was not deleted succesfully");
        }
    }

    /**
     * The lock is just the existence of the .lock store. Opening with create set succeeds whether
     * or not that store already exists.
     */
    private void acquireLock() throws StorageException {
        try {
            RecordStore lock = RecordStore.openRecordStore(new StringBuffer().append(storeName).append(".lock").toString(), true);
            lock.closeRecordStore();
            locked = true;
        } catch (RecordStoreException ex) {
            throw new StorageException(StorageException.STORE_ERROR);
        }
    }

    public final void releaseLock(boolean aForce) throws StorageException {
        if (locked || aForce) {
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append(storeName).append(".lock").toString());
            } catch (RecordStoreException ex) {
                // A missing lock store counts as already released; any other failure is reported.
                if (!(ex instanceof RecordStoreNotFoundException)) {
                    throw new StorageException(StorageException.STORE_ERROR, "Error during delete of lock file");
                }
            }
        }
    }

    public final InputStream openInputStream() throws StorageException {
        currentInput = new RecordInputStream(storeName);
        return currentInput;
    }

    public final InputStream openInputStreamAt(int aIndex) throws StorageException {
        currentInput = new RecordInputStream(storeName, aIndex);
        return currentInput;
    }

    public final OutputStream openOutputStream() throws StorageException {
        return openOutputStreamAt(0);
    }

    /**
     * The lock is taken before the writer is built, so a caller that stops writing should still
     * release it, for example through StorageFactory.closeQuietly.
     */
    public final OutputStream openOutputStreamAt(int aIndex) throws StorageException {
        acquireLock();
        currentOutput = new RecordOutputStream(this, storeName, aIndex);
        return currentOutput;
    }

    /**
     * RecordOutputStream calls this once per byte written past the stored end of a record. The
     * total starts at zero for each instance and is not read from existing stores.
     */
    public final void addLength(long aLength) {
        length += aLength;
    }

    public final long getLength() throws StorageException {
        return length;
    }
}
