/*
 * Maps resource names to RecordStorage objects through an LruCache and acts as that cache's
 * EvictionListener, so every eviction deletes the evicted storage. An outer listener set through
 * setListener can veto non-forced evictions. The constructor reads limits from config and starts a
 * background thread that rebuilds the cache from record stores with numeric names. putBlob
 * replaces any old entry, creates a store under the next numeric id, and evicts entries when the
 * blob would exceed the size budget or the store fills up. Access to the LruCache is mostly
 * serialised on the lock array.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * LRU cache that stores blobs into RecordStores.
 */
public class RmsCache implements EvictionListener {

    /**
     * Used both as the LruCache capacity and as the most numeric stores loadStores keeps.
     */
    private final int storeCount;
    /**
     * Largest numeric store name seen so far; storageFor pre-increments it to name each new store.
     */
    private int lastStoreId = 0;
    private final long slack;
    private final long blockSize;
    /**
     * Byte budget for all stores together, checked in hasSpaceFor.
     */
    private final int totalSize;
    /**
     * A blob must be strictly smaller than this to be stored.
     */
    private final int storeSize;

    /**
     * Empty array used only as a monitor.
     */
    private final int[] lock = {};
    private final LruCache lruCache;
    private EvictionListener listener;

    /**
     * Record list whose records each hold one long, read back by getUsedSpaceFromRecords.
     */
    private RecordList usedSpace;

    public RmsCache(ConfigSource config) {

        
        storeCount = config.getInt("storage_rms_store_count", 50);
        totalSize = config.getInt("storage_rms_total_size", 256 * 1024);
        storeSize = config.getInt("storage_rms_store_size", 30 * 1024);
        slack = config.getInt("storage_rms_slack", 638);
        blockSize = config.getInt("storage_rms_block_size", 512);

        usedSpace = new RecordList("usedspace");

        synchronized (lock) {
            // The initial Vector size is a tenth of storeCount, for example 50 gives 5; a
            // storeCount below 10 gives 0, which LruCache raises to 1.
            lruCache = new LruCache((int) (storeCount / 10.0f), storeCount, this);
        }

        // Runs after every field is set, because the loader thread reads them and takes the lock.
        startPreparation();
    }

    public final void setListener(EvictionListener listener) {
        this.listener = listener;
    }

    public final int getStoreCount() {
        return storeCount;
    }

    /**
     * LruCache.remove only returns the storage and marks it most recent; nothing is deleted here.
     */
    public final void removeStore(String resource) {
        lruCache.remove(resource);
    }

    /**
     * Each round evicts at most one entry, and a count of 0 evicts nothing.
     */
    private void evictStores(int count) {
        for (int i = 0; i < count; i++) {
            evictOne();
        }
    }

    private void startPreparation() {
        // Load the existing stores in the background
        Runnable fetchThread = new Runnable() {

            public final void run() {
                loadStores();
            }
        };

        Threads.start(fetchThread, "CachePreparation");
    }

    /**
     * Evicts by default unless an outer listener is set and refuses.
     */
    public final boolean shouldEvict(Object key, Object value) {
        boolean evict = true;
        if (listener != null) {
            evict = listener.shouldEvict(key, value);
        }
        return evict;
    }

    /**
     * Runs for forced and allowed evictions alike and deletes the store behind the entry.
     */
    public final void onEvict(Object key, Object value) {
        ((RecordStorage) value).delete();
    }

    /**
     * Returns estimate of total storage space if we let caches to use all space
     * available.
     */
    public final long getTotalSize() {
        // A value of -1 from the records falls back to the live byte total, which is itself -1
        // when no store is cached.
        long usedSpace = getUsedSpaceFromRecords();
        long totalSize = getStorageSizeAvailable();
        if (usedSpace >= 0) {
            totalSize += usedSpace;
        } else {
            // RecordStore not available, but we have open stores hopefully...
            long usedSize = getUsedSize();
            totalSize += usedSize;
        }
        return totalSize;
    }

    /**
     * Returns actual space used by open stores or -1 if nothing is in use.
     */
    protected final long getUsedSize() {
        long result = -1;
        synchronized (lock) {
            if (lruCache != null && lruCache.peekLast() != null) {
                result = RecordStorage.getTotalBytes();
            }
        }
        return result;
    }

    /**
     * With several records, the value of the last one wins. With no records, or on any
     * IOException, the result is -1. The list is flushed in every case.
     */
    protected final long getUsedSpaceFromRecords() {
        CacheRecord[] usedSpaces = usedSpace.records();
        long result = -1;

        boolean success = false;
        ValueRecord record = new ValueRecord();
        try {
            for (int i = 0; i < usedSpaces.length; i++) {
                CacheRecord c = usedSpaces[i];
                record.load(c.id(), c.toBytes());
                result = record.value;
                success = true;
            }
        } catch (IOException exception) {
            success = false;
        } finally {
            if (!success) {
                result = -1;
            }
            usedSpace.flush();
        }

        return result;
    }

    /**
     * Opens or creates a scratch store and adds a 2-byte record so the store exists. It subtracts
     * an 8K reserve from the space the store reports, then always closes and deletes the store.
     * Any RecordStoreException leaves the result at 0, and the reserve can make it negative.
     */
    protected long getStorageSizeAvailable() {
        long result = 0;

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("temp", true);
            recordStore.addRecord("foobar".getBytes(), 0, 2);
            // Spare space of 8K
            result = recordStore.getSizeAvailable() - 8 * 1024;
        } catch (RecordStoreException exception) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException exception) {
            }
            try {
                RecordStore.deleteRecordStore("temp");
            } catch (RecordStoreException exception) {
            }
        }

        return result;
    }

    /**
     * Only names that parse as ints count. Non-numeric names raise ignores, so i - ignores counts
     * the numeric names seen so far. For example, with storeCount 50 and names [x, 1..60], stores
     * 1 to 50 are kept if readable and 51 to 60 are deleted. A store with no resource string, or
     * one that throws while being read, is deleted.
     */
    private void loadStores() {
        String[] rsNames = RecordStore.listRecordStores();
        int ignores = 0;
        if (rsNames != null) {
            synchronized (lock) {
                for (int i = 0; i < rsNames.length; i++) {
                    try {
                        int recordStoreId = Integer.parseInt(rsNames[i]);

                        if ((i - ignores) < storeCount) {
                            RecordStorage rs = new RecordStorage(recordStoreId, true, slack, blockSize);
                            String resource;
                            if ((resource = rs.readString()) != null) {
                                lruCache.put(resource, rs);
                                if (recordStoreId > lastStoreId) {
                                    lastStoreId = recordStoreId;
                                }
                            } else {
                                // no resource key available
                                deleteStore(rsNames[i]);
                            }

                        } else {
                            deleteStore(rsNames[i]);
                        }

                    } catch (NumberFormatException exception) {
                        ignores++;
                    } catch (Exception exception) {
                        // Cache corrupted, delete it
                        deleteStore(rsNames[i]);
                    }
                }
            }
        }
        // With the pre-increment in storageFor, new store ids start at least two above the largest
        // loaded id.
        lastStoreId++;
    }

    public final int getCachedCount() {

        int cacheCount = 0;
        synchronized (lock) {

            cacheCount = lruCache.size();
        }
        return cacheCount;
    }

    /**
     * Returns null for a null or unknown resource. Looking the resource up also moves it to the
     * front.
     */
    public final NamedBlob getBlob(String resource) {

        NamedBlob blob = null;
        synchronized (lock) {
            if (resource != null && lruCache.containsKey(resource)) {
                RecordStorage record = storageFor(resource, false);
                blob = readBlob(record, resource);

                // Check read success
                if (blob == null) {
                    // failed!
                    lruCache.removeKey(resource, true);

                    // Remove from persistence:
                    record = storageFor(resource, false);
                    // The second lookup finds nothing once the forced removal above has dropped
                    // the key, so delete runs only if the key is still cached.
                    if (record != null) {
                        record.delete();
                    }
                }
            }
        }
        return blob;
    }

    public final boolean hasStore(String resource) {
        boolean contains = false;
        synchronized (lock) {
            contains = lruCache.containsKey(resource);
        }
        return contains;
    }

    /**
     * Returns true only when the blob was written. Store errors and refused sizes return false.
     */
    public final boolean putBlob(NamedBlob blob) {
        boolean success = false;
        try {
            // Remove stored old variant:
            if (hasStore(blob.getName())) {
                // A forced removal, so the old store is deleted through onEvict before a new one
                // is made.
                discardStore(blob.getName(), true);
            }

            RecordStorage record = storageFor(blob.getName(), true);
            if (record != null) {
                byte[] blobBytes = NamedBlob.toBytes(blob);
                int blobSize = blobBytes.length;

                // With the default store size of 30720, a blob of exactly 30720 bytes is refused.
                if (fitsStoreSize(blobSize)) {
                    if (!hasSpaceFor(blobSize, record)) {
                        // Evicts a quarter of the entries by integer division, so fewer than 4
                        // cached entries evict none, and the write goes ahead either way.
                        evictStores(getCachedCount() / 4);
                    }
                    record.write2(blob, blobBytes);
                    success = true;
                }
            }
        } catch (IOException exception) {
        } catch (RecordFullException exception) {
            // Retries only if the eviction actually lowered the count, so an outer listener that
            // refuses every eviction ends the recursion with false.
            if (peekLastKey() != null) {
                int cachedBefore = getCachedCount();
                evictOne();
                if (getCachedCount() < cachedBefore) {
                    success = putBlob(blob);
                }
            }
        } catch (RecordStoreException2 exception) {
            // The partly written store is dropped by a forced removal.
            discardStore(blob.getName(), true);
        }
        return success;
    }

    private boolean fitsStoreSize(int blobSize) {
        if (blobSize < storeSize) {
            return true;
        }
        return false;
    }

    /**
     * Both conditions must hold: the target store has more than blobSize free, and the budget
     * exceeds the bytes used plus the block-rounded size. For example, with a budget of 262144,
     * 261000 bytes used and 1024 bytes needed, 262024 is below the budget, so the check passes.
     */
    protected final boolean hasSpaceFor(int blobSize, RecordStorage target) {
        long currentAvailableSize = target.getAvailableSize();
        long totalUsedSize = RecordStorage.getTotalBytes();
        long neededSpace = RecordStorage.roundToBlocks(blobSize);
        long availableSize = this.totalSize;

        if (currentAvailableSize > blobSize && availableSize > totalUsedSize + neededSpace) {
            return true;
        }
        return false;
    }

    /**
     * With deleteFromRMS false, the outer listener may refuse, and the entry then only moves to
     * the front.
     */
    public final void discardStore(String resource, boolean deleteFromRMS) {
        synchronized (lock) {
            lruCache.removeKey(resource, deleteFromRMS);
        }
    }

    /**
     * Every failure is swallowed, including a missing store.
     */
    private void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {
        }
    }

    /**
     * The added record holds 0 and id 0, so getUsedSpaceFromRecords returns 0 while it is the last
     * record.
     */
    public final void resetUsedSpace() {
        usedSpace.add(new CacheRecord() {

            int recordId;
            long value;

            public final byte[] toBytes() throws IOException {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(output);
                data.writeLong(value);
                data.close();
                return output.toByteArray();
            }

            public final void load(int recordId, byte[] data) throws IOException {
                this.recordId = recordId;
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream dataStream;
                dataStream = new DataInputStream(input);
                value = dataStream.readLong();
                dataStream.close();
            }

            public final int id() {
                return recordId;
            }
        });
    }

    /**
     * Returns the least recently used resource, or null when nothing is cached.
     */
    protected final String peekLastKey() {
        String key = null;
        synchronized (lock) {
            key = (String) lruCache.peekLast();
        }
        return key;
    }

    /**
     * A null record gives null. A store or full-record error removes the entry by force, deleting
     * its store, and also gives null.
     */
    private NamedBlob readBlob(RecordStorage record, String resource) {
        NamedBlob blob = null;
        boolean failed = false;
        if (record != null) {
            try {
                blob = record.readRecord();
            } catch (RecordStoreException2 storeException) {
                failed = true;
            } catch (RecordFullException storeException) {
                failed = true;
            } finally {
                if (failed) {
                    discardStore(resource, true);
                    blob = null;
                }
            }
        }
        return blob;
    }

    /**
     * An existing entry is returned and moved to the front. Otherwise, with create set, a new
     * store gets the next id and is put at the front, possibly evicting the oldest entry.
     */
    private RecordStorage storageFor(String resource, boolean create) {
        RecordStorage result = null;
        synchronized (lock) {

            if (lruCache.containsKey(resource)) {
                result = (RecordStorage) lruCache.remove(resource);
            } else if (create) {
                result = new RecordStorage(++lastStoreId, false, slack, blockSize);
                lruCache.put(resource, result);
            }
        }
        return result;
    }

    /**
     * Not forced, so the outer listener may block it and leave the count unchanged.
     */
    public final void evictOne() {
        synchronized (lock) {
            lruCache.evictLeastRecent();
        }
    }

    /**
     * Reads and writes the same single-long format as the record added by resetUsedSpace.
     */
    private static final class ValueRecord implements CacheRecord {

        int recordId;
        long value;

        public byte[] toBytes() throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeLong(value);
            data.close();
            return output.toByteArray();
        }

        public void load(int recordId, byte[] data) throws IOException {
            this.recordId = recordId;
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream dataStream;
            dataStream = new DataInputStream(input);
            value = dataStream.readLong();
            dataStream.close();
        }

        public int id() {
            return recordId;
        }
    }
}
