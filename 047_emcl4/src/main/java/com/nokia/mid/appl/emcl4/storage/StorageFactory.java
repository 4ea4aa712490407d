/*
 * Builds RecordStorage objects from URIs and offers helpers that find lock stores in the record
 * store list and release a storage's lock without failing.
 */
package com.nokia.mid.appl.emcl4.storage;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class StorageFactory {

    private static StorageFactory instance;

    private StorageFactory() {
    }

    public static RecordStorage openStorage(String aUri) {
        return createStorage(aUri);
    }

    public static void listLocks(Vector aLocks) {
        String[] storages;
        if ((storages = RecordStore.listRecordStores()) != null && storages.length > 0) {
            for (int i = 0; i < storages.length; i++) {
                // Collects any store whose name contains .lock anywhere, not only at the end.
                if (storages[i].indexOf(".lock") > -1) {
                    aLocks.addElement(storages[i]);
                }
            }
        }
    }

    public static String stripLockSuffix(String aLock) {
        String result = aLock;
        int suffixLoc;
        // Cuts at the first .lock, so inbox.lock gives inbox; a name without it comes back
        // unchanged.
        if ((suffixLoc = aLock.indexOf(".lock")) > -1) {
            result = aLock.substring(0, suffixLoc);
        }
        return result;
    }

    private static String extractStoreName(String uri) {
        int schemeIdx = uri.indexOf("://");
        int endIdx = uri.indexOf(';');
        if (endIdx == -1) {
            endIdx = uri.length();
        }
        if (schemeIdx > -1) {
            return uri.substring(schemeIdx + 3, endIdx);
        } else {
            // A URI without :// is rejected rather than treated as a bare name.
            throw new IllegalArgumentException("Scheme is not defined");
        }
    }

    private static RecordStorage createStorage(String uri) {
        if (instance == null) {
            instance = new StorageFactory();
        }
        String storeName = extractStoreName(uri);
        RecordStorage ds = new RecordStorage(storeName);
        return ds;
    }

    /**
     * Releases the lock only if this instance took it and swallows every exception, so it can sit
     * in a finally block; a null storage is ignored.
     */
    public static void closeQuietly(RecordStorage aStorage) {
        if (aStorage != null) {
            try {
                aStorage.releaseLock(false);
            } catch (Exception ex) {
            }
        }
    }
}
