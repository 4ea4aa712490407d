/*
 * Stores entries as records spread over RMS record stores named "i" plus a store number, 200
 * records per store, and keeps a static in-memory index of which category owns each slot.
 * slotOwners maps a slot to its category, or -1 when the slot is free. slotKeys and the parallel
 * sortKeys hold the slots grouped by category, and groupSizes gives each group's length so
 * groupStart can find where a group begins. writeRecord serializes an entry to its record and load
 * reads it back in the same field order, while placeEntry, writeEntry and unplaceEntry shift the
 * index arrays. Only one store is open at a time, held in static fields shared by all calls.
 */
package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordEntry {
  /**
   * Used only as the per-category offset inside slotKeys, e.g. category 2 slot 7 gives key 1007.
   * Keys are stored as shorts, so the offset plus slot must stay within short range.
   */
  public static int slotsPerStore = 1000;

  private static RecordStore store;

  private static String currentStoreName;

  /**
   * Shared serialization buffer reused by writeRecord; it is reset before each record is built.
   */
  private static ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  private static DataOutputStream output = new DataOutputStream(buffer);

  public int slot;

  public long score;

  public long time;

  public String title = null;

  public String note = null;

  public byte type;

  public String label;

  public byte[] data;

  public int flags;

  /**
   * Indexed by slot; holds the owning category, or -1 when the slot is free for findFreeSlot.
   */
  public static byte[] slotOwners;

  // Each key is (category - 1) * slotsPerStore + slot, grouped by category
  public static short[] slotKeys;

  public static long[] entryKeys;

  public static long[] groupSizes;

  // Parallel to slotKeys
  public static long[] sortKeys;

  /**
   * One flag per category (index category - 1), cleared by markUnsorted and set by sortGroup.
   */
  public static boolean sorted[];

  public static long lastAccess;

  public RecordEntry () {
    this.slot = -1;
    this.time = -1;
    this.title = "";
    this.note = "";
    this.type = 1;
    this.label = "";
    this.score = -1;
    this.data = new byte[12];
    // 4224 is 4096 | 128, so a new entry starts at the 4096 level plus bit 128.
    addFlag (this, 4224);
  }

  public RecordEntry (final RecordEntry entry, final boolean copySlot, final boolean copyTime) {
    if (copySlot) {
      this.slot = entry.slot;
    }
    else {
      this.slot = -1;
    }
    if (copyTime) {
      this.time = entry.time;
    }
    else {
      this.time = -1;
    }
    this.title = entry.title;
    this.note = entry.note;
    this.type = entry.type;
    this.label = entry.label;
    this.score = entry.score;
    // The copy gets its own 12-byte array, so later changes to data do not reach the source entry.
    this.data = new byte[12];
    System.arraycopy (entry.data, 0, this.data, 0, this.data.length);
    this.flags = entry.flags;
  }

  public final void addFlag (final int flag) {
    addFlag (this, flag);
  }

  public static final void addFlag (final RecordEntry entry, final int flag) {
    entry.flags |= flag;
  }

  public final void removeFlag (final int flag) {
    removeFlag (this, flag);
  }

  public final static void removeFlag (final RecordEntry entry, final int flag) {
    entry.flags &= ~flag;
  }

  public final boolean equals(Object obj) {
    // Identity is the slot alone; indexOf relies on this to find an entry in a Vector.
    return(obj instanceof RecordEntry ? ((RecordEntry) obj).slot == slot : false);
  }
  
  public final boolean hasFlag (final int flag) {
    return hasFlag (this, flag);
  }

  public final static boolean hasFlag (final RecordEntry entry, final int flag) {
    // True only when every bit of flag is set, so a multi-bit mask needs all of its bits.
    return( ( entry.flags & flag ) == flag ? true : false );
  }

  // Copies the flags and keeps exactly one of the 8192 / 2048 / 4096 levels
  public final void assignFlags (final RecordEntry entry) {
    this.flags = entry.flags;
    removeFlag (this, 8192);
    removeFlag (this, 2048);
    removeFlag (this, 4096);
    if (entry.hasFlag (8192)) {
      addFlag (8192);
    }
    else if (entry.hasFlag (2048)) {
      addFlag (2048);
    }
    else {
      addFlag (4096);
    }
  }

  public final void setFlagsFromFormat (final StoredPage format) {
    // 4096 is the default level; when nothing matches, the existing flags are left untouched.
    int flag = 4096;
    if (format.sourceUrl != null ) {
      // The source URL is checked first, and "1"/"High" wins over "5"/"Low", e.g. "x15" gives
      // 8192. The label is consulted only if the URL chose nothing.
      if (format.sourceUrl.indexOf ("1") != -1 || format.sourceUrl.indexOf ("High") != -1 ) {
        flag = 8192;
      }
      if (flag == 4096 && (format.sourceUrl.indexOf ("5") != -1 || format.sourceUrl.indexOf ("Low") != -1 ) ) {
        flag = 2048;
      }
    }
    if (format.label != null && flag == 4096) {
      if (format.label.indexOf ("High") != -1) {
        flag = 8192;
      }
      if (format.label.indexOf ("Low") != -1 && flag == 4096) {
        flag = 2048;
      }
    }
    if (flag != 4096) {
      removeFlag (this, 8192);
      removeFlag (this, 2048);
      removeFlag (this, 4096);
      addFlag (this, flag);
    }
  }

  public final int indexOf (final Vector vector) {
    if (vector == null) return -1;
    int index = -1;
    int pos = 0;
    final int size = vector.size();
    while (pos < size && index == -1) {
      if (equals (vector.elementAt (pos))) {
        index = pos;
      }
      pos++;
    }
    return index;
  }

  /**
   * Only one record store is open at a time. Switching to a store with a different name closes the
   * current one first. A full store surfaces as a ProtocolException carrying string 141.
   */
  public final static void openStore (final int slot) throws RecordStoreException, ProtocolException {
    try {
      // Slot 205 gives store "i2"; recordNumber gives record 6 inside it.
      final String newStoreName = "i" + storeNumber (slot);
      if (store == null && currentStoreName == null) {
        store = RecordStore.openRecordStore (newStoreName, true, RecordStore.AUTHMODE_PRIVATE, false);
      }
      else if (store != null && currentStoreName != null && !currentStoreName.equals (newStoreName)) {
        closeStore();
        // Yields to other threads after closing before reopening a different store.
        Thread.yield();
        store = RecordStore.openRecordStore (newStoreName, true, RecordStore.AUTHMODE_PRIVATE, false);
      }
      // A repeat call for the same store reuses the open handle without reopening it.
      currentStoreName = newStoreName;
    }
    catch (RecordStoreFullException e) {
      throw new ProtocolException (Strings.get (141));
    }
  }

  public final static void closeStore () {
    try {
      // Close errors are ignored; the finally block always clears the state so the next openStore
      // reopens.
      if (store != null) store.closeRecordStore();
    }
    catch (Exception e) {
    }
    finally {
      store = null;
      currentStoreName = null;
    }
  }

  public final static int groupSize (final int category) {
    return (int)groupSizes[category-1];
  }

  public final static RecordEntry load (final int slot) throws RecordStoreFullException, RecordStoreException, ProtocolException {
    RecordEntry result = new RecordEntry();
    try {
      openStore (slot);
      final int rec = recordNumber (slot);
      // Fields below must be read in the exact order writeRecord writes them: flags, time, label,
      // title, note, type, score, then the 12 data bytes.
      store.getRecord (rec, MailUtils.dataBuffer, 0);
      MailUtils.dataInput.reset();
      result.flags = MailUtils.dataInput.readInt();
      result.time = MailUtils.dataInput.readLong();
      result.label = MailUtils.dataInput.readUTF();
      result.title = MailUtils.dataInput.readUTF();
      result.note = MailUtils.dataInput.readUTF();
      result.type = MailUtils.dataInput.readByte();
      result.score = MailUtils.dataInput.readLong();
      MailUtils.dataInput.read (result.data);
      result.slot = slot;
    }
    catch (Exception e) {
      // Store exceptions pass through unchanged. Any other failure is wrapped as a ProtocolException.
      if (e instanceof RecordStoreFullException) {
        throw (RecordStoreFullException)e;
      }
      else if (e instanceof RecordStoreException) {
        throw (RecordStoreException)e;
      }
      throw new ProtocolException (e.getMessage());
    }
    return result;
  }

  public final static void saveEntry (final RecordEntry entry, final int category) throws ProtocolException, RecordStoreException, RecordStoreFullException, IOException {
    boolean newSlot = entry.slot == -1;
    if (newSlot) {
      // A slot of -1 marks an unsaved entry; it takes the lowest free slot, and only new entries
      // are appended to the category index afterwards.
      entry.slot = findFreeSlot();
      if (entry.slot == -1) {
        throw new ProtocolException (Strings.get (141));
      }
    }
    writeRecord (entry);
    if (newSlot) {
      writeEntry (entry, category);
    }
  }

  public final static void loadGroup (final int category, final Vector vector) throws RecordStoreException, ProtocolException {
    collectEntries (category, 0, -1, vector);
  }

  public final static void insertEntry (final int category, final int index, final RecordEntry entry, final boolean save) throws IOException, RecordStoreException, ProtocolException {
    // The index argument is passed as the destination category, so the entry moves to position 0
    // of that group. The group totals are then shifted by the entry's store size from the old
    // category to the new one.
    placeEntry (entry, category, index, 0);
    final long storeSize = StoredPage.getStoreSize (entry.time);
    EMCL3.addToGroup(category, -storeSize);
    EMCL3.addToGroup(index, storeSize);
    if (save) {
      EMCL3.saveRecords(false, true, false);
    }
  }

  public final static void writeRecord (final RecordEntry entry) throws IOException, RecordStoreException, ProtocolException {
    openStore (entry.slot);
    final int index = recordIndex (entry);
    boolean exist = false;
    // Pad the store with blank records up to the entry's record id
    while (store.getNumRecords() < index) { 
      if (!exist) {
        buffer.reset();
        output.writeInt (0);
        output.writeLong (-1);
        output.writeUTF ("");
        output.writeUTF ("");
        output.writeByte (-1);
        output.writeLong (-1);
        exist = true;
      }
      // A record that does not fit in the remaining space fails as a ProtocolException with string
      // 141 instead of a store error.
      if (store.getSizeAvailable() <= buffer.size()) {
        throw new ProtocolException (Strings.get (141));
      }
      store.addRecord (buffer.toByteArray(), 0, buffer.size());
      Thread.yield();
    } 
    buffer.reset();
    output.writeInt (entry.flags);
    output.writeLong (entry.time);
    output.writeUTF (entry.label == null || entry.label.length() <= 0 ? "" : entry.label);
    output.writeUTF (entry.title == null ? "" : entry.title);
    output.writeUTF (entry.note == null ? "" : entry.note);
    output.writeByte (entry.type);
    output.writeLong (entry.score);
    output.write (entry.data);
    if (store.getSizeAvailable() <= buffer.size()) {
      throw new ProtocolException (Strings.get (141));
    }
    store.setRecord (index, buffer.toByteArray(), 0, buffer.size());
    // The store is closed after each write, so the next openStore call opens it again.
    closeStore();
  }

  /**
   * Every failure, store errors included, is rethrown as a ProtocolException.
   */
  public final static void removeEntry (final RecordEntry entry, final int category, final long dataSize, final boolean save) throws RecordStoreException, ProtocolException {
    try {
      unplaceEntry (entry, category);
      EMCL3.addToGroup(category, -dataSize);
      if (save) {
        EMCL3.saveRecords(false, true, false);
      }
    }
    catch (Exception e) {
      throw new ProtocolException (e.getMessage());
    }
  }

  public final static int recordIndex (final RecordEntry entry) {
    return recordNumber (entry.slot);
  }

  // Each record store holds 200 entries
  public final static int recordNumber (final int slot) {
    // Slot 0 maps to record 1 and slot 199 to record 200, because RMS record ids start at 1.
    return slot % 200 + 1;
  }

  public final static int storeNumber (final int slot) {
    return slot / 200 + 1;
  }

  public final static void placeEntry (final RecordEntry entry, final int category, final int which, final int index) {
    final int pos = findSlotIndex (entry, category);
    // dpos comes from the group sizes before the move. When the entry moves forward, removing it
    // first shifts the target left by one, hence dpos - 1. Example: sizes [3,2], entry at 1 in
    // category 1 moving to category 2 index 0: dpos = 3, key 2 moves to 1, and the entry lands at
    // 2.
    final int dpos = groupStart (which) + index;
    if (pos < dpos) {
      for (int i = pos; i < dpos - 1; i++) {
        slotKeys[i] = slotKeys[i + 1];
        sortKeys[i] = sortKeys[i + 1];
      }
    }
    else {
      for (int i = pos; i > dpos; i--) {
        slotKeys[i] = slotKeys[i - 1];
        sortKeys[i] = sortKeys[i - 1];
      }
    }
    slotKeys[pos < dpos ? dpos - 1 : dpos] = (short)(((which - 1) * slotsPerStore) + entry.slot);
    sortKeys[pos < dpos ? dpos - 1 : dpos] = entry.score;
    // groupSizes is not changed here; the caller must adjust it for the group starts to stay
    // correct.
    slotOwners[entry.slot] = (byte)which;
    markUnsorted (which);
  }

  public final static void unplaceEntry (final RecordEntry entry, final int category) {
    final int pos = findSlotIndex (entry, category);
    // Shifts everything after pos left by one, leaving the last element duplicated at the array
    // end.
    for (int i = pos; i < slotKeys.length - 1; i++) {
      slotKeys[i] = slotKeys[i + 1];
      sortKeys[i] = sortKeys[i + 1];
    }
    slotOwners[entry.slot] = -1;
  }

  public final static void sortGroup (final int category) {
    final long[] keys = RecordEntry.sortKeys;
    final int start = groupStart (category);
    // end is inclusive, so the sort covers exactly groupSize entries starting at the group's first
    // index.
    final int end = start + (int)groupSizes[category-1] - 1;
    MailUtils.sortByTime (slotKeys, keys, start, end);
    RecordEntry.sorted[category-1] = true;
  }

  public final static boolean isSorted (final int category) {
    return RecordEntry.sorted[category-1];
  }

  public final static void markUnsorted (final int category) {
    RecordEntry.sorted[category-1] = false;
  }

  // Appends the entry at the end of its category's range
  public final static void writeEntry (final RecordEntry entry, final int category) {
    // Example: category 2, slot 7 gives key 1007, inserted just past the last key of category 2.
    final int pos = (short)(((category - 1) * slotsPerStore) + entry.slot);
    final int start = groupStart (category);
    final int end = start + (int)groupSizes[category-1];
    // Moves the tail right by one from the array end, so the last array element is dropped to make
    // room.
    for (int i = slotKeys.length - 1; i > end; i--) {
      slotKeys[i] = slotKeys[i - 1];
      sortKeys[i] = sortKeys[i - 1];
    }
    slotKeys[end] = (short) pos;
    sortKeys[end] = entry.score;
    slotOwners[entry.slot] = (byte) category;
  }

  public final static void collectEntries (final int category, final int start, final int count, final Vector result) throws RecordStoreFullException, RecordStoreException, ProtocolException {
    final int entryStart = groupStart (category);
    final int entryEnd = entryStart + (int)groupSizes[category-1];
    final int first = entryStart + start;
    // Subtracting the category offset turns each key back into a slot number for load.
    final int sub = (category - 1) * slotsPerStore;
    int i = first;
    int collected = 0;
    // A count of -1 means the whole group; start is an offset inside the group.
    int limit = count != -1 ? count : groupSize (category);
    while (collected < limit && i < entryEnd) {
      result.addElement (load (RecordEntry.slotKeys[i] - sub));
      i++;
      collected++;
    }
    // load leaves the store open so consecutive slots in one store share it; it is closed once all
    // are read.
    closeStore();
  }

  public final static int findSlotIndex (final RecordEntry entry, final int category) {
    final int slot = entry.slot + ((category - 1) * slotsPerStore);
    int result = -1;
    final int start = groupStart (category);
    // The scan starts at the group but runs to the array end; keys of other categories carry a
    // different offset, so they do not match. Returns -1 if the slot is absent.
    for (int i = start; i < RecordEntry.slotKeys.length && result == -1; i++) {
      if (slotKeys[i] == slot) {
        result = i;
      }
    }
    return result;
  }

  public final static int groupStart (final int category) {
    int start = 0;
    // Categories are 1-based: category 3 starts at groupSizes[0] + groupSizes[1].
    for (int i = 0; i < category - 1; i++) {
      start += groupSizes[i];
    }
    return start;
  }

  public final static int findFreeSlot () {
    int result = -1;
    for (int i = 0; i < slotOwners.length && result == -1; i++) {
      if (slotOwners[i] == -1) {
        result = i;
      }
    }
    return result;
  }

  public final static int clampIndex (final int category, int selection) {
    // Steps back 50 when the selection is past the group, never below 0: size 120 and selection
    // 130 give 80.
    if (selection >= groupSize (category)) {
      selection = Math.max (0, selection - 50);
    }
    return selection;
  }

  
}
