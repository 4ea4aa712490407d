/*
 * Serves two kinds of storage from one lazily created shared instance: palette-indexed images read
 * from the bundled /resources.dat, and RMS record stores addressed by a small store number and a
 * key. The constructor first makes sure the record stores exist, then reads the resource header
 * (signature, resource count, a 256-entry palette and one byte offset per resource) that loadGroup
 * and loadImage later use to seek to an image. loadGroup decodes one row of groupIndexes into a
 * cache that getCachedImage searches, and currentGroup records which row that cache holds. Every
 * record method opens its store, does one operation and closes it again in a finally block.
 */
package com.nokia.mid.appl.fit2;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class ResourceStore {
    /**
     * Each row lists the resource numbers that loadGroup(row) decodes together. Every row is in
     * ascending order, which loadGroup's forward-only reading needs: an entry whose offset lies
     * before the bytes already consumed would give a negative skip.
     */
    private static final byte[][] groupIndexes = new byte[][] { {
        8,  9, 10, 11, 15, 16, 17, 30, 55, 57, 58
    }, {
         2, 18, 21, 22, 23, 24, 25, 26, 27, 28, 31, // [0,10]
        32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, // [11,21]
        43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, // [22,32]
        54,                                         // [33,33]
        60, 61, 62, 63, 64 // [34,38]
    }, {
        2, 12, 13, 14, 29, 31, 33, 35, 37, 39, 41,
        43, 45, 47, 49, 51, 53, 62, 64
    }, {
        9, 10, 11, 58
    }, {
        13, 14, 20,
        31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
        41, 42, 43, 44, 45, 46, 47, 48, 49, 50,
        51, 52, 53, 54,
         59
    }
    };
    /**
     * Byte position of each resource counted from the start of /resources.dat, since loadImage
     * skips exactly offsets[id] bytes on a fresh stream.
     */
    private int[] offsets;
    private Image[] images;
    /**
     * 256 ARGB colours; a pixel byte b selects palette[b + 128], so the signed byte -128 picks
     * entry 0 and 127 picks entry 255.
     */
    private int[] palette;
    /**
     * Resource number for each slot of images; a slot whose image had zero pixels keeps the
     * default 0 and a null image.
     */
    private byte[] imageIds;
    /**
     * -1 means no group is cached, so the next loadGroup call for any row reads the file.
     */
    private byte currentGroup = -1;
    static ResourceStore instance;

    public static synchronized ResourceStore getInstance() {
        if(null == instance) {
            instance = new ResourceStore();
        }

        return instance;
    }

    /**
     * Record stores are set up before the image header is read, so a failing read still leaves
     * them in place. If reading fails, only a message is printed, and palette and offsets keep
     * whatever was assigned so far, possibly null.
     */
    private ResourceStore() {
        initStores();

        DataInputStream  dis = null;

        try {
            dis = new DataInputStream(
                getClass().getResourceAsStream("/resources.dat"));
            int signature = dis.readShort();

            // The first short must equal the character code of 'f', 102; any other value ends the
            // header read through the catch below.
            if(signature != 'f') {
                throw new IllegalArgumentException();
            }

            short nrOfResources = dis.readShort();

            palette = readPalette(dis);
            offsets = new int[nrOfResources];

            for(int index = 0; index < offsets.length ; ++index) {
                offsets[index] = dis.readInt();
            }
        } catch(Exception exc) {
            System.err.println(new StringBuffer("Reading of images failed: ").append(exc.getMessage()).toString());
        } finally {
            closeStream(dis);
        }
    }

    public Image getCachedImage(int imageNumber) {
        // A negative number, or an empty cache after loadGroup(-1) or before any load, gives null
        // without searching.
        if(imageNumber < 0 || imageIds == null) {
            return null;
        }

        Image imageToRead = null;

        // Linear search over the cached group only; a number outside that group gives null.
        for(int i=0; i<imageIds.length; i++) {
            if(imageIds[i] == imageNumber) {
                imageToRead = images[i];
                break;
            }
        }

        return imageToRead;
    }

    public synchronized void loadGroup(byte groupNumber) {
        // -1 only clears the cache; images keeps its array, but getCachedImage stops at the null
        // imageIds.
        if(groupNumber == -1) {
            currentGroup = groupNumber;
            imageIds = null;

            return;
        }

        // Reloading the cached row is skipped; a row is read again after any failure, because
        // failures set currentGroup to -1.
        if(groupNumber == currentGroup) {
            return;
        }

        DataInputStream  dis = null;

        try {
            dis = new DataInputStream(
                getClass().getResourceAsStream("/resources.dat"));
            byte[] indexes = groupIndexes[groupNumber];
            int totalPixels = 0;
            int noOfImages = indexes.length;
            // Both arrays are replaced before decoding starts, so a failure midway leaves a partly
            // filled cache while currentGroup is -1.
            imageIds = new byte[noOfImages];
            images = new Image[noOfImages];

            // Reads data for all the images in a group
            int alreadyRead = 0;

            // alreadyRead tracks the absolute stream position so each skip is relative to it.
            // Example: offsets 100 and 250 with a first image of 10 by 5 pixels: skip 100, read 4
            // header bytes and 50 pixel bytes to reach 154, then skip 96.
            for(int index = 0; index<noOfImages ; ++index) {
                int toBeSkipped = offsets[indexes[index]] - alreadyRead;
                // skipBytes may skip fewer bytes than asked, so the remainder is consumed one byte
                // at a time.
                int skipped = dis.skipBytes(toBeSkipped);
                for(; skipped < toBeSkipped; skipped++) {
                    dis.readByte();
                }
                alreadyRead += toBeSkipped;

                short width = dis.readShort();
                short height = dis.readShort();
                alreadyRead += 4;

                int number = width * height;

                // A zero-size entry yields a null slot, and no pixel bytes are consumed for it.
                if(number == 0) {
                    images[index] = null;
                } else {
                    totalPixels += number;

                    int[] rgb = new int[number];

                    for(int i=0; i<number; i++) {
                        int value = dis.readByte() + 128;

                        rgb[i] = palette[value];
                    }

                    alreadyRead += number;
                    imageIds[index] = indexes[index];
                    // processAlpha is true, so the top byte of each palette entry acts as alpha.
                    images[index] = Image.createRGBImage(rgb, width, height, true);
                }
            }

            // Set only after every image is decoded, so a partial load is never reported as
            // cached.
            currentGroup = groupNumber;
        } catch(Exception exc) {
            currentGroup = -1;
            System.err.println(new StringBuffer().append(exc)
                           .append(":")
                           .append(exc.getMessage())
                           .toString());
        } finally {
            closeStream(dis);
        }
    }

    /**
     * Packs the current date as year*10000 + month*100 + day. Calendar.MONTH is zero-based, so the
     * first month contributes 0 and the last 1100.
     */
    public int getTodayKey() {
        Calendar dateValue = Calendar.getInstance();

        return (dateValue.get(Calendar.YEAR)
        * 10000 + dateValue.get(Calendar.MONTH)
        * 100 + dateValue.get(Calendar.DAY_OF_MONTH));
    }

    private int[] readPalette(final DataInputStream dis)
                       throws IOException {
        int[] paletteArray = new int[256];

        for(int index = 0; index<paletteArray.length; ++index) {
            paletteArray[index] = dis.readInt();
        }

        return paletteArray;
    }

    private void closeStream(DataInputStream dis) {
        try {
            if(dis != null) {
                dis.close();
            }
        } catch(IOException exc) {
        }
    }

    /**
     * Decodes one resource straight from the file without touching the group cache. Any failure
     * returns null and also sets currentGroup to -1, so the next loadGroup rereads even the row
     * already cached.
     */
    public Image loadImage(int id) {
        Image image = null;

        DataInputStream dis = null;

        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/resources.dat"));
            int skipped = dis.skipBytes(offsets[id]);
            for(; skipped < offsets[id]; skipped++) {
                dis.readByte();
            }

            short width = dis.readShort();
            short height = dis.readShort();

            int number = width * height;
            int[] rgb = new int[number];

            for(int index = 0; index<number; ++index) {
                int ptr = 128 + dis.readByte();

                rgb[index] = palette[ptr];
            }

            image = Image.createRGBImage(rgb, width, height, true);
        } catch(Exception exc) {
            currentGroup = -1;
            System.err.println(new StringBuffer().append(exc).append(":").append(exc.getMessage()).toString());
        } finally {
            closeStream(dis);
        }

        return image;
    }

    /**
     * Returns null when the store cannot be opened or the record id does not exist; RMS also gives
     * null for a record holding no data, such as one emptied by clearRecord or padded by
     * ensureStore.
     */
    public synchronized byte[] readRecord(int store, int key) {
        byte[] data = null;
        RecordStore rs = null;

        try {
            rs = openStore(store, false);
            data = rs.getRecord(recordIdOf(store, key));
        } catch(Exception rsc) {
            System.out.println(new StringBuffer().append("Could not read from record store: ").append(rsc).toString());
        } finally {
            closeStore(rs);
        }

        return data;
    }

    /**
     * Returns the new RMS record id, or -1 if the store cannot be opened or data is null.
     */
    public synchronized int addRecord(byte[] data, int store) {
        RecordStore rs = null;
        int id = -1;

        try {
            rs = openStore(store, false);
            id = rs.addRecord(data, 0, data.length);
        } catch(Exception exc) {
            exc.printStackTrace();
        } finally {
            closeStore(rs);
        }

        return id;
    }

    public synchronized int writeRecord(byte[] data, int store, int key) {
        RecordStore rs = null;
        // The id is computed before opening, so it is returned even when the write fails.
        int id = recordIdOf(store, key);

        try {
            rs = openStore(store, false);
            rs.setRecord(id, data, 0, data.length);
        } catch(Exception exc) {
            System.out.println(exc);
            exc.printStackTrace();
        } finally {
            closeStore(rs);
        }

        return id;
    }

    public synchronized void clearRecord(int store, int key) {
        RecordStore rs = null;
        int id = recordIdOf(store, key);

        try {
            rs = openStore(store, false);
            // Empties the record but keeps its id, unlike deleteRecord, after which reads of that
            // id fail.
            rs.setRecord(id, null, 0, 0);
        } catch(Exception exc) {
            exc.printStackTrace();
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Opens an existing store, or creates it when opening throws, then pads it with empty records
     * up to nrOfRecords. A new store receives ids 1 to nrOfRecords, so a count of 1 creates the
     * record id 1 that recordIdOf gives stores 0, 1 and 3 for key 0.
     */
    public synchronized void ensureStore(int recordStoreId, int nrOfRecords) {
        try {
            RecordStore rs = null;

            try {
                rs = openStore(recordStoreId, false);
            } catch(Exception exc) {
                rs = openStore(recordStoreId, true);
            }

            // Appends empty records until the store holds nrOfRecords, whether it was opened or
            // created.
            try {
                // A store that already holds nrOfRecords or more records is left unchanged.
                for(int i=rs.getNumRecords(); i<nrOfRecords; i++) {
                    rs.addRecord(null, 0, 0);
                }
            } finally {
                closeStore(rs);
            }
        } catch(Exception exc) {
            System.out.println(exc);
        }
    }

    public void deleteRecord(int store, int key) {
        removeRecordAt(store, recordIdOf(store, key));
    }

    public void removeRecordAt(int store, int id) {
        RecordStore rs = null;

        try {
            rs = openStore(store, false);
            rs.deleteRecord(id);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Returns 0 on failure, a value RMS never uses as a record id since ids start at 1.
     */
    public synchronized int nextRecordId(int store) {
        RecordStore rs = null;
        int id = 0;

        try {
            rs = openStore(store, false);
            id = rs.getNextRecordID();
        } catch(Exception exc) {
            exc.printStackTrace();
        } finally {
            closeStore(rs);
        }

        return id;
    }

    /**
     * Deletes the whole named store and recreates it padded; if deletion throws, for instance
     * because no store of that name exists, ensureStore is not reached.
     */
    public void recycleStore(int recordStoreId, int nrOfRecords) {
        try {
            String storeName = storeName(recordStoreId);
            RecordStore.deleteRecordStore(storeName);
            ensureStore(recordStoreId, nrOfRecords);
        } catch(Exception rsc) {
            System.out.println(new StringBuffer().append("Could not recycle record store: ").append(rsc).toString());
        }
    }

    /**
     * Stores 2 and 4 are absent because they share names with 1 and 3, so recycling those names
     * resets them too.
     */
    public synchronized void resetStores() {
        recycleStore(0, 1);
        recycleStore(1, 1);
        recycleStore(3, 1);
        recycleStore(5, 0);
    }

    synchronized void initStores() {
        ensureStore(0, 1);
        ensureStore(1, 1);
        ensureStore(3, 1);
        ensureStore(5, 0);
    }

    /**
     * Maps a logical store and key to an RMS record id inside its named store. Stores sharing a
     * name use different bases, so in "plan" store 1 key 3 gives id 4 while store 2 key 3 gives id
     * 5; unknown store numbers use base 0.
     */
    static synchronized int recordIdOf(int store,int key) {
        int baseId = 0;

        switch(store) {
            case 0:
                baseId = 1;
                break;
            case 1:
                baseId = 1;
                break;
            case 2:
                baseId = 2;
                break;
            case 3:
                baseId = 1;
                break;
            case 4:
                baseId = 0;
                break;
            case 5:
                baseId = 0;
                break;
            default:
                break;
        }

        return baseId + key;
    }

    void closeStore(RecordStore recStore) {
        try {
            if(recStore != null) {
                recStore.closeRecordStore();
            }
        } catch(RecordStoreNotOpenException rse) {
            rse.printStackTrace();
        } catch(RecordStoreException rsc) {
            rsc.printStackTrace();
        }
    }

    private RecordStore openStore(int recordStoreId, boolean create)
                        throws Exception {
        return RecordStore.openRecordStore(storeName(recordStoreId), create, RecordStore.AUTHMODE_ANY, true);
    }

    /**
     * Store numbers 1 and 2 map to one RMS store, as do 3 and 4; unknown numbers fall back to
     * "setting".
     */
    private String storeName(int recordStoreId) {
        String storeName = "setting";

        switch(recordStoreId) {
            case 0:
                storeName = "setting";
                break;
            case 1:
            case 2:
                storeName = "plan";
                break;
            case 3:
            case 4:
                storeName = "diary";
                break;
            case 5:
                storeName = "monitor";
                break;
            default:
                break;
        }

        return storeName;
    }
}
