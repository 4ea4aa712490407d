package com.nokia.mid.appl.vira;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Persistent store for network identifiers and settings.
 * Maintains a set of network IDs and a single setting value.
 * Implemented as a singleton.
 */
public class NetworkStore {
    /**
     * Singleton instance.
     */
    private static NetworkStore instance = null;

    /**
     * Current network setting value.
     */
    private String networkId;

    /**
     * Record ID for the settings record.
     */
    private int settingsRecordId = -1;

    /**
     * Private constructor for singleton pattern.
     */
    private NetworkStore() {
        // Uses two record stores: "networkid" holds one record per saved ID, and "settings" holds
        // the current ID. The first getInstance therefore reads from RMS.
        this.networkId = loadSetting();
    }

    /**
     * Returns the singleton instance.
     *
     * @return the single network store instance
     */
    public static NetworkStore getInstance() {
        if (instance == null) {
            instance = new NetworkStore();
        }
        return instance;
    }

    /**
     * Resets the singleton instance.
     */
    public static void reset() {
        // After a reset, the next getInstance reloads the setting from the store.
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Returns the current network setting value.
     *
     * @return the network setting
     */
    public String getNetworkId() {
        // While nothing is stored, every call tries the store again.
        if (this.networkId == null) {
            this.networkId = loadSetting();
        }
        return this.networkId;
    }

    /**
     * Sets the network ID value.
     *
     * @param value the new network setting
     */
    public void setNetworkId(String value) {
        // The value must be non-null, since saveSetting calls getBytes on it.
        this.networkId = value;
        saveSetting(this.networkId);
    }

    /**
     * Returns the type of this data store.
     *
     * @return the data type code
     */
    public byte getType() {
        return 2;
    }

    /**
     * Checks if the given network ID is unique.
     *
     * @param candidate the network ID to check
     * @return true if the network ID is unique, false otherwise
     */
    public boolean isUnique(String candidate) {
        // A null candidate counts as unique. Every call reads all stored records.
        if (candidate != null) {
            Vector knownNetworks = loadNetworks();
            return !knownNetworks.contains(candidate);
        }

        return true;
    }

    /**
     * Saves a network ID to the persistent store.
     *
     * @param networkId the network ID to save
     */
    public void saveNetwork(String networkId) {
        if (networkId != null) {
            // Strings use the platform default encoding both ways. An empty ID is not stored, and
            // no duplicate check happens here.
            byte[] data = networkId.getBytes();
            appendRecord(data);
        }
    }

    /**
     * Appends a record to the network ID store.
     *
     * @param data the data to append
     */
    private synchronized void appendRecord(byte[] data) {
        RecordStore store = null;
        try {
            store = openStore("networkid");
            if (store != null && data.length > 0) {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException ex) {
            // Ignore exceptions
        } finally {
            // Runs even when opening failed. closeStore catches the exception a null store raises.
            closeStore(store);
        }
    }

    /**
     * Loads all network IDs from the persistent store.
     *
     * @return a vector containing all network IDs
     */
    private synchronized Vector loadNetworks() {
        Vector networks = new Vector();

        Object store = null;
        try {
            store = openStore("networkid");
            if (store != null) {
                RecordEnumeration iterator = ((RecordStore) store).enumerateRecords(null, null, true);
                if (iterator != null) {
                    while (iterator.hasNextElement()) {
                        byte[] data = iterator.nextRecord();
                        if (data != null) {
                            String networkId = new String(data);
                            networks.addElement(networkId);
                        }
                    }
                }
            }
        } catch (RecordStoreException ex) {
            // Any read error deletes the whole "networkid" store, losing every saved ID. The IDs
            // read so far are still returned.
            closeStore((RecordStore) store);
            store = null;
            try {
                RecordStore.deleteRecordStore("networkid");
            } catch (RecordStoreException ex2) {
                // Ignore exceptions
            }
        } finally {
            if (store != null) {
                closeStore((RecordStore) store);
            }
        }


        networks.trimToSize();
        return networks;
    }

    /**
     * Opens a record store with the given name.
     *
     * @param name the name of the record store
     * @return the record store, or null if opening failed
     */
    private synchronized RecordStore openStore(String name) {
        RecordStore result = null;
        try {
            // Passing true creates the store if it is missing. Any failure yields null.
            result = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException ex) {
            // Ignore exceptions
        }

        return result;
    }

    /**
     * Closes a record store.
     *
     * @param store the record store to close
     */
    private synchronized void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            // Ignore exceptions
        } catch (RecordStoreException ex2) {
            // Ignore exceptions
        } catch (Exception anything) {
            // Ignore exceptions.
        }
    }

    /**
     * Saves the given network setting to the persistent store.
     */
    private void saveSetting(String value) {
        RecordStore store = openStore("settings");
        if (store != null) {
            byte[] data = value.getBytes();
            try {
                // RMS record IDs start at 1, so -1 means no settings record is known yet.
                // loadSetting fills it in from the store.
                if (settingsRecordId > 0) {
                    store.setRecord(settingsRecordId, data, 0, data.length);
                } else {
                    settingsRecordId = store.addRecord(data, 0, data.length);
                }

            } catch (RecordStoreException ex) {
                // Ignore exceptions
            } finally {
                if (store != null) {
                    closeStore(store);
                }
            }
        }
    }

    /**
     * Loads the network setting from the persistent store.
     *
     * @return the loaded network setting, or null if loading failed
     */
    private String loadSetting() {
        RecordStore store = openStore("settings");
        String result = null;

        if (store != null) {
            try {
                byte[] data = null;
                // With no comparator the order is undefined. The loop keeps the last record it
                // sees, and that record's ID is the one later overwritten.
                RecordEnumeration iterator = store.enumerateRecords(null, null, false);
                while (iterator.hasNextElement()) {
                    settingsRecordId = iterator.nextRecordId();
                    data = store.getRecord(settingsRecordId);
                    if (data != null) {
                        result = new String(data);
                    }
                }
                iterator.destroy();
            } catch (RecordStoreException ex) {
                // A failure discards any value read earlier in the loop.
                result = null;
            } finally {
                closeStore(store);
            }
        }

        return result;
    }
}
