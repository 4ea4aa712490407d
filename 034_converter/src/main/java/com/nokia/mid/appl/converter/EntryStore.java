package com.nokia.mid.appl.converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton in-memory list of all entries. Each category is persisted as one record in the store
 * categoryPrefix + id, and the active entry's title is kept in activeStoreName.
 */
public class EntryStore
        extends Vector
        implements RateTables {

    /** The singleton instance for this class.*/
    private static EntryStore instance = null;

    /** Name of the persistent store for tracking the active Entry.*/
    public static String activeStoreName = "active";

    /** Prefix to attach to all category RecordStores.*/
    public static String categoryPrefix = "category";


    /**
     * @return the singleton instance for this class.
     */
    public static synchronized EntryStore getInstance() {
        if (instance == null) {
            instance = new EntryStore();
        }
        return instance;
    }

    /**
     * Adds the default entries to the memory storage, then replaces every
     *  stored category with the entries read from its RecordStore.
     *
     * @return the newly activated Entry.
     */
    public Entry reload() {
        // Defaults go in first, then each stored category replaces all entries of its id. A
        // category saved as empty therefore removes its defaults too.
        ensureCapacity(50);
        addDefaultEntries();
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int j = 0; j < stores.length; j++) {
                // Any store whose name begins with "active" is skipped.
                if (stores[j].startsWith(activeStoreName)) {
                    continue;
                }
                Vector categories = readStore(stores[j]);
                short category;
                try {
                    // For example, "category105" yields 105. Store names that do not parse are
                    // ignored.
                    category = Short.parseShort(stores[j].substring(categoryPrefix.length()));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Iterating backwards keeps each removal from shifting elements that have not been
                // visited yet.
                for (int i = size() - 1; i >= 0; i--) {
                    Entry entry = (Entry) elementAt(i);
                    if (entry.categoryId == category) {
                        removeElement(entry);
                    }
                }
                for (Enumeration e = categories.elements(); e.hasMoreElements(); ) {
                    addElement((Entry) e.nextElement());
                }
            }
        }
        return getActiveEntry();
    }

    /**
     * Reads the active Entry from a RecordStore.
     *
     * @return the active Entry instance, or the tenth entry if none matches.
     */
    public Entry getActiveEntry() {
        String lastcategory;
        try {
            // The first entry with the longest titleText that is a prefix of the stored name wins. Bytes are
            // decoded here with the same default encoding that saveActiveStore uses to write them.
            RecordStore store = RecordStore.openRecordStore(activeStoreName, false);
            lastcategory = new String(store.getRecord(1));
            store.closeRecordStore();
            Entry best = null;
            for (Enumeration i = elements(); i.hasMoreElements(); ) {
                Entry entry = (Entry) i.nextElement();
                if (lastcategory.startsWith(entry.titleText)
                        && (best == null || entry.titleText.length() > best.titleText.length())) {
                    best = entry;
                }
            }
            if (best != null) {
                return best;
            }
        } catch (RecordStoreException e) {
        }
        // Index 9 is the first default entry of category 105 only while the defaults are in their
        // original order; reload can move it. Throws if fewer than ten entries exist.
        return (Entry) elementAt(9);
    }

    /**
     * Deletes a RecordStore.
     *
     * @param storeName name of the RecordStore.
     */
    public void deleteStore(String storeName) {
        try {
            // Missing stores are ignored, so the delete-then-create in saveCategory also works on
            // a first save.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Reads a RecordStore.
     *
     * @param name name of the RecordStore.
     * @return the Vector containing the Entries identified by the stored values.
     */
    public Vector readStore(String name) {
        Vector categories = new Vector();
        try {
            // All entries of a category are concatenated in record 1 and read until EOF. A
            // truncated or corrupt tail is dropped, while earlier entries are kept. A missing
            // store gives an empty Vector.
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                byte[] b = store.getRecord(1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(b);
                DataInputStream input = new DataInputStream(buffer);
                try {
                    for (; ; ) {
                        Entry entry = new Entry(input);
                        categories.addElement(entry);
                    }
                } catch (EOFException e) {
                } catch (IOException e) {
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        return categories;
    }

    /**
     * Fills memory store with default entries.
     */
    public void addDefaultEntries() {
        // The order matters: getActiveEntry falls back to index 9, the first entry at line 482.
        addElement(new Entry((short) 31, (short) 112, (short) 40, (short) 111, 11432L, 0));
        addElement(new Entry((short) 31, (short) 54, (short) 111, (short) 52, 14202L, 0));
        addElement(new Entry((short) 31, (short) 20, (short) 111, (short) 17, 5935L, 0));
        addElement(new Entry((short) 31, (short) 71, (short) 111, (short) 67, 77L, 0));
        addElement(new Entry((short) 31, (short) 18, (short) 40, (short) 17, 6785L, 0));
        addElement(new Entry((short) 31, (short) 19, (short) 52, (short) 17, 4175L, 0));
        addElement(new Entry((short) 31, (short) 53, (short) 40, (short) 52, 16254L, 0));
        addElement(new Entry((short) 31, (short) 69, (short) 40, (short) 67, 88L, 0));
        addElement(new Entry((short) 31, (short) 70, (short) 52, (short) 67, 54L, 0));

        addElement(new Entry((short) 105, (short) 42, (short) 15, (short) 44, 5555L, -177778L));
        addElement(new Entry((short) 105, (short) 74, (short) 44, (short) 72, 18000L, -4596700L));
        addElement(new Entry((short) 105, (short) 73, (short) 15, (short) 72, 10000L, -2731500L));

        addElement(new Entry((short) 115, (short) 96, (short) 75, (short) 95, 4536L, 0));
        addElement(new Entry((short) 115, (short) 9, (short) 55, (short) 8, 2000L, 0));
        addElement(new Entry((short) 115, (short) 93, (short) 55, (short) 92, 283495L, 0));
        addElement(new Entry((short) 115, (short) 110, (short) 55, (short) 109, 311035L, 0));
        addElement(new Entry((short) 115, (short) 103, (short) 75, (short) 102, 63503L, 0));

        addElement(new Entry((short) 79, (short) 87, (short) 76, (short) 84, 16093L, 0));
        addElement(new Entry((short) 79, (short) 64, (short) 88, (short) 58, 254000L, 0));
        addElement(new Entry((short) 79, (short) 63, (short) 23, (short) 58, 25400L, 0));
        addElement(new Entry((short) 79, (short) 50, (short) 23, (short) 45, 304800L, 0));
        addElement(new Entry((short) 79, (short) 51, (short) 81, (short) 45, 3048L, 0));
        addElement(new Entry((short) 79, (short) 121, (short) 81, (short) 116, 9144L, 0));
        addElement(new Entry((short) 79, (short) 100, (short) 76, (short) 99, 18520L, 0));

        addElement(new Entry((short) 6, (short) 47, (short) 82, (short) 46, 929L, 0));
        addElement(new Entry((short) 6, (short) 118, (short) 82, (short) 117, 8361L, 0));
        addElement(new Entry((short) 6, (short) 86, (short) 77, (short) 85, 25900L, 0));
        addElement(new Entry((short) 6, (short) 60, (short) 24, (short) 59, 64516L, 0));
        addElement(new Entry((short) 6, (short) 57, (short) 85, (short) 56, 39L, 0));
        addElement(new Entry((short) 6, (short) 2, (short) 56, (short) 1, 4047L, 0));
        addElement(new Entry((short) 6, (short) 3, (short) 77, (short) 1, 40L, 0));

        addElement(new Entry((short) 113, (short) 62, (short) 25, (short) 61, 163871L, 0));
        addElement(new Entry((short) 113, (short) 49, (short) 83, (short) 48, 283L, 0));
        addElement(new Entry((short) 113, (short) 120, (short) 83, (short) 119, 7646L, 0));
    }

    /**
     * Saves the given category as a group of entries in their corresponding
     * RecordStore.
     *
     * @param category code of the selected category.
     */
    public void saveCategory(short category) {
        // Deleting and recreating the store makes the new record get id 1, which is the only
        // record readStore reads.
        String storeName;
        Entry entry;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        storeName = categoryPrefix + String.valueOf(category);
        for (Enumeration i = getEntriesByCategory(category).elements(); i.hasMoreElements(); ) {
            entry = (Entry) i.nextElement();
            byte[] b;
            b = entry.serialize();
            // serializedSize reports the size of the preceding serialize call, so the two calls
            // must stay in this order.
            buffer.write(b, 0, entry.serializedSize());
        }
        deleteStore(storeName);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // An empty category still leaves an empty store, which reload reads as "no entries".
            if (buffer.size() > 0) {
                store.addRecord(buffer.toByteArray(), 0, buffer.size());
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            closeStore(store);
            Alert alert = new Alert(Lifecycle.getText(122));
            alert.setTimeout(3000);
            alert.setType(AlertType.ERROR);
            alert.setString(Lifecycle.getText(80));
            // The failure alert is stored on the current form and shown when it returns to the
            // list.
            EntryForm.getCurrent().errorAlert = alert;
        }
        try {
            buffer.close();
        } catch (IOException e1) {
        }

        // Runs on the SaveTask timer thread. The final cmdReturn leaves the notice screen and
        // shows the form's errorAlert.
        saveActiveStore();
        EntryForm.getCurrent().commandAction(ConverterCanvas.cmdReturn,
                EntryForm.getCurrent());
    }

    /**
     * Saves the active Entry to a RecordStore.
     * The format is:
     * - title text of the Entry.
     */
    public void saveActiveStore() {
        deleteStore(activeStoreName);
        // Requires the canvas to have an activeEntry.
        String categoryName = ConverterCanvas.getInstance().activeEntry.titleText;

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(activeStoreName, true);
            byte[] nameBytes = categoryName.getBytes();
            store.addRecord(nameBytes, 0, nameBytes.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            closeStore(store);
        }
    }

    /**
     * Closes a RecordStore left open by a failed write.
     *
     * @param store the RecordStore, or null if it was not opened.
     */
    private void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Builds a subset of the Vector according to category.
     *
     * @param category it maps to the identifier of a RecordStore.
     * @return the Vector of Entries.
     */
    public Vector getEntriesByCategory(short category) {
        // The Entries are shared rather than copied, so edits made through the result change the
        // store.
        Vector categories = new Vector();
        for (Enumeration i = elements(); i.hasMoreElements(); ) {
            Entry entry = (Entry) i.nextElement();
            if (entry.categoryId == category) {
                categories.addElement(entry);
            }
        }
        return categories;
    }
}
