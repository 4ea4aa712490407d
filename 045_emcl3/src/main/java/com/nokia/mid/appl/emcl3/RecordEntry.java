package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * An item saved in the record stores, together with the slot maps that index those items.
 */
public class RecordEntry {

    /**
     * Slot values pack store and item as (store - 1) * recordsPerStore + index; item 7 in store 3
     * gives 2007. They are kept as shorts, so they must stay below 32768.
     */
    public static int recordsPerStore = 1000; // offset between stores in the slot index values
    private static RecordStore store; // the open record store
    private static String openName; // the name of the open store
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream(); // buffer for creating a record
    private static DataOutputStream bufferOut = new DataOutputStream(buffer); // stream for writing a record
    public int index; // the record index of this entry
    public long position; // where this item ranks by position
    public long lastUsed = -1;
    public String name = ""; // name stored with entry
    public String url = ""; // url for a linked entry
    public byte kind = 1; // entry type
    public String label = ""; // entry label
    public byte[] key; // key bytes saved with this entry
    public int flags; // entry status flags
    /**
     * Indexed by item index; -1 marks an item number that freeIndex may hand out.
     */
    public static byte[] slotOwner; // store number of the slot owner, -1 means empty
    public static short[] slotIndex; // index numbers for items
    public static long[] slotUnused; // not used in this class
    /**
     * Each store's slot values lie back to back in slotIndex. Store n's slotCounts[n-1] values
     * begin at slotStart(n).
     */
    public static long[] slotCounts; // number of written items in slot...
    public static long[] slotTimes; // position per item
    public static boolean[] slotLoaded; // true once a store's slot was sorted
    public static long sequence;

    /**
     * Create entry inside recent items list.
     */
    public RecordEntry() {
        // An index of -1 marks an entry that is not saved yet; save gives it one.
        index = -1;
        position = -1;
        // Twelve bytes is the key length that write stores and load reads back.
        key = new byte[12]; // zero filled...
        // 4224 is 4096, normal priority, plus bit 128.
        setFlag(this, 4224);
    }

    /**
     * Copy a new entry out of an existing one.
     * @param other the entry to copy
     * @param keepIndex true copies its index too
     * @param keepLastUsed true copies its time too
     */
    public RecordEntry(RecordEntry other, boolean keepIndex, boolean keepLastUsed) {
        if (keepIndex) {
            index = other.index;
        } else {
            index = -1;
        }
        if (keepLastUsed) {
            lastUsed = other.lastUsed;
        } else {
            lastUsed = -1;
        }
        name = other.name;
        url = other.url;
        kind = other.kind;
        label = other.label;
        position = other.position;
        key = new byte[12]; // zero filled...
        // other.key must hold at least 12 bytes.
        System.arraycopy(other.key, 0, key, 0, key.length); // copy key because it is saved
        flags = other.flags;
    }

    /**
     * Add a flag status to this entry.
     * @param value one or more flag bits
     */
    public void addFlag(int value) {
        setFlag(this, value);
    }

    /**
     * Static version of add flag
     * @param entry the entry to set
     * @param value sum of flags
     */
    public static void setFlag(RecordEntry entry, int value) {
        entry.flags |= value;
    }

    /**
     * Remove one or more flag values.
     * @param value one or more flag bits
     */
    public void removeFlag(int value) {
        clearFlag(this, value);
    }

    /**
     * Static version of remove flag
     * @param entry the entry to change
     * @param value sum of flags
     */
    public static void clearFlag(RecordEntry entry, int value) {
        entry.flags &= ~value;
    }

    /**
     * Test if another object equals this record.
     * @param otherObject
     * @return true when other is same type and has same index
     */
    public boolean equals(Object otherObject) {
        boolean result = false;
        if (otherObject instanceof RecordEntry) {
            RecordEntry other = (RecordEntry) otherObject;
            // Only the index is compared, so two unsaved entries (both -1) are equal.
            result = other.index == index;
        }
        return result;
    }

    /**
     * Is a flag value set for this entry?
     * @param value one or more flag bits
     * @return true when set
     */
    public boolean hasFlag(int value) {
        return testFlag(this, value);
    }

    /**
     * Static version of hasFlag
     * @param entry entry to test
     * @param value sum of flags
     * @return true when this entry described by sum of flags
     */
    public static boolean testFlag(RecordEntry entry, int value) {
        // Every bit of value must be set; a value of 0 is always true.
        return (entry.flags & value) == value;
    }

    /**
     * Set flag values from another entry.
     * @param other
     */
    public void copyFlags(RecordEntry other) {
        // The whole flag word is copied, then exactly one priority bit is kept. High wins over low
        // when both are set.
        flags = other.flags;
        // priority bits: 8192 high, 2048 low, 4096 normal
        clearFlag(this, 8192);
        clearFlag(this, 2048);
        clearFlag(this, 4096);
        if (other.hasFlag(8192)) {
            addFlag(8192);
        } else if (other.hasFlag(2048)) {
            addFlag(2048);
        } else {
            addFlag(4096);
        }
    }

    /**
     * Set the priority flag from the message page record.
     * @param page the temp message record
     */
    public void applyPreference(PageRecord page) {
        // extra is checked first: "1" or "High" gives high, otherwise "5" or "Low" gives low.
        // notes is used only when extra decided nothing.
        int newFlag = 4096;
        if (page.extra != null) {
            if (page.extra.indexOf("1") != -1 || page.extra.indexOf("High") != -1) {
                newFlag = 8192;
            }
            if (newFlag == 4096 && (page.extra.indexOf("5") != -1 || page.extra.indexOf("Low") != -1)) {
                newFlag = 2048;
            }
        }
        if (page.notes != null && newFlag == 4096) {
            if (page.notes.indexOf("High") != -1) {
                newFlag = 8192;
            }
            if (page.notes.indexOf("Low") != -1 && newFlag == 4096) {
                newFlag = 2048;
            }
        }
        // When the result is normal, the priority bits already set are left unchanged.
        if (newFlag != 4096) {
            clearFlag(this, 8192);
            clearFlag(this, 2048);
            clearFlag(this, 4096);
            setFlag(this, newFlag);
        }
    }

    /**
     * Get the index of this item inside of a vector, or -1.
     * @param where the vector
     * @return the index in the vector of a copy of this item
     */
    public int indexIn(Vector where) {
        int result = -1;
        if (where == null) {
            return result;
        }
        int count = where.size();
        for (int i = 0; i < count && result == -1; i++) {
            if (equals(where.elementAt(i))) {
                result = i;
            }
        }
        return result;
    }

    public static void openStore(int value) throws RecordStoreException, AlertException {
        try {
            // The store name is "i" plus the one-based store number; index 450 opens "i3".
            String where = "i" + storeNumber(value);
            // A store is opened when none is open. An open store is reopened only when its name
            // differs from where; otherwise it is reused.
            if (store == null && openName == null){
            	store = RecordStore.openRecordStore(where, true, RecordStore.AUTHMODE_PRIVATE, false);
            } else if (store != null && openName != null && !openName.equals(where)){
                closeStore();
                Thread.yield();
                store = RecordStore.openRecordStore(where, true, RecordStore.AUTHMODE_PRIVATE, false);
            }
            openName = where;
        } catch (RecordStoreFullException rms) {
            throw new AlertException(Strings.get(135)); // Report store full...
        }
    }
    
    public static void closeStore() {
        try {
            if (store != null){
            	store.closeRecordStore();
            }
        } catch (Exception rms) {
            // ignore close failures
        } finally {
        	// Both fields are cleared even when closing throws, so the next openStore opens
        	// afresh.
        	store = null;
        	openName = null;
        }
    }

    /**
     * Get how many records are in a store.
     * @param value the store number
     * @return the number of item records written there
     */
    public static int slotCount(int value) {
        return (int) slotCounts[value-1];
    }

    /**
     * Load a record entry at index.
     * @param index the index to load from
     * @return the item record at this index
     * @throws a store full exception or a record store exception
     */
    public static RecordEntry load(int index) throws RecordStoreFullException, RecordStoreException, AlertException {
        RecordEntry result = new RecordEntry();
        try {
        	openStore(index);
            int where = recordNumber(index);
            store.getRecord(where, MailUtils.recordBuffer, 0);
            // Fields are read in the order write puts them: flags, lastUsed, label, name, url,
            // kind, position, then the 12 key bytes.
            MailUtils.dataIn.reset();
            result.flags = MailUtils.dataIn.readInt();
            result.lastUsed = MailUtils.dataIn.readLong();
            result.label = MailUtils.dataIn.readUTF();
            result.name = MailUtils.dataIn.readUTF();
            result.url = MailUtils.dataIn.readUTF();
            result.kind = MailUtils.dataIn.readByte();
            result.position = MailUtils.dataIn.readLong();
            MailUtils.dataIn.read(result.key);
            result.index = index;
        } catch (Exception rms) {
            if (rms instanceof RecordStoreFullException) {
                throw (RecordStoreFullException) rms;
            } else if (rms instanceof RecordStoreException) {
                throw (RecordStoreException) rms;
            } else {
                throw new AlertException(rms.getMessage());
            }
        }
        return result;
    }

    /**
     * Write an entry, giving it a free index and a slot place when it has none yet.
     * @param entry the entry to save
     * @param where the store number for a new entry
     * @throws a store full exception or a record store exception
     */
    public static void save(RecordEntry entry, int where) throws AlertException, RecordStoreException, RecordStoreFullException, IOException {
        // The index is given before writing because write takes the store and record id from it.
        // Only new entries get a slot value.
        boolean insert = entry.index == -1; // new entry when -1
        if (insert) {
            entry.index = freeIndex();
            if (entry.index == -1) {
                throw new AlertException(Strings.get(135)); // Report store full...
            }
        }
        write(entry);
        if (insert) {
            appendSlot(entry, where);
        }
    }

    public static void loadAll(int where, Vector addAllTo) throws RecordStoreException, AlertException {
        readEntries(where, 0, -1, addAllTo);
    }

    public static void moveEntry(int toNewStore, int fromOldStore, RecordEntry entry, boolean saveDummy) throws IOException, RecordStoreException, AlertException {
        // alter map for this entry
        RecordEntry.insertSlot(entry, toNewStore, fromOldStore, 0); // slot map of index is changed...
        // modify fill counters for both stores
        long oldSize = PageRecord.sizeOfRecord(entry.lastUsed);
        EMCL3.addTime(toNewStore, -oldSize);
        EMCL3.addTime(fromOldStore, oldSize);
        if (saveDummy) {
            EMCL3.saveState(false, true, false);
        }
    }

    /**
     * Write this record entry at its index.
     * @param entry the entry to write
     * @throws java.io.IOException
     * @throws javax.microedition.rms.RecordStoreException
     */
    public static void write(RecordEntry entry) throws IOException, RecordStoreException, AlertException {
        openStore(entry.index);
        int where = slotOf(entry);
        boolean parsed = false;
        // RMS hands out record ids in sequence, so setRecord on id where needs ids 1 to where to
        // exist already; filler records are added until the store holds that many.
        while (store.getNumRecords() < where) { // add empty records as needed to get start position
            // The filler record is built once and reused. It has flags 0, lastUsed -1, empty label
            // and name, kind -1 and position -1, but no url or key bytes.
            if (!parsed) {
                buffer.reset();
                bufferOut.writeInt(0);
                bufferOut.writeLong(-1);
                bufferOut.writeUTF("");
                bufferOut.writeUTF("");
                bufferOut.writeByte((byte) -1);
                bufferOut.writeLong((long)-1);
                parsed = true;
            }
            // Space is checked before each add, so a nearly full store gives the string 135 alert
            // rather than an RMS exception.
            if (store.getSizeAvailable() <= buffer.size()) {
                throw new AlertException(Strings.get(135)); // Report store full...
            }
            store.addRecord(buffer.toByteArray(), 0, buffer.size());
            Thread.yield();
        }
        // write the entry record
        buffer.reset();
        bufferOut.writeInt(entry.flags);
        bufferOut.writeLong(entry.lastUsed);
        // A null label and an empty label are both written as "".
        bufferOut.writeUTF((entry.label != null && entry.label.length() > 0) 
            ? entry.label : "");
        bufferOut.writeUTF(entry.name == null ? "" : entry.name);
        bufferOut.writeUTF(entry.url == null ? "" : entry.url);
        bufferOut.writeByte(entry.kind);
        bufferOut.writeLong(entry.position);
        bufferOut.write(entry.key);
        if (store.getSizeAvailable() <= buffer.size()) {
            throw new AlertException(Strings.get(135)); // Report store full...
        }
        store.setRecord(where, buffer.toByteArray(), 0, buffer.size());
        // Each write closes the store, so the next access reopens it.
        closeStore();
    }

    /**
     * Remove one entry.
     * @param entry the entry to remove
     * @param where the store number to remove it from
     * @param removeSize its estimated record size
     * @throws com.nokia.mid.appl.emcl3.AlertException
     */
    public static void removeEntry(RecordEntry entry, int where, long removeSize, boolean saveDummy) throws RecordStoreException, AlertException {
        try {
            removeSlot(entry, where);
            EMCL3.addTime(where, -removeSize);
            if (saveDummy) {
                EMCL3.saveState(false, true, false);
            }
        } catch (Exception ex) {
            throw new AlertException(ex.getMessage());
        }
    }

    /**
     * Get this records position.
     * @param entry the record to find
     * @return the record store position of this item
     */
    public static int slotOf(RecordEntry entry) {
        return recordNumber(entry.index);
    }

    /**
     * Get the index inside a record store.
     * @param index item index
     * @return store record number
     */
    public static int recordNumber(int index) {
        // Record ids start at 1; index 450 gives 450 % 200 + 1 = 51.
        return index % 200 + 1; // record ids start at 1
    }

    /**
     * Get the store number for a global index.
     * @param index the absolute
     * @return one-based store number
     */
    public static int storeNumber(int index) {
        // Index 450 gives store 450 / 200 + 1 = 3.
        return index / 200 + 1;
    }

    // Maps
    /**
     * Move an item inside the items slot map.
     * @param entry the (existing) item that moved
     * @param where the store it is found in
     * @param destination the new store
     * @param pos its offset inside the destination slot
     */
    public static void insertSlot(RecordEntry entry, int where, int destination, int pos) {
        // Values between the old and new position shift by one, then the entry is placed;
        // slotCounts is not changed here.
        int sourcePosition = findSlot(entry, where);
        int targetPosition = slotStart(destination) + pos;
        // shift old position 
        if (sourcePosition < targetPosition) {
            for (int i = sourcePosition; i < targetPosition - 1; i++) {
                slotIndex[i] = slotIndex[i + 1];
                slotTimes[i] = slotTimes[i + 1];
            }
        } else {
            for (int i = sourcePosition; i > targetPosition; i--) {
                slotIndex[i] = slotIndex[i - 1];
                slotTimes[i] = slotTimes[i - 1];
            }
        }
        slotIndex[sourcePosition < targetPosition ? targetPosition - 1 : targetPosition] = (short) ((destination - 1) * recordsPerStore + entry.index);
        slotTimes[sourcePosition < targetPosition ? targetPosition - 1 : targetPosition] = entry.position;
        slotOwner[entry.index] = (byte) destination;
        // The destination range is no longer in order, so sortSlot has to run again.
        markSlotUnloaded(destination);
    }

    /**
     * Remove one item from its slot.
     * @param entry the item to remove
     * @param where its store
     */
    public static void removeSlot(RecordEntry entry, int where) {
        int sourcePosition = findSlot(entry, where);
        // Later values move down by one and the last array element keeps its old value.
        for (int i = sourcePosition; i < slotIndex.length - 1; i++) {
            slotIndex[i] = slotIndex[i + 1];
            slotTimes[i] = slotTimes[i + 1];
        }
        slotOwner[entry.index] = -1;
    }

    /**
     * Ensure the items in a stores slot are at their desired positions.
     * @param where
     */
    public static void sortSlot(int where) {
        long[] times = slotTimes;
        int start = slotStart(where);
        // end is inclusive: the last value of the store's range.
        int end = start + (int) slotCounts[where-1] - 1;
        MailUtils.sortRange(slotIndex, times, start, end);
        slotLoaded[where-1] = true;
    }

    public static boolean isSlotLoaded(int slot){
        return slotLoaded[slot-1];
    }

    public static void markSlotUnloaded(int slot){
        slotLoaded[slot-1] = false;
    }

    /**
     * Add a newly stored item to its slot.
     * @param entry the new item
     * @param where its store number
     */
    public static void appendSlot(RecordEntry entry, int where) {
        short store = (short) ((where - 1) * recordsPerStore + entry.index);
        // The new value goes just past the end of its store's range, and all later stores shift up
        // by one. The last array element is dropped and slotCounts is not changed here.
        int start = slotStart(where) + (int) slotCounts[where-1];
        for (int i = slotIndex.length - 1; i > start; i--) {
            slotIndex[i] = slotIndex[i - 1];
            slotTimes[i] = slotTimes[i - 1];
        }
        slotIndex[start] = store;
        slotTimes[start] = entry.position;
        slotOwner[entry.index] = (byte) where;
    }

    public static void readEntries(int where, int firstPos, int amount, Vector appendTo)
            throws RecordStoreFullException, RecordStoreException, AlertException {
        int start = slotStart(where);
        int finish = start + (int) slotCounts[where-1];
        start += firstPos;
        // An amount of -1 reads the whole store; reading also stops at the end of the store's
        // range.
        int remaining = amount != -1 ? amount : slotCount(where);
        int filePos = (where - 1) * recordsPerStore;
        for (int i = start, count = 0; count < remaining && i < finish; i++, count++) {
            // Subtracting the store base from the slot value gives the item index that load
            // expects.
            appendTo.addElement(load(slotIndex[i] - filePos));
        }
        // The store is closed once after the batch, since load leaves it open.
        closeStore();
    }

    public static int findSlot(RecordEntry entry, int where) {
        int position = entry.index + (where - 1) * recordsPerStore;
        int result = -1;
        // The search starts at the store's range but goes on to the end of the array, not just to
        // the end of the store's range.
        for (int i = slotStart(where); i < slotIndex.length && result == -1; i++) {
            if (slotIndex[i] == position) {
                result = i;
            }
        }
        return result;
    }

    public static int slotStart(int where) {
        int start = 0;
        // The start is the sum of the counts of earlier stores; store 3 starts at slotCounts[0] +
        // slotCounts[1].
        for (int i = 0; i < where - 1; i++) {
            start += slotCounts[i];
        }
        return start;
    }

    public static int freeIndex() { // get first free item spot in any store
        int freePosition = -1;
        // This returns the lowest free item number, or -1 when every one is taken.
        for (int i = 0; i < slotOwner.length && freePosition == -1; i++) {
            if (slotOwner[i] == -1) {
                freePosition = i;
            }
        }
        return freePosition;
    }

    public static int clampOffset(int where, int offset) {
        int befores = offset;
        // An offset at or past the store's count moves back by 50, but not below 0; with count
        // 120, offset 130 becomes 80.
        if (befores >= slotCount(where)) {
            offset = Math.max(0, offset - 50);
        }
        return offset;
    }
}
