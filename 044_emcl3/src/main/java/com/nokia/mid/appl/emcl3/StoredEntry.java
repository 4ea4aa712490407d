/*
 * Persists list entries in RMS record stores and keeps a shared in-memory ordering of those
 * entries grouped by page. An entry's slot index picks both a store, named "I" plus index/200+1,
 * and a record id in it, index%200+1. writeEntry and load serialize the fields in one fixed order,
 * and only one store is held open at a time through the static handle. The static arrays form one
 * model: slotPages maps a slot to its page or -1 when free, while orderIndex and the parallel
 * sortValues hold each page's entries as a contiguous section that starts at the sum of the
 * earlier pageCounts. saveEntry allocates a slot, writes the record, then appends the slot to its
 * page, and collectRange decodes a section back into loaded entries.
 */
package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class StoredEntry {

    /**
     * Multiplier that packs a page number and a slot index into one orderIndex value,
     * (page-1)*slotSize+index; page 2, slot 5 gives 1005. Store selection uses 200, not this
     * value.
     */
    public static int slotSize = 1000;
    private static RecordStore store;
    private static String storeName;
    /**
     * One serialization buffer shared by every writeEntry call; it is reset before each record is
     * built, so two writes must not overlap.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private static DataOutputStream output = new DataOutputStream(buffer);
    // Instance data
    public int index;
    public long dateTime;
    public String label;
    public String name;
    public String note;
    public long sortValue;
    public byte priority;
    public byte[] extra;
    public int flags;
    /**
     * Page number per slot index, stored as a byte; -1 marks a free slot for findFreeSlot.
     */
    public static byte[] slotPages;
    /**
     * Packed page-and-slot values, one contiguous section per page in page order; the position in
     * the array is the display order.
     */
    public static short[] orderIndex;
    public static long[] pageTotals;
    public static long[] pageCounts;
    public static long[] sortValues;
    public static boolean[] pageLoaded;
    public static long lastSaveTime;

    public StoredEntry() {
        name = null;
        note = null;
        index = -1;
        dateTime = -1L;
        name = "";
        note = "";
        priority = 1;
        label = "";
        sortValue = -1;
        extra = new byte[12];
        // The default flags include bit 4096, which copyFrom and applyPriority treat as the
        // fallback among the three exclusive bits 8192, 2048 and 4096.
        addFlags(this, 4224);

    }

    /**
     * aIndex is the source entry; aName keeps its index and aDateTime keeps its dateTime,
     * otherwise both get -1 so the copy counts as unsaved. The source's extra must hold at least
     * 12 bytes for the arraycopy.
     */
    public StoredEntry(StoredEntry aIndex, boolean aName, boolean aDateTime) {
        if (aName) {
            index = aIndex.index;
        } else {
            index = -1;
        }
        if (aDateTime) {
            dateTime = aIndex.dateTime;
        } else {
            dateTime = -1L;
        }
        name = aIndex.name;
        note = aIndex.note;
        priority = aIndex.priority;
        label = aIndex.label;
        sortValue = aIndex.sortValue;
        extra = new byte[12];
        System.arraycopy(aIndex.extra, 0, extra, 0, extra.length);
        flags = aIndex.flags;

    }

    public void setFlags(int aFlags) {
        addFlags(this, aFlags);
    }

    public static void addFlags(StoredEntry aEvent, int aFlags) {
        aEvent.flags |= aFlags;
    }

    public void clearFlags(int aFlags) {
        removeFlags(this, aFlags);
    }

    public static void removeFlags(StoredEntry aEvent, int aFlags) {
        aEvent.flags &= ~aFlags;
    }

    public boolean equals(Object aObj) {
        boolean flag = false;
        if (aObj instanceof StoredEntry) {
            flag = ((StoredEntry) aObj).index == index;
        }
        return flag;
    }

    public boolean hasFlags(int aFlags) {
        return testFlags(this, aFlags);
    }

    public static boolean testFlags(StoredEntry aEvent, int aFlags) {
        // True only when every requested bit is set, so hasFlags(8192|2048) needs both bits.
        return (aEvent.flags & aFlags) == aFlags;
    }

    /**
     * Copies all flags, then leaves exactly one of 8192, 2048 and 4096 set, checked in that order
     * of precedence; a source with none of them ends up with 4096.
     */
    public void copyFrom(StoredEntry aEventIndex) {
        flags = aEventIndex.flags;
        removeFlags(this, 

8192);
        removeFlags(this, 2048);
        removeFlags(this, 4096);
        if (aEventIndex.hasFlags(8192)) {
            setFlags(8192);
        } else if (aEventIndex.hasFlags(2048)) {
            setFlags(2048);
        } else {
            setFlags(4096);
        }
    }



    /**
     * The label is checked first: "1" or "High" gives 8192, otherwise "5" or "Low" gives 2048.
     * Note that a label "10" matches "1". The note is checked only if the label decided nothing.
     * If neither matches, the flags stay as they are.
     */
    public void applyPriority(PageRecord aEventIn) {
        int i = 4096;
        if (aEventIn.label != null) {
            i = ((aEventIn.label.indexOf("1") != -1) || (aEventIn.label.indexOf("High") != -1)) ? 8192 : i;
            i = ((i == 4096) && ((aEventIn.label.indexOf("5") != -1) || (aEventIn.label.indexOf("Low") != -1))) ? 2048 : i;
        }
        if ((aEventIn.note != null) && (i == 4096)) {
            i = (aEventIn.note.indexOf("High") != -1) ? 8192 : i;
            i = ((aEventIn.note.indexOf("Low") != -1) && (i == 4096)) ? 2048 : i;
        }
        if (i != 4096) {
            removeFlags(this, 8192);
            removeFlags(this, 2048);
            removeFlags(this, 4096);
            addFlags(this, i);
        }
    }


    /**
     * Linear search that matches by index only, because equals compares indexes. It returns -1 for
     * a null vector or no match; an unsaved entry with index -1 matches any other unsaved one.
     */
    public int indexIn(Vector aEvents) {
        int i = -1;
        if (aEvents == null) {
            return i;
        }
        int j = aEvents.size();
        int k = 0;
        while ((k < j) && (i == -1)) {
            if (equals(aEvents.elementAt(k))) {
                i = k;
            }
            k += 1;
        }
        return i;
    }

    public static void openStore(int aIndex) throws RecordStoreException, AppException {
        try {
            // Store number from the slot index: 199 gives "I1" and 200 gives "I2". An index of -1
            // also gives "I1".
            String str = "I" + pageNumber(aIndex);
            // An open store whose name equals the requested name is reused without reopening.
            if ((store == null) || (storeName == null)) {
                Thread.yield();
                store = RecordStore.openRecordStore(str, true);
            } else if ((store != null) && (storeName != null) && storeName.equals(str)) {
                // the requested store is already open
            } else {
                Thread.yield();
                closeStore();
                Thread.yield();
                store = RecordStore.openRecordStore(str, true);
            }
            // The name is recorded only after a successful open, so a failed open leaves no stale
            // name paired with a null store.
            storeName = str;
        } catch (RecordStoreFullException e) {
            // A full store surfaces as the application's message 132, the same one saveEntry uses
            // when no slot is free.
            throw new AppException(Messages.get(132));
        }

    }

    public static void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {

        } finally {
            // Cleared in finally so a failed close still lets the next openStore reopen from
            // scratch.
            store = null;
            storeName = null;
        }
    }

    public static int pageCount(int aPage) {
        // Page numbers are 1-based, so page 1 reads pageCounts[0].
        return (int) pageCounts[aPage - 1];
    }

    public static StoredEntry load(int aIndex) throws AppException {
        StoredEntry entry = new StoredEntry();
        try {
            openStore(aIndex);
            int i = recordNumber(aIndex);
            // The store is left open here. collectRange loads several records in a row and closes
            // the store once at the end, so records in the same store reuse one handle.
            store.getRecord(i, Ui.buffer, 0);
            Ui.dataIn.reset();
            // The read order must match writeEntry exactly: int flags, long dateTime, three UTF
            // strings, byte priority, long sortValue, then the extra bytes.
            entry.flags = Ui.dataIn.readInt();
            entry.dateTime = Ui.dataIn.readLong();
            entry.label = Ui.dataIn.readUTF();
            entry.name = Ui.dataIn.readUTF();
            entry.note = Ui.dataIn.readUTF();
            entry.priority = Ui.dataIn.readByte();
            entry.sortValue = Ui.dataIn.readLong();
            Ui.dataIn.read(entry.extra);
            entry.index = aIndex;
        } catch (Exception e) {
            throw new AppException(e.getMessage());
        }
        return entry;
    }

    public static void saveEntry(StoredEntry aEntryIndex, int aEntry) throws AppException, RecordStoreException, RecordStoreFullException, IOException {
        // An index of -1 marks a new entry. A slot is taken before writing because writeEntry
        // needs the index to choose the store and record. The slot joins page aEntry only after
        // the write succeeds.
        boolean flag = aEntryIndex.index == -1;
        if (flag) {
            aEntryIndex.index = findFreeSlot();
            if (aEntryIndex.index == -1) {
                throw new AppException(Messages.get(132));
            }
        }
        writeEntry(aEntryIndex);
        if (flag) {
            appendSlot(aEntryIndex, aEntry);
        }
    }

    public static void readPage(int aPageIndex, Vector aEntry) throws RecordStoreException, AppException {

        collectRange(aPageIndex, 0, -1, aEntry);
    }

    public static void moveEntry(int aVectorIndex, int aPage, StoredEntry aPageIndex) throws IOException, RecordStoreException, AppException {
        // Offset 0 places the entry at the start of page aPage's section. Usage is moved by the
        // storage size derived from the entry's dateTime.
        insertSlot(aPageIndex, aVectorIndex, aPage, 0);
        long l = PageRecord.getStoreSize(aPageIndex.dateTime);
        EMCL3.adjustPageUsage(aVectorIndex, -l);
        EMCL3.adjustPageUsage(aPage, l);
        EMCL3.refresh(false, true, false);
    }

    public static void writeEntry(StoredEntry aEntryIndex) throws IOException, RecordStoreException, AppException {
        openStore(aEntryIndex.index);
        int i = recordOf(aEntryIndex);
        boolean flag = false;
        // Pad the store with empty records up to the target record id
        while (store.getNumRecords() < i) {
            if (!flag) {
                buffer.reset();
                output.writeInt(0);
                output.writeLong(-1L);
                output.writeUTF("");
                output.writeUTF("");
                output.writeByte(-1);
                output.writeLong(-1L);
                flag = true;
            }
            store.addRecord(buffer.toByteArray(), 0, buffer.size());
            Thread.yield();
        }
        buffer.reset();
        output.writeInt(aEntryIndex.flags);
        output.writeLong(aEntryIndex.dateTime);
        // Null and empty strings are written as "", since writeUTF cannot take null.
        output.writeUTF((aEntryIndex.label != null) && (aEntryIndex.label.length() > 0) ? aEntryIndex.label : "");
        output.writeUTF(aEntryIndex.name == null ? "" : aEntryIndex.name);
        output.writeUTF(aEntryIndex.note == null ? "" : aEntryIndex.note);
        output.writeByte(aEntryIndex.priority);
        output.writeLong(aEntryIndex.sortValue);
        output.write(aEntryIndex.extra);
        store.setRecord(i, buffer.toByteArray(), 0, buffer.size());
        Thread.yield();
        // The store is closed after every write, unlike load.
        closeStore();
    }

    public static void removeEntry(StoredEntry aIndex, int aNextEntry, long aEntry) throws RecordStoreException, AppException {
        try {
            removeSlot(aIndex, aNextEntry);
            EMCL3.adjustPageUsage(aNextEntry, -aEntry);
            EMCL3.refresh(false, true, false);
        } catch (Exception e) {
            throw new AppException(e.getMessage());
        }

    }

    public static int recordOf(StoredEntry aEntry) {
        return recordNumber(aEntry.index);
    }

    public static int recordNumber(int aRecordNumber) {
        // Record ids start at 1: slot 0 is record 1 and slot 399 is record 200 of store 2.
        return (aRecordNumber % 200) + 1;
    }

    public static int pageNumber(int aPage) {
        return (aPage / 200) + 1;
    }

    /**
     * Moves an entry from its position in page aPage to position aOffset of page aOrderIndex,
     * shifting the entries in between by one.
     */
    public static void insertSlot(StoredEntry aSlotPages, int aPage, int aOrderIndex, int aOffset) {
        int j = findSlot(aSlotPages, aPage);
        int i = pageStart(aOrderIndex) + aOffset;
        // When the entry sits before the target, removing it pulls the target back by one. For
        // j=2, i=5, elements 3 and 4 move left and the entry lands at 4.
        if (j < i) {
            int k = j;
            while (k < i - 1) {
                orderIndex[k] = orderIndex[k + 1];
                sortValues[k] = sortValues[k + 1];
                k += 1;
            }
        } else {
            int k = j;
            while (k > i) {
                orderIndex[k] = orderIndex[k - 1];
                sortValues[k] = sortValues[k - 1];
                k -= 1;
            }
        }
        // Order entries encode the page and the slot index together
        orderIndex[j < i ? i - 1 : i] = (short) (((aOrderIndex - 1) * slotSize) + aSlotPages.index);
        sortValues[j < i ? i - 1 : i] = aSlotPages.sortValue;
        slotPages[aSlotPages.index] = (byte) aOrderIndex;
        // The target page is flagged so its section is sorted again by sortPage.
        markPageUnloaded(aOrderIndex);
    }

    public static void removeSlot(StoredEntry aSlotPages, int aIndex) {
        int i = findSlot(aSlotPages, aIndex);
        int j = i;
        // Shifts everything after the entry left by one, to the end of the whole array, so later
        // pages' sections close the gap. The last element is left duplicated.
        while (j < orderIndex.length - 1) {
            orderIndex[j] = orderIndex[j + 1];
            sortValues[j] = sortValues[j + 1];
            j += 1;
        }
        slotPages[aSlotPages.index] = -1;
    }

    public static void sortPage(int aPageNumber) {
        long[] values = sortValues;
        int i = pageStart(aPageNumber);
        // The inclusive range covers the page's section: start plus count minus one.
        int j = (i + (int) pageCounts[aPageNumber - 1]) - 1;
        Ui.sortByTime(orderIndex, values, i, j);
        // pageLoaded means the section has been sorted since the last insertSlot into that page.
        pageLoaded[aPageNumber - 1] = true;
    }

    public static boolean isPageLoaded(int aPageNumber) {
        return pageLoaded[aPageNumber - 1];

    }

    public static void markPageUnloaded(int aPageNumber) {
        pageLoaded[aPageNumber - 1] = false;

    }

    public static void appendSlot(StoredEntry aPageNumber, int aData) {
        short aSlotPages = (short) (((aData - 1) * slotSize) + aPageNumber.index);
        // The new entry goes right after the page's last entry, and every later element shifts
        // right by one, so the array's final element is dropped. pageCounts is not changed here.
        int aIndex = pageStart(aData) + (int) pageCounts[aData - 1];
        int i = orderIndex.length - 1;
        while (i > aIndex) {
            orderIndex[i] = orderIndex[i - 1];
            sortValues[i] = sortValues[i - 1];
            i -= 1;
        }
        orderIndex[aIndex] = aSlotPages;
        sortValues[aIndex] = aPageNumber.sortValue;
        slotPages[aPageNumber.index] = (byte) aData;
    }

    public static void collectRange(int aPageNumber, int aIndex, int aSlotPages, Vector aEntryIndex) throws AppException {

        int j = pageStart(aPageNumber);
        int i = j + (int) pageCounts[aPageNumber - 1];
        int k = j + aIndex;
        int m = (aPageNumber - 1) * slotSize;
        // aSlotPages of -1 means the whole page. Reading also stops at the section end, so an
        // offset near the end returns fewer entries.
        int l = aSlotPages != -1 ? aSlotPages : pageCount(aPageNumber);
        int n = 0;
        while ((n < l) && (k < i)) {
            // Subtracting (page-1)*slotSize recovers the slot index: 1005 on page 2 gives slot 5.
            aEntryIndex.addElement(load(orderIndex[k] - m));
            k += 1;
            n += 1;
        }
        closeStore();
    }

    public static int findSlot(StoredEntry aPageRecord, int aPageIndex) {
        // Same packing as appendSlot. The search starts at the page's section but runs to the end
        // of the whole array and returns the first match or -1.
        int i = aPageRecord.index + ((aPageIndex - 1) * slotSize);
        int j = -1;
        int k = pageStart(aPageIndex);
        while ((k < orderIndex.length) && (j == -1)) {
            if (orderIndex[k] == i) {
                j = k;
            }
            k += 1;
        }
        return j;
    }

    public static int pageStart(int aPageIndex) {
        // Sum of the counts of the earlier pages: with counts {3,5,2}, page 1 starts at 0 and page
        // 3 starts at 8.
        int j = 0;
        int i = 0;
        while (i < aPageIndex - 1) {
            j = (int) (j + pageCounts[i]);
            i += 1;
        }
        return j;
    }

    /**
     * Returns the lowest free slot without reserving it; appendSlot marks it used once the entry
     * is saved.
     */
    public static int findFreeSlot() {
        int j = -1;
        int i = 0;
        while ((i < slotPages.length) && (j == -1)) {
            if (slotPages[i] == -1) {
                j = i;
            }
            i += 1;
        }
        return j;
    }

    public static int clampOffset(int aPage, int aOffset) {
        int i = aOffset;
        // An offset at or past the page's count steps back 50, but never below 0: with count 120,
        // offset 120 becomes 70, and offset 30 on a page of 20 becomes 0.
        if (i >= pageCount(aPage)) {
            i = Math.max(0, i - 50);
        }
        return i;
    }


}
