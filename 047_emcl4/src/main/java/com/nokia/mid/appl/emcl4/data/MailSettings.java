/*
 * Holds the mail application's limits and persistent state, and moves that state between memory
 * and two record stores: one for general settings and one for the spam filter. The constructor
 * reads deployment properties into static limits and derives the folder layout. loadAll then
 * resets every array to defaults and overlays what the stores hold, returning whether the stored
 * layout still fits the current limits. Accounts and entries live in flat Vectors as fixed-width
 * tuples, while per-folder and per-message counters live in static arrays shared by every
 * instance. Mutators mark pending changes by clearing the dirty flag, and the array accessors see
 * null until resetData has run from loadAll or refreshAll.
 */
package com.nokia.mid.appl.emcl4.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.storage.RecordStorage;
import com.nokia.mid.appl.emcl4.storage.StorageException;
import com.nokia.mid.appl.emcl4.storage.StorageFactory;

// Stores the Mail applications general and dynamic settings
public final class MailSettings {

	// One unique id in whole application
	private static int idCounter = 0;

	// Used for uniquie session IDs
	private static int sessionCounter;

	/**
	 * Taken from the MIDlet-Version property when the constructor runs; it is never persisted.
	 */
	private static String appVersion; // s

	/**
	 * These three switches come from boolean application properties and default to false when the
	 * property is absent.
	 */
	private static boolean sslAllowed; // b
	private static boolean printAllowed; // b
	private static boolean htmlStripAllowed; // b

	/**
	 * Sizes the four cache arrays in resetData. It is also written to the settings store, and a
	 * stored value that differs makes loadAll report false.
	 */
	private static int maxMessages; // i
	private static int maxRetrieveMessageSize; // i
	private static int maxRetrievingHeaderSize; // i
	private static int maxAccounts; // i
	/**
	 * Derived in readAppProperties and never read from storage; the stored copy is only compared
	 * against it during readSettings.
	 */
	private static int folderCount; // i

	private static int maxMessagesPerFolderPage; // i
	private static int maxCustomFolders; // i
	private static int storagePageSize; // i
	private static int storageFileSize; // i
	/**
	 * Running total adjusted by addUsedBytes, persisted in the settings store and set back to 0 by
	 * resetData.
	 */
	private static long usedBytes = 0; // l

	/**
	 * Decided in readAppProperties from message 352, or from the force property when that message
	 * is neither "0" nor "1".
	 */
	private static boolean arabicStyle; // b
	private static int colorMaxDifference; // i

	private static int maxMessageSizeKb; // i
	private static int minMessageSizeKb; // i
	private static int maxMailsPerSession; // i
	private static int minMailsPerSession; // i
	private static int maxWhitelistSize; // i
	private static int maxBlacklistSize; // i
	private static int maxComposingAddresses; // i
	private static int maxCharsPerMessagePage; // i

	// Send buffer size
	private static int sendBufferSize; // i

	// Different encodings
	private static String fallbackCharset; // s
	/**
	 * Starts as UTF-8 and switches to the locale's fallback charset for the Chinese, Japanese and
	 * Russian locales matched in readAppProperties.
	 */
	public static String defaultCharset; // s
	/**
	 * The first element is always "UTF-8" and the last is always null; indexOfEncoding uses that
	 * null slot as its not-found answer.
	 */
	public String[] encodings; // s
	/**
	 * Upper-cased copy of microedition.locale, so the comparisons in readAppProperties are
	 * case-insensitive.
	 */
	private String locale; // eg. ZH-CN, ...

	// ============================= Dynamic data

	// Entries stored as (uid, name, type) triples
	private Vector entries;
	/**
	 * A false value means there are unsaved changes: each mutator sets it false, while a completed
	 * writeSettings or readSettings sets it true. save(false) writes only while it is false.
	 */
	private boolean dirty;
	/**
	 * Result reported by loadAll; set true after a successful write or refreshAll, and false when
	 * the header is unknown or a read breaks off.
	 */
	private boolean loaded;
	/**
	 * Tracks how far readSettings got, so loadAll can tell whether a locked-storage error came
	 * before the header check or after a complete read.
	 */
	private boolean loading;

	private MIDlet midlet;
	// Accounts stored as (id, timestamp, name, address, uid) tuples
	private Vector accounts;
	/**
	 * Counts 5-slot tuples, so accounts.size() is five times this value while the two are kept in
	 * step.
	 */
	public int accountCount = 0;
	/**
	 * Counts 3-slot tuples in entries; the lookup loops are bounded by this rather than by
	 * entries.size().
	 */
	public int entryCount = 0;
	private static long uidCounter;
	/**
	 * One slot per folder number, sized folderCount by resetData.
	 */
	private static int[] messageCounts; // i[*]
	private static boolean[] folderFlags; // b[*]

	// Enable for spam
	public boolean spamFilterEnabled = true; //
	/**
	 * Reset to 10 by resetData and overwritten from the spam store by readSpam.
	 */
	public int spamThreshold = 10;
	/**
	 * Persisted as a single byte, so only values from -128 to 127 survive a write and read
	 * unchanged.
	 */
	public int spamAction = 0;
	public Vector whitelist; // s

	public Vector blacklist; // s

	// Incoming folder messages unread counter
	private static int[] unreadCounts; // i[*]

	/**
	 * The four cache arrays are parallel and sized maxMessages; -1 in the size, time and value
	 * arrays marks an unused slot after resetData.
	 */
	private static short[] cacheSizes;
	private static long[] cacheTimes;
	private static byte[] cacheFlags;
	private static int[] cacheValues;
	/**
	 * One timestamp per folder number, read back only up to the unread-count length stored before
	 * it.
	 */
	private static long[] folderTimestamps; // l[]

	/**
	 * Folder numbers of the custom folders in display order; folderNames holds the matching names
	 * at the same positions, and moveFolder swaps both together.
	 */
	private static int[] folderOrder;
	private static String[] folderNames; // s[]

	/**
	 * Buffer size used when retrieving messages.
	 */
	public static int retrieveBufferSize;

	// ============================= Constructor / Loading

	public MailSettings(MIDlet midlet) {
		// idCounter is static, so building a second instance restarts ids for every user of this
		// class. The settings store is not touched here; loadAll must follow before the array
		// accessors are used.
		idCounter = 0;
		this.midlet = midlet;
		readAppProperties();
		this.dirty = false;
		this.loaded = false;
	}

	/**
	 * Runs readSettings and readSpam independently, so a failure in one does not stop the other.
	 */
	public final boolean loadAll() {
		try {
			this.loading = false;
			readSettings();
		} catch (Exception e) {
			// Only a StorageException with ERROR_LOCKED is examined; any other failure is dropped
			// silently and loaded keeps what readSettings left. When loading is true, meaning the
			// lock came from opening the store or after a complete read, loaded is forced true;
			// otherwise only the trace is printed.
			if (e instanceof StorageException) {
				if (((StorageException) e).errorCode == StorageException.ERROR_LOCKED) {
					if (this.loading) {
						this.loaded = true;
					} else {
						e.printStackTrace();
					}
				}
			}
		}
		try {
			// Because readSettings already ran resetData, a missing or unreadable spam store
			// leaves the default filter values and empty lists in place.
			readSpam();
		} catch (Exception e) {
			if (!(e instanceof StorageException && ((StorageException) e).errorCode == StorageException.ERROR_LOCKED)) {
				e.printStackTrace();
			}
		}
		// This is true only when the header matched, every stored limit passed its check and the
		// read finished, or in the locked case above.
		return this.loaded;
	}

	// ============================= Non-Access Methods

	public final void setMessageCount(int folderNumber, int count) {
		// No bounds check: folderNumber must be below folderCount, or an
		// ArrayIndexOutOfBoundsException is thrown.
		messageCounts[folderNumber] = count;
		this.dirty = false;
	}

	public final void setFolderTimestamp(int folderNumber, long millis) {
		folderTimestamps[folderNumber] = millis;
		this.dirty = false;
	}

	public final void addToFolderTimestamp(int folderNumber, long millis) {
		// Adds a delta to the stored time instead of replacing it; a negative millis moves the
		// timestamp back.
		folderTimestamps[folderNumber] = folderTimestamps[folderNumber] + millis;
		this.dirty = false;
	}

	/**
	 * Updates the three parallel cache arrays at the same slot; entryNumber must be below
	 * maxMessages.
	 */
	public final void setCacheEntry(int entryNumber, short size, long millis, byte flags) {
		cacheSizes[entryNumber] = size;
		cacheTimes[entryNumber] = millis;
		cacheFlags[entryNumber] = flags;
		this.dirty = false;
	}

	public final void setCacheValue(int entryNumber, int index) {
		cacheValues[entryNumber] = index;
		this.dirty = false;
	}

	// Total used space of the storage
	public static long getUsedBytes() {
		// Static, so it reports the total shared by all instances, including bytes added before
		// the last load.
		return usedBytes;
	}

	public final void addUsedBytes(long i) {
		usedBytes += i;
		this.dirty = false;
	}

	/**
	 * @return the appVersion
	 */
	public static String getAppVersion() {
		return appVersion;
	}

	/**
	 * Adds the address to the whitelist and removes it from the blacklist
	 */
	public final void addWhitelistEntry(String address) {
		// Removing the address from the other list first means it ends up in at most one of the
		// two lists. Vector.contains uses String.equals, so matching is exact and case-sensitive:
		// "a@x" and "A@x" count as two addresses.
		if (this.blacklist != null) {
			if (this.blacklist.contains(address)) {
				this.blacklist.removeElement(address);
			}
		}
		if (this.whitelist == null) {
			this.whitelist = new Vector();
		}
		// The contains check keeps duplicates out, so calling this twice with the same address
		// leaves one copy.
		if (!this.whitelist.contains(address)) {
			this.whitelist.addElement(address);
		}
		this.dirty = false;
	}

	/**
	 * Mirrors addWhitelistEntry: the address leaves the whitelist, the blacklist is created when
	 * absent, and duplicates are skipped.
	 */
	public final void addBlacklistEntry(String address) {
		if (this.whitelist != null) {
			if (this.whitelist.contains(address)) {
				this.whitelist.removeElement(address);
			}
		}
		if (this.blacklist == null) {
			this.blacklist = new Vector();
		}
		if (!this.blacklist.contains(address)) {
			this.blacklist.addElement(address);
		}
		this.dirty = false;
	}

	public final int indexOfEncoding(String encoding) {
		// Returns the first matching index, or the last index, which holds null, when nothing
		// matches or the argument is null. With encodings {"UTF-8","GBK",null}, "GBK" gives 1 and
		// both "X" and null give 2.
		int index = -1;
		if (encoding != null) {
			for (int i = 0; i < this.encodings.length && index == -1; i++) {
				if (encoding.equals(this.encodings[i])) {
					index = i;
				}
			}
		}
		if (index == -1) {
			index = this.encodings.length - 1;
		}
		return index;
	}

	/**
	 * Maps each configured encoding to its display name. Unknown encodings are
	 * left null.
	 */
	public final String[] getEncodingDisplayNames() {
		// The returned array is parallel to encodings, so a selection index from it can be used
		// directly with the encodings array and indexOfEncoding.
		String[] displayNames = new String[this.encodings.length];

		for (int i = 0; i < this.encodings.length; i++) {

			// The trailing null entry gets a display name of its own so it can appear as a choice
			// in the list.
			if (this.encodings[i] == null) {
				displayNames[i] = Messages.getMessage(267);
			} else if (this.encodings[i].equals("UTF-8")) {
				displayNames[i] = Messages.getMessage(279);
			} else if (this.encodings[i].equals("ISO-8859-1")) {
				displayNames[i] = Messages.getMessage(264);
			} else if (this.encodings[i].equals("GB2312")) {
				displayNames[i] = Messages.getMessage(238);
			} else if (this.encodings[i].equals("GBK")) {
				displayNames[i] = Messages.getMessage(239);
			} else if (this.encodings[i].equals("GB18030")) {
				displayNames[i] = Messages.getMessage(237);
			} else if (this.encodings[i].equals("BIG5")) {
				displayNames[i] = Messages.getMessage(233);
			} else if (this.encodings[i].equals("Euc-JP")) {
				displayNames[i] = Messages.getMessage(236);
			} else if (this.encodings[i].equals("ISO-2022-JP")) {
				displayNames[i] = Messages.getMessage(263);
			} else if (this.encodings[i].equals("Shift-JIS")) {
				displayNames[i] = Messages.getMessage(275);
			} else if (this.encodings[i].equals("KOI-8R")) {
				displayNames[i] = Messages.getMessage(265);
			} else if (this.encodings[i].equals("Windows-1251")) {
				displayNames[i] = Messages.getMessage(281);
			}
		}

		return displayNames;
	}

	public final void setSpamFilterEnabled(boolean spamFilterEnabled) {
		this.spamFilterEnabled = spamFilterEnabled;
		this.dirty = false;
	}

	public final void setSpamThreshold(int spamThreshold) {
		this.spamThreshold = spamThreshold;
		this.dirty = false;
	}

	public final void setSpamAction(int spamAction) {
		this.spamAction = spamAction;
		this.dirty = false;
	}

	// ============================= Saving

	/**
	 * Writes the setttings file if the value has changed. If force is true ,
	 * writes always.
	 */
	public final void save(boolean force) {
		// The settings store is written first; its failure is printed and the spam store is still
		// attempted. Only a completed writeSettings sets dirty true again, so a failed write keeps
		// the changes pending for the next save(false).
		if ((this.dirty == false) || (force == true)) {
			try {
				writeSettings();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				writeSpam();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ============================= Getters/Setters

	public static boolean isSslAllowed() {
		return sslAllowed;
	}

	public static boolean isPrintAllowed() {
		return printAllowed;
	}

	/**
	 * @return the htmlStripAllowed
	 */
	public static boolean isHtmlStripAllowed() {
		return htmlStripAllowed;
	}

	/**
	 * @return the storagePageSize
	 */
	public static int getStoragePageSize() {
		return storagePageSize;
	}

	public static long getMaxStorageSize() {
		// A fixed 307200 bytes, independent of the storage page and file size properties.
		return 300 * 1024;
	}

	/**
	 * @return the maxMailsPerSession
	 */
	public static int getMaxMailsPerSession() {
		return maxMailsPerSession;
	}

	/**
	 * @return the maxMessageSizeKb
	 */
	public static int getMaxMessageSizeKb() {
		return maxMessageSizeKb;
	}

	/**
	 * @return the minMailsPerSession
	 */
	public static int getMinMailsPerSession() {
		return minMailsPerSession;
	}

	/**
	 * @return the minMessageSizeKb
	 */
	public static int getMinMessageSizeKb() {
		return minMessageSizeKb;
	}

	public static int getMaxComposingAddresses() {
		return maxComposingAddresses;
	}

	public static int getMaxCharsPerMessagePage() {
		return maxCharsPerMessagePage;
	}

	public static String getFallbackCharset() {
		return fallbackCharset;
	}

	public static int getColorMaxDifference() {
		return colorMaxDifference;
	}

	public static int getStorageFileSize() {
		return storageFileSize;
	}

	/**
	 * Whether right-to-left text gets the Arabic style handling
	 */
	public static boolean isArabicStyle() {
		return arabicStyle;
	}

	public static int getSendBufferSize() {
		return sendBufferSize;
	}

	public static int getMaxRetrievingHeaderSize() {
		return maxRetrievingHeaderSize;
	}

	/**
	 * @return the maxMessages
	 */
	public static int getMaxMessages() {
		return maxMessages;
	}

	/**
	 * Gets the total count from dynamic messageCounts[]
	 */
	public static int getTotalMessageCount() {
		int total = 0;
		// Sums every folder slot, including account, fixed and custom folders; messageCounts is
		// null until resetData runs, which makes this throw NullPointerException.
		for (int i = 0, c = messageCounts.length; i < c; i++) {
			total += messageCounts[i];
		}
		return total;
	}

	public static int getTotalUnreadCount() {
		// With the defaults of 15 accounts and 4 custom folders, this adds slots 0 to 14, the
		// custom slots listed in folderOrder (19 to 22 after a reset), and slot 18. The fixed
		// slots 15 to 17 are left out.
		int unreadCount = 0;
		int i;
		// Accounts
		for (i = 0; i < FolderList.specialBase; i++) {
			unreadCount += unreadCounts[i];
		}
		// Custom folders
		for (i = 0; i < folderOrder.length; i++) {
			unreadCount += unreadCounts[folderOrder[i]];
		}
		// Fixed folder after the accounts
		unreadCount += unreadCounts[FolderList.specialBase + 3];
		return unreadCount;
	}

	/**
	 * Max number of allowed accounts of any protocol
	 */
	public static int getMaxAccountsLimit() {
		return maxAccounts;
	}

	public static int getMaxWhitelistSize() {
		return maxWhitelistSize;
	}

	public static int getMaxBlacklistSize() {
		return maxBlacklistSize;
	}

	public static int getMaxMessagesPerFolderPage() {
		return maxMessagesPerFolderPage;
	}

	public static int[] getMessageCounts() {
		// Returns the live array, so writes through it change the stored counts without clearing
		// dirty.
		return messageCounts;
	}

	public static boolean[] getFolderFlags() {
		return folderFlags;
	}

	public final void addToUnreadCount(int folderNumber, int unreadCount) {
		// The sum is clamped at zero: an unread count of 3 changed by -5 becomes 0, not -2.
		int newUnreadCount = unreadCounts[folderNumber] + unreadCount;
		unreadCounts[folderNumber] = Math.max(0, newUnreadCount);
		this.dirty = false;
	}

	public static int[] getUnreadCounts() {
		return unreadCounts;
	}

	public static long[] getFolderTimestamps() {
		return folderTimestamps;
	}

	public static int[] getCacheValues() {
		return cacheValues;
	}

	public static short[] getCacheSizes() {
		return cacheSizes;
	}

	public static byte[] getCacheFlags() {
		return cacheFlags;
	}

	public static long[] getCacheTimes() {
		return cacheTimes;
	}

	/**
	 * @return the idCounter
	 */
	public static int nextId() {
		// Post-increment, so the first call after a reset returns 0. The current counter is
		// persisted by writeSettings and restored by readSettings.
		return idCounter++;
	}

	/**
	 * For custom folders count
	 */
	public static int getMaxCustomFolders() {
		return maxCustomFolders;
	}

	/**
	 * @return the folderOrder
	 */
	public static int[] getFolderOrder() {
		return folderOrder;
	}

	public static String getFolderName(int folderNumber) {
		int i = -1;
		// The folder number must appear in folderOrder; otherwise i stays -1 and folderNames[-1]
		// throws ArrayIndexOutOfBoundsException.
		for (int j = 0; j < folderOrder.length && i == -1; j++) {
			if (folderNumber == folderOrder[j]) {
				i = j;
			}
		}
		return folderNames[i];
	}

	public final void setFolderName(int folderNumber, String newName) {
		int i = -1;
		// Same lookup as getFolderName, so an unknown folder number throws before anything is
		// written.
		for (int j = 0; j < folderOrder.length && i == -1; j++) {
			if (folderNumber == folderOrder[j]) {
				i = j;
			}
		}
		folderNames[i] = newName;
		this.dirty = false;
	}

	public final void moveFolder(int folderNumber, int dir) {
		int i = -1;
		for (int j = 0; j < folderOrder.length && i == -1; j++) {
			if (folderNumber == folderOrder[j]) {
				i = j;
			}
		}
		// move
		String tempName;
		// dir 1 swaps with the next position and dir -1 with the previous one; at either end, or
		// for any other dir, the order stays the same. With order {19,20,21,22}, moveFolder(20, 1)
		// gives {19,21,20,22}, and the names move with their numbers.
		if (dir == 1 && i < folderOrder.length - 1) {
			int tempType = folderOrder[i];
			folderOrder[i] = folderOrder[i + 1];
			folderOrder[i + 1] = tempType;
			tempName = folderNames[i];
			folderNames[i] = folderNames[i + 1];
			folderNames[i + 1] = tempName;
		} else if (dir == -1 && i > 0) {
			int tempType = folderOrder[i];
			folderOrder[i] = folderOrder[i - 1];
			folderOrder[i - 1] = tempType;
			tempName = folderNames[i];
			folderNames[i] = folderNames[i - 1];
			folderNames[i - 1] = tempName;
		}
		this.dirty = false;
	}

	public final String[] getAccountNames() {
		String[] names = new String[this.accountCount];
		// Walks the tuples five slots at a time and takes slot 2, the name; the result array is
		// sized by accountCount, so the two counts must agree.
		for (int i = 0, j = 0, c = this.accounts.size(); i < c; i += 5, j++) {
			names[j] = (String) this.accounts.elementAt(i + 2);
		}
		return names;
	}

	public final String[] getAccountAddresses() {
		String[] names = new String[this.accountCount];
		for (int i = 0, j = 0, c = this.accounts.size(); i < c; i += 5, j++) {
			// Same walk as getAccountNames, taking slot 3, the address.
			names[j] = (String) this.accounts.elementAt(i + 3);
		}
		return names;
	}

	/**
	 * @return id
	 */
	public final int getAccountId(int numArrayIndex) {
		// Slot 0 of the tuple at numArrayIndex; an index at or beyond accountCount throws from
		// Vector.elementAt.
		return ((Integer) this.accounts.elementAt(5 * numArrayIndex + 0)).intValue();
	}

	/**
	 * @return the sessionCounter
	 */
	public static int nextSessionId() {
		return MailSettings.sessionCounter++;
	}

	// ============================= Entries

	public final String getEntryName(int numIndex) {
		// Entries are flat triples, so entry n's name is at 3n+1; for entry 2 that is element 7.
		return (String) this.entries.elementAt(numIndex * 3 + 1);
	}

	public final String getEntryNameById(int id) {
		// The argument is matched against the type slot through findEntryIndexByType. When no
		// entry has that type, the index is -1, and elementAt(-2) throws
		// ArrayIndexOutOfBoundsException.
		return getEntryName(findEntryIndexByType(id));
	}

	/**
	 * @return the uidCounter
	 */
	public static long nextUid() {
		// Post-increment; the counter is persisted as a long and restored by readSettings.
		return uidCounter++;
	}

	/**
	 * For both new and existing.
	 */
	public final void putEntry(Account entry) {

		// find if exists already by uid.
		long uid = entry.uid;

		int u;
		// An existing uid keeps its uid slot. The second removal at the same position takes the
		// type, which shifted down after the name was removed. Inserting the type first and then
		// the name at the same position leaves the name ahead of the type again.
		if ((u = findEntryIndex(uid)) != -1) { // rem + add
			this.entries.removeElementAt(u * 3 + 1); // name
			this.entries.removeElementAt(u * 3 + 1); // type
			this.entries.insertElementAt(new Integer(entry.type), u * 3 + 1);
			this.entries.insertElementAt(entry.name, u * 3 + 1);
		} else { // add
			// A new entry is appended as uid, name and type, in the order every lookup expects,
			// and entryCount grows by one.
			this.entries.addElement(new Long(uid));
			this.entries.addElement(entry.name);
			this.entries.addElement(new Integer(entry.type));
			this.entryCount++;
		}
		this.dirty = false;
	}

	public final void removeEntry(int index) {
		// Each removal shifts the rest down, so three removals at the same position delete the
		// whole triple.
		this.entries.removeElementAt(index * 3 + 0); // uid
		this.entries.removeElementAt(index * 3 + 0); // name
		this.entries.removeElementAt(index * 3 + 0); // type
		this.entryCount--;
		this.dirty = false;
	}

	// --------- Common for all entries

	// Returns index of found entry >=0 or -1 if not found
	private int findEntryIndex(long id) {
		long tempId;
		int i = -1;
		// Stops at the first match, so if two entries share a uid, only the earlier one is ever
		// found.
		for (int p = 0, c = this.entryCount; p < c && i == -1; p++) {
			tempId = ((Long) this.entries.elementAt(p * 3 + 0)).longValue(); // uid
			if (tempId == id) {
				i = p;
			}
		}
		return i;
	}

	public final long getEntryUid(int numArrayIndex) {
		return ((Long) this.entries.elementAt(numArrayIndex * 3 + 0)).longValue();
	}

	public final int getEntryType(int numIndex) {
		return ((Integer) this.entries.elementAt(numIndex * 3 + 2)).intValue();
	}

	/**
	 * @return type
	 */
	public final int getEntryTypeByUid(long uid) {
		// An unknown uid gives index -1, and elementAt(-1) throws ArrayIndexOutOfBoundsException.
		int index = findEntryIndex(uid);
		return ((Integer) this.entries.elementAt(index * 3 + 2)).intValue();
	}

	public final int findEntryIndexByType(int type) {
		int i = -1;
		for (int p = 0, c = this.entryCount; p < c && i == -1; p++) {
			// Returns the first entry with the type, or -1 when no entry has it.
			if (((Integer) this.entries.elementAt(p * 3 + 2)).intValue() == type) { // is
				i = p;
			}
		}
		return i;
	}

	private boolean hasEntryType(int type) {
		int tempType = -1;
		// -1 doubles as the not-found marker, so the loop ends as soon as a match leaves tempType
		// set.
		for (int p = 0, c = this.entryCount; p < c && tempType == -1; p++) {
			tempType = ((Integer) this.entries.elementAt(p * 3 + 2)).intValue();
			if (tempType != type) {
				tempType = -1;
			}
		}
		return tempType != -1;
	}

	public final int nextFreeType() {
		int i;
		// Returns the smallest non-negative type no entry uses: with types {0, 1, 3} it tries 0, 1
		// and 2 and returns 2. With no entries it returns 0.
		for (i = 0; hasEntryType(i); i++)
			;
		return i;
	}

	public final boolean hasAccountUid(long id) {
		long tempId;
		int i = -1;
		for (int p = 0, c = this.accountCount; p < c && i == -1; p++) {
			// Matches against slot 4 of each tuple, the uid written by setAccount.
			tempId = ((Long) this.accounts.elementAt(p * 5 + 4)).longValue(); // uid
			if (tempId == id) {
				i = p;
			}
		}
		return i != -1;
	}

	/**
	 * Returns index of found account >=0 or -1 if not found
	 */
	public final int findAccountIndex(long uid) {
		long tempUid;
		int i = -1;
		int size = this.accounts.size();
		// Compares the argument with slot 1, the timestamp taken from account.getTimestamp(), not
		// with the uid in slot 4. aCount is the tuple index returned to the caller.
		for (int p = 0, aCount = 0; p < size && i == -1; p += 5, aCount++) {
			tempUid = ((Long) this.accounts.elementAt(p + 1)).longValue(); // timestamp
			if (tempUid == uid) {
				i = aCount;
			}
		}
		return i;
	}

	/**
	 * Returns index of found account >=0 or -1 if not found
	 */
	public final int findAccountIndexById(int id) {
		int tempId;
		int i = -1;
		int size = this.accounts.size();
		for (int p = 0, aCount = 0; p < size && i == -1; p += 5, aCount++) {
			// Matches against slot 0, the Integer id, and returns the tuple index of the first
			// match.
			tempId = ((Integer) this.accounts.elementAt(p + 0)).intValue(); // id
			if (tempId == id) {
				i = aCount;
			}
		}
		return i;
	}

	public final boolean hasAccountId(int id) {
		return findAccountIndexById(id) != -1;
	}

	// Replaces an existing account or appends a new one
	public final int setAccount(int index, Account account) {

		// Indexes above accountCount + 1 are refused: with 2 accounts, index 5 throws.
		if (this.accountCount + 1 < index) {
			throw new IllegalArgumentException("Wrong index used.");
		}

		if (index < this.accountCount) { // exists
			// The five removals at the same position delete the old tuple. The five inserts at
			// that position go in reverse order, so the final layout is again id, timestamp, name,
			// address, uid.
			int pos = index * 5;

			this.accounts.removeElementAt(pos); // id
			this.accounts.removeElementAt(pos); // timestamp
			this.accounts.removeElementAt(pos); // name
			this.accounts.removeElementAt(pos); // address
			this.accounts.removeElementAt(pos); // uid
			// ---------
			this.accounts.insertElementAt(new Long(account.uid), pos);
			this.accounts.insertElementAt(account.address, pos);
			this.accounts.insertElementAt(account.name, pos);
			this.accounts.insertElementAt(new Long(account.getTimestamp()), pos);
			this.accounts.insertElementAt(new Integer(account.id), pos);
		} else if (index == this.accountCount + 1) {
			// Appending happens only when index equals accountCount + 1; the tuple is added in
			// slot order and accountCount grows.
			this.accounts.addElement(new Integer(account.id));
			this.accounts.addElement(new Long(account.getTimestamp()));
			this.accounts.addElement(account.name);
			this.accounts.addElement(account.address);
			this.accounts.addElement(new Long(account.uid));
			this.accountCount++;
		}
		this.dirty = false;
		return index;
	}

	public final void removeAccount(int index) {
		// Deletes the five slots of one tuple by removing at the same position five times, as each
		// removal shifts the rest down. Later accounts move down one index.
		int pos = index * 5;
		this.accounts.removeElementAt(pos); // id
		this.accounts.removeElementAt(pos); // timestamp
		this.accounts.removeElementAt(pos); // name
		this.accounts.removeElementAt(pos); // address
		this.accounts.removeElementAt(pos); // uid
		this.accountCount--;
		this.dirty = false;
	}

	// ============================= Internal methods

	private void readAppProperties() {

		// Each limit falls back to the default given when its property is missing; the parsing
		// itself is done by Alerts.parseInt and Alerts.parseBoolean.
		appVersion = midlet.getAppProperty("MIDlet-Version");

		Alerts.parseBoolean(midlet.getAppProperty("Nokia-GUI-Show-Encoding-Menu"), true);

		sslAllowed = Alerts.parseBoolean(midlet.getAppProperty("Nokia-Allow-SSL-Support"), false);
		printAllowed = Alerts.parseBoolean(midlet.getAppProperty("Nokia-Allow-Print-Support"), false);
		htmlStripAllowed = Alerts.parseBoolean(midlet.getAppProperty("Nokia-Allow-HTML-Stripp-Support"), false);

		maxMessages = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Messages"), 1000);
		maxAccounts = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Accounts"), 15);
		maxCustomFolders = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Custom-Folders"), 4);

		// initialize some static values
		folderCount = maxAccounts + 3 + 1 + maxCustomFolders;
		// Fixed folders start right after the account folders. With 15 accounts and 4 custom
		// folders, folderCount is 15 + 3 + 1 + 4 = 23, the fixed folders are 15 to 18 and the
		// custom folders are 19 to 22.
		FolderList.specialBase = maxAccounts;

		storagePageSize = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Storage-Page-Size"), 4 * 1024);
		storageFileSize = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Storage-File-Size"), 60 * 1024);
		maxMessagesPerFolderPage = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Messages-Per-Folder-Page"),
				25);

		colorMaxDifference = Alerts.parseInt(
				midlet.getAppProperty("Nokia-GUI-Foreground-Background-Color-Max-Difference"), 10);

		String arabicStyleStr = Messages.getMessage(352);
		// Message 352 overrides the property: "0" selects the Arabic style and "1" turns it off.
		// Any other text uses the negation of Nokia-GUI-Force-Arabic-Style.
		if (arabicStyleStr.equals("0")) {
			arabicStyle = true;
		} else if (arabicStyleStr.equals("1")) {
			arabicStyle = false;
		} else {
			arabicStyle = !Alerts.parseBoolean(midlet.getAppProperty("Nokia-GUI-Force-Arabic-Style"), false);
		}

		retrieveBufferSize = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Retrieve-Buffer-Size"), 1 * 1024);
		sendBufferSize = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Sending-Buffer-Size"), 1 * 1024);
		maxMailsPerSession = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Mails-Per-Session"), 100);
		minMailsPerSession = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Min-Mails-Per-Session"), 1);
		minMessageSizeKb = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Min-Message-Size-In-Kb"), 5);
		maxMessageSizeKb = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Message-Size-In-Kb"), 300);
		maxWhitelistSize = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Whitelist-Size"), 100);
		maxBlacklistSize = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Blacklist-Size"), 100);

		Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Email-Address-Size"), 128);

		maxComposingAddresses = Alerts.parseInt(
				midlet.getAppProperty("Nokia-Limit-Max-Number-Of-Composing-Addresses"), 25);
		maxCharsPerMessagePage = Alerts.parseInt(
				midlet.getAppProperty("Nokia-Limit-Max-Characters-Per-Message-Page"), 500);
		// The default here is used as given; this value is also written to the settings store and
		// must match on the next load.
		maxRetrieveMessageSize = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Retrieving-Message-Size"), 419844);
		maxRetrievingHeaderSize = Alerts.parseInt(midlet.getAppProperty("Nokia-Limit-Retrieving-Header-Size"), 10 * 1024);
		fallbackCharset = "ISO-8859-1";
		defaultCharset = "UTF-8";

		// Needed to spot proper default encoding. Value is initially UTF-8
		this.locale = System.getProperty("microedition.locale");
		// Only these exact locales change the charsets; every other locale keeps ISO-8859-1 as the
		// fallback and UTF-8 as the default.
		if (this.locale != null) {
			this.locale = this.locale.toUpperCase();
			if (this.locale.equals("ZH-CN")) { // Chinese China
				fallbackCharset = "GB2312";
				defaultCharset = fallbackCharset;
			} else if (this.locale.equals("ZH-HK") || this.locale.equals("ZH-TW")) { // Chinese Hongkong & Taiwan
				fallbackCharset = "BIG5";
				defaultCharset = fallbackCharset;
			} else if (this.locale.equals("JA-JP")) { // Japan
				fallbackCharset = "ISO-2022-JP";
				defaultCharset = fallbackCharset;
			} else if (this.locale.equals("RU-RU")) { // Russian
				fallbackCharset = "Windows-1251";
				defaultCharset = fallbackCharset;
			}
		}

		// Encodings list from the application property
		String encodingProp = midlet.getAppProperty("Nokia-GUI-Encodings");

		// UTF-8 always heads the list, whether or not the property repeats it.
		Vector tempEnc = new Vector();
		tempEnc.addElement(new String("UTF-8"));

		if (encodingProp != null) {
			String ed = encodingProp.trim();
			char[] dels = new char[] { ';', ',', ' ' };

			int iDel = 0;
			// The first of ';' and ',' found in the value becomes the delimiter. When neither
			// occurs, the space is used, because the loop stops at the last candidate even if it
			// is absent.
			while ((ed.indexOf(dels[iDel]) == -1) && (iDel < dels.length - 1)) {
				iDel++;
			}
			char del = dels[iDel];

			int mp = ed.length();
			int cp = 0;
			int start = 0;

			// Each token is trimmed before storing. For "GBK, BIG5" the delimiter is ',', and the
			// tokens are "GBK" and "BIG5". The loop ends once no delimiter remains after start,
			// because cp is then set to the length.
			do {
				int intComma = ed.indexOf(del, start);
				String ext;
				if (intComma == -1) {
					cp = mp;
					ext = ed.substring(start, ed.length());
				} else {
					ext = ed.substring(start, intComma);
					start = intComma + 1;
				}
				tempEnc.addElement(ext.trim());
			} while (cp < mp);
		}

		// Copy enceoding array - last element is null
		this.encodings = new String[tempEnc.size() + 1];
		for (int i = 0; i < tempEnc.size(); i++) {
			this.encodings[i] = ((String) tempEnc.elementAt(i));
		}
		// The extra null slot is what indexOfEncoding returns for an unknown name and what
		// getEncodingDisplayNames labels with message 267.
		this.encodings[this.encodings.length - 1] = null;
	} // readAppProperties

	/**
	 * Writes the settings to the storage
	 */
	private void writeSettings() throws IOException, StorageException {
		// The field order written here must match readSettings exactly, since the reader has no
		// field markers and relies on position alone.
		RecordStorage storage = StorageFactory.openStorage("midlet-rms://settings");
		DataOutputStream os = null;
		try {
		os = new DataOutputStream(storage.openOutputStream());

		// readSettings rejects any store whose leading string is not this signature; the revision
		// byte is read and ignored.
		os.writeUTF("EPRF");
		os.writeByte(1); // revision

		os.writeInt(maxMessages);
		os.writeInt(maxRetrieveMessageSize);
		os.writeInt(storagePageSize);
		os.writeInt(storageFileSize);
		os.writeInt(maxAccounts);
		os.writeInt(folderCount);
		os.writeInt(maxCustomFolders);
		os.writeInt(idCounter);
		os.writeLong(usedBytes);
		os.writeInt(sessionCounter);
		os.writeInt(accountCount);
		for (int i = 0; i < accountCount; i++) {
			int pos = i * 5;
			os.writeInt(((Integer) this.accounts.elementAt(pos + 0)).intValue()); // id
			os.writeLong(((Long) this.accounts.elementAt(pos + 1)).longValue()); // timestamp
			os.writeUTF((String) this.accounts.elementAt(pos + 2)); // name
			os.writeUTF((String) this.accounts.elementAt(pos + 3)); // address
			os.writeLong(((Long) this.accounts.elementAt(pos + 4)).longValue()); // uid
		}
		os.writeLong(uidCounter);
		os.writeInt(this.entryCount);
		for (int i = 0; i < this.entryCount; i++) {
			int pos = i * 3;
			os.writeLong(((Long) this.entries.elementAt(pos + 0)).longValue()); // uid
			os.writeUTF((String) this.entries.elementAt(pos + 1)); // name
			os.writeInt(((Integer) this.entries.elementAt(pos + 2)).intValue()); // type
		}

		// Each array is written as a length followed by its elements, or as a single int 0 when
		// the array is null.
		if (messageCounts != null) {
			os.writeInt(folderFlags.length);
			for (int q = 0; q < folderFlags.length; q++) {
				os.writeBoolean(folderFlags[q]);
			}
		} else {
			os.writeInt(0);
		}

		if (messageCounts != null) {
			os.writeInt(messageCounts.length);
			for (int q = 0; q < messageCounts.length; q++) {
				os.writeInt(messageCounts[q]);
			}
		} else {
			os.writeInt(0);
		}

		// Set messages unread count for all folders
		if (unreadCounts != null) {
			os.writeInt(unreadCounts.length);
			for (int q = 0; q < unreadCounts.length; q++) {
				os.writeInt(unreadCounts[q]);
			}
		} else {
			os.writeInt(0);
		}

		// Folder update timestamps
		if (folderTimestamps != null) {
			os.writeLong(folderTimestamps.length);
			for (int q = 0; q < folderTimestamps.length; q++) {
				os.writeLong(folderTimestamps[q]);
			}
		} else {
			os.writeInt(0);
		}

		// cache time
		if (cacheTimes != null) {
			os.writeInt(cacheTimes.length);
			for (int i = 0; i < cacheTimes.length; i++) {
				os.writeLong(cacheTimes[i]);
			}
		} else {
			os.writeInt(0);
		}

		// cache flag
		if (cacheFlags != null) {
			os.writeInt(cacheFlags.length);
			for (int i = 0; i < cacheFlags.length; i++) {
				os.writeByte(cacheFlags[i]);
			}
		} else {
			os.writeInt(0);
		}

		// cache value
		if (cacheValues != null) {
			os.writeInt(cacheValues.length);
			for (int i = 0; i < cacheValues.length; i++) {
				os.writeInt(cacheValues[i]);
			}
		} else {
			os.writeInt(0);
		}

		// cache size
		if (cacheSizes != null) {
			os.writeInt(cacheSizes.length);
			for (int i = 0; i < cacheSizes.length; i++) {
				os.writeShort(cacheSizes[i]);
			}
		} else {
			os.writeInt(0);
		}

		// folder order
		if (folderOrder != null) {
			os.writeInt(folderOrder.length);
			for (int i = 0; i < folderOrder.length; i++) {
				os.writeInt(folderOrder[i]);
			}
		} else {
			os.writeInt(0);
		}

		// folder names
		if (folderNames != null) {
			os.writeInt(folderNames.length);
			for (int i = 0; i < folderNames.length; i++) {
				os.writeUTF(folderNames[i]);
			}
		} else {
			os.writeInt(0);
		}

		os.close();
		// Nulling the stream after a normal close keeps the finally block from closing it a second
		// time.
		os = null;

		// Only a write that completed reaches here, so the changes count as saved.
		this.dirty = true;
		this.loaded = true;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			StorageFactory.closeQuietly(storage);
		}
		// Runs after the store is closed, so the buffers of the finished write can be collected.
		System.gc();
	}

	private void resetData() {

		// Every folder
		messageCounts = new int[folderCount];
		// Every folder number from 0 to folderCount - 1 gets a zero count, a cleared flag and a
		// zero timestamp.
		folderFlags = new boolean[folderCount];
		unreadCounts = new int[folderCount];
		folderTimestamps = new long[folderCount];
		for (int i = 0; i < folderCount; i++) {
			messageCounts[i] = 0;
			unreadCounts[i] = 0;
			folderFlags[i] = false;
			folderTimestamps[i] = 0;
		}

		// Messages caches (possible)
		cacheValues = new int[maxMessages];
		// Cache slots start unused (-1) with flags 0; readSettings overwrites only as many slots
		// as the store holds.
		cacheSizes = new short[maxMessages];
		cacheTimes = new long[maxMessages];
		cacheFlags = new byte[maxMessages];
		for (int i = 0; i < maxMessages; i++) {
			cacheValues[i] = -1; // -1 means not used
			cacheSizes[i] = -1; // -1 means not used
			cacheTimes[i] = -1; // -1 means not used
			cacheFlags[i] = 0;
		}

		// Custom folders
		folderOrder = new int[maxCustomFolders];
		// Custom folders take the last maxCustomFolders folder numbers. With folderCount 23 and 4
		// custom folders, folderOrder becomes {19, 20, 21, 22}.
		folderNames = new String[maxCustomFolders];
		for (int i = 0; i < folderNames.length; i++) {
			folderOrder[i] = folderCount - maxCustomFolders + i;
			if (i == 0) {
				folderNames[i] = Messages.getMessage(85);
			} else if (i == 1) {
				folderNames[i] = Messages.getMessage(86);
			} else if (i == 2) {
				folderNames[i] = Messages.getMessage(87);
			} else if (i == 3) {
				folderNames[i] = Messages.getMessage(88);
			} else {
				// Folders after the fourth share message 89 with their 1-based position, so the
				// fifth passes "5".
				folderNames[i] = Messages.getMessage(89, new String[] { String.valueOf(i + 1) });
			}
		}

		// Reset
		idCounter = 0;
		// Counters, spam settings and both tuple Vectors start again empty. accountCount and
		// entryCount are left as they were; readSettings sets them after reading.
		sessionCounter = 0;
		uidCounter = 0;
		usedBytes = 0;
		this.whitelist = new Vector();
		this.blacklist = new Vector();
		this.spamThreshold = 10;
		this.spamFilterEnabled = true;
		this.spamAction = 0;
		this.accounts = new Vector();
		this.entries = new Vector();
		return;
	}

	/**
	 * Reads record store and writes value to run-time storage. Used datastructrured des: (UTF:EPRF, byte:revision,
	 * int:maxMessages, int:dataRetrieving,
	 * int:storagePageSize, int:storageFileSize, int:maxAccounts,
	 * int:folderCount, int:maxCustomFolders, int:idCounter, long:usedBytes,
	 * int:sessionCounter, int:accountCount, (int:id, long:timestamp,
	 * UTF:name, UTF:address, long:uid)*, long:uidCounter, int:entryCount,
	 * (long:uid, UTF:name, int:type)*, int:flagsCount, (boolean:flag)*,
	 * int:messageCountsCount, (int:count)*, int:unreadCountsCount,
	 * (int:count)*, long:timestampsCount, (long:timestamp)*, int:
	 * timeCount, (long:time)*, int:flagCount, (byte:flag)*, int:
	 * valuesCount, (int:value)*, int:sizesCount, (short:size)*,
	 * int:folderOrderCount, (int:folder)*, int:folderNamesCount, (UTF:name)*)
	 */
	private void readSettings() throws IOException, StorageException {
		// Resetting first means that if the read fails or stops early, the fields hold defaults,
		// or defaults partly overwritten by stored values.
		resetData();
		RecordStorage storage = null;
		DataInputStream dis = null;

		// Set before the store opens, so a locked error thrown by openStorage is treated by
		// loadAll as a successful load.
		this.loading = true;
		storage = StorageFactory.openStorage("midlet-rms://settings");
		try {
		dis = new DataInputStream(storage.openInputStream());

		String header = dis.readUTF(); // header

		// Set provisionally; each validation below can only turn it false, never back to true.
		this.loaded = true;

		if (header.equals("EPRF")) {
			this.loading = false;

			dis.readByte(); // revision

			// First check whether the setttings is still valid or not.
			this.loaded = (maxMessages == dis.readInt()) && this.loaded; // maxMessages
			// Most limits must match exactly, but the stored maxAccounts and maxCustomFolders may
			// be smaller than the current ones. A stored 10 accounts against a current 15 passes;
			// a stored 20 fails. A failed check still reads the rest of the data.
			this.loaded = (MailSettings.maxRetrieveMessageSize == dis.readInt()) && this.loaded; // maxDataRetrieving
			this.loaded = (storagePageSize == dis.readInt()) && this.loaded; // storagePageSize
			this.loaded = (storageFileSize == dis.readInt()) && this.loaded; // storageFileSize
			this.loaded = (maxAccounts >= dis.readInt()) && this.loaded; // maxAccounts
			this.loaded = (folderCount == dis.readInt()) && this.loaded; // folderCount
			this.loaded = (maxCustomFolders >= dis.readInt()) && this.loaded; // maxCustomFolders

			// Counters and accounts are restored even when validation has failed, so the returned
			// false only signals the layout change.
			idCounter = dis.readInt(); // idCounter
			usedBytes = dis.readLong();
			sessionCounter = dis.readInt(); // sessionCounter

			int accountCount2 = dis.readInt(); // aCount
			for (int i = 0; i < accountCount2; i++) {
				this.accounts.addElement(new Integer(dis.readInt()));
				this.accounts.addElement(new Long(dis.readLong()));
				this.accounts.addElement(dis.readUTF());
				this.accounts.addElement(dis.readUTF());
				this.accounts.addElement(new Long(dis.readLong()));
			}
			this.accountCount = accountCount2;

			uidCounter = dis.readLong();
			int entryCount2 = dis.readInt();
			for (int i = 0; i < entryCount2; i++) {
				this.entries.addElement(new Long(dis.readLong()));
				this.entries.addElement(dis.readUTF());
				this.entries.addElement(new Integer(dis.readInt()));
			}
			this.entryCount = entryCount2;

			int cFolderCount = dis.readInt();

			// Each per-folder count is capped at folderCount so the array index stays in range; a
			// count of 0 skips the section entirely.
			if (cFolderCount > 0) { // flags
				// Make sure old system configuration won't
				// cause index error
				if (cFolderCount > folderCount) {
					cFolderCount = folderCount;
				}
				for (int i = 0; i < cFolderCount; i++) { // b+
					folderFlags[i] = dis.readBoolean();
				}
			}

			cFolderCount = dis.readInt();
			if (cFolderCount > 0) { // counts
				// Make sure old system configuration won't
				// cause index error
				if (cFolderCount > folderCount) {
					cFolderCount = folderCount;
				}
				for (int i = 0; i < cFolderCount; i++) { // i+
					messageCounts[i] = dis.readInt();
				}
			}

			cFolderCount = dis.readInt();

			// Incoming message count
			if (cFolderCount > 0) { // unread counts
				// Make sure old system configuration
				// won't cause index error
				if (cFolderCount > folderCount) {
					cFolderCount = folderCount;
				}
				for (int i = 0; i < cFolderCount; i++) { // i+
					unreadCounts[i] = dis.readInt();
				}
			}

			// Stored timestamp count is skipped; the unread count is used instead
			dis.readLong();

			// The loop bound is the unread-count length read earlier, because the stored timestamp
			// count was read and discarded above.
			if (cFolderCount > 0) { // timestamps
				// Make sure old system configuration
				// won't cause index error
				if (cFolderCount > folderCount) {
					cFolderCount = folderCount;
				}
				for (int i = 0; i < cFolderCount; i++) { // l+
					folderTimestamps[i] = dis.readLong();
				}
			}

			int pos = dis.readInt(); // timeCount
			if (pos > 0) { // l+
				// Reads no more slots than the current maxMessages allows; with a stored 1200 and
				// a limit of 1000, only the first 1000 slots are read.
				for (int i = 0; i < MailSettings.maxMessages && i < pos; i++) {
					cacheTimes[i] = dis.readLong();
				}
			}

			pos = dis.readInt(); // flags
			if (pos > 0) { // flag
				for (int i = 0; i < MailSettings.maxMessages && i < pos; i++) {
					cacheFlags[i] = dis.readByte();
				}
			}

			pos = dis.readInt(); // values
			if (pos > 0) { // values
				for (int i = 0; i < MailSettings.maxMessages && i < pos; i++) {
					cacheValues[i] = dis.readInt();
				}
			}

			pos = dis.readInt(); // sizes
			if (pos > 0) { // s+
				for (int i = 0; i < MailSettings.maxMessages && i < pos; i++) {
					cacheSizes[i] = dis.readShort();
				}
			}

			pos = dis.readInt(); // folderOrder
			if (pos > 0) { // i+
				// Custom folder order and names are bounded by the current maxCustomFolders,
				// matching the >= check on the stored value.
				for (int i = 0; i < maxCustomFolders && i < pos; i++) {
					folderOrder[i] = dis.readInt();
				}
			}

			pos = dis.readInt(); // folderNames
			if (pos > 0) { // s+
				for (int i = 0; i < maxCustomFolders && i < pos; i++) {
					folderNames[i] = dis.readUTF();
				}
			}

			// Freshly read values count as saved, and loading returns to true so loadAll accepts a
			// locked error raised after a complete read.
			this.dirty = true; // loaded records
			this.loading = true;
		} else { // Unknown header
			// The stream and store are closed here and storage is nulled, so the finally block
			// does nothing more; loaded is false and message 30 becomes the IOException text.
			dis.close();
			StorageFactory.closeQuietly(storage);
			storage = null;
			this.loaded = false;
			throw new IOException(Messages.getMessage(30));
		}

		dis.close();
		StorageFactory.closeQuietly(storage);
		// A null storage tells the finally block the read completed normally.
		storage = null;
		} finally {
			// storage is still set only when an exception escaped before the normal close.
			if (storage != null) {
				// A read that failed partway leaves no usable settings.
				this.loaded = false;
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
				StorageFactory.closeQuietly(storage);
			}
		}
	} // readSettings

	/**
	 * Spam settings file contains data: (String:ESPM, byte:revision,
	 * boolean:spamFilterEnabled, int:spamThreshold, byte:spamAction, int:
	 * whitelistCount, (String:whitelistAddress)*, int:blacklistCount,
	 * (String:blacklistAddress)*)
	 */
	private void readSpam() throws IOException, StorageException {
		// The spam store has its own layout: a signature, a revision byte, the filter values, then
		// the two address lists, each prefixed by its count.
		RecordStorage storage = StorageFactory.openStorage("midlet-rms://spam");
		DataInputStream dis = null;
		try {
		dis = new DataInputStream(storage.openInputStream());

		String sign = dis.readUTF(); // signature
		// The revision byte is read before the signature check, so an unknown signature still
		// consumes it before the exception.
		dis.readByte(); // revision

		if (sign.equals("ESPM")) {
			// Restore
			this.spamFilterEnabled = dis.readBoolean();
			this.spamThreshold = dis.readInt();
			// The action is stored as a signed byte and widened back to int, so values above 127
			// come back negative.
			this.spamAction = dis.readByte();
			this.whitelist = new Vector();
			int elements = dis.readInt();
			for (int i = 0; i < elements; i++) {
				this.whitelist.addElement(dis.readUTF());
			}
			this.blacklist = new Vector();
			elements = dis.readInt();
			for (int i = 0; i < elements; i++) {
				this.blacklist.addElement(dis.readUTF());
			}
		} else { // Unknown header
			dis.close();
			StorageFactory.closeQuietly(storage);
			storage = null;
			throw new IOException(Messages.getMessage(30));
		}
		dis.close();
		StorageFactory.closeQuietly(storage);
		storage = null;
		} finally {
			if (storage != null) {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
				StorageFactory.closeQuietly(storage);
			}
		}
	} // readSpam

	/**
	 * Writes the spam filter settings, whitelist and blacklist to the storage
	 */
	public final void writeSpam() throws IOException, StorageException {
		// Writes the layout readSpam expects, in the same order; null lists are written as a count
		// of 0.
		RecordStorage storage = StorageFactory.openStorage("midlet-rms://spam");
		DataOutputStream os = new DataOutputStream(storage.openOutputStream());
		int elements;
		os.writeUTF("ESPM");
		os.writeByte(1);
		os.writeBoolean(this.spamFilterEnabled);
		os.writeInt(this.spamThreshold);
		// The cast keeps only the low eight bits: an action of 200 is stored as -56 and read back
		// as -56.
		os.writeByte((byte) this.spamAction);
		if (this.whitelist != null) {
			elements = this.whitelist.size();
			os.writeInt(elements);
			for (int i = 0; i < elements; i++) {
				os.writeUTF((String) this.whitelist.elementAt(i));
			}
		} else {
			os.writeInt(0);
		}
		if (this.blacklist != null) {
			elements = this.blacklist.size();
			os.writeInt(elements);
			for (int i = 0; i < elements; i++) {
				os.writeUTF((String) this.blacklist.elementAt(i));
			}
		} else {
			os.writeInt(0);
		}
		os.close();
		StorageFactory.closeQuietly(storage);
	}

	/**
	 * Refreshes each account, then deletes both stores and starts again from defaults.
	 */
	public final void refreshAll(CommandDispatcher dispatcher) {

		// Refresh all accounts
		for (int i = 0; i < this.accountCount; i++) {
			try {
				Account account;
				// Accounts are loaded by position from 0 to accountCount - 1; a failure for one
				// account is printed and the loop moves on to the next.
				account = Account.load(i, this);
				account.refresh(dispatcher, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Delete the stored spam and settings data
		RecordStorage storage = null;
		try {
			// Each store is deleted in its own try, so failing to delete the spam store does not
			// stop deletion of the settings store.
			storage = StorageFactory.openStorage("midlet-rms://spam");
			storage.deleteStorage();
			StorageFactory.closeQuietly(storage);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			storage = StorageFactory.openStorage("midlet-rms://settings");
			storage.deleteStorage();
			StorageFactory.closeQuietly(storage);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After the reset, dirty is false, so the next save(false) writes the default settings to
		// fresh stores, and loaded reports true.
		resetData();
		this.dirty = false;
		this.loaded = true;
	}

} // MailSettings
