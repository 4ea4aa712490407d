/*
 * Keeps one folder's message list as a Vector of MessageItem objects. It pages them in from a
 * record store of fixed-size records and tracks folder membership through the position, slot and
 * count arrays that SettingsStore holds statically. Folder positions are contiguous: a folder's
 * entries start at the sum of the counts of all lower-numbered folders, each position names a
 * record slot, and each slot maps to a mail id, or to -1 when it is free. Add, move and delete
 * edit those arrays and the per-folder counts, then save the table. loadWindow reads the visible
 * page into the vector, and rebuildList mirrors it onto a FileListForm with page buttons.
 * createScreen must run before showPage or any action that touches listScreen.
 */
package com.nokia.mid.appl.emcl4.data;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.CommandSet;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.StringTable;
import com.nokia.mid.appl.emcl4.UiFactory;
import com.nokia.mid.appl.emcl4.gui.BaseItem;
import com.nokia.mid.appl.emcl4.gui.FileListForm;
import com.nokia.mid.appl.emcl4.gui.InfoButtonItem;
import com.nokia.mid.appl.emcl4.gui.MessageItem;
import com.nokia.mid.appl.emcl4.storage.RecordStorage;
import com.nokia.mid.appl.emcl4.storage.RecordStoreManager;
import com.nokia.mid.appl.emcl4.storage.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class FolderListModel extends Vector {
    /**
     * Shown by showPage as a 3000 ms info alert and then cleared; it is ignored when errorText is
     * also set.
     */
    public String infoText;
    private SettingsStore table;
    public FileListForm listScreen;
    /**
     * Running count of checked items. setItemChecked and checkAll adjust it, and each successful
     * delete lowers it, never below zero there.
     */
    public int selectedCount;
    /**
     * Set by the move, delete and flag actions to a result message; showPage shows it as a 1500 ms
     * error alert and then resets both texts to null.
     */
    public String errorText;
    private CommandSet itemStyle;
    private Navigator host;
    private ActionController ui;
    /**
     * Shared by every instance. Folder indexes baseIndex to baseIndex+3 are four fixed folders,
     * lower indexes resolve through the settings mail list, and higher ones are custom folders.
     */
    public static int baseIndex;
    /**
     * Offset within the folder of the first loaded item. -1 means no page has been chosen yet, and
     * a value above zero adds a previous-page button at form index 0.
     */
    private int windowOffset;
    public int folderIndex;
    /**
     * Folder-relative position just past the last item loadWindow read, or -1 before any load;
     * rebuildList compares it with the folder count to decide on a next-page button.
     */
    private int loadedEnd;
    /**
     * First position of this folder in the shared position arrays; it is recomputed before use
     * because other folders' counts change.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Form index that showPage restores when called with -1; -1 or an out-of-range value falls
     * back to 0.
     */
    public int focusIndex;
    private RecordStorage recordStore;
    private int[] indexMap;
    /**
     * True when the vector may not match storage; showPage reloads while it is set and clears it
     * after a successful reload.
     */
    private boolean dirty;
    /**
     * Folder count at the last successful reload, or -1 after a failed one, so a count changed by
     * another path forces a reload.
     */
    private int cachedCount;
    private DataOutputStream output = null;
    private DataInputStream input = null;

    /**
     * Resolves a folder index to its display name through three ranges. Below baseIndex the name
     * comes from the settings mail list via indexOfMailIndex, baseIndex to baseIndex+3 picks one
     * of four fixed strings, and anything higher uses the custom folder name.
     */
    public static String itemName(final int n, final SettingsStore settingsStore) {
        String string = "";
        if (n < FolderListModel.baseIndex || n >= FolderListModel.baseIndex + 3 + 1) {
            if (n >= FolderListModel.baseIndex + 3 + 1) {
                string = SettingsStore.getFolderName(n);
            }
            else {
                string = settingsStore.getMailName(settingsStore.indexOfMailIndex(n));
            }
        }
        else {
            switch (n - FolderListModel.baseIndex) {
                case 0: {
                    string = StringTable.get(83);
                    break;
                }
                case 1: {
                    string = StringTable.get(100);
                    break;
                }
                case 2: {
                    string = StringTable.get(104);
                    break;
                }
                case 3: {
                    string = StringTable.get(96);
                    break;
                }
            }
        }
        return string;
    }

    /**
     * Uses the same three-way split as itemName but builds a description. Mail and custom folders
     * share format 52 with the name substituted; mail indexes use getMailNameAt directly rather
     * than going through indexOfMailIndex.
     */
    public static String itemDescription(final int n, final SettingsStore settingsStore) {
        String string = "";
        if (n < FolderListModel.baseIndex || n >= FolderListModel.baseIndex + 3 + 1) {
            if (n >= FolderListModel.baseIndex + 3 + 1) {
                string = StringTable.format(52, new String[] { SettingsStore.getFolderName(n) });
            }
            else {
                string = StringTable.format(52, new String[] { settingsStore.getMailNameAt(n) });
            }
        }
        else {
            switch (n - FolderListModel.baseIndex) {
                case 0: {
                    string = StringTable.get(51);
                    break;
                }
                case 1: {
                    string = StringTable.get(57);
                    break;
                }
                case 2: {
                    string = StringTable.get(59);
                    break;
                }
                case 3: {
                    string = StringTable.get(54);
                    break;
                }
            }
        }
        return string;
    }

    /**
     * Returns the empty string when the folder holds no messages. Otherwise the first three fixed
     * folders show only the count, while the fourth fixed folder, mail folders and custom folders
     * show the slot counter beside the count: a counter of 2 and a count of 7 fill format 95 with
     * "2" and "7".
     */
    public static String itemSummary(final int n, final SettingsStore settingsStore) {
        String string = "";
        final int n2 = SettingsStore.getSlotValues()[n];
        if (n2 > 0) {
            if (n < FolderListModel.baseIndex || n >= FolderListModel.baseIndex + 3 + 1) {
                if (n >= FolderListModel.baseIndex + 3 + 1) {
                    string = StringTable.format(95, new String[] { String.valueOf(SettingsStore.getSlotCounters()[n]), String.valueOf(SettingsStore.getSlotValues()[n]) });
                }
                else {
                    string = StringTable.format(95, new String[] { String.valueOf(SettingsStore.getSlotCounters()[n]), String.valueOf(SettingsStore.getSlotValues()[n]) });
                }
            }
            else {
                switch (n - FolderListModel.baseIndex) {
                    case 0: {
                        string = StringTable.format(84, new String[] { String.valueOf(SettingsStore.getSlotValues()[n]) });
                        break;
                    }
                    case 1: {
                        string = StringTable.format(101, new String[] { String.valueOf(SettingsStore.getSlotValues()[n]) });
                        break;
                    }
                    case 2: {
                        string = StringTable.format(105, new String[] { String.valueOf(SettingsStore.getSlotValues()[n]) });
                        break;
                    }
                    case 3: {
                        string = StringTable.format(95, new String[] { String.valueOf(SettingsStore.getSlotCounters()[n]), String.valueOf(SettingsStore.getSlotValues()[n]) });
                        break;
                    }
                }
            }
        }
        return string;
    }

    /**
     * Maps a row of the move-target list to a folder index; it is valid only after buildIndexMap,
     * and only for n below the trimmed array length.
     */
    public final int getMappedIndex(final int n) {
        return this.indexMap[n];
    }

    /**
     * Acts only while the folder's flag is unset. It passes the folder's inclusive position range
     * to UiFactory.copyRange along with the position arrays, then sets the flag; start 5 with 3
     * messages gives 5 to 7. Any mutation of the folder clears the flag again.
     */
    private void refreshRange() {
        if (!SettingsStore.getSlotFlags()[this.folderIndex]) {
            this.startIndex = this.computeStartOffset(this.folderIndex);
            this.endIndex = this.startIndex + SettingsStore.getSlotValues()[this.folderIndex] - 1;
            UiFactory.copyRange(1, SettingsStore.getSlotTypes(), SettingsStore.getSlotTimestamps(), SettingsStore.getSlotStates(), this.startIndex, this.endIndex);
            SettingsStore.getSlotFlags()[this.folderIndex] = true;
        }
    }

    /**
     * Lists every folder a message could move to, in this order: mail folders in settings order,
     * then custom folders in getFolderOrder order, then the fourth fixed folder. The current
     * folder is skipped wherever it appears. The array is sized for all candidates plus one and
     * trimmed to the filled length; 2 mail folders and 3 custom folders while viewing a custom
     * folder give 2 + 2 + 1 = 5 entries.
     */
    public final int[] buildIndexMap(final SettingsStore settingsStore) {
        final int count = settingsStore.mailCount;
        final int maxCustomFolders = SettingsStore.getMaxCustomFolders();
        this.indexMap = new int[count + maxCustomFolders + 1];
        int n = 0;
        for (int i = 0; i < count; ++i) {
            final int mailIndex = this.table.getMailIndex(i);
            if (mailIndex != this.folderIndex) {
                this.indexMap[n++] = mailIndex;
            }
        }
        for (int j = 0; j < maxCustomFolders; ++j) {
            final int n2 = SettingsStore.getFolderOrder()[j];
            if (n2 != this.folderIndex) {
                this.indexMap[n++] = n2;
            }
        }
        if (this.folderIndex != FolderListModel.baseIndex + 3) {
            this.indexMap[n++] = FolderListModel.baseIndex + 3;
        }
        if (n < this.indexMap.length) {
            final int[] trimmed = new int[n];
            System.arraycopy(this.indexMap, 0, trimmed, 0, n);
            this.indexMap = trimmed;
        }
        return this.indexMap;
    }

    /**
     * Closes and nulls both streams, then the record store. Calling close on a null stream throws
     * inside the try and is swallowed, so this can follow any partial open.
     */
    public final void closeStreams() {
        try {
            this.input.close();
        }
        catch (Exception ex) {}
        finally {
            this.input = null;
        }
        try {
            this.output.close();
        }
        catch (Exception ex2) {}
        finally {
            this.output = null;
        }
        RecordStoreManager.close(this.recordStore);
        this.recordStore = null;
    }

    /**
     * Converts the focused form index to a vector index, stepping past the previous-page button
     * that rebuildList inserts at index 0 whenever windowOffset is above zero.
     */
    public final int getSelectionIndex() {
        if (this.windowOffset > 0) {
            return this.focusIndex - 1;
        }
        return this.focusIndex;
    }

    /**
     * Sums the message counts of all folders below n, which is where folder n's positions begin;
     * counts 3, 2 and 4 give folder 2 a start of 5.
     */
    private int computeStartOffset(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += SettingsStore.getSlotValues()[i];
        }
        return n2;
    }

    /**
     * Returns the lowest record slot whose mail id is -1. The loop has no upper bound, so callers
     * need at least one free slot to exist.
     */
    private short findFreeSlot() {
        short n = -1;
        short n2 = 0;
        do {
            if (SettingsStore.getSlotIndexes()[n2] == -1) {
                n = n2;
            }
            ++n2;
        } while (n == -1);
        return n;
    }

    /**
     * Linear search of the slot-to-mail-id table; it returns the record slot holding mail id n, or
     * -1 when no slot does.
     */
    private short findSlotById(final int n) {
        short n2 = -1;
        final int length = SettingsStore.getSlotIndexes().length;
        short n3 = 0;
        while (n2 == -1 && n3 < length) {
            if (SettingsStore.getSlotIndexes()[n3] == n) {
                n2 = n3;
            }
            ++n3;
        }
        return n2;
    }

    /**
     * Finds the position whose entry equals slot n, or returns -1; deleteItem uses it to locate
     * where the freed slot sat in the folder layout.
     */
    private short findSlotByPosition(final int n) {
        short n2 = -1;
        final int length = SettingsStore.getSlotTypes().length;
        short n3 = 0;
        while (n2 == -1 && n3 < length) {
            if (SettingsStore.getSlotTypes()[n3] == n) {
                n2 = n3;
            }
            ++n3;
        }
        return n2;
    }

    /**
     * Performs the same scan as findSlotByPosition, returning the position holding slot n or -1 as
     * an int.
     */
    private int indexOfPosition(final int n) {
        int n2 = -1;
        final int length = SettingsStore.getSlotTypes().length;
        for (int i = 0; n2 == -1 && i < length; ++i) {
            if (SettingsStore.getSlotTypes()[i] == n) {
                n2 = i;
            }
        }
        return n2;
    }

    /**
     * Walks cumulative folder counts until the running total exceeds n. With counts 3, 2 and 4 and
     * position 4: 3 is not above 4, so i becomes 1 with total 5, which is above 4, giving folder
     * 1. n must lie inside some folder.
     */
    private int folderAtPosition(final int n) {
        int i = 0;
        int n2 = SettingsStore.getSlotValues()[0];
        while (true) {
            if (n2 > n) {
                break;
            }
            n2 += SettingsStore.getSlotValues()[++i];
        }
        return i;
    }

    /**
     * Overwrites the item's record in place at its slot, then swaps the new object into the vector
     * at the same index so the form shows it. An item missing from the vector is still written,
     * but the vector stays untouched. The store is opened on demand and closed after the write.
     */
    public final void saveItem(final MessageItem messageItem) throws IOException, StorageException {
        final int itemId = messageItem.itemId;
        if (this.recordStore == null) {
            this.recordStore = RecordStoreManager.open("midlet-rms://folders_idx");
        }
        // Each index record occupies 118 bytes
        this.output = new DataOutputStream(this.recordStore.openOutputStreamAt(118 * this.findSlotById(itemId)));
        messageItem.writeTo(this.output);
        this.output.close();
        this.output = null;
        RecordStoreManager.close(this.recordStore);
        this.recordStore = null;
        final int size = this.size();
        int i = -1;
        int n = 0;
        while (i == -1 && n < size) {
            if (((MessageItem)this.elementAt(n)).itemId == messageItem.itemId) {
                i = n;
            }
            ++n;
        }
        if (i != -1) {
            this.removeElementAt(i);
            this.insertElementAt(messageItem, i);
            this.dirty = true;
        }
    }

    public final void addItem(final Document document) throws IOException, StorageException {
        this.addItemTo(this.folderIndex, document);
    }

    /**
     * Writes the document's record into the first free slot, claims that slot for its mail id, and
     * appends a position at the end of folder n. Later positions shift one place toward the end,
     * copied from the last position down so nothing is overwritten. With counts 3 and 2 and n = 1,
     * the new entry lands at position 5 and the old position 5 moves to 6. The folder count then
     * grows by one, and its refresh flag is cleared before the table is saved.
     */
    public final void addItemTo(final int n, final Document document) throws StorageException, IOException {
        final short freeSlot = this.findFreeSlot();
        final long timestamp = document.getTimestamp();
        final byte flags = document.getFlags();
        final MessageItem item = document.toItem();
        if (this.recordStore == null) {
            this.recordStore = RecordStoreManager.open("midlet-rms://folders_idx");
        }
        this.output = new DataOutputStream(this.recordStore.openOutputStreamAt(freeSlot * 118));
        // The access time is copied onto the item before it is serialized, so it becomes part of
        // the stored record.
        item.accessed = document.accessTime;
        item.writeTo(this.output);
        this.output.close();
        this.output = null;
        RecordStoreManager.close(this.recordStore);
        this.recordStore = null;
        // Items with flag 8 also raise folder n's slot counter, which deleteItem lowers again for
        // the same flag.
        if (item.hasFlag(8)) {
            this.table.addToSlotCounter(n, 1);
        }
        this.table.setSlotIndex(freeSlot, document.mailId);
        final int n2 = this.computeStartOffset(n) + SettingsStore.getSlotValues()[n];
        for (int i = SettingsStore.getMaxMessages() - 1; i > n2; --i) {
            this.table.setSlotFields(i, SettingsStore.getSlotTypes()[i - 1], SettingsStore.getSlotTimestamps()[i - 1], SettingsStore.getSlotStates()[i - 1]);
        }
        this.table.setSlotFields(n2, freeSlot, timestamp, flags);
        this.table.setSlotValue(n, SettingsStore.getSlotValues()[n] + 1);
        this.table.setSlotIndex(n, document.getDelta());
        final boolean[] slotFlags = SettingsStore.getSlotFlags();
        slotFlags[n] = false;
        this.dirty = true;
        this.table.save(false, false);
    }

    /**
     * Moves only the position entry; the record stays in its slot. The entry goes to the end of
     * folder n2, and the positions between shift one step toward the vacated place. With counts 3,
     * 2 and 4 and an item at position 1 moved from folder 0 to folder 2: the target end is 9,
     * positions 2 to 8 move down to 1 to 7, the item lands at 8, and the counts become 2, 2 and 5.
     */
    public final void moveItem(final int n, final int n2, final Document document) throws IOException {
        final int mailId = document.mailId;
        final short slotById = this.findSlotById(mailId);
        final int indexOfPosition = this.indexOfPosition(slotById);
        final long n3 = SettingsStore.getSlotTimestamps()[indexOfPosition];
        final byte b = SettingsStore.getSlotStates()[indexOfPosition];
        final int n4 = this.computeStartOffset(n2) + SettingsStore.getSlotValues()[n2];
        if (indexOfPosition < n4) {
            for (int i = indexOfPosition; i < n4 - 1; ++i) {
                this.table.setSlotFields(i, SettingsStore.getSlotTypes()[i + 1], SettingsStore.getSlotTimestamps()[i + 1], SettingsStore.getSlotStates()[i + 1]);
            }
        }
        else {
            for (int j = indexOfPosition; j > n4; --j) {
                this.table.setSlotFields(j, SettingsStore.getSlotTypes()[j - 1], SettingsStore.getSlotTimestamps()[j - 1], SettingsStore.getSlotStates()[j - 1]);
            }
        }
        // When moving to higher positions the target end has already slid down by one, so the item
        // goes at n4 - 1; when moving lower it goes at n4.
        this.table.setSlotFields((indexOfPosition < n4) ? (n4 - 1) : n4, slotById, n3, b);
        this.table.setSlotValue(n, SettingsStore.getSlotValues()[n] - 1);
        this.table.setSlotValue(n2, SettingsStore.getSlotValues()[n2] + 1);
        SettingsStore.getSlotFlags()[n] = false;
        SettingsStore.getSlotFlags()[n2] = false;
        this.dirty = true;
        this.table.save(false, false);
    }

    /**
     * Wraps the mail id in a Document for deleteItem and requests a garbage collection once the
     * delete returns.
     */
    public final void removeItem(final int n, final MessageItem messageItem) throws IOException {
        this.deleteItem(new Document(n, -1), messageItem);
        System.gc();
    }

    /**
     * Frees the item's record slot, closes the gap by shifting every later position down one, and
     * lowers the owning folder's count. When no item is passed, it is read from storage to check
     * flag 8, and a failed read aborts with IOException. Any exception is printed and rethrown as
     * an IOException.
     */
    private void deleteItem(final Document document, MessageItem loadItem) throws IOException {
        final int mailId = document.mailId;
        try {
            // prepare and release bracket the storage changes; release is skipped when an
            // exception escapes.
            document.prepare();
            if (loadItem == null) {
                loadItem = this.loadItem(document);
                if (loadItem == null) {
                    throw new IOException();
                }
            }
            final short slotById = this.findSlotById(mailId);
            final short slotByPosition = this.findSlotByPosition(slotById);
            this.table.setSlotIndex(slotById, -1);
            for (int length = SettingsStore.getSlotTypes().length, i = slotByPosition; i < length - 1; ++i) {
                this.table.setSlotFields(i, SettingsStore.getSlotTypes()[i + 1], SettingsStore.getSlotTimestamps()[i + 1], SettingsStore.getSlotStates()[i + 1]);
            }
            // Must run before setSlotValue below, because folderAtPosition finds the folder from
            // the counts as they were before this delete.
            final int folderAtPosition = this.folderAtPosition(slotByPosition);
            this.table.setSlotValue(folderAtPosition, SettingsStore.getSlotValues()[folderAtPosition] - 1);
            final boolean[] slotFlags = SettingsStore.getSlotFlags();
            slotFlags[folderAtPosition] = false;
            this.table.setSlotIndex(folderAtPosition, -document.getDelta());
            if (loadItem.hasFlag(8)) {
                this.table.addToSlotCounter(folderAtPosition, -1);
            }
            this.table.save(true, false);
            document.release();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw (ex instanceof IOException) ? (IOException)ex : new IOException(ex.toString());
        }
        // This runs only after a successful delete.
        this.selectedCount = Math.max(0, this.selectedCount - 1);
        this.dirty = true;
    }

    /**
     * Always deletes the folder's first position, since later items shift into it. The loop ends
     * once the folder count is zero. The start and the progress total come from the current
     * counts.
     */
    public final int deleteAll(final ActionController actionController) {
        int n = 0;
        this.startIndex = this.computeStartOffset(this.folderIndex);
        final int n2 = SettingsStore.getSlotValues()[this.folderIndex];
        while (SettingsStore.getSlotValues()[this.folderIndex] > 0) {
            final short n3 = SettingsStore.getSlotTypes()[this.startIndex];
            final int mailId = SettingsStore.getSlotIndexes()[n3];
            try {
                this.deleteItem(new Document(mailId, -1), null);
            }
            catch (Exception ex) {
                // Stops at the first failed delete; the value returned counts completed ones.
                return n;
            }
            finally {
                // The finally block also runs on the early return, so progress is reported for the
                // failed attempt. The returned n was captured before the increment and excludes
                // it.
                actionController.updateProgress(n, n2);
                ++n;
            }
        }
        actionController.updateProgress(n2, n2);
        return n;
    }

    /**
     * Reads one record by marking the stream start, skipping to slot times the record size,
     * reading, and resetting. On any failure it prints the error and returns null; the streams and
     * the store are closed afterwards in every case.
     */
    private MessageItem loadItem(final Document document) {
        if (this.recordStore == null) {
            this.recordStore = RecordStoreManager.open("midlet-rms://folders_idx");
        }
        MessageItem messageItem = null;
        try {
            this.input = new DataInputStream(this.recordStore.openInputStream());
            this.input.mark(0);
            this.input.skip(this.findSlotById(document.mailId) * 118);
            (messageItem = new MessageItem(this.input)).itemId = document.mailId;
            this.input.reset();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            this.closeStreams();
        }
        return messageItem;
    }

    /**
     * Copies each BaseItem's checked state from the vector into array and returns how many are
     * checked. Entries that are not BaseItem, or that lie beyond array's length, are left
     * unchanged, and a null array gives 0.
     */
    private int countSelected(final boolean[] array) {
        int n = 0;
        if (array != null) {
            for (int size = this.size(), i = 0; i < size && i < array.length; ++i) {
                final Object element = this.elementAt(i);
                if (element instanceof BaseItem) {
                    array[i] = ((BaseItem)element).checked;
                    if (array[i]) {
                        ++n;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Passing -1 twice keeps the current windowOffset (set to 0 before the first load) and keeps
     * one page as the limit.
     */
    public final void reload() throws IOException, StorageException {
        this.loadWindow(-1, -1);
    }

    /**
     * Brings the vector in line with this folder from position windowOffset on. Cached items are
     * kept while their mail ids still match in order, mismatched ones are removed, and missing
     * ones are read from storage. The end defaults to one page past the window start. A min other
     * than -1 caps it at min items from the folder start, never past the folder end. Nothing is
     * read when the vector already holds more than a page.
     */
    public final void loadWindow(final int windowOffset, final int min) throws IOException, StorageException {
        this.refreshRange();
        this.startIndex = this.computeStartOffset(this.folderIndex);
        this.endIndex = this.startIndex + SettingsStore.getSlotValues()[this.folderIndex];
        if (this.size() <= SettingsStore.getMaxMessagesPerFolderPage()) {
            if (windowOffset != -1) {
                this.windowOffset = windowOffset;
            }
            else if (this.windowOffset == -1) {
                this.windowOffset = 0;
            }
            int startIndex = this.startIndex + this.windowOffset;
            int n = startIndex + SettingsStore.getMaxMessagesPerFolderPage();
            if (min != -1) {
                n = Math.min(this.startIndex + (this.endIndex - this.startIndex), this.startIndex + min);
            }
            if (n > startIndex) {
                if (this.recordStore == null) {
                    this.recordStore = RecordStoreManager.open("midlet-rms://folders_idx");
                }
                // Items left in the folder from windowOffset on; it bounds the read loop and
                // afterwards trims vector entries beyond it.
                final int remaining = SettingsStore.getSlotValues()[this.folderIndex] - this.windowOffset;
                try {
                    this.input = new DataInputStream(this.recordStore.openInputStream());
                    int i;
                    // With count 25, page size 10 and windowOffset 20, remaining is 5, so only
                    // positions start+20 to start+24 are read and loadedEnd becomes 25.
                    for (i = 0; i < remaining && startIndex < n; ++i, ++startIndex) {
                        // Each record is reached by skipping from the marked start and resetting
                        // after the read, so every skip counts from the beginning of the store.
                        this.input.mark(0);
                        final short n2 = SettingsStore.getSlotTypes()[startIndex];
                        if (n2 > -1) {
                            final int n3 = SettingsStore.getSlotIndexes()[n2];
                            // Drop cached items that no longer match this position
                            while (this.size() > i && ((MessageItem)this.elementAt(i)).itemId != n3) {
                                this.removeElementAt(i);
                            }
                            if (this.size() <= i) {
                                this.input.skip(n2 * 118);
                                final MessageItem messageItem = new MessageItem(this.input);
                                messageItem.itemId = n3;
                                this.addElement(messageItem);
                                this.input.reset();
                            }
                        }
                    }
                    this.loadedEnd = i + this.windowOffset;
                }
                finally {
                    this.closeStreams();
                }
                // Drops leftovers past the folder's remaining count, such as cached items from a
                // folder that shrank.
                for (int j = this.size() - 1; j >= remaining; --j) {
                    this.removeElementAt(j);
                }
            }
        }
    }

    /**
     * Rebuilds the form from the vector, binding any item that is not ready to ui and this model.
     * A previous-page button goes at index 0 when windowOffset is above zero. A next-page button
     * is appended when loadedEnd is short of the folder count, sized at the smaller of a page and
     * what is left: count 25 with page 10 gives 10 at loadedEnd 10 and 5 at loadedEnd 20.
     */
    private void rebuildList() {
        this.listScreen.lastIndex = -1;
        this.listScreen.deleteAll();
        final int size = this.size();
        for (int i = 0; i < size; ++i) {
            final MessageItem messageItem = (MessageItem)this.elementAt(i);
            if (!messageItem.ready) {
                messageItem.bind(this.ui, this);
            }
            if (this.listScreen.size() <= i) {
                this.listScreen.append(messageItem);
            }
        }
        if (this.windowOffset > 0) {
            this.listScreen.insert(0, new InfoButtonItem(this.ui, this.host, this.listScreen, 1, SettingsStore.getMaxMessagesPerFolderPage()));
        }
        if (this.loadedEnd != -1 && this.loadedEnd < SettingsStore.getSlotValues()[this.folderIndex]) {
            this.listScreen.append(new InfoButtonItem(this.ui, this.host, this.listScreen, 2, Math.min(SettingsStore.getMaxMessagesPerFolderPage(), SettingsStore.getSlotValues()[this.folderIndex] - this.loadedEnd)));
        }
        this.dirty = false;
    }

    /**
     * Shows a progress message, empties the vector so every item is read afresh, advances
     * windowOffset by one page, and focuses the first row.
     */
    public final void showNextPage(final Navigator navigator) {
        navigator.show(StringTable.get(56));
        this.removeAllElements();
        this.dirty = true;
        this.windowOffset += SettingsStore.getMaxMessagesPerFolderPage();
        this.showPage(navigator, -3);
    }

    /**
     * Works like showNextPage but moves back one page, clamped at 0, and focuses the last row.
     */
    public final void showPreviousPage(final Navigator navigator) {
        navigator.show(StringTable.get(58));
        this.removeAllElements();
        this.dirty = true;
        this.windowOffset = Math.max(0, this.windowOffset - SettingsStore.getMaxMessagesPerFolderPage());
        this.showPage(navigator, -2);
    }

    /**
     * Reloads from storage when dirty or when the folder count differs from cachedCount, then
     * rebuilds the form and picks the focused row: -3 the first, -2 the last, -1 the saved
     * focusIndex when valid, anything else the first. A pending errorText or infoText is shown as
     * an alert in front of that row or the empty form.
     */
    public final void showPage(final Navigator navigator, final int n) {
        if (!this.dirty && SettingsStore.getSlotValues()[this.folderIndex] != this.cachedCount) {
            this.dirty = true;
        }
        if (this.dirty) {
            try {
                this.reload();
                this.cachedCount = SettingsStore.getSlotValues()[this.folderIndex];
                this.dirty = false;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A failed reload leaves dirty set and cachedCount at -1, so the next call tries
                // again while the form shows the vector as it stands.
                this.cachedCount = -1;
            }
        }
        this.rebuildList();
        this.clearListItem(3);
        int n2;
        switch (n) {
            case -3: {
                n2 = 0;
                break;
            }
            case -2: {
                n2 = this.listScreen.size() - 1;
                break;
            }
            case -1: {
                if ((n2 = this.focusIndex) == -1 || n2 > this.listScreen.size() - 1) {
                    n2 = 0;
                    break;
                }
                break;
            }
            default: {
                n2 = 0;
                break;
            }
        }
        if (this.errorText == null && this.infoText == null) {
            if (this.listScreen.size() > 0) {
                navigator.show(this.listScreen.get(n2));
            }
            else {
                navigator.show(this.listScreen);
            }
        }
        else {
            Alert alert = null;
            if (this.errorText != null) {
                alert = UiFactory.errorAlert(this.errorText, 1500);
            }
            else if (this.infoText != null) {
                alert = UiFactory.infoAlert(this.infoText, 3000);
            }
            if (this.listScreen.size() > 0) {
                navigator.show(alert, this.listScreen.get(n2));
            }
            else {
                navigator.show(alert, this.listScreen);
            }
            this.errorText = null;
            this.infoText = null;
        }
    }

    /**
     * Moves selectedCount one step in the given direction whatever the item's previous state was;
     * checkAll overwrites the count afterwards.
     */
    public final void setItemChecked(final MessageItem messageItem, final boolean checked) {
        messageItem.setChecked(checked, true);
        if (checked) {
            ++this.selectedCount;
        }
        else {
            --this.selectedCount;
        }
    }

    private void setItemCheckedAt(final int n, final boolean b) {
        this.setItemChecked((MessageItem)this.elementAt(n), b);
    }

    public final void setListItemChecked(final int n, final boolean b) {
        this.listScreen.setMode(n, b);
    }

    public final void clearListItem(final int n) {
        this.listScreen.setMode(n, false);
    }

    /**
     * Sets every vector item, then assigns selectedCount directly as the vector size or 0, so the
     * result does not depend on the per-item adjustments.
     */
    public final void checkAll(final boolean b) {
        for (int size = this.size(), i = 0; i < size; ++i) {
            this.setItemCheckedAt(i, b);
        }
        if (b) {
            this.selectedCount = this.size();
        }
        else {
            this.selectedCount = 0;
        }
    }

    /**
     * Moves the item at the form's last focused index to folder n. Its flag-8 counter and its
     * modified value are carried from this folder's slot totals to the target's. The result
     * message goes to errorText for showPage; a failure is only printed.
     */
    public final void moveFocusedTo(final int n) {
        final int lastIndex = this.listScreen.lastIndex;
        final MessageItem messageItem = (MessageItem)this.listScreen.get(lastIndex);
        try {
            this.moveItem(this.folderIndex, n, new Document(messageItem.itemId, (int)messageItem.size));
            if (messageItem.hasFlag(8)) {
                this.table.addToSlotCounter(this.folderIndex, -1);
                this.table.addToSlotCounter(n, 1);
            }
            this.table.addSlotLong(this.folderIndex, -messageItem.modified);
            this.table.addSlotLong(n, messageItem.modified);
            this.errorText = StringTable.format(37, new String[] { itemName(n, this.table) });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks the checked items from the end, so removing one from the vector does not shift the
     * indexes still to visit. Items with flag 8192 are skipped, and the loop stops early once
     * ui.formOpen is false. n2 counts completed moves: 4 checked items with one flagged 8192
     * report 3.
     */
    public final void moveSelectedTo(final int n) {
        final boolean[] array = new boolean[this.size()];
        final int countSelected = this.countSelected(array);
        int n2 = 0;
        if (countSelected > 0) {
            for (int i = array.length - 1; this.ui.formOpen && i >= 0; --i) {
                this.ui.updateProgress(n2, countSelected);
                if (array[i]) {
                    final MessageItem messageItem = (MessageItem)this.elementAt(i);
                    try {
                        if (!messageItem.hasFlag(8192)) {
                            this.moveItem(this.folderIndex, n, new Document(messageItem.itemId, (int)messageItem.size));
                            if (messageItem.hasFlag(8)) {
                                this.table.addToSlotCounter(this.folderIndex, -1);
                                this.table.addToSlotCounter(n, 1);
                            }
                            this.table.addSlotLong(this.folderIndex, -messageItem.modified);
                            this.table.addSlotLong(n, messageItem.modified);
                            ++n2;
                            this.removeElement(messageItem);
                        }
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    Thread.yield();
                }
            }
            if (this.ui.formOpen) {
                this.ui.updateProgress(countSelected, countSelected);
            }
            this.errorText = StringTable.format(38, new String[] { String.valueOf(n2), itemName(n, this.table) });
        }
    }

    /**
     * Uses the same backward walk as moveSelectedTo, deleting each checked item. The item leaves
     * the vector even if its delete throws; only successful deletes add to the count in the
     * message.
     */
    public final void deleteSelected() {
        final boolean[] array = new boolean[this.size()];
        final int countSelected = this.countSelected(array);
        int n = 0;
        if (countSelected > 0) {
            for (int i = array.length - 1; this.ui.formOpen && i >= 0; --i) {
                this.ui.updateProgress(n, countSelected);
                if (array[i]) {
                    final MessageItem messageItem = (MessageItem)this.elementAt(i);
                    try {
                        this.removeItem(messageItem.itemId, messageItem);
                        ++n;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    this.removeElement(messageItem);
                    Thread.yield();
                }
            }
            if (this.ui.formOpen) {
                this.ui.updateProgress(countSelected, countSelected);
            }
            this.errorText = StringTable.format(14, new String[] { String.valueOf(n) });
        }
    }

    /**
     * Deletes the item at the form's last focused index and puts a confirmation in errorText;
     * failures are only printed.
     */
    public final void deleteFocused() {
        final int lastIndex = this.listScreen.lastIndex;
        final MessageItem messageItem = (MessageItem)this.listScreen.get(lastIndex);
        try {
            this.removeItem(messageItem.itemId, messageItem);
            this.errorText = StringTable.get(16);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the set and clear masks to each checked item in vector order and stops if
     * ui.formOpen is false; the message chosen depends on whether n includes bit 0x10.
     */
    public final void applyFlagsToSelected(final int n, final int n2) {
        final boolean[] array = new boolean[this.size()];
        final int countSelected = this.countSelected(array);
        int n3 = 0;
        for (int i = 0; this.ui.formOpen && i < array.length; ++i) {
            this.ui.updateProgress(n3, countSelected);
            if (array[i]) {
                this.applyFlags((MessageItem)this.elementAt(i), n, n2);
                ++n3;
                Thread.yield();
            }
        }
        if (this.ui.formOpen) {
            this.ui.updateProgress(countSelected, countSelected);
        }
        this.errorText = StringTable.format(((n & 0x10) == 0x10) ? 69 : 70, new String[] { String.valueOf(n3) });
    }

    /**
     * Clears the n2 bits, then sets the n bits, and adjusts the folder's slot counter only for
     * exact transitions between flags 16 and 8. An item that had 16 and receives n = 8 adds one;
     * an item without 16 that receives n = 16 subtracts one; any other n leaves the counter alone.
     * The table is saved, then the item record, and errors are only printed.
     */
    public final void applyFlags(final MessageItem messageItem, final int n, final int n2) {
        final boolean hasFlag = messageItem.hasFlag(16);
        int n3;
        if (hasFlag) {
            n3 = 16;
        }
        else {
            n3 = 8;
        }
        messageItem.clearFlags(n2);
        messageItem.addFlags(n);
        try {
            if (n3 == 16 && n == 8) {
                this.table.addToSlotCounter(this.folderIndex, 1);
            }
            else if (n3 == 8 && n == 16) {
                this.table.addToSlotCounter(this.folderIndex, -1);
            }
            this.table.save(false, false);
            this.saveItem(messageItem);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Relabels commands on the shared CommandSet by open folder. Mail folders, the fourth fixed
     * folder and custom folders get the full set, while the first three fixed folders each get a
     * shorter one. Only the full-set branch and the third-folder branch reach the next and
     * previous commands at the end, because the first two return early.
     */
    private void applyCommands(final CommandSet set) {
        if (this.folderIndex < FolderListModel.baseIndex || this.folderIndex == FolderListModel.baseIndex + 3 || this.folderIndex >= FolderListModel.baseIndex + 1 + 3) {
            set.createCommand = CommandSet.replaceCommand(set.createCommand, StringTable.get(175), 4, 0);
            set.moveCommand = CommandSet.replaceCommand(set.moveCommand, StringTable.get(373), 4, 1);
            set.copyCommand = CommandSet.replaceCommand(set.copyCommand, StringTable.get(162), 4, 2);
            set.deleteCommand = CommandSet.replaceCommand(set.deleteCommand, StringTable.get(163), 4, 3);
            set.sendCommand = CommandSet.replaceCommand(set.sendCommand, StringTable.get(166), 4, 4);
            set.replyCommand = CommandSet.replaceCommand(set.replyCommand, StringTable.get(182), 4, 5);
            set.forwardCommand = CommandSet.replaceCommand(set.forwardCommand, StringTable.get(180), 4, 6);
            set.detailsCommand = CommandSet.replaceCommand(set.detailsCommand, StringTable.get(189), 4, 7);
            set.saveCommand = CommandSet.replaceCommand(set.saveCommand, StringTable.get(148), 4, 8);
            set.selectCommand = CommandSet.replaceCommand(set.selectCommand, StringTable.get(164), 4, 9);
            set.cancelCommand = CommandSet.replaceCommand(set.cancelCommand, StringTable.get(161), 4, 10);
            set.backCommand = CommandSet.replaceCommand(set.backCommand, StringTable.get(157), 4, 0);
            set.helpCommand = CommandSet.replaceCommand(set.helpCommand, StringTable.get(187), 4, 0);
            set.markCommand = CommandSet.replaceCommand(set.markCommand, StringTable.get(176), 4, 1);
            set.renameCommand = CommandSet.replaceCommand(set.renameCommand, StringTable.get(152), 4, 2);
            set.unmarkCommand = CommandSet.replaceCommand(set.unmarkCommand, StringTable.get(159), 4, 3);
            set.printCommand = CommandSet.replaceCommand(set.printCommand, StringTable.get(181), 4, 4);
            set.exportCommand = CommandSet.replaceCommand(set.exportCommand, StringTable.get(183), 4, 5);
        }
        else if (this.folderIndex == FolderListModel.baseIndex + 0) {
            set.openCommand = CommandSet.replaceCommand(set.openCommand, StringTable.get(137), 4, 0);
            set.viewCommand = CommandSet.replaceCommand(set.viewCommand, StringTable.get(184), 4, 1);
            set.deleteCommand = CommandSet.replaceCommand(set.deleteCommand, StringTable.get(163), 4, 2);
            set.selectCommand = CommandSet.replaceCommand(set.selectCommand, StringTable.get(164), 4, 9);
            return;
        }
        else if (this.folderIndex == FolderListModel.baseIndex + 1) {
            set.viewCommand = CommandSet.replaceCommand(set.viewCommand, StringTable.get(374), 4, 0);
            set.openCommand = CommandSet.replaceCommand(set.openCommand, StringTable.get(154), 4, 1);
            set.deleteCommand = CommandSet.replaceCommand(set.deleteCommand, StringTable.get(163), 4, 2);
            set.selectCommand = CommandSet.replaceCommand(set.selectCommand, StringTable.get(164), 4, 9);
            return;
        }
        else {
            if (this.folderIndex != FolderListModel.baseIndex + 2) {
                return;
            }
            set.moveCommand = CommandSet.replaceCommand(set.moveCommand, StringTable.get(373), 4, 0);
            set.deleteCommand = CommandSet.replaceCommand(set.deleteCommand, StringTable.get(163), 4, 1);
            set.copyCommand = CommandSet.replaceCommand(set.copyCommand, StringTable.get(162), 4, 2);
            set.selectCommand = CommandSet.replaceCommand(set.selectCommand, StringTable.get(164), 4, 9);
            set.cancelCommand = CommandSet.replaceCommand(set.cancelCommand, StringTable.get(161), 4, 10);
            set.backCommand = CommandSet.replaceCommand(set.backCommand, StringTable.get(157), 4, 0);
            set.helpCommand = CommandSet.replaceCommand(set.helpCommand, StringTable.get(187), 4, 0);
            set.renameCommand = CommandSet.replaceCommand(set.renameCommand, StringTable.get(152), 4, 2);
        }
        set.nextCommand = CommandSet.replaceCommand(set.nextCommand, StringTable.get(161), 4, 6);
        set.previousCommand = CommandSet.replaceCommand(set.previousCommand, StringTable.get(188), 4, 7);
    }

    /**
     * Builds the form titled with this folder's name and fills it. ui, host and listScreen must be
     * assigned before rebuildList, which binds items to ui and hands host to the page buttons; the
     * CommandSet becomes the command listener.
     */
    public final Displayable createScreen(final ActionController ui, final Navigator host, final CommandSet itemStyle, final Command command, final int n) {
        this.ui = ui;
        this.applyCommands(itemStyle);
        this.listScreen = new FileListForm(itemName(this.folderIndex, this.table), host, n);
        this.host = host;
        this.itemStyle = itemStyle;
        this.rebuildList();
        this.listScreen.addCommand(command);
        this.listScreen.setCommandListener(this.itemStyle);
        return this.listScreen;
    }

    static {
        // Starts at -1; being public and static, it is shared by every model.
        FolderListModel.baseIndex = -1;
    }

    /**
     * Starts with windowOffset and loadedEnd at -1 and with dirty set, so the first showPage
     * reloads and the first loadWindow moves the offset to 0. startIndex and endIndex come from
     * the counts at construction and are recomputed before later use.
     */
    public FolderListModel(final int folderIndex, final SettingsStore table) {
        this.recordStore = null;
        this.listScreen = null;
        this.host = null;
        this.itemStyle = null;
        this.ui = null;
        this.focusIndex = 0;
        this.windowOffset = -1;
        this.loadedEnd = -1;
        this.cachedCount = -1;
        this.folderIndex = folderIndex;
        this.table = table;
        this.startIndex = this.computeStartOffset(folderIndex);
        this.endIndex = this.startIndex + SettingsStore.getSlotValues()[folderIndex];
        this.dirty = true;
        this.cachedCount = -1;
    }
}
