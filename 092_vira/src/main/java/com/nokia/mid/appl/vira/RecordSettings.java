/*
 * Keeps one settings string and a list of network ids in the device record store, through a lazily
 * created shared instance. The settings string lives in the "settings" store and is read when the
 * instance is built or, if that gave null, on the next getValue; setValue overwrites it. Network
 * ids are records in "networkid", appended by saveNetwork and re-read in full by isUnknownNetwork.
 * Each operation opens its store, works, and closes it again. Record store errors are swallowed,
 * so callers see null, "unknown" or a silent no-op instead of an exception.
 */
package com.nokia.mid.appl.vira;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordSettings {

    /**
     * Cleared by reset, so the next getInstance builds a fresh instance and reloads from the
     * store.
     */
    private static RecordSettings instance = null;

    /**
     * Stays -1 until loadSetting finds a record or saveSetting adds one; a positive id makes
     * saveSetting overwrite that record.
     */
    private int                   recordId = -1;
    private String                value;

    private RecordSettings() {
        value = loadSetting();
    }

    public static RecordSettings getInstance() {
        if (instance == null) {
            instance = new RecordSettings();
        }
        return instance;
    }

    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    public final String getValue() {
        // A null value, from a missing record or a failed read, is loaded again on each call.
        if (this.value == null) {
            this.value = loadSetting();
        }
        return this.value;
    }

    public final void setValue(String val) {
        // The in-memory value changes even if writing it to the store fails.
        this.value = val;
        saveSetting(this.value);
    }

    public static byte getVersion() {
        return 2;
    }

    public final boolean isUnknownNetwork(String id) {
        // A null id counts as unknown. Ids are compared with String.equals against every stored
        // record, and the store is read again on each call.
        boolean unknown = true;
        if (id != null) {
            final Vector ids = loadNetworks();
            if (ids.contains(id)) {
                unknown = false;
            }
        }
        return unknown;
    }

    public final void saveNetwork(String id) {
        if (id != null) {
            // Stored with String.getBytes and read back with new String, both in the platform
            // default encoding. Ids are appended without a duplicate check, and an empty id adds
            // nothing because appendNetwork skips zero-length data.
            appendNetwork(id.getBytes());
        }
    }

    private synchronized void appendNetwork(byte[] data) {
        RecordStore r = null;
        try {
            r = openStore("networkid");
            if (r != null && data.length > 0) {
                r.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            closeStore(r);
        }
    }

    private synchronized Vector loadNetworks() {
        final Vector list = new Vector();
        RecordStore r = null;
        RecordEnumeration re = null;
        try {
            r = openStore("networkid");
            if (r != null) {
                // keepUpdated is true and no filter or comparator is given, so records come back
                // in an order the record store chooses.
                re = r.enumerateRecords(null, null, true);
                if (re != null) {
                    while (re.hasNextElement()) {
                        final byte[] data = re.nextRecord();
                        if (data != null) {
                            list.addElement(new String(data));
                        }
                    }
                }
            }
        } catch (RecordStoreException e) {
            // On a read error the enumeration and store are closed, and the whole "networkid"
            // store is deleted; ids already read are still returned.
            try {
                if (re != null) {
                    re.destroy();
                    re = null;
                }
                closeStore(r);
                // re and r are nulled so the finally block does not close them a second time.
                r = null;
                RecordStore.deleteRecordStore("networkid");
            } catch (RecordStoreException e1) {
            }
        } finally {
            if (re != null) {
                re.destroy();
            }
            if (r != null) {
                closeStore(r);
            }
        }
        list.trimToSize();
        return list;
    }

    private static synchronized RecordStore openStore(String storeName) {
        RecordStore r = null;
        try {
            // The second argument creates the store if it does not exist; on failure null is
            // returned.
            r = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
        }
        return r;
    }

    private static synchronized void closeStore(RecordStore r) {
        // Every exception is swallowed, including the NullPointerException raised when r is null.
        try {
            r.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        }
    }

    private void saveSetting(String setting) {
        RecordStore r = openStore("settings");
        if (r != null) {
            final byte[] data = setting.getBytes();
            try {
                if (this.recordId > 0) {
                    r.setRecord(this.recordId, data, 0, data.length);
                } else {
                    this.recordId = r.addRecord(data, 0, data.length);
                }
            } catch (RecordStoreException e) {
            } finally {
                if (r != null) {
                    closeStore(r);
                }
            }
        }
    }

    private String loadSetting() {
        RecordStore r = openStore("settings");
        String data = null;
        if (r != null) {
            try {
                final RecordEnumeration re = r.enumerateRecords(null, null, false);
                // If several records exist, the last one enumerated sets both recordId and the
                // returned value.
                while (re.hasNextElement()) {
                    this.recordId = re.nextRecordId();
                    final byte d[] = r.getRecord(this.recordId);
                    if (d != null) {
                        data = new String(d);
                    }
                }
            } catch (RecordStoreException e) {
                data = null;
            } finally {
                closeStore(r);
            }
        }
        return data;
    }
}
