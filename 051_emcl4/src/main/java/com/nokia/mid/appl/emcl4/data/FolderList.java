package com.nokia.mid.appl.emcl4.data;

import com.nokia.mid.appl.emcl4.AlertController;
import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.gui.BaseItem;
import com.nokia.mid.appl.emcl4.gui.ImageButtonItem;
import com.nokia.mid.appl.emcl4.gui.ItemInfo;
import com.nokia.mid.appl.emcl4.gui.RecordItem;
import com.nokia.mid.appl.emcl4.storage.RecordStore;
import com.nokia.mid.appl.emcl4.storage.RecordStores;
import com.nokia.mid.appl.emcl4.storage.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * This class represents stored index Vector for a folder of a particular mailstore.
 */
public final class FolderList extends Vector {

	/**
	 * Folder index to be displayed
	 */
	public int folderIndex;

	/**
	 * Number of selected items for operations
	 */
	public int selectedCount;

	// ***********************
	// Folder loading
	// ***********************

	/** First entry index of the folder, counted from 0. */
	private int startOffset;
	/** End entry index of the folder, counted from 0. */
	private int endOffset;
	/** Offset of first displayed entry of the folder, counted from startOffset. */
	private int windowStart;
	/** First entry index of next folder page displayed, counted from startOffset. */
	private int nextPageStart;

	/** Cached folder table. */
	private SettingsStore folderTable;

	/** Ids of the folders other than the current one. */
	private int[] itemIndexes;

	// ***********************
	// GUI data structures
	// ***********************

	/** Cached RecordStore handle. */
	private RecordStore indexStore = null;
	/** Cached output stream. */
	private DataOutputStream indexOutput = null;
	/** Cached input stream. */
	private DataInputStream indexInput = null;

	/**
	 * Reference to the displayed list UI for this folder, it contains a sublist of the
	 * Vector data items
	 */
	public ItemInfo listView = null;

	/** Cached reference to main application UI navigator. */
	private AlertController navigator = null;
	/** Cached reference to main application command handler. */
	private CommandHandler commandHandler = null;
	/**
	 * Reference to the progress monitor, used to lock the UI and to display progress bars.
	 */
	private AppController progressMonitor = null;

	/** Cached focus index. */
	public int focusIndex = 0;

	/** Base index of the special folders. */
	public static int SPECIAL_BASE = -1;

	/** Flag needed to ensure a reload of the list of folders is performed */
	private boolean needsRefresh;
	/** Cached folder entry count, synchronized with needsRefresh. */
	private int cachedCount = -1;

	/** Cached error message. */
	public String errorMessage;
	/** Cached information message. */
	public String infoMessage;

	// ***********************
	// Utility methods
	// ***********************

	/**
	 * Creates a new instance
	 * 
	 * @param folder Folder index to be displayed
	 * @param table Folder table
	 */
	public FolderList(int folder, SettingsStore table) {
		// Initialize data structures
		super();
		// -1 marks that no page has been loaded, and loadRange turns it into 0. cachedCount of -1
		// matches no real count.
		windowStart = nextPageStart = -1;

		folderIndex = folder;
		folderTable = table;
		startOffset = startIndexOf(folder);
		endOffset = startOffset + SettingsStore.getSlotCounts()[folder];

		needsRefresh = true;
		cachedCount = -1;
	}

	/**
	 * Gets the message corresponding to a folder.
	 * 
	 * @param folder the id of the folder which message should be retrieved
	 * @param table Folder table
	 * @return the message value corresponding to the folder id
	 */
	public static String labelFor(int folder, SettingsStore table) {
		String result = "";
		// If special folder............
		if (folder >= SPECIAL_BASE && folder < (SPECIAL_BASE + 3 + 1)) {
			switch (folder - SPECIAL_BASE) {
			case 0:
				result = Messages.getMessage(86);
				break;
			case 1:
				result = Messages.getMessage(103);
				break;
			case 2:
				result = Messages.getMessage(107);
				break;
			case 3:
				result = Messages.getMessage(99);
				break;
			default:
				break;
			}
		}
		// If custom folder............
		else if (folder >= SPECIAL_BASE + 3 + 1) {
			result = SettingsStore.getFolderName(folder);
		} else {
			int entryIndex = table.indexOfEntryId(folder);
			result = table.getEntryName(entryIndex);
		}

		return result;
	}

	/**
	 * Gets the description of a folder.
	 * 
	 * @param folder the id of the folder which description should be retrieved
	 * @param table Folder table
	 * @return description of the folder
	 */
	public static String detailsFor(int folder, SettingsStore table) {
		String result = "";
		if (folder >= SPECIAL_BASE && folder < (SPECIAL_BASE + 3 + 1)) {
			switch (folder - SPECIAL_BASE) {
			case 0:
				result = Messages.getMessage(54);
				break;
			case 1:
				result = Messages.getMessage(60);
				break;
			case 2:
				result = Messages.getMessage(62);
				break;
			case 3:
				result = Messages.getMessage(57);
				break;
			default:
				break;
			}
		} else if (folder >= SPECIAL_BASE + 3 + 1) {
			result = Messages.getMessage(55,
					new String[] { SettingsStore.getFolderName(folder) });
		} else {
			result = Messages.getMessage(55,
					new String[] { table.getEntryNameById(folder) });
		}

		return result;
	}

	/**
	 * Gets a folder id from the list built by buildIndexMap
	 * 
	 * @return folder id at the given position
	 */
	public int itemAt(int i) {
		return itemIndexes[i];
	}

	/**
	 * Sorts current folder index range data, if needed
	 */
	private void loadFolderRange() {

		// folderFlags[folderIndex] == folder ready to be used?
		if (!(SettingsStore.getSlotFlags()[folderIndex])) {
			// Sorts this folder's slice of the three parallel slot arrays in place. The end index
			// is inclusive, hence the -1. It runs again only after a change clears the folder's
			// flag.
			startOffset = startIndexOf(folderIndex);
			endOffset = startOffset + SettingsStore.getSlotCounts()[folderIndex] - 1;
			AppUtils.quickSort(1, SettingsStore.getSlotTypes(), SettingsStore.getSlotKeys(), SettingsStore.getSlotLevels(),
					startOffset, endOffset);
			SettingsStore.getSlotFlags()[folderIndex] = true;
		}
	}

	/**
	 * Builds the list of folder ids other than the current folder
	 * 
	 * @param table - Table of folders
	 * @return list of folder ids
	 */
	public int[] buildIndexMap(SettingsStore table) {
		int entryCount = table.entryCount;
		int customCount = SettingsStore.getMaxCustomFolders();
		// one extra slot for the drafts folder, minus the current folder
		itemIndexes = new int[entryCount + customCount + 1 - 1];
		int count = 0;
		for (int i = 0; i < entryCount; i++) {
			int id = folderTable.getEntryId(i);
			if (id != folderIndex) {
				itemIndexes[count++] = id;
			}
		}
		for (int i = 0; i < customCount; i++) {
			int id = SettingsStore.getFolderIds()[i];
			if (id != folderIndex) {
				itemIndexes[count++] = id;
			}
		}
		// The drafts id is added only when it isn't the current folder.
		if (folderIndex != SPECIAL_BASE + 3) {
			itemIndexes[count] = SPECIAL_BASE + 3;
		}
		return itemIndexes;
	}

	/**
	 * Returns the contents summary for a folder.
	 * @param folder
	 * @param table Folder table
	 * @return summary of folder, empty if the folder has no entries
	 */
	public static String summaryFor(int folder, SettingsStore table) {

		String result = "";
		// if folder has entries in it
		if (SettingsStore.getSlotCounts()[folder] > 0) {
			// if special folder
			if (folder >= SPECIAL_BASE && folder < (SPECIAL_BASE + 3 + 1)) {
				switch (folder - SPECIAL_BASE) {
				case 0:
					result = Messages.getMessage(87,
							new String[] { String.valueOf(SettingsStore.getSlotCounts()[folder]) });
					break;
				case 1:
					result = Messages.getMessage(104,
							new String[] { String.valueOf(SettingsStore.getSlotCounts()[folder]) });
					break;
				case 2:
					result = Messages.getMessage(108,
							new String[] { String.valueOf(SettingsStore.getSlotCounts()[folder]) });
					break;
				case 3:
					result = Messages.getMessage(98, new String[] {
							String.valueOf(SettingsStore.getSlotSizes()[folder]), String.valueOf(SettingsStore.getSlotCounts()[folder]) });
					break;
				default:
					break;
				}
			}
			// if custom folder
			else if (folder >= SPECIAL_BASE + 3 + 1) {
				result = Messages.getMessage(98,
						new String[] { String.valueOf(SettingsStore.getSlotSizes()[folder]),
								String.valueOf(SettingsStore.getSlotCounts()[folder]) });
			} else {	
				result = Messages.getMessage(98, new String[] {
						String.valueOf(SettingsStore.getSlotSizes()[folder]), String.valueOf(SettingsStore.getSlotCounts()[folder]) });
			}
		}
		return result;
	}

	// ***********************
	// I/O methods
	// ***********************

	/**
	 * Closes the cached streams and the index RecordStore.
	 */
	public void closeStreams() {
		// Each close has its own try, so a failing or null stream can't stop the others. The
		// references are cleared either way, so the next use reopens them.
		try {
			indexInput.close();
		} catch (Exception e) {
			// Ignored
		} finally {
			indexInput = null;
		}

		try {
			indexOutput.close();
		} catch (Exception e) {
			// Ignored
		} finally {
			indexOutput = null;
		}

		RecordStores.release(indexStore);
		indexStore = null;
	}

	/**
	 * Returns the index of the focused entry, not counting the previous page button.
	 *
	 * @return current focused entry number
	 */
	public int getFocusIndex() {
		// When an earlier page exists, rebuildView puts the previous-page button at row 0, so list
		// rows are one ahead of entries.
		return (this.windowStart > 0) ? (this.focusIndex - 1) : this.focusIndex;
	}

	// ***********************
	// Private methods
	// ***********************

	/**
	 * Finds the first unused slot of the index store.
	 * 
	 * @return free slot
	 */
	private short findFreeSlot() {
		short result = -1;
		short i = 0;
		do {
			// Takes the first slot whose id is -1. The loop ends only when such a slot is found.
			result = (SettingsStore.getSlotIds()[i] == -1) ? i : result;
			i++;
		} while (result == -1);
		return result;
	}

	/**
	 * Finds the position of a slot in the ordered entry table.
	 * 
	 * @param type slot to look for
	 * @return position, or -1 if not found
	 */
	private int indexInOrder(int type) {
		int result = -1;
		int slotCount = SettingsStore.getSlotTypes().length;

		for (int i = 0; (result == -1) && (i < slotCount); i++) {
			if (SettingsStore.getSlotTypes()[i] == type) {
				result = i;
			}
		}

	return result;
	}

	/**
	 * Finds the position of a slot in the ordered entry table.
	 * 
	 * @param slot slot to look for
	 * @return position, or -1 if not found
	 */
	private short findPositionOf(int slot) {
		short result = -1;
		int slotCount = SettingsStore.getSlotTypes().length;

		for (short i = 0; (result == -1) && (i < slotCount); i++) {
			if (SettingsStore.getSlotTypes()[i] == slot) {
				result = i;
			}
		}

		return result;
	}

	/**
	 * Gets the folder containing an entry position.
	 * 
	 * @param index - entry position
	 * @return folder of the position
	 */
	private int folderOf(int index) {
		int fi = 0;
		// Walks the running end of each folder until it passes index, so empty folders are stepped
		// over. Example: counts {3,0,4} and index 3 go past folder 0 (end 3) and folder 1 (end
		// still 3) and return 2. index must be below the total of all counts.
		for (int folderEnd = SettingsStore.getSlotCounts()[0]; folderEnd <= index; folderEnd += SettingsStore.getSlotCounts()[fi]) {
			fi++;
		}
		return fi;
	}
	
	/**
	 * Get the starting entry position of a folder.
	 * 
	 * @param folder - the folder
	 * @return starting entry position
	 */
	private int startIndexOf(int folder) {
		int result = 0;
		// sum the entry counts of all preceding folders
		for (int i = 0; i < folder; i++) {
			result += SettingsStore.getSlotCounts()[i];
		}

		return result;
	}

	// ***********************
	// Message store methods
	// ***********************

	/**
	 * Writes (stores) the message entry record to the index store and
	 * replaces it in the runtime list.
	 * 
	 * @param item
	 *            RecordItem Message entry record
	 */
	public void replaceRecord(RecordItem item) throws IOException, StorageException {

		int recNo = item.type;
		if (indexStore == null) {
			indexStore = RecordStores.open("midlet-rms://folders_idx");
		}
		// Open and cache output stream
		// for the index file
		short indexEntry = findSlotOf(recNo);
		// Each index entry occupies 118 bytes of the store, so slot 3 starts at byte 354.
		indexOutput = new DataOutputStream(indexStore.openOutputStream(indexEntry * 118));
		// Serialize header metadata
		item.writeTo(indexOutput);
		indexOutput.close();
		indexOutput = null;

		RecordStores.release(indexStore);
		indexStore = null;
		// update runtime record lists
		int recordCount = size();
		int listIndex = -1;
		// scan entries
		for (int i = 0; (i < recordCount) && (listIndex == -1); i++) {
			// find matching item
			if (((RecordItem) elementAt(i)).type == item.type) {
				listIndex = i;
			}
		}
		if (listIndex != -1) {
			// replace record in the runtime list
			removeElementAt(listIndex);
			insertElementAt(item, listIndex);
			needsRefresh = true;
		}
	}

	/**
	 * Adds an entry to the current folder
	 * 
	 * @param message message to add
	 */
	public void addEntry(MimeMessage message) throws IOException, StorageException {
		insertEntry(folderIndex, message);
	}

	/**
	 * Adds an entry to the sort-time ordered folder index
	 * 
	 * @param folder    Folder index
	 * @param message   message to add
	 */
	public void insertEntry(int folder, MimeMessage message) throws StorageException, IOException {
		// Find free index slot in index store
		short freeSlot = findFreeSlot();
		long timestamp = message.getDate();
		byte level = message.getPriority();
		// Build and store index entry for new record
		RecordItem item = message.toUiItem();

		if (indexStore == null) {
			indexStore = RecordStores.open("midlet-rms://folders_idx");
		}
		indexOutput = new DataOutputStream(indexStore.openOutputStream(freeSlot * 118));
		// endTime carries the message's encoded size in the stored entry.
		item.endTime = message.encodedSize;
		item.writeTo(indexOutput);
		indexOutput.close();
		indexOutput = null;
		RecordStores.release(indexStore);
		indexStore = null;
		// Cross-reference inserted record
		if (item.hasFlag(8)) {
			folderTable.adjustSlotSize(folder, +1);
		}
		// messageIndex
		folderTable.setSlotId(freeSlot, message.recordId);

		// The new entry goes just past the destination folder's last entry. Entries from there up
		// are shifted one place toward the end, copying from the top down so each source is read
		// before it is overwritten. The entry at getMaxMessages()-1 is overwritten by its
		// predecessor. Example: a folder starting at 5 with 3 entries gives insertSlot 8, and
		// entries 8.. move to 9...
		int insertSlot = startIndexOf(folder) + SettingsStore.getSlotCounts()[folder];
		for (int i = SettingsStore.getMaxMessages() - 1; i > insertSlot; i--) {
			folderTable.setSlot(i, SettingsStore.getSlotTypes()[i - 1], SettingsStore.getSlotKeys()[i - 1],
					SettingsStore.getSlotLevels()[i - 1]);
		}
		folderTable.setSlot(insertSlot, freeSlot, timestamp, level);
		// Increase slot count of entering folder
		folderTable.setSlotCount(folder, SettingsStore.getSlotCounts()[folder] + 1);
		folderTable.addToSlotTimestamp(folder, message.getEncodedLength());
		// Clearing the flag makes loadFolderRange re-sort this folder before its next load.
		SettingsStore.getSlotFlags()[folder] = false;
		needsRefresh = true;
		folderTable.save(false, false);		
	}

	public void moveEntry(int startFolder, int destFolder, MimeMessage message) throws IOException {

		short dStIndex = findSlotOf(message.recordId);
		int si = indexInOrder(dStIndex);
		long timeStamp = SettingsStore.getSlotKeys()[si];
		byte level = SettingsStore.getSlotLevels()[si];
		// ni is the position just past the destination folder's last entry. When the entry sits
		// before it, entries si+1..ni-1 move down one and the entry lands at ni-1, because its
		// removal pulls the destination end back by one. Example: si=2, ni=6 moves entries 3..5 to
		// 2..4 and places the entry at 5. Otherwise entries ni..si-1 move up one and the entry
		// lands at ni.
		int ni = startIndexOf(destFolder) + SettingsStore.getSlotCounts()[destFolder];
		if (si < ni) {
			for (int i = si; i < ni - 1; i++) {
				folderTable.setSlot(i, SettingsStore.getSlotTypes()[i + 1], SettingsStore.getSlotKeys()[i + 1],
						SettingsStore.getSlotLevels()[i + 1]);
			}

		} else {
			for (int i = si; i > ni; i--) {
				folderTable.setSlot(i, SettingsStore.getSlotTypes()[i - 1], SettingsStore.getSlotKeys()[i - 1],
						SettingsStore.getSlotLevels()[i - 1]);

			}
		}
		folderTable.setSlot((si < ni) ? ni - 1 : ni, dStIndex, timeStamp, level);
		// Decrease slot count of leaving folder and increase entering folder
		folderTable.setSlotCount(startFolder, SettingsStore.getSlotCounts()[startFolder] - 1);
		folderTable.setSlotCount(destFolder, SettingsStore.getSlotCounts()[destFolder] + 1);
		SettingsStore.getSlotFlags()[startFolder] = false;
		SettingsStore.getSlotFlags()[destFolder] = false;
		needsRefresh = true;
		folderTable.save(false, false);

	}

	public void removeRecord(int index, RecordItem item) throws IOException {
		MimeMessage record = new MimeMessage(index, -1);
		removeEntry(record, item);
		// A message with the given index and -1 is built only to locate and delete the stored
		// record.
		System.gc();
	}

	/**
	 * Given a record to be removed, searches the index for its location, deletes it from 
	 * the different RecordStores and updates the folder table
	 * 
	 * @param record - Cached message to be removed
	 * @param item - RecordItem of the message, read from the index store if null
	 * @throws IOException - If writing/reading from storage media failed.
	 */
	private void removeEntry(MimeMessage record, RecordItem item) throws IOException {
		int recordId = record.recordId;

		try {
			record.loadIndex();

			if (item == null) {
				item = readItem(record);
			}

			// remove message
			short slot = findSlotOf(recordId);
			short position = findPositionOf(slot);
			// messageIndex
			folderTable.setSlotId(slot, -1);

			int slotCount = SettingsStore.getSlotTypes().length;
			// messageEntries
			for (int i = position; i < slotCount - 1; i++) {
				folderTable.setSlot(i, SettingsStore.getSlotTypes()[i + 1], SettingsStore.getSlotKeys()[i + 1],
						SettingsStore.getSlotLevels()[i + 1]);
			}

			// folderOf must run before the count below is decremented, since it maps positions
			// using the current counts. Example: counts {3,4} map position 2 to folder 0, but
			// after decrementing to {2,4} the same position would map to folder 1.
			int fi = folderOf(position);
			folderTable.setSlotCount(fi, SettingsStore.getSlotCounts()[fi] - 1);
			SettingsStore.getSlotFlags()[fi] = false;

			folderTable.addToSlotTimestamp(fi, -record.getEncodedLength());

			if (item.hasFlag(8)) {
				folderTable.adjustSlotSize(fi, -1);
			}

			// store the folder table for persistence.
			folderTable.save(true, false);

			// Remove message store and resources
			record.deleteStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IOException(ex.toString());
		}

		// Clamped so that removing unselected entries can't drive the count negative.
		selectedCount = Math.max(0, selectedCount - 1);
		needsRefresh = true;
	}

	/**
	 * Removes all entries in the currently folder displayed
	 * 
	 * @param progressView
	 *            AppController Navigation UI and locking mechanism for displaying
	 *            progress
	 *            
	 * @return number of entries processed
	 */
	public int removeAllInFolder(AppController progressView) {
		int result = 0;
		// total is taken from the offsets set before any removal, so progress is measured against
		// the starting size.
		int total = endOffset - startOffset;
		// run for each message entry element
		for (; SettingsStore.getSlotCounts()[folderIndex] > 0; result++) {
			// Always takes the entry at startOffset. Each removal compacts the table and moves the
			// folder's next entry into that position, and the loop ends when the folder's count
			// reaches 0.
			short slot = SettingsStore.getSlotTypes()[startOffset];
			int index = SettingsStore.getSlotIds()[slot];
			try {
				removeEntry(new MimeMessage(index, -1), null);
			} catch (Exception e) {
				break;
			} finally {
				// Update progress
				progressView.setProgress(result, total);
			}
		}
		// signal all free
		progressView.setProgress(total, total);
		// done
		return result;
	}

	// ***********************
	// Private methods
	// ***********************

	/**
	 * Reads the index entry of a message.
	 * 
	 * @param item - message whose entry is read
	 * @return RecordItem record from index store, or null on failure
	 */
	private RecordItem readItem(MimeMessage item) throws StorageException {
		// Reopen index store if needed
		if (indexStore == null) {
			indexStore = RecordStores.open("midlet-rms://folders_idx");
		}
		RecordItem result = null;
		try {
			// Open and cache input stream
			// for the index file
			indexInput = new DataInputStream(indexStore.openInputStream());
			indexInput.mark(0);
			short dStIndex = findSlotOf(item.recordId);
			// Positions the stream at byte dStIndex * 118, the start of this message's 118-byte
			// entry.
			indexInput.skip(dStIndex * 118);
			// Read header
			result = new RecordItem(indexInput);
			// The runtime list matches entries by type holding the message record id, as
			// replaceRecord and loadRange do.
			result.type = item.recordId;
			indexInput.reset();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close streams
			closeStreams();
		}

		return result;
	}

	/**
	 * Scans the global lists for an entry, and returns its index.<br>
	 * 
	 * @param index
	 *            int Index for a message
	 * @return short Offset in the array for the message, or -1 if not found
	 */
	private short findSlotOf(int index) {

		short result = -1;

		int slotCount = SettingsStore.getSlotIds().length;
		for (short i = 0; (result == -1) && (i < slotCount); i++) {
			if (SettingsStore.getSlotIds()[i] == index) {
				result = i;
			}
		}

		return result;
	}

	private int countSelected(boolean[] selectedDst) {
		int selectedCount = 0;

		if (selectedDst != null) {
			int entrySize = size();

			// Bounded by the shorter of the list and the mask. Rows that aren't BaseItem stay
			// false.
			for (int i = 0; i < entrySize && i < selectedDst.length; i++) {
				Object o = elementAt(i);

				if (o instanceof BaseItem) {
					selectedDst[i] = ((BaseItem) o).iconVisible;

					if (selectedDst[i]) {
						selectedCount++;
					}
				}
			}
		}

		return selectedCount;
	}

	/**
	 * Reloads the current page.
	 * 
	 * @throws IOException
	 *            If writing/reading from storage media failed.
	 */
	public void reload() throws StorageException, IOException {
		loadRange(-1, -1);
	}

	// ***********************
	// GUI methods
	// ***********************

	/**
	 * Loads the entries of the current folder page into this list
	 * 
	 * @param from
	 *            first entry of the page, or -1 to keep the current one
	 * @param to
	 *            upper limit for the page, or -1 for a full page
	 * 
	 * @exception IOException
	 *                If there are any problems reading from the message indexStore.
	 */
	public void loadRange(int from, int to) throws IOException, StorageException {
		loadFolderRange();

		int recCount;
		startOffset = startIndexOf(folderIndex);
		endOffset = startOffset + SettingsStore.getSlotCounts()[folderIndex];
		recCount = size();
		// A page is loaded only while the list holds no more than one page of entries.
		if (recCount <= SettingsStore.getMessagesPerFolderPage()) {
			if (from != -1) {
				windowStart = from;
			} else if (windowStart == -1) {
				windowStart = 0;
			}
			// start and end are absolute positions in the ordered table, and windowStart is
			// relative to the folder. With to given, end is capped both at the folder end and at
			// startOffset + to.
			int start = startOffset + windowStart;
			int end = start + SettingsStore.getMessagesPerFolderPage();
			// Limit pages to range given
			if (to != -1) {
				end = Math.min(((startOffset + (endOffset - startOffset))), (startOffset + to));
			}
			// Load page of current folder
			if (end > start) {
				// Reopen and cache index store
				if (indexStore == null) {
					indexStore = RecordStores.open("midlet-rms://folders_idx");
				}
				// entries of the folder available, starting from windowStart
				int diStSize = SettingsStore.getSlotCounts()[folderIndex] - windowStart;
				int i;
				try {
				indexInput = new DataInputStream(indexStore.openInputStream());
				int offset = start;
				for (i = 0; (i < diStSize) && (offset < end); i++, offset++) {
					indexInput.mark(0);
					// Get message slot for this record
					short recNo = SettingsStore.getSlotTypes()[offset];
					if (recNo > -1) {
						int index = SettingsStore.getSlotIds()[recNo];
						// Drop list entries that don't match this position
						while ((size() > i) && (((RecordItem) elementAt(i)).type != index)) {
							removeElementAt(i);
						}

						// If read record is past last stored, append
						if (size() <= i) {
							// Read message entry metadata
							indexInput.skip(recNo * 118);
							RecordItem imported = new RecordItem(indexInput);
							imported.type = index;
							addElement(imported);
							indexInput.reset();
						}
					}
				}

				// Folder-relative offset of the first entry not loaded. Example: page size 10,
				// windowStart 10 and 25 entries load offsets 10..19 and give 20.
				nextPageStart = i + windowStart;
				} finally {
					closeStreams();
				}
				recCount = size();
				// Clear remaining items out of window range
				for (; recCount-- > diStSize;) {
					removeElementAt(recCount);
				}
			}
		}
	}

	/**
	 * Builds the list UI for the entries present in the current view, with
	 * page buttons when there are previous or next pages.
	 */
	private void rebuildView() {
		// Reset list handles
		listView.focusIndex = -1;
		listView.deleteAll();

		int recCount = size();
		RecordItem item;
		for (int i = 0; i < recCount; i++) {
			// Get current item
			item = (RecordItem) elementAt(i);
			// Load data if needed
			if (!(item.ready)) {
				item.bind(progressMonitor, this);
			}
			// Append
			if (listView.size() <= i) {
				listView.append(item);
			}
		}

		// Add button if present
		if (windowStart > 0) {
			listView.insert(0, new ImageButtonItem(progressMonitor, navigator, listView, 1,
					SettingsStore.getMessagesPerFolderPage()));
		}
		if (nextPageStart != -1 && nextPageStart < SettingsStore.getSlotCounts()[folderIndex]) {
			// The next-page button shows the size of the following page. Example: 25 entries,
			// nextPageStart 20 and page size 10 give 5.
			int nextSize = Math.min(SettingsStore.getMessagesPerFolderPage(), (SettingsStore.getSlotCounts()[folderIndex] - nextPageStart));
			listView.append(new ImageButtonItem(progressMonitor, navigator, listView, 2, nextSize));
		}

		needsRefresh = false;
	}

	/**
	 * Displays the next page
	 * 
	 * @param main
	 *            AlertController Main navigator UI to display messages
	 */
	public void showNextPage(AlertController main) {
		main.showInfo(Messages.getMessage(59));
		removeAllElements();
		needsRefresh = true;
		// The list is emptied so loadRange refills it from the new windowStart. -3 focuses the
		// first row.
		windowStart += SettingsStore.getMessagesPerFolderPage();
		show(main, -3);
	}

	/**
	 * Displays the previous page
	 * 
	 * @param main
	 *            AlertController Main navigator UI to display messages
	 */
	public void showPreviousPage(AlertController main) {
		main.showInfo(Messages.getMessage(61));
		removeAllElements();
		needsRefresh = true;
		// Clamped at 0. -2 focuses the last row, next to the button leading back.
		windowStart = Math.max(0, windowStart - SettingsStore.getMessagesPerFolderPage());
		show(main, -2);
	}

	/**
	 * Creates the UI for this thread:
	 * <ul>
	 * <li> Clean, and rebuild Vector List if needed
	 * <li>Rebuilds the list UI
	 * <li>Navigates to the list UI, with a pending alert if any
	 * </ul>
	 * 
	 * @param main
	 *            AlertController Main navigator UI to display messages
	 * @param selection
	 *            int -3 for the first item, -2 for the last item, -1 for the
	 *            cached focus index
	 */
	public void show(AlertController main, int selection) {
		// Ensure refresh if cached count is different
		// from current count.
		if (!(needsRefresh || (SettingsStore.getSlotCounts()[folderIndex] == cachedCount))) {
			needsRefresh = true;
		}
		// Rebuild vector list with data
		if (needsRefresh) {
			try {
				reload();
				// Update cache
				cachedCount = SettingsStore.getSlotCounts()[folderIndex];
				needsRefresh = false;
			} catch (Exception e) {
				e.printStackTrace();
				cachedCount = -1;
			}
		}
		rebuildView();
		clearRowState(3);
		int index = 0;
		switch (selection) {
		case -3: {
			index = 0;
		}
		break;
		case -2: {
			index = listView.size() - 1;
		}
		break;
		case -1: {
			index = focusIndex;
			// Verify preselection index
			if (index == -1 || index > listView.size() - 1) {
				index = 0;
			}
		}
		break;
		default:
		}
		// Navigate to the list if there is no alert to show
		if (this.errorMessage == null && this.infoMessage == null) {
			if (listView.size() > 0) {
				main.showItem(listView.get(index));
			} else {
				main.showScreen(listView);
			}
			return;
		}
		Alert pre = null;
		// An error message takes precedence over an info message. Either is shown once, for 1500
		// or 3000 ms, and then cleared.
		if (this.errorMessage != null) {
			pre = AppUtils.createTimedConfirmationAlert(this.errorMessage, 1500);
		} else if (this.infoMessage != null) {
			pre = AppUtils.createTimedInfoAlert(this.infoMessage, 3000);
		}
		if (listView.size() > 0) {
			main.showAlertWithItem(pre, listView.get(index));
		} else {
			main.showAlertThen(pre, listView);
		}
		// Clear messages
		errorMessage = infoMessage = null;
	}

	/**
	 * Sets the checked value for an item in the list view
	 * 
	 * @param rec
	 *            RecordItem item to be selected for move/delete, or just marked
	 * @param checked
	 *            [true,false]
	 */
	public void setItemSelected(RecordItem rec, boolean checked) {
		rec.setIconVisible(checked, true);
		// The counter follows this method only. selectAll overwrites it with the list size or 0
		// after its loop.
		this.selectedCount = (checked ? ++this.selectedCount : --this.selectedCount);
	}

	/**
	 * Sets the selected value for an item in the view
	 * 
	 * @param index
	 *            int Position of the item
	 * @param checked
	 *            boolean [true,false]
	 */
	private void setSelectedAt(int index, boolean checked) {
		RecordItem rec = (RecordItem) elementAt(index);
		setItemSelected(rec, checked);
	}

	/**
	 * Sets the list UI's mode (2 marking, 3 normal)
	 * 
	 * @param index
	 *            int The mode
	 * @param isSelected
	 *            boolean True to apply it again when unchanged
	 */
	public void setRowState(int index, boolean isSelected) {
		listView.setChecked(index, isSelected);
	}

	/**
	 * Sets the list UI's mode (2 marking, 3 normal)
	 * 
	 * @param index
	 *            int The mode
	 */
	public void clearRowState(int index) {
		listView.setChecked(index, false);
	}

	/**
	 * Select all entries in the view.
	 * 
	 * @param selected
	 *            boolean True for selection, False for clearance
	 */
	public void selectAll(boolean selected) {
		int count = size();
		for (int i = 0; i < count; i++) {
			setSelectedAt(i, selected);
		}
		// Set selected counts as needed
		this.selectedCount = (selected ? count : 0);
	}

	/**
	 * Moves item the user has indicated to the folder given and updates
	 * UI and internal lists accordingly
	 * 
	 * @param folder
	 *            Target folder for move operation
	 */
	public void moveFocusedTo(int folder) {

		int index = this.listView.focusIndex;
		RecordItem rec = (RecordItem) this.listView.get(index);

		try {
			moveEntry(this.folderIndex, folder, new MimeMessage(rec.type, (int) rec.recordId));

			// Move the unread count along with the message
			if (rec.hasFlag(8)) {
				folderTable.adjustSlotSize(this.folderIndex, -1);
				folderTable.adjustSlotSize(folder, 1);
			}
			// Moves the folder totals along with the entry once moveEntry has succeeded.
			folderTable.setSlotTimestamp(this.folderIndex, SettingsStore.getSlotTimestamps()[this.folderIndex] - rec.startTime);
			folderTable.setSlotTimestamp(folder, SettingsStore.getSlotTimestamps()[folder] + rec.startTime);

			// Stored as errorMessage so the next show() displays it as a timed confirmation.
			this.errorMessage = Messages.getMessage(38,
					new String[] { FolderList.labelFor(folder, folderTable) });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Moves all selected entries into a specified folder, and displays
	 * progress information.
	 * 
	 * @param folder
	 *            int Index of destination folder
	 */
	public void moveSelectedTo(int folder) {
		int count = 0;
		int movedCount = 0;

		int entrySize = size();
		boolean[] selectedDst = new boolean[entrySize];

		// Selection flags are copied before any removal so they stay aligned with the original
		// positions.
		count = countSelected(selectedDst);
		int i = entrySize - 1;

		if (count > 0) {
			// Run backwards as entries are removed
			while (progressMonitor.blocking && (i >= 0)) {
				// Update progress
				progressMonitor.setProgress(movedCount, count);
				// Check selection mask
				if (selectedDst[i]) {	
					RecordItem rec = (RecordItem) elementAt(i);
					try {
						// Entries with flag 8192 are skipped and not counted as moved.
						if (!rec.hasFlag(8192)) {
							moveEntry(this.folderIndex, folder, new MimeMessage(rec.type, (int) rec.recordId));

							if (rec.hasFlag(8)) {
								folderTable.adjustSlotSize(this.folderIndex, -1);
								folderTable.adjustSlotSize(folder, 1);
							}

							// The folder totals are adjusted once moveEntry has succeeded.
							folderTable.addToSlotTimestamp(this.folderIndex, -rec.startTime);
							folderTable.addToSlotTimestamp(folder, rec.startTime);
							
							++movedCount;
							removeElement(rec);
						}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					// Update UI if needed
					Thread.yield();
				}
				// Advance
				i--;
			}

			if (progressMonitor.blocking) {
				progressMonitor.setProgress(count, count);
			}

			this.errorMessage = Messages.getMessage(39, new String[] { String.valueOf(movedCount),
					FolderList.labelFor(folder, folderTable) });
		}
	}

	/**
	 * Deletes all entries that have the selected flag in the currently active
	 * folder, and displays progress information.
	 */
	public void deleteSelected() {
		int count = 0;
		int deletedCount = 0;

		int size = size();
		boolean[] selectedDst = new boolean[size];

		count = countSelected(selectedDst);
		int i = size - 1;

		// If there are messages selected to be deleted
		if (count > 0) {
			// Backwards as entries are removed
			while (progressMonitor.blocking && (i >= 0)) {
				// Update progress
				progressMonitor.setProgress(deletedCount, count);
				if (selectedDst[i]) {
					RecordItem item = ((RecordItem) elementAt(i));
					// Remove record from all instances
					try {
						removeRecord(item.type, item);
						++deletedCount;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The row leaves the list even when removeRecord threw, while deletedCount
					// counts only successful removals.
					removeElement(item);
					Thread.yield();
				}
				i--;
			}
			// signal all free
			if (progressMonitor.blocking) {
				progressMonitor.setProgress(count, count);
			}
			// Display summary
			this.errorMessage = Messages.getMessage(15, new String[] { String.valueOf(deletedCount) });
		}
	}

	/**
	 * Deletes item from folder and storage and sets the confirmation message
	 */
	public void deleteFocused() {

		// get the current highlighted value
		int index = this.listView.focusIndex;
		// get the record from the currently viewed list
		RecordItem rec = (RecordItem) this.listView.get(index);

		try {
			removeRecord(rec.type, rec);
			this.errorMessage = Messages.getMessage(17);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies mask to target record items
	 * 
	 * @param maskSet
	 *            int Flags to set
	 * @param maskClear
	 *            int Flags to clear
	 */
	public void applyFlagsToSelected(int maskSet, int maskClear) {
		int count = 0;
		int affectedCount = 0;

		int entrySize = size();
		boolean[] selectedDst = new boolean[entrySize];

		count = countSelected(selectedDst);

		// Update items and status
		for (int i = 0; progressMonitor.blocking && (i < entrySize); i++) {
			progressMonitor.setProgress(affectedCount, count);
			if (selectedDst[i]) {
				RecordItem rec = (RecordItem) elementAt(i);
				applyItemFlags(rec, maskSet, maskClear);
				affectedCount++;
				Thread.yield();
			}
		}

		if (progressMonitor.blocking) {
			progressMonitor.setProgress(count, count);
		}
		// Message 72 is used when maskSet includes bit 0x10, otherwise 73.
		this.errorMessage = ((maskSet & 0x10) == 16) ? Messages.getMessage(72,
				new String[] { String.valueOf(affectedCount) }) : Messages.getMessage(73,
				new String[] { String.valueOf(affectedCount) });

	}

	/**
	 * Applies mask to target record item
	 * 
	 * @param rec
	 *            RecordItem entry to be processed
	 * @param maskSet
	 *            int Flags to set
	 * @param maskClear
	 *            int Flags to clear
	 */
	public void applyItemFlags(RecordItem rec, int maskSet, int maskClear) {
		// Keep the folder's unread count in step with the change
		int oldsize = rec.hasFlag(16) ? 16 : 8;

		rec.clearFlag(maskClear);
		rec.setFlag(maskSet);

		try {

			if (oldsize == 16) {
				if (maskSet == 8) {
					folderTable.adjustSlotSize(this.folderIndex, 1);
				}
			} else if (oldsize == 8) {
				if (maskSet == 16) {
					folderTable.adjustSlotSize(this.folderIndex, -1);
				}
			}

			folderTable.save(false, false);
			// Rewrites the item's 118-byte index entry and swaps it into the runtime list.
			replaceRecord(rec);
		} catch (Exception ex) {

			ex.printStackTrace();
		}

	}

	// ***********************
	// Command methods
	// ***********************

	/**
	 * Creates the UI and handles the commands for this thread:
	 * 
	 * <ul>
	 * <li>Prepares the menu commands for the folder
	 * <li>Creates the list UI
	 * <li>Assigns commands to the list
	 * </ul>
	 * 
	 * @param progressBlocks
	 *            AppController Navigation UI and locking mechanism for
	 *            displaying progress
	 * @param main
	 *            AlertController Main navigator UI to display messages
	 * @param commandContexter
	 *            CommandHandler Command handler for this view
	 * @param extraCommand
	 *            Command added to the list
	 * @param selection
	 *            int passed to the list UI
	 *            
	 * @return Displayable component with commands bound
	 */
	public Displayable createView(AppController progressBlocks, AlertController main, CommandHandler commandContexter,
			Command extraCommand, int selection) {
		javax.microedition.lcdui.Displayable result = null;

		// Store lock for later use
		progressMonitor = progressBlocks;

		// Update menu commands handles
		bindMenuCommands(commandContexter);

		listView = new ItemInfo(labelFor(
				folderIndex, this.folderTable), main,
				selection);

		// Cache navigation references
		this.navigator = main;
		this.commandHandler = commandContexter;

		// Rebuild necessary data and clean old items
		rebuildView();

		listView.addCommand(extraCommand);

		// Set commands and return view
		listView.setCommandListener(this.commandHandler);

		result = listView;
		return result;
	}

	/**
	 * Prepares the commands for a particular folder view and sets
	 * their ordering as well.
	 * 
	 * @param handler
	 *            CommandHandler Command handler for this view
	 */
	private void bindMenuCommands(CommandHandler handler) {
		if (folderIndex >= SPECIAL_BASE && folderIndex != (SPECIAL_BASE + 3)
				&& folderIndex < (SPECIAL_BASE + 1 + 3)) {
			// The first two special folders return early and skip the shared commands at the end.
			// SPECIAL_BASE+2 falls through to them.
			if (folderIndex == SPECIAL_BASE) {
				handler.fetchCommand = CommandHandler.makeCommand(handler.fetchCommand,
						Messages.getMessage(140), Command.OK, 0);
				handler.showCommand = CommandHandler.makeCommand(handler.showCommand,
						Messages.getMessage(187), Command.OK, 1);
				handler.deleteCommand = CommandHandler.makeCommand(handler.deleteCommand,
						Messages.getMessage(166), Command.OK, 2);
				handler.closeCommand = CommandHandler.makeCommand(handler.closeCommand,
						Messages.getMessage(167), Command.OK, 9);
				return;

			} else if (folderIndex == SPECIAL_BASE + 1) {
				handler.showCommand = CommandHandler.makeCommand(handler.showCommand,
						Messages.getMessage(377), Command.OK, 0);
				handler.fetchCommand = CommandHandler.makeCommand(handler.fetchCommand,
						Messages.getMessage(157), Command.OK, 1);
				handler.deleteCommand = CommandHandler.makeCommand(handler.deleteCommand,
						Messages.getMessage(166), Command.OK, 2);
				handler.closeCommand = CommandHandler.makeCommand(handler.closeCommand,
						Messages.getMessage(167), Command.OK, 9);
				return;

			} else if (folderIndex == SPECIAL_BASE + 2) {
				handler.openCommand = CommandHandler.makeCommand(handler.openCommand,
						Messages.getMessage(376), Command.OK, 0);
				handler.deleteCommand = CommandHandler.makeCommand(handler.deleteCommand,
						Messages.getMessage(166), Command.OK, 1);
				handler.startMarkingCommand = CommandHandler.makeCommand(handler.startMarkingCommand,
						Messages.getMessage(165), Command.OK, 2);
				handler.closeCommand = CommandHandler.makeCommand(handler.closeCommand,
						Messages.getMessage(167), Command.OK, 9);
				handler.startMarkAllCommand = CommandHandler.makeCommand(handler.startMarkAllCommand,
						Messages.getMessage(164), Command.OK, 10);
				handler.markCommand = CommandHandler.makeCommand(handler.markCommand,
						Messages.getMessage(160), Command.OK, 0);
				handler.unmarkCommand = CommandHandler.makeCommand(handler.unmarkCommand,
						Messages.getMessage(190), Command.OK, 0);
				handler.deleteMarkedCommand = CommandHandler.makeCommand(handler.deleteMarkedCommand,
						Messages.getMessage(155), Command.OK, 2);
			} else {
				return;
			}
		} else {
			// drafts and custom folders
			handler.editCommand = CommandHandler.makeCommand(handler.editCommand,
					Messages.getMessage(178), Command.OK, 0);
			handler.openCommand = CommandHandler.makeCommand(handler.openCommand,
					Messages.getMessage(376), Command.OK, 1);
			handler.startMarkingCommand = CommandHandler.makeCommand(handler.startMarkingCommand,
					Messages.getMessage(165), Command.OK, 2);
			handler.deleteCommand = CommandHandler.makeCommand(handler.deleteCommand,
					Messages.getMessage(166), Command.OK, 3);
			handler.replyCommand = CommandHandler.makeCommand(handler.replyCommand,
					Messages.getMessage(169), Command.OK, 4);
			handler.markUnreadCommand = CommandHandler.makeCommand(handler.markUnreadCommand,
					Messages.getMessage(185), Command.OK, 5);
			handler.markReadCommand = CommandHandler.makeCommand(handler.markReadCommand,
					Messages.getMessage(183), Command.OK, 6);
			handler.moveCommand = CommandHandler.makeCommand(handler.moveCommand,
					Messages.getMessage(192), Command.OK, 7);
			handler.restoreCommand = CommandHandler.makeCommand(handler.restoreCommand,
					Messages.getMessage(151), Command.OK, 8);
			handler.closeCommand = CommandHandler.makeCommand(handler.closeCommand,
					Messages.getMessage(167), Command.OK, 9);
			handler.startMarkAllCommand = CommandHandler.makeCommand(handler.startMarkAllCommand,
					Messages.getMessage(164), Command.OK, 10);
			handler.markCommand = CommandHandler.makeCommand(handler.markCommand,
					Messages.getMessage(160), Command.OK, 0);
			handler.unmarkCommand = CommandHandler.makeCommand(handler.unmarkCommand,
					Messages.getMessage(190), Command.OK, 0);
			handler.sendMarkedCommand = CommandHandler.makeCommand(handler.sendMarkedCommand,
					Messages.getMessage(179), Command.OK, 1);
			handler.deleteMarkedCommand = CommandHandler.makeCommand(handler.deleteMarkedCommand,
					Messages.getMessage(155), Command.OK, 2);
			handler.copyMarkedCommand = CommandHandler.makeCommand(handler.copyMarkedCommand,
					Messages.getMessage(162), Command.OK, 3);
			handler.moveMarkedCommand = CommandHandler.makeCommand(handler.moveMarkedCommand,
					Messages.getMessage(184), Command.OK, 4);
			handler.removeMarkedCommand = CommandHandler.makeCommand(handler.removeMarkedCommand,
					Messages.getMessage(186), Command.OK, 5);
		}

		handler.markAllCommand = CommandHandler.makeCommand(handler.markAllCommand,
				Messages.getMessage(164), Command.OK, 6);

		// Bind details command, keeping old if needed
		handler.unmarkAllCommand = CommandHandler.makeCommand(handler.unmarkAllCommand,
				Messages.getMessage(191), Command.OK, 7);
	}
}
