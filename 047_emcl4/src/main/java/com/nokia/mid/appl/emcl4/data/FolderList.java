/*
 * Keeps one mail folder's messages as a Vector of MessageItem records and shows them one page at a
 * time in an ItemForm. All folders share global arrays in MailSettings: a message count per
 * folder; an ordering of storage slots (cacheSizes, with parallel cacheTimes and cacheFlags) in
 * which each folder holds a contiguous run starting at the sum of the earlier folders' counts; and
 * cacheValues, which maps each slot to a message position and holds -1 when the slot is free. Each
 * record sits in one storage at slot*118 bytes. addItem, moveItem and deleteItem edit these arrays
 * and save them, and loadRange reads the current page. createView must run before showList, which
 * reloads when dirty and then rebuilds the form.
 */
package com.nokia.mid.appl.emcl4.data;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.gui.BaseItem;
import com.nokia.mid.appl.emcl4.gui.ItemForm;
import com.nokia.mid.appl.emcl4.gui.MessageItem;
import com.nokia.mid.appl.emcl4.gui.PageLink;
import com.nokia.mid.appl.emcl4.storage.RecordStorage;
import com.nokia.mid.appl.emcl4.storage.StorageException;
import com.nokia.mid.appl.emcl4.storage.StorageFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class FolderList extends Vector {
	
	/**
	 * First of four fixed folder ids (specialBase to specialBase+3). Ids from specialBase+4 upward
	 * are named through MailSettings.getFolderName, and ids below specialBase are looked up as
	 * entries.
	 */
	public static int specialBase = -1;
	
	/**
	 * Absolute offset of this folder's first entry in the shared ordering arrays, recomputed
	 * before each use because other folders' counts can change.
	 */
	private int firstIndex;
	private int endIndex;
	/**
	 * Number of folder messages skipped before the current page. It stays -1 until the first
	 * loadRange, which turns it into 0.
	 */
	private int pageOffset;
	
	/**
	 * Folder-relative offset just past the last loaded message. rebuildList compares it with the
	 * folder count to decide whether a next-page link is needed.
	 */
	private int loadedEnd;
	
	private MailSettings store;
	private RecordStorage indexStore;
	private DataOutputStream indexOutput;
	private DataInputStream indexInput;
	
	public ItemForm itemList;
	private Navigator navigator;
	private CommandDispatcher2 listener;
	private CommandDispatcher progress;
	
	public int selectedCount;
	public int selectedPosition;
	public int folderIndex;
	public String infoMessage;
	public String errorMessage;
	/**
	 * Set whenever the stored data or page changes, so that showList reloads from storage instead
	 * of reusing the loaded elements.
	 */
	private boolean dirty;
	
	/**
	 * Folder count seen at the last successful reload. If the global count differs, showList
	 * treats the list as dirty. It is -1 after a failed reload, which forces another reload next
	 * time.
	 */
	private int cachedCount;
	
	private int[] indexMap;
	
	public FolderList(int idx, MailSettings settings) {
		indexStore = null;
		indexOutput = null;
		indexInput = null;
		
		itemList = null;
		navigator = null;
		listener = null;
		progress = null;
		
		selectedPosition = 0;
		pageOffset = -1;
		loadedEnd = -1;
		cachedCount = -1;
		folderIndex = idx;
		store = settings;
		int start = computeStartOffset(idx);
		firstIndex = start;
		// Exclusive end here, so the range covers messageCounts[idx] entries after start.
		endIndex = start + settings.getMessageCounts()[idx];
		dirty = true;
	}
	
	/**
	 * Picks a text by id range. The four fixed ids map to fixed messages, higher ids to custom
	 * folder names, and lower ids to entry names.
	 */
	public static String getTitle(int idx, MailSettings settings) {
		String result = "";
		if (idx >= specialBase && idx < specialBase + 3 + 1) {
			switch (idx - specialBase) {
			case 0:
				result = Messages.getText(80);
				break;
			case 1:
				result = Messages.getText(97);
				break;
			case 2:
				result = Messages.getText(101);
				break;
			case 3:
				result = Messages.getText(93);
				break;
			}
		} else if (idx >= specialBase + 3 + 1) {
			result = MailSettings.getFolderName(idx);
		} else {
			int entry = settings.findEntryIndexByType(idx);
			result = settings.getEntryName(entry);
		}
		return result;
	}
	/**
	 * Follows the same three id ranges as getTitle, but custom folders and entries are wrapped in
	 * message 49 with their name.
	 */
	public static String getShortcutText(int idx, MailSettings settings) {
		String result = "";
		if (idx >= specialBase && idx < specialBase + 3 + 1) {
			switch (idx - specialBase) {
			case 0:
				result = Messages.getText(48);
				break;
			case 1:
				result = Messages.getText(54);
				break;
			case 2:
				result = Messages.getText(56);
				break;
			case 3:
				result = Messages.getText(51);
				break;
			}
		} else if (idx >= specialBase + 3 + 1) {
			result = Messages.getText(49, new String[] {
				MailSettings.getFolderName(idx)
			});
		} else {
			result = Messages.getText(49, new String[] {
				settings.getEntryNameById(idx)
			});
		}
		return result;
	}
	/**
	 * Returns an empty string for an empty folder. Fixed ids 0 to 2 show the total only, while
	 * fixed id 3, custom folders and entries show both the unread count and the total.
	 */
	public static String getCountText(int idx, MailSettings settings) {
		String result = "";
		if (MailSettings.getMessageCounts()[idx] > 0) {
			if (idx >= specialBase && idx < specialBase + 3 + 1) {
				switch (idx - specialBase) {
				case 0:
					result = Messages.getText(81, new String[] {
						String.valueOf(MailSettings.getMessageCounts()[idx])
					});
					break;
				case 1:
					result = Messages.getText(98, new String[] {
						String.valueOf(MailSettings.getMessageCounts()[idx])
					});
					break;
				case 2:
					result = Messages.getText(102, new String[] {
						String.valueOf(MailSettings.getMessageCounts()[idx])
					});
					break;
				case 3:
					result = Messages.getText(92, new String[] {
						String.valueOf(MailSettings.getUnreadCounts()[idx]), String.valueOf(MailSettings.getMessageCounts()[idx])
					});
					break;
				}
			} else {
				result = Messages.getText(92, new String[] {
					String.valueOf(MailSettings.getUnreadCounts()[idx]), String.valueOf(MailSettings.getMessageCounts()[idx])
				});
			}
		}
		return result;
	}
	public final int getMappedIndex(int idx) {
		return indexMap[idx];
	}
	/**
	 * Runs only when the folder's flag is false. addItem, moveItem and deleteItem clear that flag,
	 * so the next load first hands this folder's inclusive offset range (firstIndex to endIndex)
	 * to Alerts.loadCacheEntries and then sets the flag again.
	 */
	private void ensureLoaded() {
		if (!MailSettings.getFolderFlags()[folderIndex]) {
			firstIndex = computeStartOffset(folderIndex);
			endIndex = firstIndex + MailSettings.getMessageCounts()[folderIndex] - 1;
			Alerts.loadCacheEntries(1, MailSettings.getCacheSizes(), MailSettings.getCacheTimes(), MailSettings.getCacheFlags(), firstIndex, endIndex);
			MailSettings.getFolderFlags()[folderIndex] = true;
		}
	}
	/**
	 * Builds a list of destination folder ids that leaves out this folder. Entry types come first,
	 * then the custom folders in their stored order, then fixed id specialBase+3 unless that is
	 * this folder. The array is sized entryCount + maxCustomFolders, and unused tail cells stay 0.
	 */
	public final int[] buildIndexMap(MailSettings settings) {
		int len = settings.entryCount;
		indexMap = new int[len + MailSettings.getMaxCustomFolders()];
		int idx = 0;
		for (int i = 0; i < len; i++) {
			int entry;
			if ((entry = store.getEntryType(i)) != folderIndex) {
				indexMap[idx++] = entry;
			}
		}
		for (int i = 0; i < MailSettings.getMaxCustomFolders(); i++) {
			int id;
			if ((id = MailSettings.getFolderOrder()[i]) != folderIndex) {
				indexMap[idx++] = id;
			}
		}
		if (folderIndex != specialBase + 3) {
			indexMap[idx] = specialBase + 3;
		}
		return indexMap;
	}
	/**
	 * Sums the counts of all folders before folderId. For example, counts {3,5,2} give folder 2 a
	 * start offset of 8.
	 */
	private int computeStartOffset(int folderId) {
		int startOffset = 0;
		for (int i = 0; i < folderId; i++) {
			int[] messageCounts = MailSettings.getMessageCounts();
			int idx = i;
			startOffset += messageCounts[idx];
		}
		return startOffset;
	}
	/**
	 * Each close is attempted even if the other fails or its stream is null, because exceptions
	 * are swallowed. The fields are nulled in finally so the next read or write opens fresh
	 * streams.
	 */
	public final void closeStreams() {
		try {
			indexInput.close();
		} catch (Exception e) {
		} finally {
			indexInput = null;
		}
		try {
			indexOutput.close();
		} catch (Exception e) {
		} finally {
			indexOutput = null;
		}
		StorageFactory.closeQuietly(indexStore);
		indexStore = null;
	}
	/**
	 * Rewrites the record at the slot that holds e.position, then swaps e into the loaded list at
	 * the element with the same position so the visible item matches storage. The storage is
	 * closed right after the write.
	 */
	public final void replaceItem(MessageItem e) throws IOException, StorageException {
		int position = e.position;
		if (indexStore == null) {
			indexStore = StorageFactory.openStorage("midlet-rms://folders_idx");
		}
		int targetCacheSlot = findSlotOf(position);
		// each index record occupies 118 bytes
		indexOutput = new DataOutputStream(indexStore.openOutputStreamAt(targetCacheSlot * 118));
		e.write(indexOutput);
		indexOutput.close();
		indexOutput = null;
		StorageFactory.closeQuietly(indexStore);
		indexStore = null;
		int count = size();
		int replaceAt = -1;
		// Stops at the first match, because replaceAt leaves -1 at that point.
		for (int i = 0; replaceAt == -1 && i < count; i = i + 1) {
			MessageItem item = (MessageItem)elementAt(i);
			if (item.position == e.position) {
				replaceAt = i;
			}
		}
		if (replaceAt != -1) {
			removeElementAt(replaceAt);
			insertElementAt(e, replaceAt);
			dirty = true;
		}
	}
	/**
	 * Returns the first slot whose cacheValues entry is -1. The loop only ends once such a slot is
	 * found.
	 */
	private short findFreeSlot() {
		short result = -1;
		short i = 0;
		do {
			result = MailSettings.getCacheValues()[i] == -1 ? i : result;
			i = (short)(i + 1);
		} while (result == -1);
		return result;
	}
	/**
	 * Returns the slot whose cacheValues entry equals the message position, or -1 when no slot
	 * holds it.
	 */
	private short findSlotOf(int index) {
		short result = -1;
		int len = MailSettings.getCacheValues().length;
		short i = 0;
		while (result == -1 && i < len) {
			short j = i;
			int mappedIndex = MailSettings.getCacheValues()[i];
			result = mappedIndex == index ? j : result;
			i = (short)(i + 1);
		}
		return result;
	}
	/**
	 * Returns the offset in the shared ordering at which slot appears, or -1 when it does not
	 * appear.
	 */
	private short findPositionOf(int slot) {
		short result = -1;
		int len = MailSettings.getCacheSizes().length;
		short i = 0;
		while (result == -1 && i < len) {
			short j = i;
			int cid = MailSettings.getCacheSizes()[i];
			result = cid == slot ? j : result;
			i = (short)(i + 1);
		}
		return result;
	}
	private int indexOfPosition(int cacheEntryId) {
		int result = -1;
		int len = MailSettings.getCacheSizes().length;
		for (int i = 0; result == -1 && i < len; i++) {
			int cid = MailSettings.getCacheSizes()[i];
			result = cid == cacheEntryId ? i : result;
		}
		return result;
	}
	/**
	 * Walks the running total of folder counts until it passes position. With counts {3,5,2} and
	 * position 4, the total is 3 (not above 4), then 8, so the result is folder 1.
	 */
	private int folderOfPosition(int position) {
		int folderId = 0;
		int count = MailSettings.getMessageCounts()[folderId];
		while (count <= position) {
			folderId = folderId + 1;
			count = count + MailSettings.getMessageCounts()[folderId];
		}
		return folderId;
	}
	/**
	 * When pageOffset > 0, rebuildList puts a page link at form index 0. Subtracting 1 turns the
	 * form index into a list index.
	 */
	public final int getSelectedPosition() {
		if (pageOffset > 0) {
			return selectedPosition - 1;
		}
		return selectedPosition;
	}
	public final void addItem(ItemTransfer parc) throws IOException, StorageException {
		addItem(folderIndex, parc);
	}
	/**
	 * Inserts the new message at the end of folderId's run in the ordering. Entries above that
	 * point are shifted up by one from the top down, so each one is copied before it is
	 * overwritten. For example, with counts {3,5}, adding to folder 0 moves offsets 3..max-2 up by
	 * one and puts the new entry at offset 3. The folder flag is cleared so ensureLoaded refreshes
	 * the cache.
	 */
	public final void addItem(int folderId, ItemTransfer parc) throws StorageException, IOException {
		short slot = findFreeSlot();
		long cacheTime = parc.timestamp();
		byte cacheFlags = parc.flags();
		MessageItem item = parc.toItem();
		if (indexStore == null) {
			indexStore = StorageFactory.openStorage("midlet-rms://folders_idx");
		}
		indexOutput = new DataOutputStream(indexStore.openOutputStreamAt(slot * 118));
		item.sizeBytes = parc.sizeBytes;
		item.write(indexOutput);
		indexOutput.close();
		indexOutput = null;
		StorageFactory.closeQuietly(indexStore);
		indexStore = null;
		// Flag 8 is the state that this class counts toward the folder's unread tally.
		if (item.hasFlag(8)) {
			store.addToUnreadCount(folderId, 1);
		}
		store.setCacheValue(slot, parc.position);
		int start = computeStartOffset(folderId);
		int newAbsoluteOffset = start + MailSettings.getMessageCounts()[folderId];
		for (int i = -1 + MailSettings.getMaxMessages(); i > newAbsoluteOffset; i = i - 1) {
			store.setCacheEntry(i, MailSettings.getCacheSizes()[i - 1], MailSettings.getCacheTimes()[i - 1], MailSettings.getCacheFlags()[i - 1]);
		}
		store.setCacheEntry(newAbsoluteOffset, slot, cacheTime, cacheFlags);
		store.setMessageCount(folderId, MailSettings.getMessageCounts()[folderId] + 1);
		store.addToFolderTimestamp(folderId, parc.messageCount());
		MailSettings.getFolderFlags()[folderId] = false;
		dirty = true;
		store.save(false);
	}
	/**
	 * Moves a message's ordering entry from its current offset to the end of toFolder, shifting
	 * the entries in between. The slot and its stored record are left unchanged.
	 */
	public final void moveItem(int fromFolder, int toFolder, ItemTransfer parc) throws IOException {
		int position = parc.position;
		short currentSlot = findSlotOf(position);
		int currentOffset = indexOfPosition(currentSlot);
		long cacheTime = MailSettings.getCacheTimes()[currentOffset];
		byte cacheFlags = MailSettings.getCacheFlags()[currentOffset];
		int newAbsoluteOffset = computeStartOffset(toFolder) + MailSettings.getMessageCounts()[toFolder];
		// Moving to a later folder: the entries between shift down by one. Because the source run
		// shrinks, the destination end also moves back one, so the entry lands at
		// newAbsoluteOffset-1. Example: counts {3,5}, moving offset 1 into folder 1 gives dest 8;
		// offsets 2..7 shift to 1..6, the item goes to 7, and the new counts are {2,6}.
		if (currentOffset < newAbsoluteOffset) {
			for (int i = currentOffset; i < newAbsoluteOffset - 1; i = i + 1) {
				store.setCacheEntry(i, MailSettings.getCacheSizes()[i + 1], MailSettings.getCacheTimes()[i + 1], MailSettings.getCacheFlags()[i + 1]);
			}
		} else {
			for (int i = currentOffset; i > newAbsoluteOffset; i = i - 1) {
				store.setCacheEntry(i, MailSettings.getCacheSizes()[i - 1], MailSettings.getCacheTimes()[i - 1], MailSettings.getCacheFlags()[i - 1]);
			}
		}
		store.setCacheEntry(currentOffset < newAbsoluteOffset ? newAbsoluteOffset - 1 : newAbsoluteOffset, currentSlot, cacheTime, cacheFlags);
		store.setMessageCount(fromFolder, MailSettings.getMessageCounts()[fromFolder] - 1);
		store.setMessageCount(toFolder, MailSettings.getMessageCounts()[toFolder] + 1);
		MailSettings.getFolderFlags()[fromFolder] = false;
		MailSettings.getFolderFlags()[toFolder] = false;
		dirty = true;
		store.save(false);
	}
	/**
	 * The -1 in the transfer is the same value removeAll passes when deleting by position alone.
	 */
	public final void removeItem(int targetIndex) throws IOException {
		ItemTransfer parc = new ItemTransfer(targetIndex, -1);
		deleteItem(parc);
		System.gc();
	}
	/**
	 * Frees the slot, then closes the gap by shifting every later ordering entry down by one. The
	 * folder is found from the offset before its count is lowered, so folderOfPosition still sees
	 * the old boundaries. Failures in release, discard or the timestamp update are printed and do
	 * not undo the array changes.
	 */
	private void deleteItem(ItemTransfer parc) throws IOException {
		int position = parc.position;
		short slot = findSlotOf(position);
		short currentOffset = findPositionOf(slot);
		store.setCacheValue(slot, -1);
		int len = MailSettings.getCacheSizes().length;
		for (int i = currentOffset; i < len - 1; i = i + 1) {
			store.setCacheEntry(i, MailSettings.getCacheSizes()[i + 1], MailSettings.getCacheTimes()[i + 1], MailSettings.getCacheFlags()[i + 1]);
		}
		int folderId = folderOfPosition(currentOffset);
		int count = store.getMessageCounts()[folderId];
		store.setMessageCount(folderId, count - 1);
		MailSettings.getFolderFlags()[folderId] = false;
		try {
			parc.release();
			parc.discard();
			store.addToFolderTimestamp(folderId, -parc.messageCount());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clamped at 0 so that deleting an item which was not counted cannot make the selection
		// count negative.
		selectedCount = Math.max(0, selectedCount - 1);
		dirty = true;
		store.save(false);
	}
	/**
	 * Deletes the message at the folder's first offset again and again. Each deletion shifts later
	 * entries down, so the same offset then holds the next message. The loop stops at the first
	 * failure, and the return value is the number of messages actually deleted, since i is not
	 * incremented on that break.
	 */
	public final int removeAll(CommandDispatcher prog) {
		int i = 0;
		firstIndex = computeStartOffset(folderIndex);
		int len = MailSettings.getMessageCounts()[folderIndex];
		while (MailSettings.getMessageCounts()[folderIndex] > 0) {
			// The ordering entry at firstIndex is a slot, and cacheValues turns that slot into the
			// message position deleteItem expects.
			short slot = MailSettings.getCacheSizes()[firstIndex];
			int position = MailSettings.getCacheValues()[slot];
			try {
				ItemTransfer parc = new ItemTransfer(position, -1);
				deleteItem(parc);
			} catch (Exception e) {
				break;
			} finally {
				prog.setProgress(i, len);
			}
			i = i + 1;
		}
		prog.setProgress(len, len);
		// Subtracting the current unread count sets the folder's tally to zero whatever its
		// earlier value was.
		store.addToUnreadCount(folderIndex, -MailSettings.getUnreadCounts()[folderIndex]);
		return i;
	}
	/**
	 * Copies each loaded BaseItem's iconVisible state into targetArray at the same index and
	 * returns how many are set. A null array yields 0, and items beyond the array's length are
	 * ignored.
	 */
	private int countSelected(boolean[] targetArray) {
		int result = 0;
		if (targetArray != null) {
			int count = size();
			for (int i = 0; i < count && i < targetArray.length; i = i + 1) {
				Object element = elementAt(i);
				if (element instanceof BaseItem) {
					targetArray[i] = ((BaseItem)element).iconVisible;
					result = targetArray[i] ? 1 + result : result;
				}
			}
		}
		return result;
	}
	public final void reload() throws IOException, StorageException {
		loadRange(-1, -1);
	}
	/**
	 * Loads one page of the folder into this Vector and reuses elements that already match.
	 * targetPageOffset of -1 keeps the current page (0 on the first load). When itemCount is
	 * given, the page runs from the start of the page to firstIndex+itemCount, capped at the
	 * folder end. Nothing happens if the Vector already holds more than one page.
	 */
	public final void loadRange(int targetPageOffset, int itemCount) throws IOException, StorageException {
		ensureLoaded();
		firstIndex = computeStartOffset(folderIndex);
		endIndex = firstIndex + MailSettings.getMessageCounts()[folderIndex];
		int loaded = size();
		if (loaded <= MailSettings.getMaxMessagesPerFolderPage()) {
			if (targetPageOffset != -1) {
				pageOffset = targetPageOffset;
			} else if (pageOffset == -1) {
				pageOffset = 0;
			}
			int rangeStart = firstIndex + pageOffset;
			int rangeEnd = rangeStart + MailSettings.getMaxMessagesPerFolderPage();
			if (itemCount != -1) {
				rangeEnd = Math.min(firstIndex + (endIndex - firstIndex), firstIndex + itemCount);
			}
			if (rangeEnd > rangeStart) {
				try {
				if (indexStore == null) {
					indexStore = StorageFactory.openStorage("midlet-rms://folders_idx");
				}
				indexInput = new DataInputStream(indexStore.openInputStream());
				// Number of folder messages from the page start to the end of the folder. Example:
				// page size 10, count 25 and pageOffset 10 give len 15, so j stops at rangeEnd
				// after 10 items and loadedEnd becomes 20.
				int len = -pageOffset + MailSettings.getMessageCounts()[folderIndex];
				int i = rangeStart;
				int j = 0;
				for (j = 0; j < len && i < rangeEnd; j = j + (1) ,i = i + (1)) {
					// Marks the stream start so that reset can return there. Each record is
					// reached by skipping slot*118 bytes from the start.
					indexInput.mark(0);
					short targetSlot = MailSettings.getCacheSizes()[i];
					if (targetSlot > -1) {
						int targetPosition = MailSettings.getCacheValues()[targetSlot];
						// Drops stale elements at index j until one holds the wanted position.
						// This keeps the list aligned with the ordering without reading records
						// that are already loaded.
						while (size() > j && ((MessageItem)elementAt(j)).position != targetPosition) {
							removeElementAt(j);
						}
						if (size() <= j) {
							indexInput.skip(targetSlot * 118);
							MessageItem item = new MessageItem(indexInput);
							item.position = targetPosition;
							addElement(item);
							indexInput.reset();
						}
					}
				}
				loadedEnd = j + pageOffset;
				// Trims elements left past len, for example after the folder shrank.
				for (int k = -1 + size(); k >= len; k = k - 1) {
					removeElementAt(k);
				}
				} finally {
					closeStreams();
				}
			}
		}
	}
	/**
	 * Refills the form from the loaded elements. Items are bound on first use so they reach the
	 * progress dispatcher and this list. A link is inserted at index 0 when earlier pages exist,
	 * and one is appended when messages remain past loadedEnd.
	 */
	private void rebuildList() {
		itemList.focusIndex = -1;
		itemList.deleteAll();
		int count = size();
		for (int i = 0; i < count; i = i + 1) {
			MessageItem item = (MessageItem)elementAt(i);
			if (!item.initialized) {
				item.bind(progress, this);
			}
			if (itemList.size() <= i) {
				itemList.append(item);
			}
		}
		if (pageOffset > 0) {
			itemList.insert(0, new PageLink(progress, navigator, itemList, 1, MailSettings.getMaxMessagesPerFolderPage()));
		}
		if (loadedEnd != -1 && loadedEnd < MailSettings.getMessageCounts()[folderIndex]) {
			// The trailing link offers at most one page. With page size 10, count 25 and loadedEnd
			// 20, it shows min(10, 5) = 5.
			int leftoverMessages = Math.min(MailSettings.getMaxMessagesPerFolderPage(), -loadedEnd + MailSettings.getMessageCounts()[folderIndex]);
			itemList.append(new PageLink(progress, navigator, itemList, 2, leftoverMessages));
		}
		dirty = false;
	}
	/**
	 * Clearing the Vector makes loadRange read the new page instead of reusing elements. Focus -3
	 * selects the first form item.
	 */
	public final void loadNextPage(Navigator targetNavigator) {
		targetNavigator.setStatus(Messages.getText(53));
		removeAllElements();
		dirty = true;
		pageOffset = pageOffset + MailSettings.getMaxMessagesPerFolderPage();
		showList(targetNavigator, -3);
	}
	public final void loadPrevPage(Navigator targetNavigator) {
		targetNavigator.setStatus(Messages.getText(55));
		removeAllElements();
		dirty = true;
		// Clamped at 0. Focus -2 selects the last form item, which lies next to the trailing link
		// the user came from.
		pageOffset = Math.max(0, pageOffset - MailSettings.getMaxMessagesPerFolderPage());
		showList(targetNavigator, -2);
	}
	/**
	 * setting chooses the focus: -3 for the first item, -2 for the last, -1 for selectedPosition
	 * (falling back to 0 when it is out of range), and 0 for any other value. A pending error
	 * message takes precedence over an info message. Both are cleared after being shown, so each
	 * one appears once.
	 */
	public final void showList(Navigator targetNavigator, int setting) {
		if (!dirty && MailSettings.getMessageCounts()[folderIndex] != cachedCount) {
			dirty = true;
		}
		if (dirty) {
			try {
				reload();
				cachedCount = MailSettings.getMessageCounts()[folderIndex];
				dirty = false;
			} catch (Exception e) {
				e.printStackTrace();
				cachedCount = -1;
			}
		}
		rebuildList();
		setFocusMode(3);
		int globalIndex = 0;
		switch (setting) {
		case -3:
			globalIndex = 0;
			break;
		case -2:
			globalIndex = -1 + itemList.size();
			break;
		case -1:
			globalIndex = selectedPosition;
			if (globalIndex == -1 || globalIndex > -1 + itemList.size()) {
				globalIndex = 0;
			}
			break;
		}
		if (errorMessage == null && infoMessage == null) {
			if (itemList.size() > 0) {
				targetNavigator.show(itemList.get(globalIndex));
			} else {
				targetNavigator.show(itemList);
			}
		} else {
			Alert alert = null;
			if (errorMessage != null) {
				alert = Alerts.createErrorAlert(errorMessage, 1500);
			} else if (infoMessage != null) {
				alert = Alerts.createInfoAlert(infoMessage, 3000);
			}
			if (itemList.size() > 0) {
				targetNavigator.showAlert(alert, itemList.get(globalIndex));
			} else {
				targetNavigator.showAlert(alert, itemList);
			}
			errorMessage = null;
			infoMessage = null;
		}
	}
	/**
	 * Adjusts the count by one without checking the item's previous state, so selecting an item
	 * that is already selected counts it twice.
	 */
	public final void setItemSelected(MessageItem item, boolean selected) {
		item.setIconVisible(selected, true);
		selectedCount = selected ? 1 + selectedCount : -1 + selectedCount;
	}
	private void setItemSelectedAt(int idx, boolean selected) {
		setItemSelected((MessageItem)elementAt(idx), selected);
	}
	public final void setFocusMode(int setting) {
		itemList.setMode(setting);
	}
	public final void selectAll(boolean selected) {
		int len = size();
		for (int i = 0; i < len; i = i + 1) {
			setItemSelectedAt(i, selected);
		}
		// Sets the count directly after the loop, so that it ends at len or 0 whatever the
		// per-item updates did.
		selectedCount = selected ? len : 0;
	}
	/**
	 * Moves the item focused in the form, not the checked items, then carries its unread state and
	 * its folderId amount from the source folder's timestamp over to the target folder. The result
	 * text goes into errorMessage for showList to show.
	 */
	public final void moveSelectedTo(int targetFolderId) {
		int selectedIndex = itemList.focusIndex;
		MessageItem item = (MessageItem)itemList.get(selectedIndex);
		try {
			moveItem(folderIndex, targetFolderId, new ItemTransfer(item.position, (int)item.messageId));
			if (item.hasFlag(8)) {
				store.addToUnreadCount(folderIndex, -1);
				store.addToUnreadCount(targetFolderId, 1);
			}
			store.setFolderTimestamp(folderIndex, MailSettings.getFolderTimestamps()[folderIndex] - item.folderId);
			store.setFolderTimestamp(targetFolderId, MailSettings.getFolderTimestamps()[targetFolderId] + item.folderId);
			errorMessage = Messages.getText(34, new String[] {
				getTitle(targetFolderId, store)
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final void moveSelectedItems(int targetFolderId) {
		int len = size();
		boolean[] selectedArray = new boolean[len];
		int selectedCount = countSelected(selectedArray);
		int processedCount = 0;
		if (selectedCount > 0) {
			// Walks backward so that removing an element does not shift the indexes still to be
			// visited in selectedArray. Iteration continues only while progress.cancelled is true.
			for (int i = len - 1; progress.cancelled && i >= 0; i = i - 1) {
				progress.setProgress(processedCount, selectedCount);
				if (selectedArray[i]) {
					MessageItem messageItem = (MessageItem)elementAt(i);
					try {
						moveItem(folderIndex, targetFolderId, (new ItemTransfer(messageItem.position, (int)messageItem.messageId)));
						if (messageItem.hasFlag(8)) {
							store.addToUnreadCount(folderIndex, -1);
							store.addToUnreadCount(targetFolderId, 1);
						}
						store.addToFolderTimestamp(folderIndex, -messageItem.folderId);
						store.addToFolderTimestamp(targetFolderId, messageItem.folderId);
						processedCount = 1 + processedCount;
						removeElement(messageItem);
					} catch (IOException e) {
						e.printStackTrace();
					}
					Thread.yield();
				}
			}
			if (progress.cancelled == true) {
				progress.setProgress(selectedCount, selectedCount);
			}
			errorMessage = Messages.getText(35, new String[] {
				String.valueOf(processedCount), getTitle(targetFolderId, store)
			});
		}
	}
	/**
	 * Unread counts are lowered before each removal, and the element is dropped from the list even
	 * when removeItem throws. processedCount counts only the successful removals.
	 */
	public final void removeSelected() {
		int len = size();
		boolean[] selectedArray = new boolean[len];
		int selectedCount = countSelected(selectedArray);
		int processedCount = 0;
		if (selectedCount > 0) {
			for (int i = len - 1; progress.cancelled && i >= 0; i = i - 1) {
				progress.setProgress(processedCount, selectedCount);
				if (selectedArray[i]) {
					MessageItem messageItem = (MessageItem)elementAt(i);
					try {
						if (messageItem.hasFlag(8)) {
							store.addToUnreadCount(folderIndex, -1);
						}
						removeItem(messageItem.position);
						processedCount = 1 + processedCount;
					} catch (IOException e) {
						e.printStackTrace();
					}
					removeElement(messageItem);
					Thread.yield();
				}
			}
			if (progress.cancelled == true) {
				progress.setProgress(selectedCount, selectedCount);
			}
			errorMessage = Messages.getText(13, new String[] {
				String.valueOf(processedCount)
			});
		}
	}
	/**
	 * Removes the focused form item by its stored position. The unread count is lowered only after
	 * the removal succeeds.
	 */
	public final void removeFocused() {
		int idx = itemList.focusIndex;
		MessageItem item = (MessageItem)itemList.get(idx);
		try {
			removeItem(item.position);
			if (item.hasFlag(8)) {
				store.addToUnreadCount(folderIndex, -1);
			}
			errorMessage = Messages.getText(15);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The loop walks forward because nothing is removed. The closing message is 66 when setFlags
	 * includes bit 16, and 67 otherwise.
	 */
	public final void applyFlagsToSelected(int setFlags, int unsetFlags) {
		int len = size();
		boolean[] selectedArray = new boolean[len];
		int selectedCount = countSelected(selectedArray);
		int processedCount = 0;
		for (int i = 0; progress.cancelled && i < len; i = i + 1) {
			progress.setProgress(processedCount, selectedCount);
			if (selectedArray[i]) {
				MessageItem messageItem = (MessageItem)elementAt(i);
				applyFlags(messageItem, setFlags, unsetFlags);
				processedCount = 1 + processedCount;
				Thread.yield();
			}
		}
		if (progress.cancelled == true) {
			progress.setProgress(selectedCount, selectedCount);
		}
		errorMessage = Messages.getText((setFlags & 16) == 16 ? 66 : 67, new String[] {
			String.valueOf(processedCount)
		});
	}
	/**
	 * Adjusts the unread tally only on an exact switch. From flag 16 to setFlags == 8, it adds 1.
	 * From flag 8 (or no 16) to setFlags == 16, it subtracts 1. Other combinations leave the tally
	 * unchanged. The item record is then rewritten through replaceItem.
	 */
	public final void applyFlags(MessageItem item, int setFlags, int unsetFlags) {
		int previousFlags = item.hasFlag(16) ? 16 : 8;
		item.clearFlags(unsetFlags);
		item.addFlags(setFlags);
		try {
			if (previousFlags == 16 && setFlags == 8) {
				store.addToUnreadCount(folderIndex, 1);
			} else if (previousFlags == 8 && setFlags == 16) {
				store.addToUnreadCount(folderIndex, -1);
			}
			store.save(false);
			replaceItem(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Custom folders, entries and fixed id 3 get the full command set. Fixed ids 0 and 1 get four
	 * commands and return early. Fixed id 2 gets a reduced set, and it still falls through to the
	 * two commands added at the end.
	 */
	private void applyMenuCommands(CommandDispatcher2 eventListener) {
		if (folderIndex < specialBase || folderIndex == specialBase + 3 || folderIndex >= specialBase + 1 + 3) {
			eventListener.command173 = CommandDispatcher2.getOrCreateCommand(eventListener.command173, Messages.getText(173), 4, 0);
			eventListener.command353 = CommandDispatcher2.getOrCreateCommand(eventListener.command353, Messages.getText(353), 4, 1);
			eventListener.command160 = CommandDispatcher2.getOrCreateCommand(eventListener.command160, Messages.getText(160), 4, 2);
			eventListener.command161 = CommandDispatcher2.getOrCreateCommand(eventListener.command161, Messages.getText(161), 4, 3);
			eventListener.command164 = CommandDispatcher2.getOrCreateCommand(eventListener.command164, Messages.getText(164), 4, 4);
			eventListener.command180 = CommandDispatcher2.getOrCreateCommand(eventListener.command180, Messages.getText(180), 4, 5);
			eventListener.command178 = CommandDispatcher2.getOrCreateCommand(eventListener.command178, Messages.getText(178), 4, 6);
			eventListener.command187 = CommandDispatcher2.getOrCreateCommand(eventListener.command187, Messages.getText(187), 4, 7);
			eventListener.command146 = CommandDispatcher2.getOrCreateCommand(eventListener.command146, Messages.getText(146), 4, 8);
			eventListener.command162 = CommandDispatcher2.getOrCreateCommand(eventListener.command162, Messages.getText(162), 4, 9);
			eventListener.command159 = CommandDispatcher2.getOrCreateCommand(eventListener.command159, Messages.getText(159), 4, 10);
			eventListener.command155 = CommandDispatcher2.getOrCreateCommand(eventListener.command155, Messages.getText(155), 4, 0);
			eventListener.command185 = CommandDispatcher2.getOrCreateCommand(eventListener.command185, Messages.getText(185), 4, 0);
			eventListener.command174 = CommandDispatcher2.getOrCreateCommand(eventListener.command174, Messages.getText(174), 4, 1);
			eventListener.command150 = CommandDispatcher2.getOrCreateCommand(eventListener.command150, Messages.getText(150), 4, 2);
			eventListener.command157 = CommandDispatcher2.getOrCreateCommand(eventListener.command157, Messages.getText(157), 4, 3);
			eventListener.command179 = CommandDispatcher2.getOrCreateCommand(eventListener.command179, Messages.getText(179), 4, 4);
			eventListener.command181 = CommandDispatcher2.getOrCreateCommand(eventListener.command181, Messages.getText(181), 4, 5);
		} else if (folderIndex == specialBase + 0) {
			eventListener.command134 = CommandDispatcher2.getOrCreateCommand(eventListener.command134, Messages.getText(134), 4, 0);
			eventListener.command182 = CommandDispatcher2.getOrCreateCommand(eventListener.command182, Messages.getText(182), 4, 1);
			eventListener.command161 = CommandDispatcher2.getOrCreateCommand(eventListener.command161, Messages.getText(161), 4, 2);
			eventListener.command162 = CommandDispatcher2.getOrCreateCommand(eventListener.command162, Messages.getText(162), 4, 9);
			return;
		} else if (folderIndex == specialBase + 1) {
			// Uses the command182 and command134 fields here with texts 354 and 152 instead of
			// their usual texts.
			eventListener.command182 = CommandDispatcher2.getOrCreateCommand(eventListener.command182, Messages.getText(354), 4, 0);			
			eventListener.command134 = CommandDispatcher2.getOrCreateCommand(eventListener.command134, Messages.getText(152), 4, 1);
			eventListener.command161 = CommandDispatcher2.getOrCreateCommand(eventListener.command161, Messages.getText(161), 4, 2);
			eventListener.command162 = CommandDispatcher2.getOrCreateCommand(eventListener.command162, Messages.getText(162), 4, 9);			
			return;
		} else if (folderIndex == specialBase + 2) {
			eventListener.command353 = CommandDispatcher2.getOrCreateCommand(eventListener.command353, Messages.getText(353), 4, 0);
			eventListener.command161 = CommandDispatcher2.getOrCreateCommand(eventListener.command161, Messages.getText(161), 4, 1);
			eventListener.command160 = CommandDispatcher2.getOrCreateCommand(eventListener.command160, Messages.getText(160), 4, 2);
			eventListener.command162 = CommandDispatcher2.getOrCreateCommand(eventListener.command162, Messages.getText(162), 4, 9);			
			eventListener.command159 = CommandDispatcher2.getOrCreateCommand(eventListener.command159, Messages.getText(159), 4, 10);
			eventListener.command155 = CommandDispatcher2.getOrCreateCommand(eventListener.command155, Messages.getText(155), 4, 0);
			eventListener.command185 = CommandDispatcher2.getOrCreateCommand(eventListener.command185, Messages.getText(185), 4, 0);
			eventListener.command150 = CommandDispatcher2.getOrCreateCommand(eventListener.command150, Messages.getText(150), 4, 2);
		}
		eventListener.extraCommand159 = CommandDispatcher2.getOrCreateCommand(eventListener.extraCommand159, Messages.getText(159), 4, 6);
		eventListener.command186 = CommandDispatcher2.getOrCreateCommand(eventListener.command186, Messages.getText(186), 4, 7);
	}
	/**
	 * progress and navigator are assigned, and itemList is created, before rebuildList. The items
	 * bound there and the page links use all three.
	 */
	public final Displayable createView(CommandDispatcher prog, Navigator nav, CommandDispatcher2 eventListener, Command backCommand, int menuType) {
		progress = prog;
		applyMenuCommands(eventListener);
		itemList = new ItemForm(FolderList.getTitle(folderIndex, store), nav, menuType);
		navigator = nav;
		listener = eventListener;
		rebuildList();
		itemList.addCommand(backCommand);
		itemList.setCommandListener(listener);
		return itemList;
	}
}
