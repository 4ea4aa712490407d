package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Represents a single RMS record together with its structural information inside
 * the slot-based storage layout.
 */
public class StoredRecord {
  // -------------------------------------------------------------------------
  // Record Anatomy
  // -------------------------------------------------------------------------
    public String title;
    public String label = null;
    public String description = null;
    public int index;
    public long weight;
    public byte[] data;
    public int flags;
    public long position;
    public byte level;

  // -------------------------------------------------------------------------
  // Runtime session state and shared buffers
  // -------------------------------------------------------------------------
    private static RecordStore store;
    private static String currentStoreName;
    /**
     * This buffer is shared by every writeRecord call and reset before each record is built.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static DataOutputStream output = new DataOutputStream(buffer);

  // -------------------------------------------------------------------------
  // Shared slot tables
  // -------------------------------------------------------------------------
    public static int slotsPerBlock = 1000;
    /**
     * groupLoaded[g - 1] is true once sortGroup has ordered group g.
     */
    public static boolean[] groupLoaded;
    public static long lastCheck;
    /**
     * Indexed by global index: the owning group id, or -1 when the index is free.
     */
    public static byte[] slotOwners;
    public static short[] slotKeys;
    public static long[] groupCapacities;
    public static long[] groupCounts;
    public static long[] slotOffsets;
    public static long[] slotPriorities;

  // -------------------------------------------------------------------------
  // Constructors
  // -------------------------------------------------------------------------

    public StoredRecord(final StoredRecord other, final boolean keepIndex, final boolean keepWeight) {
        if (keepIndex) {
            this.index = other.index;
        } else {
            // An index of -1 makes saveNew treat the copy as new and give it its own index and
            // slot.
            this.index = -1;
        }
        if (keepWeight) {
            this.weight = other.weight;
        } else {
            this.weight = -1;
        }

        this.label = other.label;
        this.description = other.description;
        this.level = other.level;
        this.title = other.title;
        this.position = other.position;

        // Exactly 12 bytes are copied, so other.data must hold at least that many.
        this.data = new byte[12];
        System.arraycopy(other.data, 0, this.data, 0, this.data.length);

        this.flags = other.flags;
    }
    /**
     * Creates a new StoredRecord instance.
     */
    public StoredRecord() {
        this.index = -1;
        this.weight = -1;
        this.label = "";
        this.description = "";
        this.level = 1;
        this.title = "";
        this.position = -1;
        this.data = new byte[12];
        // 4224 includes the 4096 bit, so a new record starts in the middle sort class (2).
        setFlagOf(this, 4224);
    }

  // -------------------------------------------------------------------------
  // Flags and Identity
  // -------------------------------------------------------------------------

    /**
     * Adds a flag bit to the record.
     */
    public void addFlag(final int flag) {
        setFlagOf(this, flag);
    }

    /**
     * Sets a flag bit on the given record.
     */
    public static void setFlagOf(final StoredRecord record, final int flag) {
        final StoredRecord storedRecord = record;
        storedRecord.flags |= flag;
    }

    /**
     * Clears a flag bit from the record.
     */
    public void clearFlag(final int flag) {
        clearFlagOf(this, flag);
    }

    /**
     * Clears a flag bit on the given record.
     */
    public static void clearFlagOf(final StoredRecord record, final int flag) {
        final StoredRecord storedRecord = record;
        storedRecord.flags &= ~flag;
    }

    /**
     * Compares records by their stored index.
     */
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof StoredRecord) {
            // Only the index is compared, so all unsaved records (index -1) are equal to each
            // other.
            result = (((StoredRecord)o).index == this.index);
        }
        return result;
    }

  // -------------------------------------------------------------------------
  // Flag Queries
  // -------------------------------------------------------------------------

    /**
     * Checks whether the record has a given flag.
     */
    public boolean hasFlag(final int flag) {
        return hasFlagOf(this, flag);
    }

    /**
     * Checks whether the given record has a given flag.
     */
    public static boolean hasFlagOf(final StoredRecord record, final int flag) {
        // With a multi-bit mask, every bit must be set for a match.
        return (record.flags & flag) == flag;
    }

  // -------------------------------------------------------------------------
  // Priority Flag Selectors
  // -------------------------------------------------------------------------

    /**
     * Copies the flags of another record, keeping exactly one of its priority flags.
     */
    public void setPriority(StoredRecord source) {
        // All flags are copied, then the three priority bits are reset so exactly one remains.
        // 8192 wins over 2048, and neither gives 4096.
        flags = source.flags;
        clearFlagOf(this, 8192);
        clearFlagOf(this, 2048);
        clearFlagOf(this, 4096);
        if (source.hasFlag(8192)) {
            addFlag(8192);
        } else if (source.hasFlag(2048)) {
            addFlag(2048);
        } else {
            addFlag(4096);
        }
    }

    /**
     * Derives a priority flag from page keywords and comment.
     */
    public void applyPriority(StoredPage page) {
        int priorityFlag = 4096;
        // Keywords containing "1" or "High" give 8192, and "5" or "Low" give 2048. High wins when
        // both appear.
        if (page.keywords != null) {
            if (page.keywords.indexOf("1") != -1
                    || page.keywords.indexOf("High") != -1) {
                priorityFlag = 8192;
            }
            if (priorityFlag == 4096
                    && (page.keywords.indexOf("5") != -1
                    || page.keywords.indexOf("Low") != -1)) {
                priorityFlag = 2048;
            }
        }
        // The comment is consulted only when the keywords yielded no priority.
        if (page.comment != null && priorityFlag == 4096) {
            if (page.comment.indexOf("High") != -1) {
                priorityFlag = 8192;
            }
            if (priorityFlag == 4096 && page.comment.indexOf("Low") != -1) {
                priorityFlag = 2048;
            }
        }
        // When nothing is found, the record's existing priority bits are left as they are.
        if (priorityFlag != 4096) {
            clearFlagOf(this, 8192);
            clearFlagOf(this, 2048);
            clearFlagOf(this, 4096);
            setFlagOf(this, priorityFlag);
        }
    }

  // -------------------------------------------------------------------------
  // Identity Selectors Based on Collections
  // -------------------------------------------------------------------------

    /**
     * Finds the current index of this record inside a vector.
     */
    public int indexIn(Vector records) {
        int idx = -1;
        if (records != null) {
            final int n = records.size();
            for (int i = 0; i < n && idx == -1; ++i) {
                // Matching goes through equals, so it is by index. The first match wins, and -1 is
                // returned for a null vector or no match.
                if (this.equals(records.elementAt(i))) {
                    idx = i;
                }
            }
        }
        return idx;
    }

  // -------------------------------------------------------------------------
  // Store Session Management: Opening Storage Files
  // -------------------------------------------------------------------------

    /**
     * Opens the RMS store that contains the requested global index.
     */
    public static void openStore(final int index) throws RecordStoreException, LimitException {
        try {
            final String name = "i" + storeNumberOf(index);
            // A store is opened only when none is open, or when the open store's name differs
            // from the requested name. Otherwise the open handle is reused.
            if (store == null && currentStoreName == null) {
                store = RecordStore.openRecordStore(name, true, 0, false);
            } else if (store != null && currentStoreName != null && !currentStoreName.equals(name)) {
                closeStore();
                Thread.yield();
                store = RecordStore.openRecordStore(name, true, 0, false);
            }
            currentStoreName = name;
        } catch (RecordStoreFullException ex) {
            // A full store surfaces as a LimitException carrying a localized message.
            throw new LimitException(Strings.get(141));
        }
    }

  // -------------------------------------------------------------------------
  // Store Session Management: Closing Storage Files
  // -------------------------------------------------------------------------

    /**
     * Closes the currently open RMS store.
     */
    public static void closeStore() {
        try {
        if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        } finally {
            // Both fields are reset even when closing throws, so the next openStore opens afresh.
            store = null;
            currentStoreName = null;
        }
    }

  // -------------------------------------------------------------------------
  // Store Session Management: Basic Information
  // -------------------------------------------------------------------------

    /**
     * Returns the number of records currently owned by a group.
     */
    public static int groupSize(final int groupId) {
        // Group ids are 1-based.
        return (int) groupCounts[groupId - 1];
    }

  // -------------------------------------------------------------------------
  // Record Input and Output
  // -------------------------------------------------------------------------

    /**
     * Reads one logical record from RMS and wraps it in a StoredRecord instance.
     */
    public static StoredRecord readRecord(final int index) throws RecordStoreFullException, RecordStoreException, LimitException {
        final StoredRecord item = new StoredRecord();
        try {
            // The store is left open so that consecutive reads from one store reuse it.
            // collectEntries closes it after its batch.
            openStore(index);
            final int recordNumber = recordIndexOf(index);
            store.getRecord(recordNumber, MimeUtil.buffer, 0);
            MimeUtil.dataInput.reset();
            // Fields are read in the order writeRecord writes them. The data array takes the
            // trailing 12 bytes.
            item.flags = MimeUtil.dataInput.readInt();
            item.weight = MimeUtil.dataInput.readLong();
            item.title = MimeUtil.dataInput.readUTF();
            item.label = MimeUtil.dataInput.readUTF();
            item.description = MimeUtil.dataInput.readUTF();
            item.level = MimeUtil.dataInput.readByte();
            item.position = MimeUtil.dataInput.readLong();
            MimeUtil.dataInput.read(item.data);
            item.index = index;
        } catch (Exception ex) {
            // RMS exceptions pass through unchanged. Any other failure while reading is rethrown
            // as a LimitException.
            if (ex instanceof RecordStoreFullException) {
                throw (RecordStoreFullException)ex;
            }
            if (ex instanceof RecordStoreException) {
                throw (RecordStoreException)ex;
            }
            throw new LimitException(ex.getMessage());
        }
        return item;
    }

  // -------------------------------------------------------------------------
  // Structural Helpers for Adding or Moving Slots
  // -------------------------------------------------------------------------

    /**
     * Saves a record; a new record gets a free index and a slot at the end of its group.
     */
    public static void saveNew(final StoredRecord item, final int groupId) throws LimitException, RecordStoreException, RecordStoreFullException, IOException {
        final boolean isNew = item.index == -1;
        // The index must be assigned before writing, because the store and record number are
        // derived from it.
        if (isNew) {
            item.index = findFreeIndex();
        }
        writeRecord(item);
        // The slot is appended only after the write succeeds, so a failed write adds no slot.
        if (isNew) {
            appendSlot(item, groupId);
        }
    }

    /**
     * Loads a whole group into a vector.
     */
    public static void loadGroup(final int groupId, final Vector result) throws RecordStoreException, LimitException {
        collectEntries(groupId, 0, -1, result);
    }

    /**
     * Moves one record from one group to another.
     */
    public static void moveEntry(final int fromGroup, final int toGroup, final StoredRecord rec, final boolean saveState) throws IOException, RecordStoreException, LimitException {
        // Offset 0 puts the moved record at the front of the target group. The record's size then
        // moves from one group's statistic to the other's.
        insertSlot(rec, fromGroup, toGroup, 0);
        final long size = StoredPage.getRecordSize(rec.weight);
        EMCL3.addStatistic(fromGroup, -size);
        EMCL3.addStatistic(toGroup, size);
        if (saveState) {
            EMCL3.saveState(false, true, false);
        }
    }

  // -------------------------------------------------------------------------
  // Record Input and Output
  // -------------------------------------------------------------------------

    /**
     * Writes the current record anatomy into the corresponding RMS slot.
     */
    public static void writeRecord(final StoredRecord rec) throws IOException, RecordStoreException, LimitException {
        openStore(rec.index);
        final int targetRecord = recordNumber(rec);
        int counter = 0;
        // Pad the store with placeholder records until the target record exists
        while (store.getNumRecords() < targetRecord) {
            // The placeholder bytes are built once and reused for every record added in this loop.
            if (counter == 0) {
                buffer.reset();
                output.writeInt(0);
                output.writeLong(-1L);
                output.writeUTF("");
                output.writeUTF("");
                output.writeByte(-1);
                output.writeLong(-1L);
                counter = 1;
            }
            // Checking free space first reports a full store as a LimitException rather than a
            // failed add.
            if (store.getSizeAvailable() <= buffer.size()) {
                throw new LimitException(Strings.get(141));
            }
            store.addRecord(buffer.toByteArray(), 0, buffer.size());
            Thread.yield();
        }
        buffer.reset();
        // The field order here must match the read order in readRecord.
        output.writeInt(rec.flags);
        output.writeLong(rec.weight);
        // writeUTF cannot take null, so null strings are stored as empty ones.
        final String titleToStore = ((rec.title == null || rec.title.length() <= 0) ? "" : rec.title);
        output.writeUTF(titleToStore);
        final String labelToStore = ((rec.label == null) ? "" : rec.label);
        output.writeUTF(labelToStore);
        final String descriptionToStore = ((rec.description == null) ? "" : rec.description);
        output.writeUTF(descriptionToStore);
        output.writeByte(rec.level);
        output.writeLong(rec.position);
        output.write(rec.data);
        if (store.getSizeAvailable() <= buffer.size()) {
            throw new LimitException(Strings.get(141));
        }
        store.setRecord(targetRecord, buffer.toByteArray(), 0, buffer.size());
        // The store is closed after every write, so the next openStore reopens it.
        closeStore();
    }

  // -------------------------------------------------------------------------
  // Record Removal
  // -------------------------------------------------------------------------

    /**
     * Removes a record from its slot in a group.
     */
    public static void removeEntry(final StoredRecord rec, final int groupId, final long size, final boolean saveState) throws RecordStoreException, LimitException {
        try {
            removeSlot(rec, groupId);
            EMCL3.addStatistic(groupId, -size);
            if (saveState) {
                EMCL3.saveState(false, true, false);
            }
        } catch (Exception ex) {
            throw new LimitException(ex.getMessage());
        }
    }

  // -------------------------------------------------------------------------
  // Utility Services: Pure Computations
  // -------------------------------------------------------------------------

    /**
     * Maps a record's global index to its record number inside its store.
     */
    public static int recordNumber(final StoredRecord rec) {
        return recordIndexOf(rec.index);
    }

    /**
     * Maps a global record index to a record number inside the current store.
     */
    public static int recordIndexOf(final int index) {
        // Each store holds 200 indexes and RMS record ids start at 1, so index 437 is record 38 of
        // store "i3".
        return index % 200 + 1;
    }

    /**
     * Returns the RMS file number that contains a given global index.
     */
    public static int storeNumberOf(final int index) {
        return index / 200 + 1;
    }

  // -------------------------------------------------------------------------
  // Structural Helpers for Adding or Moving Slots
  // -------------------------------------------------------------------------

    /**
     * Moves a slot from one group to another at a defined local offset.
     */
    public static void insertSlot(final StoredRecord rec, final int fromGroup, final int toGroup, final int localOffset) {
        final int source = findSlot(rec, fromGroup);
        final int target = groupStart(toGroup) + localOffset;
        // When moving forward, removing the source slot pulls the slots after it down by one, so
        // the record lands at target - 1. When moving backward, the slots in between shift up and
        // target is used as is.
        if (source < target) {
            for (int i = source; i < target - 1; ++i) {
                slotKeys[i] = slotKeys[i + 1];
                slotOffsets[i] = slotOffsets[i + 1];
                slotPriorities[i] = slotPriorities[i + 1];
            }
        } else {
            for (int i = source; i > target; --i) {
                slotKeys[i] = slotKeys[i - 1];
                slotOffsets[i] = slotOffsets[i - 1];
                slotPriorities[i] = slotPriorities[i - 1];
            }
        }
        // Slot keys encode the group and the global index of the record
        slotKeys[(source < target) ? (target - 1) : target] = (short)((toGroup - 1) * StoredRecord.slotsPerBlock + rec.index);
        slotOffsets[(source < target) ? (target - 1) : target] = rec.position;
        // Sort class: 8192 maps to 3, 2048 to 1, and anything else to 2, the same as in
        // appendSlot.
        slotPriorities[(source < target) ? (target - 1) : target] = (long)(rec.hasFlag(8192) ? 3 : (rec.hasFlag(2048) ? 1 : 2));
        slotOwners[rec.index] = (byte)toGroup;
        markGroupUnloaded(toGroup);
    }

    /**
     * Removes a slot from its current group.
     */
    public static void removeSlot(final StoredRecord rec, final int groupId) {
        // Every later slot shifts down by one, which closes the gap left by the removed slot.
        for (int slotIndex = findSlot(rec, groupId); slotIndex < StoredRecord.slotKeys.length - 1; ++slotIndex) {
            slotKeys[slotIndex] = slotKeys[slotIndex + 1];
            slotOffsets[slotIndex] = slotOffsets[slotIndex + 1];
            slotPriorities[slotIndex] = slotPriorities[slotIndex + 1];
        }
        // -1 marks the index as free for findFreeIndex.
        slotOwners[rec.index] = -1;
    }

    /**
     * Sorts a group by priority and position.
     */
    public static void sortGroup(final int groupId) {
        final int start = groupStart(groupId);
        // end is inclusive, so an empty group gives end = start - 1.
        final int end = start + (int) groupCounts[groupId - 1] - 1;
        MimeUtil.quickSort(slotKeys, slotPriorities, slotOffsets, start, end);
        // Priority classes are handled from 3 down to 1. Each class's contiguous run is sorted on
        // its own with the offsets as the second array.
        for (int priority = 3; priority > 0; --priority) {
            final int[] range = findSlotRange(priority, start, end);
            MimeUtil.quickSort(slotKeys, slotOffsets, slotPriorities, range[0], range[1]);
        }
        // Marks the group as sorted. insertSlot clears this again.
        groupLoaded[groupId - 1] = true;
    }
  // -------------------------------------------------------------------------
  // Slot Helpers
  // -------------------------------------------------------------------------

    /**
     * Finds the lower and upper slot bounds for a priority class.
     */
    public static int[] findSlotRange(final int priority, final int start, final int end) {
        final int[] bounds = new int[2];
        bounds[1] = -1;
        bounds[0] = -1;
        for (int i = start; i <= end; ++i) {
            if (slotPriorities[i] == priority) {
                if (bounds[0] == -1) {
                    bounds[0] = i;
                }
                bounds[1] = i;
            }
        }
        // When no slot has this priority, a one-slot range at start is returned, so the caller's
        // sort touches at most one slot.
        if (bounds[0] == -1) {
            bounds[1] = (bounds[0] = start);
        }
        return bounds;
    }

    /**
     * Returns whether a group is currently sorted in memory.
     */
    public static boolean isGroupLoaded(final int groupId) {
        return groupLoaded[groupId - 1];
    }

    /**
     * Marks a group as needing to be sorted again.
     */
    public static void markGroupUnloaded(final int groupId) {
        groupLoaded[groupId - 1] = false;
    }

  // -------------------------------------------------------------------------
  // Structural Helpers for Adding or Moving Slots
  // -------------------------------------------------------------------------

    /**
     * Appends a new slot to the end of its group.
     */
    public static void appendSlot(final StoredRecord rec, final int groupId) {
        final short key = (short)((groupId - 1) * StoredRecord.slotsPerBlock + rec.index);
        // The new slot goes right after the group's last slot. Every slot from there on shifts up
        // one place, and the array's final entry is overwritten.
        final int insertAt = groupStart(groupId) + (int) groupCounts[groupId - 1];
        for (int i = slotKeys.length - 1; i > insertAt; --i) {
            slotKeys[i] = slotKeys[i - 1];
            slotOffsets[i] = slotOffsets[i - 1];
            slotPriorities[i] = slotPriorities[i - 1];
        }
        slotKeys[insertAt] = key;
        slotOffsets[insertAt] = rec.position;
        slotPriorities[insertAt] = (long)(rec.hasFlag(8192) ? 3 : (rec.hasFlag(2048) ? 1 : 2));
        slotOwners[rec.index] = (byte)groupId;
    }

  // -------------------------------------------------------------------------
  // Store Session Management: Navigation and Retrieval
  // -------------------------------------------------------------------------

    /**
     * Collects records of one group into a vector.
     */
    public static void collectEntries(final int groupId, final int offset, final int limit, final Vector records) throws RecordStoreFullException, RecordStoreException, LimitException {
        final int groupStart = groupStart(groupId);
        final int groupEnd = groupStart + (int) groupCounts[groupId - 1];
        final int currentKey = groupStart + offset;
        final int groupBase = (groupId - 1) * StoredRecord.slotsPerBlock;
        // A limit of -1 reads the whole group. Reading also stops at the group end, so a group of
        // 10 with offset 8 and limit 5 yields 2 records.
        final int target = (limit != -1) ? limit : groupSize(groupId);
        int count = 0;
        for (int i = currentKey; count < target && i < groupEnd; ++i, ++count) {
            // Subtracting the group base from the key gives the global index.
            records.addElement(readRecord(slotKeys[i] - groupBase));
        }
        closeStore();
    }

  // -------------------------------------------------------------------------
  // Slot Lookup and Other Structural Helpers
  // -------------------------------------------------------------------------

    /**
     * Finds the slot owned by the given group for a record.
     */
    public static int findSlot(final StoredRecord rec, final int groupId) {
        final int key = rec.index + (groupId - 1) * StoredRecord.slotsPerBlock;
        int result = -1;
        // The scan starts at the group's first slot and may run past its end. It returns -1 when
        // no key matches.
        for (int i = groupStart(groupId); i < slotKeys.length && result == -1; ++i) {
            if (slotKeys[i] == key) {
                result = i;
            }
        }
        return result;
    }

  // -------------------------------------------------------------------------
  // Diverse Services
  // -------------------------------------------------------------------------

    /**
     * Finds the first free global index.
     */
    public static int findFreeIndex() {
        int result = -1;
        // Returns the first index whose owner is -1, or -1 when every index is taken.
        for (int i = 0; i < slotOwners.length && result == -1; ++i) {
            if (slotOwners[i] == -1) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Computes the start offset of a group inside the shared slot arrays.
     */
    public static int groupStart(final int groupId) {
        int start = 0;
        // Groups are 1-based and stored back to back, so counts {5, 3, ...} put group 3 at slot 8.
        for (int i = 0; i < groupId - 1; ++i) {
            start += (int) groupCounts[i];
        }
        return start;
    }

    /**
     * Steps an offset back by 50 when it reaches the end of the group.
     */
    public static int clampIndex(final int groupId, final int offset) {
        int result = offset;
        // With a group size of 120, offset 120 becomes 70. With size 30, offset 40 becomes 0.
        if (result >= groupSize(groupId)) {
            result = Math.max(0, result - 50);
        }
        return result;
    }
}
