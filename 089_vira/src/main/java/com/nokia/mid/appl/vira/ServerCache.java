/*
 * Finds a ServerEntry for a server id, first in a record list of saved entries and otherwise
 * through a ServerLoader. load resets the state and stores the first saved entry whose id matches.
 * getEntry returns that entry if there is one, or else asks the loader at most once per load and
 * returns the first item of the result. trimStore saves that first loaded entry if it has no
 * record id yet, dropping the entry with the oldest timestamp once maxEntries entries are saved.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

public final class ServerCache {

    private ServerLoader serverLoader;
    private ObserverList currentEntry;
    private ServerEntry cachedEntry = null;
    private String serverId;
    private String serverName;
    /**
     * Number of saved entries at which trimStore drops the oldest before adding.
     */
    private int maxEntries = 20;
    private RecordList store = new RecordList("servercache");
    private boolean hasStored = false;
    /**
     * Set once the loader has been asked, so later getEntry calls do not ask it again.
     */
    private boolean searched = false;

    public ServerCache(Display display) {
        this.serverLoader = new ServerLoader(display);
    }

    public final void load(String serverId, String serverName) {
        this.serverId = serverId;
        this.serverName = serverName;
        // Clears the results of any earlier server before searching the store.
        this.cachedEntry = null;
        this.currentEntry = null;

        CacheRecord[] records = store.records();
        hasStored = false;
        searched = false;

        for (int i = 0; i < records.length; i++) {
            try {
                CacheRecord record = records[i];
                ServerEntry entry = new ServerEntry();
                entry.load(record.id(), record.toBytes());
                String entryServerId = entry.getServerId();
                // The first matching record wins; records that fail to parse are skipped.
                if (entryServerId.equals(serverId)) {
                    this.cachedEntry = entry;
                    break;
                }
            } catch (IOException exception) {
            }
        }
    }

    public final boolean hasEntry() {
        // True only after getEntry has asked the loader and got a non-null list.
        return currentEntry != null ? true : false;
    }

    /**
     * Returns whether the loader found any entries.
     */
    public final boolean wasStored() {
        return hasStored;
    }

    public final ServerEntry getEntry() {
        if (cachedEntry != null) {
            return cachedEntry;
        }
        if (!searched) {
            searched = true;
            currentEntry = serverLoader.load(serverId, serverName);
            // True only when the loader returned a list with at least one entry.
            hasStored = (currentEntry != null) && !currentEntry.isEmpty();

        }
        if (currentEntry != null) {
            return currentEntry.first();
        }

        return null;
    }

    public final void removeEntry() {
        if (currentEntry != null) {
            // Drops the head of the loaded list, so the next getEntry returns the following entry.
            currentEntry.remove(currentEntry.first());
        } else if (cachedEntry != null) {
            store.remove(cachedEntry);
            cachedEntry = null;
        }
    }

    public final void trimStore() {
        if (currentEntry != null) {
            ServerEntry entry = currentEntry.first();
            if (entry != null) {
                int recordId = entry.id();
                // save new entries only
                if (recordId < 0) { // not in store

                    // A negative id marks an entry that has never been saved.
                    int CACHE_LIMIT = maxEntries;
                    if (store.size() >= CACHE_LIMIT) {
                        ServerEntry oldestServerEntry = null;
                        // iterate through the whole cache to find the oldest entry
                        CacheRecord[] records = store.records();
                        for (int i = 0; i < records.length; i++) {
                            try {
                                CacheRecord record = records[i];
                                ServerEntry loaded = new ServerEntry();
                                loaded.load(record.id(), record.toBytes());
                                // Keeps the entry with the smallest timestamp; on a tie the
                                // earlier record stays.
                                if (oldestServerEntry == null || loaded.getTimestamp() < oldestServerEntry.getTimestamp()) {
                                    oldestServerEntry = loaded;
                                }
                            } catch (IOException exception) {
                            }
                        }
                        if (oldestServerEntry != null) {
                            store.remove(oldestServerEntry);
                        }
                    }
                    // Added even when no oldest entry was found because every record failed to
                    // parse.
                    store.add(entry);
                }
            }
        }
    }

    public final String getServerId() {
        return serverId;
    }
}
