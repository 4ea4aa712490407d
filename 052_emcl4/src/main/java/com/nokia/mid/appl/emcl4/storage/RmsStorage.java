package com.nokia.mid.appl.emcl4.storage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.nokia.mid.appl.emcl4.data.SettingsStore;
import com.nokia.mid.appl.emcl4.stream.RecordInputStream;
import com.nokia.mid.appl.emcl4.stream.RecordOutputStream;

/**
 *
 * {@link RecordStore} implementation uses RMS record store for input and output streams
 *
 */
public final class RmsStorage implements RecordStore {
    /**
     * Name of storage (record store)
     */
    private String storeName;
    /**
     * Number of new bytes written into this storage
     */
    private long bytesWritten = 0L;
    /**
     * Current input and output streams
     */
    private RecordInputStream inputStream;
    private RecordOutputStream outputStream;
    /**
     * Number of records that fit into one record store
     */
    private static int recordsPerStore = 0;
    /**
     * Locked status of storage
     */
    private boolean locked = false;

    /**
     * Creates new storage
     * @param aStoreName name of storage
     */
    public RmsStorage(String aStoreName) {
        storeName = aStoreName.toLowerCase();
        storeName = aStoreName.replace(' ', '_');
        // recordsPerStore is static, so every construction recomputes it for all instances, and
        // recordNumberFor relies on it being set first. For example, a store size of 1000 and a
        // record size of 100 give 10.
        recordsPerStore = SettingsStore.getStorageFileSize() / SettingsStore.getStoragePageSize();
    }

    /**
     * Gets number of store based on position index inside storage
     * @param position position index
     * @return number of RMS record store based on position
     */
    public static int storeNumberFor(final int position) {
        // Each record starts with a 2 byte length header, so it carries recordSize - 2 data bytes.
        // The offset adds 2 header bytes for every record up to and including the one holding
        // position. With record size 100 and store size 1000, position 980 gives offset 22,
        // shifted 1002 and store 2.
        int offset = 2 * (position / (SettingsStore.getStoragePageSize() - 2) + 1);
        int shifted = position + offset;
        int num = (shifted / SettingsStore.getStorageFileSize());
        // Store numbers start at 1, and the store name is storeName + "_" + number.
        return (num + 1);
    }

    /**
     * Gets number of record inside RMS record store based on position
     * @param position position index
     * @return record number inside RMS
     */
    public static int recordNumberFor(final int position) {
        int offset = 2 * (position / (SettingsStore.getStoragePageSize() - 2) + 1);
        // This adds 2 header bytes per record for each earlier whole store. With record size 100,
        // store size 1000 and 10 records per store, position 980 gives (1002 / 1000) * 20 = 20.
        int num = (position + offset) / SettingsStore.getStorageFileSize() * (recordsPerStore * 2);
        num = (position + num) % SettingsStore.getStorageFileSize();
        // RMS record ids start at 1. Continuing the example, (980 + 20) % 1000 = 0 maps to record
        // 1 of store 2.
        num = (num / (SettingsStore.getStoragePageSize() - 2)) + 1;
        return num;
    }

    /**
     * Gets offset inside record based on position
     * @param position current position
     * @return offset in record
     */
    public static int offsetFor(final int position) {
        // The 2 skips the length header. With record size 100, position 97 gives offset 99 and
        // position 98 gives offset 2 of the next record.
        return (2 + (position % (SettingsStore.getStoragePageSize() - 2)));
    }

    /**
     * Deletes all record stores related with current storage
     * @throws com.nokia.mid.appl.emcl4.storage.StorageException if delete was not successful
     */
    public void delete() throws StorageException {
        String storeNameNumber;
        boolean storeDeleted = true;
        String[] recordStores = javax.microedition.rms.RecordStore.listRecordStores();
        // The trailing underscore limits matches to the numbered stores of this storage, such as
        // "name_1".
        String storeNameCascade = storeName + "_";
        if (recordStores != null) {
            for (int index = 0; (index < recordStores.length); index++) {
                storeNameNumber = recordStores[index];
                int position = storeNameNumber.indexOf(storeNameCascade);
                if (position > -1 && Character.isDigit(storeNameNumber.charAt(position + storeNameCascade.length()))) {
                    // indexOf also matches the name in the middle of another store's name, so the
                    // prefix check is needed as well.
                    if (storeNameNumber.startsWith(storeNameCascade)) {
                        try {
                            javax.microedition.rms.RecordStore.deleteRecordStore(storeNameNumber);
                        } catch (RecordStoreException ex) {
                            ex.printStackTrace();
                            // One failed delete does not stop the loop. The remaining stores are
                            // still deleted and the failure is reported once at the end.
                            storeDeleted = false;
                        }
                    }
                }
            }
        }
        // The lock store is removed only if this instance created it.
        releaseLock(false);

        if (!storeDeleted) {
            throw new StorageException(StorageException.ERROR_IO,
                    "RecordStore was not deleted succesfully");
        }
    }

    private void acquireLock() throws StorageException {
        try {
            // Opening with create set succeeds whether or not the lock store already exists. Its
            // presence marks the storage as being written, and listLockFiles finds it.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(storeName + ".lock", true);//creates lock file
            rs.closeRecordStore();
            locked = true;
        } catch (RecordStoreException ex) {
            throw new StorageException(StorageException.ERROR_GENERAL);
        }
    }

    /**
     * Removes lock file from RecordStore
     * @param kill if true then lock file is removed even if this storage did not lock it
     * @throws com.nokia.mid.appl.emcl4.storage.StorageException if remove was not successfull
     */
    public void releaseLock(boolean kill) throws StorageException {
        if (locked || kill) {
            try {
                javax.microedition.rms.RecordStore.deleteRecordStore(storeName + ".lock");//delete lock file
            } catch (RecordStoreException ex) {
                // A lock store that does not exist counts as already released.
                if (!(ex instanceof RecordStoreNotFoundException)) {
                    throw new StorageException(StorageException.ERROR_GENERAL, "Error during delete of lock file");
                }
            }
        }
    }

    /**
     * Opens streams
     * @return opened stream
     */
    public InputStream openInputStream() throws StorageException {
        inputStream = new RecordInputStream(storeName);
        return inputStream;
    }

    /**
     * Opens stream based on already predefined position
     * @param position predefined position index
     * @return stream opened based on predefined position
     */
    public InputStream openInputStream(final int position) throws StorageException {
        inputStream = new RecordInputStream(storeName, position);
        return inputStream;
    }

    /**
     * Opens output stream
     * @return new instance
     */
    public OutputStream openOutputStream() throws StorageException {
        // Writing starts at position 0, so existing records are overwritten from the beginning.
        return openOutputStream(0);
    }

    /**
     * Opens output stream
     * @param position position offset
     * @return new output stream instance
     */
    public OutputStream openOutputStream(final int position) throws StorageException {
        // The lock store is created before the stream. Closing the stream does not remove it;
        // releaseLock does.
        acquireLock();
        outputStream = new RecordOutputStream(this, storeName, position);
        return outputStream;
    }

    /**
     * RecordOutputStream calls this once for each byte written into a slot that was still unused.
     * The count lives only in this instance.
     */
    public void addBytesWritten(final long bytes) {
        bytesWritten += bytes;
    }

    public long getBytesWritten() throws StorageException {
        return bytesWritten;
    }
}
