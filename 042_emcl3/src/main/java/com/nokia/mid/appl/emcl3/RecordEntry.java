/*
 * Keeps list entries in MIDP record stores and a static in-memory index that orders them by group.
 * Each entry occupies a slot: slot s lives in store "i" + (s / 200 + 1) at record s % 200 + 1. A
 * store stays open between calls until another store is needed or closeStore runs. The index keeps
 * entryIds and sortKeys as parallel arrays, with each group's ids contiguous and groups in number
 * order, so a group starts at the sum of the earlier groupCounts. saveEntry, placeEntry and
 * removeEntry change records and index together, and loadGroup reads a group's entries back in
 * index order.
 */
package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordEntry
{
  /**
   * Record slot, or -1 until saveEntry assigns the lowest free one.
   */
  public int slot;
  public String title;
  public String url;
  public byte type;
  public String name;
  public long sortKey;
  /**
   * Always a 12-byte array from both constructors, written and read raw after sortKey.
   */
  public byte[] extra;
  public int flags;
  /**
   * -1 when unset; placeEntry turns it into a size through CachedPage.sizeOf.
   */
  public long updated;
  /**
   * store and storeName are set and cleared together, which openStore relies on to tell an empty
   * state from another store being open.
   */
  private static RecordStore store;
  public static long grandTotal;
  public static long[] groupTotals;
  /**
   * Indexed by group - 1, as are groupTotals and groupSorted; groups are numbered from 1.
   */
  public static long[] groupCounts;
  /**
   * Indexed by slot, holding the slot's group or -1 when the slot is free.
   */
  public static byte[] slotGroups;
  /**
   * Each id is (group - 1) * idStride + slot, and the short cast means that value must fit in 16
   * bits.
   */
  public static short[] entryIds;
  public static long[] sortKeys;
  public static boolean[] groupSorted;
  private static String storeName;
  public static int idStride = 1000;
  /**
   * Serialization buffer shared by every writeEntry call, so writes must not overlap.
   */
  private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private static DataOutputStream output = new DataOutputStream(buffer);
  
  public RecordEntry()
  {
    this.title = null; this.url = null; this.type = 1;
    this.slot = -1; this.updated = -1L;
    this.title = ""; this.url = "";
    this.name = ""; this.sortKey = -1L;
    this.extra = new byte[12];
    // 4224 is 4096 + 128, so a new entry starts with the 4096 priority bit that copyFlags and
    // setPriority swap among 8192, 4096 and 2048.
    addFlags(this, 4224);
  }
  
  public RecordEntry(RecordEntry source, boolean keepSlot, boolean keepUpdated)
  {
    // A copy with slot -1 is treated as new by saveEntry and gets a slot of its own.
    this.slot = (keepSlot ? source.slot : -1);
    this.updated = (keepUpdated ? source.updated : -1L);
    this.title = source.title; this.url = source.url;
    this.type = source.type; this.name = source.name;
    this.sortKey = source.sortKey;
    // A fresh array, so the copy never shares bytes with the source; source.extra must hold at
    // least 12 bytes.
    this.extra = new byte[12];
    System.arraycopy(source.extra, 0, this.extra, 0,
        this.extra.length);
    this.flags = source.flags;
  }
  
  public final void addFlags(int mask)
  {
    addFlags(this, mask);
  }
  
  public static void addFlags(RecordEntry entry, int mask)
  {
    entry.flags |= mask;
  }
  
  public final void removeFlags(int mask)
  {
    removeFlags(this, mask);
  }
  
  public static void removeFlags(RecordEntry entry, int mask)
  {
    // mask ^ 0xFFFFFFFF is ~mask, so only the mask's bits are cleared.
    entry.flags &= (mask ^ 0xFFFFFFFF);
  }
  
  public final boolean equals(Object other)
  {
    // Identity is the slot alone, so two unsaved entries (slot -1) compare equal.
    boolean result = false;
    if ((other instanceof RecordEntry)) {
      result = ((RecordEntry)other).slot == this.slot;
    }
    return result;
  }
  
  public final boolean hasFlags(int mask)
  {
    return hasFlags(this, mask);
  }
  
  public static boolean hasFlags(RecordEntry entry, int mask)
  {
    // True only when every bit of mask is set; a mask of 0 is always true.
    return (entry.flags & mask) == mask;
  }
  
  public final void copyFlags(RecordEntry source)
  {
    // Keeps exactly one priority bit, preferring 8192, then 2048, then 4096; a source with both
    // 8192 and 2048 yields only 8192, and one with neither bit yields 4096.
    this.flags = source.flags;
    removeFlags(this, 8192);
    removeFlags(this, 2048);
    removeFlags(this, 4096);
    int i;
    if (source.hasFlags(8192))
    {
      i = 8192;
    }
    else if (source.hasFlags(2048))
    {
      i = 2048;
    }
    else
    {
      i = 4096;
    }
    addFlags(this, i);
  }
  
  public final void setPriority(CachedPage page)
  {
    // The tag decides first: "1" or "High" gives 8192, otherwise "5" or "Low" gives 2048; a tag of
    // "Level 5" gives 2048.
    int k = 4096;
    if (page.tag != null)
    {
      k = (page.tag.indexOf("1") != -1) || (page.tag.indexOf("High") != -1) ? 8192 : 4096;
      if ((k == 4096) && ((page.tag.indexOf("5") != -1) || (page.tag.indexOf("Low") != -1))) {
        k = 2048;
      }
    }
    // The path is consulted only when the tag left the value at 4096.
    if ((page.path != null) && (k == 4096))
    {
      k = page.path.indexOf("High") != -1 ? 8192 : k;
      if ((page.path.indexOf("Low") != -1) && (k == 4096)) {
        k = 2048;
      }
    }
    // A 4096 result leaves the existing flags untouched, so a plain page never demotes an entry.
    if (k != 4096)
    {
      removeFlags(this, 8192);
      removeFlags(this, 2048);
      removeFlags(this, 4096);
      addFlags(this, k);
    }
  }
  
  public final int indexOf(Vector entries)
  {
    if (entries == null) {
      return -1;
    }
    int i = -1;
    int j = entries.size();
    // Linear scan by slot equality that returns the first match, or -1.
    for (int k = 0; (k < j) && (i == -1); k++) {
      if (equals(entries.elementAt(k))) {
        i = k;
      }
    }
    return i;
  }
  
  // Opens the record store holding the given slot, switching stores if another one is open.
  private static void openStore(int slot)
    throws RecordStoreException, AlertException
  {
    try
    {
      // Slot 450 gives store "i3", and recordIndex gives record 51 in it.
      String str = new StringBuffer().append("i").append(storeNumber(slot)).toString();
      // A different store is opened only when the current name differs from the new one.
      if ((store == null) && (storeName == null))
      {
        store = RecordStore.openRecordStore(str, true, 0, false);
      }
      else if ((store != null) && (storeName != null) && (!storeName.equals(str)))
      {
        // The old store is closed first, so at most one store is held open.
        closeStore();
        Thread.yield();
        store = RecordStore.openRecordStore(str, true, 0, false);
      }
      // When the name already matches, nothing is reopened and the open store is reused.
      storeName = str;
    }
    catch (RecordStoreFullException e)
    {
      throw new AlertException(ErrorMessages.get(141));
    }
  }
  
  public static void closeStore()
  {
    try
    {
      if (store != null) {
        store.closeRecordStore();
      }
    }
    catch (Exception e) {}finally
    {
      // Close errors are ignored, and clearing both fields makes the next openStore open afresh.
      store = null;
      storeName = null;
    }
  }
  
  public static int groupCount(int group)
  {
    return (int)groupCounts[(group - 1)];
  }
  
  private static RecordEntry readEntry(int slot)
    throws RecordStoreFullException, RecordStoreException, AlertException
  {
    RecordEntry entry = new RecordEntry();
    try
    {
      openStore(slot);
      int i = recordIndex(slot);
      // The record goes into the shared ConnectionHolder buffer, and recordInput is reset to read
      // it from its start; the field order must match writeEntry. The store stays open for
      // loadGroup's next read.
      store.getRecord(i, ConnectionHolder.recordBuffer, 0);
      ConnectionHolder.recordInput.reset();
      entry.flags = ConnectionHolder.recordInput.readInt();
      entry.updated = ConnectionHolder.recordInput.readLong();
      entry.name = ConnectionHolder.recordInput.readUTF();
      entry.title = ConnectionHolder.recordInput.readUTF();
      entry.url = ConnectionHolder.recordInput.readUTF();
      entry.type = ConnectionHolder.recordInput.readByte();
      entry.sortKey = ConnectionHolder.recordInput.readLong();
      ConnectionHolder.recordInput.read(entry.extra);
      entry.slot = slot;
    }
    catch (Exception e)
    {
      // Store exceptions pass through unchanged, and any other error becomes an AlertException
      // carrying its message.
      if ((e instanceof RecordStoreFullException)) {
        throw ((RecordStoreFullException)e);
      }
      if ((e instanceof RecordStoreException)) {
        throw ((RecordStoreException)e);
      }
      throw new AlertException(e.getMessage());
    }
    return entry;
  }
  
  public static void saveEntry(RecordEntry entry, int group)
    throws AlertException, RecordStoreException, RecordStoreFullException, IOException
  {
    boolean isNew = entry.slot == -1;
    if (isNew) {
      entry.slot = findFreeSlot();
      if (entry.slot == -1) {
        throw new AlertException(ErrorMessages.get(141));
      }
    }
    writeEntry(entry);
    // Only a new entry gets an index position; an existing one just has its record rewritten.
    if (isNew) {
      appendToGroup(entry, group);
    }
  }
  
  public static void loadGroup(int group, Vector entries)
    throws RecordStoreException, AlertException
  {
    loadGroup(group, 0, -1, entries);
  }
  
  public static void placeEntry(int fromGroup, int toGroup, RecordEntry entry, boolean refresh)
    throws IOException, RecordStoreException, AlertException
  {
    // Offset 0 puts the entry at the front of toGroup, and the size derived from updated moves
    // from one group total to the other.
    insertSlot(entry, fromGroup, toGroup, 0);
    long l = CachedPage.sizeOf(entry.updated);
    EMCL3.adjustGroupSize(fromGroup, -l);
    EMCL3.adjustGroupSize(toGroup, l);
    if (refresh) {
      EMCL3.refreshViews(false, true, false);
    }
  }
  
  // Pads the store with empty records up to the entry's record, then overwrites that record.
  private static void writeEntry(RecordEntry entry)
    throws IOException, RecordStoreException, AlertException
  {
    openStore(entry.slot);
    int i = recordNumber(entry);
    boolean bool = false;
    // Records are numbered from 1 and setRecord needs the record to exist, so placeholders are
    // added first. Slot 205 maps to store "i2" record 6, so a store holding 3 records gets records
    // 4 to 6 added before record 6 is overwritten.
    while (store.getNumRecords() < i)
    {
      // The placeholder is serialized once and reused for every padding record.
      if (!bool)
      {
        buffer.reset();
        output.writeInt(0);
        output.writeLong(-1L);
        output.writeUTF("");
        output.writeUTF("");
        output.writeByte(-1);
        output.writeLong(-1L);
        bool = true;
      }
      // Stops with error 141 when the store has no more free space than the bytes about to be
      // added.
      if (store.getSizeAvailable() <= buffer.size()) {
        throw new AlertException(ErrorMessages.get(141));
      }
      store.addRecord(buffer.toByteArray(), 0, buffer.size());
      Thread.yield();
    }
    buffer.reset();
    output.writeInt(entry.flags);
    output.writeLong(entry.updated);
    // Null strings are written as empty strings.
    output.writeUTF(entry.name == null ? "" : entry.name.length() > 0 ? entry.name : "");
    output.writeUTF(entry.title == null ? "" : entry.title);
    output.writeUTF(entry.url == null ? "" : entry.url);
    output.writeByte(entry.type);
    output.writeLong(entry.sortKey);
    output.write(entry.extra);
    if (store.getSizeAvailable() <= buffer.size()) {
      throw new AlertException(ErrorMessages.get(141));
    }
    store.setRecord(i, buffer.toByteArray(), 0, buffer.size());
    // The store is closed after every write.
    closeStore();
  }
  
  public static void removeEntry(RecordEntry entry, int group, long size, boolean refresh)
    throws RecordStoreException, AlertException
  {
    try
    {
      removeSlot(entry, group);
      EMCL3.adjustGroupSize(group, -size);
      if (refresh) {
        EMCL3.refreshViews(false, true, false);
      }
    }
    catch (Exception e)
    {
      // Any failure, including a failed index update, surfaces as an AlertException.
      throw new AlertException(e.getMessage());
    }
  }
  
  private static int recordNumber(RecordEntry entry)
  {
    return recordIndex(entry.slot);
  }
  
  private static int recordIndex(int slot)
  {
    // Slots 0 to 199 map to records 1 to 200 of their store.
    return slot % 200 + 1;
  }
  
  private static int storeNumber(int slot)
  {
    return slot / 200 + 1;
  }
  
  // Moves the entry's id from its position in one group to the given offset in another.
  private static void insertSlot(RecordEntry entry, int fromGroup, int toGroup, int offset)
  {
    // i is the entry's current array position and j is its target position.
    int i = findSlot(entry, fromGroup);
    int j = groupOffset(toGroup) + offset;
    int k;
    int m;
    // Moving forward closes the gap at i, which shifts the target down one, so the entry lands at
    // j - 1. With i = 2 and j = 5, ids 3 and 4 move to 2 and 3 and the entry goes to 4; moving
    // back shifts j..i-1 up one and uses j.
    if (i < j) {
      for (k = i; k < j - 1; k++)
      {
        entryIds[k] = entryIds[(k + 1)];
        sortKeys[k] = sortKeys[(k + 1)];
      }
    } else {
      for (k = i; k > j; k--)
      {
        entryIds[k] = entryIds[(k - 1)];
        sortKeys[k] = sortKeys[(k - 1)];
      }
    }
    m = i < j ? j - 1 : j;
    // The id is re-encoded with toGroup so that findSlot and loadGroup decode it against the new
    // group.
    entryIds[m] = ((short)((toGroup - 1) * idStride + entry.slot));
    sortKeys[m] = entry.sortKey;
    slotGroups[entry.slot] = ((byte)toGroup);
    markGroupUnsorted(toGroup);
  }
  
  private static void removeSlot(RecordEntry entry, int group)
  {
    int i = findSlot(entry, group);
    // Everything after i shifts left through the end of the array, so the last element keeps its
    // old value.
    for (int j = i; j < entryIds.length - 1; j++)
    {
      entryIds[j] = entryIds[(j + 1)];
      sortKeys[j] = sortKeys[(j + 1)];
    }
    slotGroups[entry.slot] = -1;
  }
  
  public static void sortGroup(int group)
  {
    long[] keys = sortKeys;
    int i = groupOffset(group);
    // Last index of the group, inclusive; an empty group gives i - 1.
    int j = i + (int)groupCounts[(group - 1)] - 1;
    ConnectionHolder.sortByKeys(entryIds, keys, i, j);
    groupSorted[(group - 1)] = true;
  }
  
  public static boolean isGroupSorted(int group)
  {
    return groupSorted[(group - 1)];
  }
  
  public static void markGroupUnsorted(int group)
  {
    groupSorted[(group - 1)] = false;
  }
  
  // Inserts the entry's id right after the current end of the group.
  private static void appendToGroup(RecordEntry entry, int group)
  {
    short i = (short)((group - 1) * idStride + entry.slot);
    // The position just past the group's last id.
    int j = groupOffset(group) + (int)groupCounts[(group - 1)];
    // Shifting right from the array's end drops its final element to make room at j.
    for (int k = entryIds.length - 1; k > j; k--)
    {
      entryIds[k] = entryIds[(k - 1)];
      sortKeys[k] = sortKeys[(k - 1)];
    }
    entryIds[j] = i;
    sortKeys[j] = entry.sortKey;
    slotGroups[entry.slot] = ((byte)group);
  }
  
  public static void loadGroup(int group, int start, int count, Vector entries)
    throws RecordStoreFullException, RecordStoreException, AlertException
  {
    int i = groupOffset(group);
    int j = i + (int)groupCounts[(group - 1)];
    int k = i + start;
    int m = (group - 1) * idStride;
    // A count of -1 means the whole group.
    int n = count != -1 ? count : groupCount(group);
    int i1 = 0;
    // Stops after n entries or at the group's end. With groupCounts {3, 5}, group 2, start 2 and
    // count 10, positions 5 to 7 are read, giving three entries.
    for (int i2 = k; (i1 < n) && (i2 < j); i2++)
    {
      // Subtracting the group base recovers the slot.
      RecordEntry entry = readEntry(entryIds[i2] - m);
      entries.addElement(entry);
      i1++;
    }
    // The store stays open across the loop and is closed once at the end.
    closeStore();
  }
  
  private static int findSlot(RecordEntry entry, int group)
  {
    int i = entry.slot + (group - 1) * idStride;
    int j = -1;
    int k = groupOffset(group);
    // The search runs from the group's start to the end of the array, not just to the group's end,
    // and gives -1 when the id is absent.
    for (int m = k; (m < entryIds.length) && (j == -1); m++) {
      if (entryIds[m] == i) {
        j = m;
      }
    }
    return j;
  }
  
  private static int groupOffset(int group)
  {
    int i = 0;
    // Group 1 gives 0; with groupCounts {3, 5}, group 3 gives 8.
    for (int j = 0; j < group - 1; j++) {
      i += groupCounts[j];
    }
    return i;
  }
  
  private static int findFreeSlot()
  {
    int i = -1;
    // The lowest free slot, or -1 when every slot is taken.
    for (int j = 0; (j < slotGroups.length) && (i == -1); j++) {
      if (slotGroups[j] == -1) {
        i = j;
      }
    }
    return i;
  }
  
  public static int adjustOffset(int group, int offset)
  {
    // An offset at or past the group's size steps back 50, but not below 0. A count of 120 with
    // offset 130 gives 80, and a count of 10 with offset 30 gives 0; smaller offsets pass
    // unchanged.
    if (offset >= groupCount(group)) {
      offset = Math.max(0, offset - 50);
    }
    return offset;
  }
}
