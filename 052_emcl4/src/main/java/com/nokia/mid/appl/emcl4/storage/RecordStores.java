package com.nokia.mid.appl.emcl4.storage;

import java.util.Vector;


/**
 *
 * Factory for creation of storage types
 *
 */
public final class RecordStores {

    /**
     * Lazily created factory instance
     */
    private static RecordStores instance;

    /**
     * Empty private constructor
     */
    private RecordStores() {
    }

    /**
     * Gets storage decided by url scheme
     * @param type of storage
     * @return storage instance
     */
    public static RecordStore open(final String type) throws StorageException {
        // The scheme of the url decides the storage type. An unknown scheme throws
        // IllegalArgumentException.
        return createStorage(type);
    }

    /**
     * List all lock files from storages
     * @param files storages with locks
     */
    public static void listLockFiles(Vector files) {
        String[] storeNames;
        storeNames = javax.microedition.rms.RecordStore.listRecordStores();
        if (storeNames != null && storeNames.length > 0) {
            for (int index = 0; (index < storeNames.length); index++) {
                // Lock store names have the form storeName + ".lock", as RmsStorage creates them.
                if (storeNames[index].indexOf(".lock") > -1) {
                    files.addElement(storeNames[index]);
                }
            }
        }
    }

    /**
     * Removes the lock suffix
     * @param name of storage
     * @return storage name without suffix
     */
    public static String stripLockSuffix(String name) {
        String replacedName = name;
        int position = name.indexOf(".lock");
        if (position > -1) {
            // Everything from the first ".lock" onwards is dropped, so "inbox.lock" becomes
            // "inbox".
            replacedName = name.substring(0, position);
        }
        return replacedName;
    }

    /**
     * Extracts path from storage url
     * @param type storage url
     * @return path between scheme and optional parameters
     */
    private static String extractPath(final String type) {
        String path;
        int schemeIndex = type.indexOf("://");
        int endIndex = type.indexOf(';');

        if (endIndex == -1) {
            endIndex = type.length();
        }

        if (schemeIndex > -1) {
            path = type.substring(schemeIndex + 3, endIndex);
        } else {
            throw new IllegalArgumentException("Scheme is not defined");
        }

        return path;
    }

    /**
     * Creates storage
     * @param type specified by url
     * @return storage instance
     */
    private static RecordStore createStorage(final String type) throws StorageException {
        if (instance == null) {
            instance = new RecordStores();
        }
        RecordStore storage = null;
        if (type.startsWith("midlet-rms://")) {
            String storeName = extractPath(type);
            // RMS storage gets only the path, because it is used as the store name prefix.
            storage = new RmsStorage(storeName);

        } else if (type.startsWith("file://")) {
            // File storage keeps the whole url, because Connector.open needs the scheme.
            storage = new FileStorage(type);

        } else {
            throw new IllegalArgumentException("Scheme is not defined");
        }

        return storage;
    }

    /**
     * A null storage is ignored, and every exception from releaseLock is swallowed.
     */
    public static void release(final RecordStore storage) {
        try {
            if (storage != null) {
                storage.releaseLock(false);
            }
        } catch (Exception ex) {
        }
    }
}
