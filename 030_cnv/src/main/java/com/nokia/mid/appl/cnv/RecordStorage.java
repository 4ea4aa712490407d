/*
 * Persists conversion entries in the device record store. Each store keeps a whole list of
 * ConvRecord objects serialized back to back inside its record 1. A store named by categoryPrefix
 * plus the category number holds each category's list, and the store named by activeStoreName
 * holds the single entry the converter canvas shows. Reads go through readStore, and loadCategory
 * falls back to the built-in lists of createDefaults when a category store cannot be opened;
 * getActive in turn falls back to category 102. Writes go through putFirstRecord, and a successful
 * saveCategory ends by saving the canvas's current entry as the active one and sending backCommand
 * to the entry form.
 */
package com.nokia.mid.appl.cnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RecordStorage {

    /**
     * Lazily created shared instance; getInstance is synchronized so concurrent first calls, such
     * as one from a timer task and one from the UI thread, get the same object.
     */
    private static RecordStorage instance = null;

    /**
     * Name of the store whose record 1 holds the active entry read by getActive and written by
     * saveActive.
     */
    public static String activeStoreName = "active";

    /**
     * Category store names are this prefix followed by the decimal category number, so category
     * 102 gives "category102".
     */
    public static String categoryPrefix = "category";

    /**
     * Returns an instance of RecordStorage
     */
    public static synchronized RecordStorage getInstance() {
        if (instance == null) {
            instance = new RecordStorage();
        }
        return instance;
    }

    /**
     * Returns the first entry of the active store. When that store is missing or empty, the first
     * entry of category 102 is used instead, which createDefaults fills with three records if no
     * such store can be opened.
     */
    public ConvRecord getActive() {
        Vector content = readStore(activeStoreName);
        if (content.isEmpty()) {
            content = loadCategory((short) 102);
        }
        return (ConvRecord) content.firstElement();
    }

    /**
     * Removes a whole store; any RecordStoreException, including one for a missing store, is
     * swallowed so callers can use it unconditionally.
     */
    public void deleteStore(String title) {
        try {
            RecordStore.deleteRecordStore(title);
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Parses every ConvRecord packed into record 1 of the named store, in write order. A missing
     * store or a failure to open yields an empty Vector, and only record 1 is read even if the
     * store holds more records.
     */
    public Vector readStore(String title) {
        Vector content = new Vector();
        try {
            RecordStore rs = RecordStore.openRecordStore(title, false);
            if (rs.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                try {
                    // Each ConvRecord constructor call consumes one record's bytes. The loop ends
                    // when the stream runs out (EOFException); any other read error also stops it,
                    // and the records parsed so far are kept.
                    for (;;) {
                        ConvRecord cr = new ConvRecord(dis);
                        content.addElement(cr);
                    }
                } catch (EOFException eof) {
                } catch (IOException ioe) {
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
        return content;
    }

    /**
     * Tells whether the category store has room for another save. When the store exists, the
     * required margin is 0 bytes for historyCommand and 1000 for any other command. When it does
     * not exist, the store is created only to read its available size and is then deleted, and the
     * margin becomes twice the serialized size of the category list plus 1000.
     */
    public boolean hasSpace(short category, Command command) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int freespace = command == ConverterCanvas.historyCommand ? 0 : 1000;
        boolean deleted = false;
        String categoryTitle = categoryPrefix + String.valueOf(category);
        Vector content = loadCategory(category);
        // If the store does not exist yet, it is created temporarily and
        // removed again after measuring
        while (true) {
            int space;
            try {
                // The first pass opens without creating. After a not-found error, deleted is true,
                // so the second pass creates the store and getSizeAvailable can be read.
                RecordStore rs = RecordStore.openRecordStore(categoryTitle,
                                                             deleted);
                space = rs.getSizeAvailable();
                rs.closeRecordStore();
            } catch (RecordStoreNotFoundException rsnfe) {
                deleted = true;
                for (Enumeration e = content.elements(); e.hasMoreElements();) {
                    ConvRecord cr = (ConvRecord) e.nextElement();
                    baos.write(cr.toBytes(), 0, cr.getSize());
                }
                // Example: a list serializing to 300 bytes gives 2 * (300 + 1000) = 2600, so true
                // is returned only if more than 2600 bytes are available.
                freespace = 2 * (baos.size() + 1000);
                // Retries the open, this time with create set.
                continue;
            } catch (RecordStoreException rse) {
                // Any other store failure reports no space.
                return false;
            }
            // A store created only for measuring is removed again, so the check leaves no empty
            // store behind.
            if (deleted) {
                deleteStore(categoryTitle);
            }
            // The comparison is strict: available space exactly equal to the margin counts as no
            // room.
            if (space > freespace) {
                return true;
            }
            return false;
        }
    }

    /**
     * Serializes the list into the category's store and then makes the canvas's current entry the
     * active one. On a RecordStoreException or IOException the entry form is shown with its
     * placeholder, and the method returns without touching the active store.
     */
    public void saveCategory(short category, Vector content) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String categoryTitle = categoryPrefix + String.valueOf(category);
        // The single record written below is record 1, the one readStore reads. An existing
        // record 1 is overwritten in place; an empty list starts from a fresh store.
        if (content.isEmpty()) {
            deleteStore(categoryTitle);
        }
        // Each record contributes getSize bytes of its toBytes array, concatenated in Vector order
        // so that readStore parses them back in the same order.
        for (Enumeration e = content.elements(); e.hasMoreElements();) {
            ConvRecord cr = (ConvRecord) e.nextElement();
            baos.write(cr.toBytes(), 0, cr.getSize());
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(categoryTitle, true);
            try {
                // With an empty list nothing is written, which leaves the freshly recreated store
                // with no records, so readStore returns an empty Vector for it.
                if (baos.size() > 0) {
                    putFirstRecord(rs, baos.toByteArray());
                }
            } finally {
                // The finally block closes the store even when writing the record fails.
                rs.closeRecordStore();
            }
            baos.close();
        } catch (RecordStoreException e) {
            EntryForm ef = EntryForm.getInstance();
            ef.showPlaceholder();
            Lifecycle.display.setCurrent(ef);
            return;
        } catch (IOException e) {
            EntryForm ef = EntryForm.getInstance();
            ef.showPlaceholder();
            Lifecycle.display.setCurrent(ef);
            return;
        }
        // Reached only after the category write succeeded.
        saveActive();
        // Hands control back to the entry form by calling its own command handler with
        // backCommand, as if that command had been chosen there.
        EntryForm.getInstance().commandAction(ConverterCanvas.backCommand,
                                              EntryForm.getInstance());
    }

    /**
     * Saves only the canvas's current entry in record 1, which getActive reads through readStore.
     * An existing record 1 is overwritten in place.
     */
    public void saveActive() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The entry is read from the canvas singleton, so getInstance creates the canvas if
            // none exists yet.
            baos.write(ConverterCanvas.getInstance().entry.toBytes(), 0,
                       ConverterCanvas.getInstance().entry.getSize());
            RecordStore rs = RecordStore.openRecordStore(activeStoreName, true);
            try {
                putFirstRecord(rs, baos.toByteArray());
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException rse) {
            // Failures are only printed to the console; unlike saveCategory, no screen change
            // follows.
            System.out.println("rse " + rse.getMessage());
        }
    }

    /** Writes data as record 1, the one readStore reads, over an existing record 1. */
    private static void putFirstRecord(RecordStore rs, byte[] data) throws RecordStoreException {
        // setRecord replaces record 1's contents whatever their length. In a newly created store,
        // the record added by addRecord is numbered 1, since the record store numbers records from
        // 1.
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
    }

    /**
     * Returns a category's list from its store, or the built-in defaults when the store cannot be
     * opened. The defaults are not written to the store here.
     */
    public Vector loadCategory(short category) {

        String categoryTitle = categoryPrefix + String.valueOf(category);

        // Opening without create only probes whether the store exists; the store is closed again
        // at once and then read afresh by readStore.
        try {
            RecordStore rs = RecordStore.openRecordStore(categoryTitle, false);
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException rsnfe1) {
            // A missing store and any other open failure both fall back to the defaults.
            return createDefaults(category);
        } catch (RecordStoreException rse) {
            return createDefaults(category);
        }

        return readStore(categoryTitle);
    }

    /**
     * Builds the built-in list for one category; each entry is a ConvRecord made from the category
     * number, three short values and two decimal strings. A category not listed in the switch
     * yields an empty Vector.
     */
    public Vector createDefaults(short category) {
        Vector content = new Vector();

        // Every record repeats its case value as the first argument, so each list holds only
        // records of its own category.
        switch (category) {
        case 107:
            // Weight
            content.addElement(new ConvRecord((short) 107, (short) 87,
                                              (short) 67, (short) 85,
                                              "0!4535924", "0"));
            content.addElement(new ConvRecord((short) 107, (short) 11,
                                              (short) 50, (short) 10, "0!2",
                                              "0"));
            content.addElement(new ConvRecord((short) 107, (short) 83,
                                              (short) 50, (short) 82,
                                              "28!3495231", "0"));
            content.addElement(new ConvRecord((short) 107, (short) 105,
                                              (short) 50, (short) 104, "31!1035",
                                              "0"));
            content.addElement(new ConvRecord((short) 107, (short) 100,
                                              (short) 67, (short) 99,
                                              "6!3502932", "0"));
            break;
        case 70:
            // Distance
            content.addElement(new ConvRecord((short) 70, (short) 75,
                                              (short) 68, (short) 73,
                                              "1!609344", "0"));
            content.addElement(new ConvRecord((short) 70, (short) 58,
                                              (short) 76, (short) 54, "25!4",
                                              "0"));
            content.addElement(new ConvRecord((short) 70, (short) 57,
                                              (short) 14, (short) 54, "2!54",
                                              "0"));
            content.addElement(new ConvRecord((short) 70, (short) 45,
                                              (short) 14, (short) 42, "30!48",
                                              "0"));
            content.addElement(new ConvRecord((short) 70, (short) 46,
                                              (short) 72, (short) 42, "0!3048",
                                              "0"));
            content.addElement(new ConvRecord((short) 70, (short) 112,
                                              (short) 72, (short) 109,
                                              "0!9144", "0"));
            content.addElement(new ConvRecord((short) 70, (short) 77,
                                              (short) 68, (short) 78, "1!852",
                                              "0"));
            break;
        // Category 102 is the one getActive falls back to, so its first record here becomes the
        // active entry when neither the active store nor a category 102 store can be opened.
        case 102:

            // Temperature
            content.addElement(new ConvRecord((short) 102, (short) 39,
                                              (short) 13, (short) 40,
                                              "0!55555555555555555556",
                                              "-17!7777777777777778"));
            content.addElement(new ConvRecord((short) 102, (short) 66,
                                              (short) 40, (short) 64, "1!8",
                                              "-459!67"));
            content.addElement(new ConvRecord((short) 102, (short) 65,
                                              (short) 13, (short) 64, "1",
                                              "-273!15"));
            break;
        case 108:
            // Volume
            content.addElement(new ConvRecord((short) 108, (short) 56,
                                              (short) 23, (short) 25,
                                              "16!3870642", "0"));
            content.addElement(new ConvRecord((short) 108, (short) 44,
                                              (short) 26, (short) 24,
                                              "0!0283168", "0"));
            content.addElement(new ConvRecord((short) 108, (short) 111,
                                              (short) 26, (short) 27,
                                              "0!7645549", "0"));
            break;
        case 28:
            content.addElement(new ConvRecord((short) 28, (short) 106,
                                              (short) 36, (short) 33,
                                              "0!82068", "0"));
            content.addElement(new ConvRecord((short) 28, (short) 49,
                                              (short) 33, (short) 86, "1!83110",
                                              "0"));
            content.addElement(new ConvRecord((short) 28, (short) 18,
                                              (short) 33, (short) 47,
                                              "0!79707", "0"));
            content.addElement(new ConvRecord((short) 28, (short) 63,
                                              (short) 33, (short) 113,
                                              "0!009140", "0"));
            content.addElement(new ConvRecord((short) 28, (short) 16,
                                              (short) 36, (short) 47,
                                              "0!65419", "0"));
            content.addElement(new ConvRecord((short) 28, (short) 17,
                                              (short) 86, (short) 47,
                                              "0!43526", "0"));
            content.addElement(new ConvRecord((short) 28, (short) 48,
                                              (short) 36, (short) 86,
                                              "1!50353", "0"));
            content.addElement(new ConvRecord((short) 28, (short) 61,
                                              (short) 36, (short) 113,
                                              "0!007502", "0"));
            content.addElement(new ConvRecord((short) 28, (short) 62,
                                              (short) 86, (short) 113,
                                              "0!004993", "0"));
            break;
        case 8:
            // Area
            content.addElement(new ConvRecord((short) 8, (short) 43,
                                              (short) 96, (short) 93,
                                              "0!092903", "0"));
            content.addElement(new ConvRecord((short) 8, (short) 110,
                                              (short) 96, (short) 98,
                                              "0!8361274", "0"));
            content.addElement(new ConvRecord((short) 8, (short) 74,
                                              (short) 95, (short) 97,
                                              "2!5899881", "0"));
            content.addElement(new ConvRecord((short) 8, (short) 55,
                                              (short) 92, (short) 94,
                                              "6!4516", "0"));
            content.addElement(new ConvRecord((short) 8, (short) 52,
                                              (short) 97, (short) 51,
                                              "0!003861", "0"));
            content.addElement(new ConvRecord((short) 8, (short) 5,
                                              (short) 51, (short) 4,
                                              "0!4046856", "0"));
            content.addElement(new ConvRecord((short) 8, (short) 6,
                                              (short) 95, (short) 4,
                                              "0!0040469", "0"));

            break;
        }
        return content;
    }

}
