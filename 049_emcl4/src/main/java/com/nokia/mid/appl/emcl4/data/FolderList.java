package com.nokia.mid.appl.emcl4.data;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.ClientController;
import com.nokia.mid.appl.emcl4.CommandFactory;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.Strings;
import com.nokia.mid.appl.emcl4.gui.ActionItem;
import com.nokia.mid.appl.emcl4.gui.ActionMask;
import com.nokia.mid.appl.emcl4.gui.LayoutItem;
import com.nokia.mid.appl.emcl4.gui.MessageListView;
import com.nokia.mid.appl.emcl4.storage.RecordStoreException;
import com.nokia.mid.appl.emcl4.storage.RecordStoreHandle;
import com.nokia.mid.appl.emcl4.storage.RecordStores;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/** Client-side cache of the message headers of one folder, backed by the
 *  folders_idx record store, and the list view that displays them.
 */
public final class FolderList extends Vector {
	public static int specialBase  = -1;

	public String errorMessage;
	public String infoMessage;  
	public int selectedCount; /** Number of checked/selected items, in current listView */
	public int folderIndex;

	private DisplayConfig folderTable;
	private RecordStoreHandle indexStore = null;
	private DataOutputStream indexOut = null;
	private DataInputStream indexIn = null;
	public MessageListView listView = null;

	/** Start/end index in master list */  
	private int firstIndex, endIndex, offset = -1, pageEnd = -1;		
	private Navigator navigator = null;
	private CommandFactory menu = null;	
	private ClientController progress = null;		
	public int focusIndex=0;
	private boolean dirty;
	private int cachedFolderSize=-1, items[];
	public FolderList(int index, DisplayConfig fi) {
		folderIndex = index;
		folderTable = fi;
		firstIndex = folderStart(index);
		// endIndex is exclusive: the first position past this folder.
		endIndex = firstIndex + DisplayConfig.getFolderSizes()[index];
		dirty = true;
		cachedFolderSize = -1;
	}

	public static String getFolderName(int index, DisplayConfig folderTbl) {
		String ret = "";
		// Indexes specialBase to specialBase+3 are the four special folders, higher ones are
		// filters, lower ones are ordinary folders.
		if (index >= specialBase && index < specialBase+3+1) {
			switch(index - specialBase) {
			case 0: ret = Strings.get(81); break;
			case 1: ret = Strings.get(98); break;
			case 2: ret = Strings.get(102); break;
			case 3: ret = Strings.get(94); break;
			}
		} else if (index >= specialBase +3+1) {
			ret = DisplayConfig.getFilterName(index);
		} else {
			ret = folderTbl.getDisplayName(folderTbl.getFolderKey(index));
		}

		return ret;
	}

	public static String getFolderInfo(int index, DisplayConfig folderTbl) {
		String ret = "";
		if (index >= specialBase && index < specialBase+3+1) {
			switch(index - specialBase) {
			case 0: ret = Strings.get(49); break;
			case 1: ret = Strings.get(55); break;
			case 2: ret = Strings.get(57); break;
			case 3: ret = Strings.get(52); break;
			}
		} else if (index >= specialBase +3+1) {
			ret = Strings.format(50, new String[]{DisplayConfig.getFilterName(index)});
		} else {
			ret = Strings.format(50, new String[]{folderTbl.getFolderDescription(index)});
		}

		return ret;
	}

	public final int getIndex(int n) {
		return items[n];
	}	

	private void refreshRange() {
		if (DisplayConfig.getSortedFlags()[folderIndex] == false) {
			firstIndex = folderStart(folderIndex);
			endIndex = firstIndex + DisplayConfig.getFolderSizes()[folderIndex] -1;
			Alerts.sortRange(1, DisplayConfig.getEntrySlots(), DisplayConfig.getEntryDates(), DisplayConfig.getEntryFlags(), firstIndex, endIndex );
			DisplayConfig.getSortedFlags()[folderIndex] = true;
		}

	}
	/** Builds an array consisting of the master listing indexes from all folders
	  EXCEPT the one(s) we are taking items from. */
	public final int[] buildIndexMap(DisplayConfig folderTbl) {
		int folders = folderTbl.folderCount, special=DisplayConfig.getSpecialCount();

		items = new int[folders+special+1];
		int p = 0, k = 0;
		for (int i=0; i < folders; i++) {
			// The current folder is left out of the map.
			if ((k=folderTbl.getFolderIndexAt(i))!=folderIndex) items[p++] = k;
		}
		for (int i=0; i < special; i++) {
			if ((k=DisplayConfig.getSpecialIndexes()[i])!=folderIndex) items[p++] = k;
		}
		// specialBase+3 is placed last unless it is the current folder.
		if (folderIndex != specialBase + 3) {
			items[p++] = specialBase + 3;
		}
		if (p < items.length) {
			int[] trimmed = new int[p];
			System.arraycopy(items, 0, trimmed, 0, p);
			items = trimmed;
		}
		return items;
	}

	public static String getFolderCountText(int index,DisplayConfig folderTbl) {
		String ret = "";
		/* Don't show counter for empty. */
		if (DisplayConfig.getFolderSizes()[index] > 0) {
			if (index >= specialBase && index < specialBase+3+1) {
				switch(index - specialBase) {
				case 0: ret = Strings.format(82, new String[]{String.valueOf(DisplayConfig.getFolderSizes()[index])}); break;
				case 1: ret = Strings.format(99, new String[]{String.valueOf(DisplayConfig.getFolderSizes()[index])}); break;
				case 2: ret = Strings.format(103, new String[]{String.valueOf(DisplayConfig.getFolderSizes()[index])}); break;
				// Special folder 3 shows unseen and total counts, like filters and ordinary
				// folders.
				case 3: ret = Strings.format(93, new String[]{String.valueOf(DisplayConfig.getUnseenCounts()[index]), String.valueOf(DisplayConfig.getFolderSizes()[index])}); break;
				}
			} else if (index >= specialBase +3+1) {
				ret = Strings.format(93, new String[]{String.valueOf(DisplayConfig.getUnseenCounts()[index]), String.valueOf(DisplayConfig.getFolderSizes()[index])});
			} else {
				ret = Strings.format(93, new String[]{String.valueOf(DisplayConfig.getUnseenCounts()[index]), String.valueOf(DisplayConfig.getFolderSizes()[index])});
			}
		}

		return ret;
	}
	/** Cleans up
	  if something was written/read to folders_idx, the streams and the store will be freed here.
	 */
	public final void closeStreams() {
		try {
			// Each close has its own try, so a null or failing stream does not keep the rest from
			// being released. The fields are nulled in finally so the next use opens fresh
			// streams.
			indexIn.close(); 
		} catch (Exception ignored) {
		} finally {
			indexIn = null;
		}

		try {
			indexOut.close(); 
		} catch (Exception ignored) {
		} finally {
			indexOut = null;
		}

		RecordStores.close(indexStore);
		indexStore = null;
	}

	/** Determines how many items are between start and focus */  
	public final int getVisibleCount() {
		// When offset > 0, rebuildList puts a previous-page link at list position 0, so it is not
		// counted.
		if (offset > 0) return (focusIndex-1);
		return focusIndex;
	}

	/** Position of the first entry of a folder: the sum of the sizes of all previous folders. */
	private int folderStart(int boxnum) {
		// Sizes {3,2,4} and boxnum 2 give 5.
		int items = 0;
		for (int i=0; i < boxnum; i++) {
			items += DisplayConfig.getFolderSizes()[i];
		}
		return items;
	}

	private short findFreeSlot() {
		short pos = -1, i=0;
		// Returns the first slot whose id is -1. At least one must exist, or the scan runs past
		// the array end.
		do {
			if (DisplayConfig.getSlotIds()[i] == -1) pos = i;
			i++;
		} while (pos == -1);
		return pos;
	}

	/** Locate a slot by the message's id */
	private short findSlotById(int id) {
		int len = DisplayConfig.getSlotIds().length;
		short slot = -1, i = 0;
		// First matching slot, or -1 when no slot holds the id.
		for (; slot==-1 && i < len; i++) {
			if (DisplayConfig.getSlotIds()[i]==id) slot = i;
		}
		return slot;
	}
	/** Locate a slot by the messages' position in the messages array. */ 
	private short findSlotByIndex(int id) {
		int len = DisplayConfig.getEntrySlots().length;
		short index=-1, i = 0;
		for (; index==-1 && i < len; i++)
			if (DisplayConfig.getEntrySlots()[i]==id) index = i;
		return index;
	}

	/** Locate a message by the slot in the messages array, linear search. */  	
	private int indexOfSlot(int id) {
		int index=-1;
		int len = DisplayConfig.getEntrySlots().length;
		for (int i = 0; index==-1 && i < len; i++) {
			if (DisplayConfig.getEntrySlots()[i]==id) index = i;
		}
		return index;
	}

	/** Returns a folder number based on slot (position) in events table */
	private int folderForSlot(int slot) {

		int sum = DisplayConfig.getFolderSizes()[0], i=0;
		// Sizes {3,2,4} and position 4: sum 3, then 5 > 4, so folder 1. A position at or past the
		// total size runs past the sizes array.
		while(sum <= slot) {
			sum += DisplayConfig.getFolderSizes()[++i];
		}

		return i;
	}

	public final void writeItem(ActionMask m) throws IOException, RecordStoreException {

		int msgId = m.messageId;
		// The store is opened lazily here and closed again right after the write.
		if (indexStore == null) {
			indexStore = RecordStores.open("midlet-rms://folders_idx");
		}

		short slot = findSlotById(msgId); 
		/* Each header record takes 118 bytes */
		indexOut = new DataOutputStream(indexStore.openOutputStream(slot * 118));
		m.write(indexOut);
		indexOut.close(); indexOut = null;
		RecordStores.close(indexStore);
		indexStore = null;
		int size = size();
		/* ...then update cache. */
		int index = -1;
		ActionMask m2;

		// A cached header is replaced in place, so its list position stays the same; uncached
		// headers are only written to the store.
		for(int i=0; i < size && index == -1; i++) {
			if ((m2 = (ActionMask) elementAt(i)).messageId == m.messageId)
				index = i;
		}
		if (index != -1) {
			removeElementAt(index);
			insertElementAt(m, index);
			dirty = true;
		}
	}

	/**	Saves the message into this folder. */
	public final void saveItem(MessageData md) throws IOException, RecordStoreException {
		insertMessage(folderIndex, md);
	}

	/** Stores the message header in a free slot and adds it to the end of folder "to". */
	public final void insertMessage(int to, MessageData md) throws RecordStoreException, IOException {

		short slot = findFreeSlot();	/* Find a free location in folders_idx */
		long date = md.getDate();	/* Preserve date */
		byte deleted = md.getFlags();

		ActionMask ad = md.toHeader();

		if (indexStore == null) {
			indexStore = RecordStores.open("midlet-rms://folders_idx");
		}

		indexOut = new DataOutputStream(indexStore.openOutputStream(slot * 118));
		ad.storageKey  = md.recordKey;
		ad.write(indexOut);
		indexOut.close();
		indexOut = null;
		RecordStores.close(indexStore); indexStore = null;

		/* If new message then bump up newmsg count	*/
		if (ad.hasFlag(8)) {
			folderTable.addUnseenCount(to, 1);
		}

		/* Record the message id for this slot */
		folderTable.setSlotId(slot, md.id);
		/* Create a new entry in our display tables */

		/* Insertion point: the end of the target folder. */  
		int pos = folderStart(to);
		/* Move the other entries over */
		pos = pos + DisplayConfig.getFolderSizes()[to];
		int tableLen = DisplayConfig.getEntryCount();

		/* We have to iterate from the BACK of the arrays to the FRONT. This way we move
		   the data to final position "pos" in 1 iteration. */
		for (int i=tableLen-1; i > pos; i--) {
			folderTable.setEntry(i, DisplayConfig.getEntrySlots()[i-1], DisplayConfig.getEntryDates()[i-1], DisplayConfig.getEntryFlags()[i-1]);
		}
		/* Insert the new entries */

		/* 1) Insert file name  */
		folderTable.setEntry(pos, slot, date, deleted);
		/* Folder table updates */
		folderTable.setFolderCount(to, DisplayConfig.getFolderSizes()[to]+1);

		/* Update overall folder size */
		folderTable.addFolderBytes(to, md.getSize());

		// Marks the folder unsorted, so refreshRange re-sorts its range before the next load.
		DisplayConfig.getSortedFlags()[to] = false;
		dirty = true;

		/* Sort the table. */
		folderTable.sort(false, false);
	}

	/** Moves a message entry to the end of another folder. */
	public final void moveMessage(int from, int to, MessageData md) throws IOException {

		short slot = findSlotById(md.id);
		int index, fromFolder, toFolder, i;		
		index = indexOfSlot(slot);
		fromFolder = from;
		toFolder = to;
		// Date and flags are read before the shift below overwrites position index.
		long dd = DisplayConfig.getEntryDates()[index];
		byte deleted = DisplayConfig.getEntryFlags()[index];
		// find the end of toFolder so we can insert there.
		int boxEnd=folderStart(toFolder) + DisplayConfig.getFolderSizes()[toFolder]; 
		/* Remove current occurrence of the entry by shifting the entries in between. */
		if (index < boxEnd) {
			for (i=index; i < boxEnd-1; i++) {
				folderTable.setEntry(i, DisplayConfig.getEntrySlots()[i+1], DisplayConfig.getEntryDates()[i+1], DisplayConfig.getEntryFlags()[i+1]);
			}
		} else {
			for (i=index; i > boxEnd; i--) {
				folderTable.setEntry(i, DisplayConfig.getEntrySlots()[i-1], DisplayConfig.getEntryDates()[i-1], DisplayConfig.getEntryFlags()[i-1]);	
			}
		}

		/* 1) Insert file name -> at the end of new box
		   2) Insert date -> at the end of new box
		   3) Flags 
		   insert at (boxEnd-1) if position is going to move on previous shift */

		folderTable.setEntry((index < boxEnd? boxEnd-1 : boxEnd), slot, dd, deleted);

		// Sizes change only after the entries are placed, since boxEnd was derived from the old
		// sizes.
		folderTable.setFolderCount(from, DisplayConfig.getFolderSizes()[from]-1);		
		folderTable.setFolderCount(to, DisplayConfig.getFolderSizes()[to]+1);

		DisplayConfig.getSortedFlags()[fromFolder] = false;
		DisplayConfig.getSortedFlags()[toFolder] = false;

		dirty = true;
		folderTable.sort(false, false);
	}

	public final void deleteMessage(int id) throws IOException {
		MessageData md = new MessageData(id, -1 /* N/A*/);
		removeMessage(md);     
		md = null;
		System.gc();
	}

	private void removeMessage(MessageData md) throws IOException {
		/* Remove only from indexes. Leave actual data as is. */
		short slot = findSlotById(md.id);
		// Position of the slot in the entry table; the entries after it shift left by one through
		// the table end.
		short index = findSlotByIndex(slot);
		/* so that slot is reused */
		folderTable.setSlotId(slot, -1);
		int len = DisplayConfig.getEntrySlots().length;
		/* Move the other entries over */
		for (int i=index; i < len-1; i++) 
			folderTable.setEntry(i, DisplayConfig.getEntrySlots()[i+1], DisplayConfig.getEntryDates()[i+1], DisplayConfig.getEntryFlags()[i+1]);

		// Must run before setFolderCount below, because folderForSlot walks the current folder
		// sizes.
		int folder = folderForSlot(index);
		/* and finally readjust the folder table's size */
		folderTable.setFolderCount(folder, DisplayConfig.getFolderSizes()[folder]-1);
		DisplayConfig.getSortedFlags()[folder] = false;

		try {
			md.deleteData();
			md.deleteFiles(); 
			/* Finally update global folder size */
			folderTable.addFolderBytes(folder, -md.getSize());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Clamped so deleting items that were not checked never gives a negative count.
		selectedCount = Math.max(0, selectedCount-1);
		dirty = true;
		folderTable.sort(false, false);
	}
	/** Delete all messages in folder, reporting progress. Returns the number of attempts. */
	public final int deleteAll(ClientController progress) {
		int left = 0, total;
		firstIndex = folderStart(folderIndex);
		total = DisplayConfig.getFolderSizes()[folderIndex];
		// Each removeMessage shifts the next entry of this folder into firstIndex and lowers the
		// folder size, so the loop ends at zero. The start and total are taken from the current
		// folder sizes; the first failed removal ends the loop.
		while(DisplayConfig.getFolderSizes()[folderIndex] > 0) {
			short slot = DisplayConfig.getEntrySlots()[firstIndex];
			int uid = DisplayConfig.getSlotIds()[slot];
			try {
				removeMessage(new MessageData(uid, -1 /* N/A */));
			} catch (Exception ex) {
				return left;
			} finally {
				/* Update GUI with # of items processed */
				progress.setProgress(left++, total);
			}
		}
		progress.setProgress(total, total);

		/* Clean cache and update overall folder size */
		folderTable.addUnseenCount(folderIndex, -(DisplayConfig.getUnseenCounts()[folderIndex]));
		return left;
	}
	private int countSelected(boolean[] selected) {
		int selCount = 0;
		LayoutItem mo;
		Object o;
		int elements = size();

		if (selected != null) {
			// Only LayoutItem elements are counted; selected[i] mirrors cache position i.
			for (int i=0; i < elements && i < selected.length; i++) {
				if ( (o=elementAt(i)) instanceof LayoutItem) {
					mo = (LayoutItem)o;
					selected[i] = mo.checked;
					if (selected[i]) selCount ++;
				}
			}
		}
		return selCount;
	}

	/**
	 *  Reload GUI (messages related) .idx cache.
	 */
	public final void reload() throws IOException, RecordStoreException {
		loadPage(-1, -1);
	}

	/**
	 * Loads the folder's page starting at startingAt (or the kept offset when -1) into the cache.
	 * An endOffset other than -1 ends the page at that position from the folder start.
	 */
	public final void loadPage(int startingAt, final int endOffset) throws IOException, RecordStoreException {
		int pos, items;
		int end;
		refreshRange();
		firstIndex = folderStart(folderIndex);
		endIndex = firstIndex + DisplayConfig.getFolderSizes()[folderIndex];
		// Nothing to do while the cache holds more than one page.
		if((items = size()) > DisplayConfig.getPageSize()) return;

		if (startingAt != -1) offset = startingAt;
		else if (offset == -1) offset = 0;

		pos = firstIndex+offset;
		end = pos+DisplayConfig.getPageSize();
		if (endOffset != -1) {
			// Clips the end to the folder end. With firstIndex 10, folder size 5 and endOffset 20,
			// end is 15.
			end = Math.min(firstIndex + (endIndex - firstIndex), firstIndex+endOffset);
		} 

		if (end <= pos) return;
		/* Open RMS for reading MessageHeader data */
		try {
		if (indexStore == null) {
			indexStore = RecordStores.open("midlet-rms://folders_idx");
		}
		indexIn = new DataInputStream(indexStore.openInputStream());

		ActionMask m;
		// Entries from the offset to the folder end; it also bounds the cache size kept below.
		items = DisplayConfig.getFolderSizes()[folderIndex] - offset;
		int id;
		short slot;

		/* Iterate only through the position of this folder */
		int i;
		for (i=0; i < items && pos < end; i++,pos++) {
			indexIn.mark(0);
			slot = DisplayConfig.getEntrySlots()[pos];
			if (slot > -1) {
				id = DisplayConfig.getSlotIds()[slot];

				// Drops cached headers whose id differs from this entry's, so that cache position
				// i always matches table position pos.
				while(size() > i && ((ActionMask)elementAt(i)).messageId!=id) {
					removeElementAt(i);
				}

				if (size() <= i) {
					// The skip counts from the position marked above, and the reset below returns
					// there, so every slot offset is absolute from the start of the store. Slot 2
					// skips 236 bytes.
					indexIn.skip(118*slot);
					m = new ActionMask(indexIn);

					/* Update cache -> id is missing */
					m.messageId = id;
					addElement(m);
					indexIn.reset();
				}
			}
		}
		// Folder-relative position after the last loaded entry; rebuildList offers a next-page
		// link while it is below the folder size.
		pageEnd = i+offset;
		} finally {
			closeStreams();
		}
		/* Drop cached items beyond the remaining folder size */
		for (int j = size()-1; j >= items; j--) {
			removeElementAt(j);
		}
	}

	/** Rebuild the pages ListItems with up-to-date values from cache. */
	private void rebuildList() {
		listView.selectedIndex = -1;
		listView.deleteAll();

		ActionMask m; 
		int len = size();

		for (int i=0; i < len; i++) {
			if ((m=(ActionMask)elementAt(i)).rendered==false) {
				m.bind(progress, this);
			}
			/* If a item exists on specified index, then a append() would move the object to end of list.
			   remove() would also create problems as the previous ListItem needs to be discarded. */  
			if (listView.size() <= i) {
				listView.append(m);
			}
		}

		/* Link to the previous page */
		if (offset > 0) {
			// Inserted after the headers are appended, so every header shifts down by one list
			// position.
			listView.insert(0, new ActionItem(progress, navigator, listView, 1, DisplayConfig.getPageSize()));
		}

		/* Link to the next page */
		if (pageEnd != -1 && pageEnd < DisplayConfig.getFolderSizes()[folderIndex]) {
			// Page 10, folder size 25 and pageEnd 20 give 5.
			int lastPage = Math.min(DisplayConfig.getPageSize(),DisplayConfig.getFolderSizes()[folderIndex]-pageEnd);
			listView.append(new ActionItem(progress, navigator, listView, 2, lastPage));						
		}
		dirty = false;
	}
	public final void loadNextPage(Navigator navigator) {
		navigator.showStatus(Strings.get(54));
		removeAllElements();
		dirty = true;
		// show(-3) focuses the first item of the new page.
		offset+=DisplayConfig.getPageSize();
		show(navigator, -3);
	}
	public final void loadPreviousPage(Navigator navigator) {
		navigator.showStatus(Strings.get(56));
		removeAllElements();
		dirty = true;
		// Clamped at 0; show(-2) focuses the last item.
		offset = Math.max(0, offset-DisplayConfig.getPageSize());
		show(navigator, -2);
	}

	/**
	 * Reloads the cache if necessary, rebuilds the list and shows it, focusing
	 * the first item (-3), the last item (-2) or the remembered focus (-1).
	 */
	public final void show(Navigator navigator, int startIndex) {
		int si=0;

		// Reloads when the folder size changed since the last load, even if not marked dirty.
		if (dirty==false && DisplayConfig.getFolderSizes()[folderIndex] != cachedFolderSize) {
			dirty = true;
		}

		if (dirty) {
			try {
				reload();
				cachedFolderSize = DisplayConfig.getFolderSizes()[folderIndex];
				dirty = false;
			} catch (Exception ex) {
				ex.printStackTrace(); 
				cachedFolderSize = -1;
			} 
		}

		rebuildList();
		setListMode(3);

		switch(startIndex) {
		case -2: si = listView.size()-1; break;
		case -3: si = 0; break;
		case -1:  
			si = focusIndex;
			// Falls back to the first item when the remembered focus is unset or past the list
			// end.
			if (si == -1 || si > listView.size()-1) si = 0; break;
		}

		Alert al = null;
		// An error message wins over an info message; both are cleared, so each is shown once.
		if (errorMessage != null || infoMessage != null) {
			if (errorMessage != null) {
				al = Alerts.createConfirmationAlert(errorMessage, 1500);
			} else if (infoMessage != null) {
				al = Alerts.createInfoAlert(infoMessage, 3000);			
			}
			if (listView.size() > 0) {
				navigator.showAlertThenItem(al, listView.get(si));
			} else {
				navigator.showAlertThenScreen(al, listView);
			}
			errorMessage = null;
			infoMessage = null;
		} else {
			if (listView.size() > 0) {
				navigator.showItem(listView.get(si));
			} else {
				navigator.showScreen(listView);
			}
		}
	}

	public final void setItemChecked(ActionMask m, boolean selected) {
		m.setChecked(selected, true);
		// Counts each call, so setting an already checked item counts it again.
		selectedCount = (selected? selectedCount+1 : selectedCount-1);
	}
	private void setItemCheckedAt(int n, boolean selected) {
		setItemChecked((ActionMask)elementAt(n), selected);

	}
	public final void setListMode(int i) {
		listView.setMode(i);
	}

	public final void setAllChecked(boolean checked) {
		int s = size();
		for (int n=0; n < s; n++) {
			setItemCheckedAt(n, checked);
		}
		// setAllChecked overwrites the running count with the exact total.
		selectedCount = (checked? s : 0);
	}
	public final void moveFocusedTo(int to) {

		int sel = listView.selectedIndex;
		ActionMask mo = (ActionMask)listView.get(sel);

		try {
			MessageData md = new MessageData(mo.messageId, (int)mo.sequenceNumber); 
			moveMessage(folderIndex, to, md);

			if (mo.hasFlag(8)) {
				folderTable.addUnseenCount(folderIndex,-1);
				folderTable.addUnseenCount(to,1);
			}
			folderTable.addFolderBytes(folderIndex, -mo.byteSize);
			folderTable.addFolderBytes(to, mo.byteSize);
			errorMessage = Strings.format(35, new String[]{getFolderName(to, folderTable)});
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	public final void moveCheckedTo(int to) {
		// updates displayed list
		int size = size(), success=0;
		boolean[] selected = new boolean[size];
		ActionMask mo;
		int selCount = countSelected(selected);
		if (selCount > 0) {
			// Move backwards & remove every time.
			for (int i=size-1; progress.busy && i >= 0; i--) {
				progress.setProgress(success, selCount);
				if (selected[i]) {
					mo = (ActionMask)elementAt(i); 
					try {
						moveMessage(folderIndex, to, 
								new MessageData(mo.messageId, (int)mo.sequenceNumber));
						if (mo.hasFlag(8)) {
							folderTable.addUnseenCount(folderIndex,-1);
							folderTable.addUnseenCount(to,1);
						}
						// moveMessage does not adjust byte totals, so both folders are updated
						// here.
						folderTable.addFolderBytes(folderIndex, -mo.byteSize);
						folderTable.addFolderBytes(to, mo.byteSize);
						success ++;
						removeElement(mo);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					/// giveaway thread for other threads
					Thread.yield();				
				}
			}
			if (progress.busy) progress.setProgress(selCount, selCount);
			errorMessage = Strings.format(36, new String[]{String.valueOf(success), getFolderName(to, folderTable)});
		}
	}

	public final void deleteChecked() {
		int size = size(), success=0;
		boolean[] selected = new boolean[size];
		ActionMask mo;
		int selCount = countSelected(selected);
		if (selCount > 0) {
			// Backwards, as items are removed.
			for (int i=size-1; progress.busy && i >= 0 ; i--) {
				progress.setProgress(success, selCount);
				if (selected[i]) {
					mo = (ActionMask)elementAt(i); 
					try {
						if (mo.hasFlag(8)) {
							folderTable.addUnseenCount(folderIndex,-1);
						}
						deleteMessage(mo.messageId);
						success++;
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					removeElement(mo);
					Thread.yield();	
				}
			}
			if (progress.busy) progress.setProgress(selCount, selCount);
			errorMessage = Strings.format(13, new String[]{String.valueOf(success)});
		}
	}

	public final void deleteFocused() {

		int sel = listView.selectedIndex;
		ActionMask mo = (ActionMask)listView.get(sel);	
		try {
			deleteMessage(mo.messageId);
			if (mo.hasFlag(8)) {
				folderTable.addUnseenCount(folderIndex,-1);
			}
			errorMessage = Strings.get(15);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void setFlagsOnChecked(int setFlags, int clearFlags) {
		// updates displayed list
		int size = size(), success = 0;
		boolean[] selected = new boolean[size];
		int selCount = countSelected(selected);
		// Goes forwards, as no items are removed.
		for (int i=0; progress.busy && i < size; i++) {
			progress.setProgress(success, selCount);
			if (selected[i]) {
				setItemFlags((ActionMask)elementAt(i), setFlags, clearFlags);
				success++;
				Thread.yield();
			}
		}
		if (progress.busy) progress.setProgress(selCount, selCount);
		errorMessage = Strings.format(
				((setFlags & 0x10)==16? 67 : 68)
				,new String[]{String.valueOf(success)});
	}

	public final void setItemFlags(ActionMask mo, int setFlags, int clearFlags) {

		// Anything without flag 16 counts as 8. The unseen total changes only when setFlags is
		// exactly 8 or 16 and differs from that state.
		int oldFlag = (mo.hasFlag(16) ? 16 : 8);
		mo.removeFlags(clearFlags);
		mo.addFlags(setFlags);

		try {
			if (oldFlag==16 && 
					setFlags==8) {
				folderTable.addUnseenCount(folderIndex, 1);
			} else if (oldFlag==8 &&
					setFlags==16) {
				folderTable.addUnseenCount(folderIndex, -1);
			}

			// Sorted before the header is written back to the store.
			folderTable.sort(false, false);
			writeItem(mo);
		} catch(Exception  ex) {
			ex.printStackTrace();
		}

	}

	/** Sets up the menu commands for this folder. */
	private void applyMenuCommands(final CommandFactory menu) {
		// specialBase+3, ordinary folders and filters get the full menu. Special folders 0 and 1
		// return early and skip the two commands set at the end.
		if (folderIndex >= specialBase
				&& folderIndex != specialBase + 3
				&& folderIndex < specialBase + 1 + 3) {
			if (folderIndex == specialBase + 0) {
				menu.removeCommand = CommandFactory.createCommand(menu.removeCommand, Strings.get(135), 4, 0);
				menu.editCommand = CommandFactory.createCommand(menu.editCommand, Strings.get(183), 4, 1);
				menu.emptyFolderCommand = CommandFactory.createCommand(menu.emptyFolderCommand, Strings.get(162), 4, 2);
				menu.settingsCommand = CommandFactory.createCommand(menu.settingsCommand, Strings.get(163), 4, 9);
				return;
			}
			if (folderIndex == specialBase + 1) {
				menu.editCommand = CommandFactory.createCommand(menu.editCommand, Strings.get(356), 4, 0);
				menu.removeCommand = CommandFactory.createCommand(menu.removeCommand, Strings.get(153), 4, 1);
				menu.emptyFolderCommand = CommandFactory.createCommand(menu.emptyFolderCommand, Strings.get(162), 4, 2);
				menu.settingsCommand = CommandFactory.createCommand(menu.settingsCommand, Strings.get(163), 4, 9);
				return;
			}
			if (folderIndex != specialBase + 2) {
				return;
			}
			menu.folderManagerCommand = CommandFactory.createCommand(menu.folderManagerCommand, Strings.get(355), 4, 0);
			menu.emptyFolderCommand = CommandFactory.createCommand(menu.emptyFolderCommand, Strings.get(162), 4, 1);
			menu.newMessageCommand = CommandFactory.createCommand(menu.newMessageCommand, Strings.get(161), 4, 2);
			menu.settingsCommand = CommandFactory.createCommand(menu.settingsCommand, Strings.get(163), 4, 9);
			menu.logoutCommand = CommandFactory.createCommand(menu.logoutCommand, Strings.get(160), 4, 10);

			menu.itemOptionsCommand = CommandFactory.createCommand(menu.itemOptionsCommand, Strings.get(156), 4, 0);
			menu.filterCommand = CommandFactory.createCommand(menu.filterCommand, Strings.get(186), 4, 0);
			menu.forwardCommand = CommandFactory.createCommand(menu.forwardCommand, Strings.get(151), 4, 2);
		} else {

			menu.optionsCommand = CommandFactory.createCommand(menu.optionsCommand, Strings.get(174), 4, 0);

			menu.folderManagerCommand = CommandFactory.createCommand(menu.folderManagerCommand, Strings.get(355), 4, 1);
			menu.newMessageCommand = CommandFactory.createCommand(menu.newMessageCommand, Strings.get(161), 4, 2);
			menu.emptyFolderCommand = CommandFactory.createCommand(menu.emptyFolderCommand, Strings.get(162), 4, 3);
			menu.attachmentsCommand = CommandFactory.createCommand(menu.attachmentsCommand, Strings.get(165), 4, 4);
			menu.getAllCommand = CommandFactory.createCommand(menu.getAllCommand, Strings.get(181), 4, 5);
			menu.refreshCommand = CommandFactory.createCommand(menu.refreshCommand, Strings.get(179), 4, 6);
			menu.sendReceiveCommand = CommandFactory.createCommand(menu.sendReceiveCommand, Strings.get(188), 4, 7);
			menu.sendOutboxCommand = CommandFactory.createCommand(menu.sendOutboxCommand, Strings.get(147), 4, 8);
			menu.settingsCommand = CommandFactory.createCommand(menu.settingsCommand, Strings.get(163), 4, 9);
			menu.logoutCommand = CommandFactory.createCommand(menu.logoutCommand, Strings.get(160), 4, 10);

			menu.itemOptionsCommand = CommandFactory.createCommand(menu.itemOptionsCommand, Strings.get(156), 4, 0);

			menu.filterCommand = CommandFactory.createCommand(menu.filterCommand, Strings.get(186), 4, 0);

			menu.replyCommand = CommandFactory.createCommand(menu.replyCommand, Strings.get(175), 4, 1);
			menu.forwardCommand = CommandFactory.createCommand(menu.forwardCommand, Strings.get(151), 4, 2);
			menu.saveDraftCommand = CommandFactory.createCommand(menu.saveDraftCommand, Strings.get(158), 4, 3);

			menu.markReadCommand = CommandFactory.createCommand(menu.markReadCommand, Strings.get(180), 4, 4);
			menu.markUnreadCommand = CommandFactory.createCommand(menu.markUnreadCommand, Strings.get(182), 4, 5);

		}
		menu.forceLogoutCommand = CommandFactory.createCommand(menu.forceLogoutCommand, Strings.get(160), 4, 6);
		menu.appManagerCommand = CommandFactory.createCommand(menu.appManagerCommand, Strings.get(187), 4, 7);		
	}

	/** Builds the list view for this folder. */
	public final Displayable createDisplay(ClientController progress, Navigator navigator, CommandFactory menu, Command back, int rank) {

		this.progress = progress;
		applyMenuCommands(menu);
		listView = new MessageListView(getFolderName(folderIndex,  folderTable), navigator, rank);
		/* Needed for rebuildList() */
		this.navigator = navigator;
		this.menu = menu;

		rebuildList();

		listView.addCommand(back);
		listView.setCommandListener(this.menu);

		return listView;
	}
}
