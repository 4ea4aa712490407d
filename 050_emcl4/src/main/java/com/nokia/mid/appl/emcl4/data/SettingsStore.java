/*
 * Holds the mail client's persisted configuration: limits read once from the MIDlet application
 * properties, counters, per-slot and per-message arrays, a flat table of six-field entries built
 * from Account objects, a three-field mail table, custom folder order and names, and spam filter
 * lists. The constructor reads the properties and sizes the slot layout, and load() must run next,
 * because readSettings calls resetState to allocate every array and vector before reading the
 * "settings" record store over them; the "spam" store is read separately. Mutators clear upToDate,
 * and save() writes the settings record only when it is stale or forced, and the spam record only
 * on request. Limits, counters and slot arrays are static and shared by all instances, while the
 * entry tables and spam settings belong to each instance. writeSettings and readSettings must keep
 * exactly the same field order.
 */
package com.nokia.mid.appl.emcl4.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.StringTable;
import com.nokia.mid.appl.emcl4.UiFactory;
import com.nokia.mid.appl.emcl4.storage.RecordStorage;
import com.nokia.mid.appl.emcl4.storage.RecordStoreManager;
import com.nokia.mid.appl.emcl4.storage.StorageException;

public final class SettingsStore {
    /**
     * Handed out by nextSequence and saved in the settings record; the constructor and resetState
     * set it to 0, and readSettings restores the stored value.
     */
    private static int sequenceCounter;
    /**
     * Source for nextId; saved, restored and reset together with sequenceCounter.
     */
    private static int idCounter;
    private static String appVersion;
    private static boolean sslSupported;
    private static boolean printSupported;
    private static boolean htmlStripSupported;
    private static int maxMessages;
    private static int maxRetrievingMessageSize;
    private static int maxRetrievingHeaderSize;
    private static int maxAccounts;
    /**
     * Length of the per-slot arrays, 3 + 1 + maxAccounts + maxCustomFolders, so 23 with the
     * default limits of 15 accounts and 4 custom folders; the last maxCustomFolders slots belong
     * to the custom folders.
     */
    private static int slotsCount;
    private static int maxMessagesPerFolderPage;
    private static int maxCustomFolders;
    private static int storagePageSize;
    private static int storageFileSize;
    /**
     * Accumulated by addTraffic and cleared by resetState; writeSettings does not store it.
     */
    private static long trafficTotal = 0L;
    private static boolean arabicStyle;
    private static int colorMaxDifference;
    private static int maxMessageSizeKb;
    private static int minMessageSizeKb;
    private static int maxMailsPerSession;
    private static int minMailsPerSession;
    private static int maxWhitelistSize;
    private static int maxBlacklistSize;
    private static int maxComposingAddresses;
    private static int maxCharactersPerPage;
    private static int sendingBufferSize;
    private String locale;
    private static String inputEncoding;
    public static String outputEncoding;
    /**
     * Built by readAppProperties: UTF-8 first, then the names from the Nokia-GUI-Encodings
     * property, then one trailing null entry that indexOfEncoding falls back to.
     */
    public String[] encodings;
    /**
     * False after any change to persisted state; save writes the settings record while it is
     * false, and a complete write or read sets it true.
     */
    private boolean upToDate;
    /**
     * Value returned by load: true when the stored limits agree with the current ones or when no
     * settings store exists yet.
     */
    private boolean settingsValid;
    /**
     * readSettings sets it true before opening the store, false once the header magic matches and
     * true again after the last field, so it is true exactly when the open failed or the whole
     * record was read.
     */
    private boolean readCompleted;
    private MIDlet midlet;
    /**
     * Flat vector with six elements per entry: Integer key, Long uid, String name, String path,
     * Long id and Integer flags, all taken from an Account; entry n starts at n * 6 and
     * folderCount is the number of entries.
     */
    private Vector folderEntries;
    public int folderCount = 0;
    public int mailCount = 0;
    /**
     * Source for nextEntryId; saved in the settings record after the six-field entries.
     */
    private static long entryIdCounter;
    /**
     * slotValues, slotFlags, slotCounters and slotLongs have slotsCount elements, while slotTypes,
     * slotTimestamps, slotStates and slotIndexes have maxMessages elements; all are allocated by
     * resetState and stay null until load or saveAndReset runs it.
     */
    private static int[] slotValues;
    private static boolean[] slotFlags;
    private static int[] slotCounters;
    private static short[] slotTypes;
    private static long[] slotTimestamps;
    private static byte[] slotStates;
    private static int[] slotIndexes;
    private static long[] slotLongs;
    /**
     * Parallel arrays of maxCustomFolders elements: folderOrder holds the slot numbers of the
     * custom folders in display order and folderNames the name at the same position, and
     * moveFolder swaps both together.
     */
    private static int[] folderOrder;
    private static String[] folderNames;
    public static int retrieveBufferSize;
    /**
     * These spam defaults are restored by resetState and replaced by readSpam; the values live in
     * the separate spam record store.
     */
    public boolean spamFilterEnabled = true;
    public int spamLevel = 10;
    public int spamAction = 0;
    public Vector whitelist;
    public Vector blacklist;
    /**
     * Long values appended by addPendingTime and written at the end of the settings record;
     * created lazily, and resetState leaves it unchanged.
     */
    public Vector pendingTimes;
    /**
     * Flat vector with three elements per entry: Long id, String name and Integer mail index;
     * entry n starts at n * 3 and mailCount is the number of entries.
     */
    private Vector mailEntries;

    /**
     * Creates Settings and Spam containers and fill in
     * all available constants
     * 
     * @param midlet
     *            Midlet instance
     */
    public SettingsStore(MIDlet midlet) {
        sequenceCounter = 0;
        this.midlet = midlet;
        // Sets slotsCount and FolderListModel.baseIndex, which resetState needs to size the
        // arrays, so this has to run before load; the arrays and vectors stay null until then.
        readAppProperties();
        upToDate = false;
        settingsValid = false;
    }

    /**
     * Load all common information into memory
     */
    public final boolean load() {
        try {
            readCompleted = false;
            // readSettings calls resetState before it opens the store, so even when reading fails
            // the arrays exist and hold defaults.
            readSettings();
        } catch (final Exception ex) {
            // A missing settings store counts as valid only when readCompleted is still true.
            // Other exceptions are logged, the defaults from resetState are restored and
            // settingsValid is cleared.
            switch (ex instanceof StorageException
                    && ((StorageException) ex).code == StorageException.NOT_FOUND ? 0
                    : 1) {
            case 0:
                if (readCompleted) {
                    settingsValid = true;
                } else {
                    ex.printStackTrace();
                }
                break;
            default:
                ex.printStackTrace();
                resetState();
                folderCount = 0;
                mailCount = 0;
                settingsValid = false;
                break;
            }
        }

        // The spam record is read independently: a missing spam store keeps the defaults, other
        // failures are only printed, and neither case changes the return value.
        try {
            readSpam();
        } catch (final Exception ex2) {
            switch (ex2 instanceof StorageException
                    && ((StorageException) ex2).code == StorageException.NOT_FOUND ? 0
                    : 1) {
            case 0:
                break;
            default:
                ex2.printStackTrace();
                break;
            }
        }

        return settingsValid;
    }

    public final void setSlotValue(final int slot, final int value) {
        // Requires load to have allocated the array; slot must be below slotsCount or the access
        // throws.
        slotValues[slot] = value;
        this.upToDate = false;
    }

    public final void setSlotLong(final int slot, final long value) {
        slotLongs[slot] = value;
        this.upToDate = false;
    }

    public final void addSlotLong(final int slot, final long delta) {
        slotLongs[slot] += delta;
        this.upToDate = false;
    }

    /**
     * Writes the three per-message arrays at the same position, so slot must be below maxMessages
     * here rather than slotsCount.
     */
    public final void setSlotFields(final int slot, final short type,
            final long timestamp, final byte state) {
        slotTypes[slot] = type;
        slotTimestamps[slot] = timestamp;
        slotStates[slot] = state;
        this.upToDate = false;
    }

    public final void setSlotIndex(final int slot, final int index) {
        slotIndexes[slot] = index;
        this.upToDate = false;
    }

    public static long getTrafficTotal() {
        return trafficTotal;
    }

    /**
     * Add traffic information to traffic counter
     * 
     * @param length
     *            Amount to add to the counter
     */
    public final void addTraffic(final long length) {
        trafficTotal += length;
        upToDate = false;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public final void addToWhitelist(final String address) {
        // An address is kept in at most one list: it leaves the blacklist before joining the
        // whitelist, and Vector.contains, which compares with equals, skips duplicates.
        if (blacklist != null && blacklist.contains(address)) {
            blacklist.removeElement(address);
        }

        if (whitelist == null) {
            whitelist = new Vector();
        }

        if (!whitelist.contains(address)) {
            whitelist.addElement(address);
        }

        // This only triggers a settings write; the lists themselves reach storage through
        // writeSpam or save with saveSpam true.
        upToDate = false;
    }

    public final void addToBlacklist(final String address) {
        // Mirror of addToWhitelist, moving the address out of the whitelist first.
        if (whitelist != null && whitelist.contains(address)) {
            whitelist.removeElement(address);
        }

        if (blacklist == null) {
            blacklist = new Vector();
        }

        if (!blacklist.contains(address)) {
            blacklist.addElement(address);
        }

        upToDate = false;
    }

    /**
     * Get encoding index by string name
     * 
     * @param encoding
     *            Name of the encoding
     * @return Index of the encoding
     */
    public final int indexOfEncoding(final String encoding) {
        boolean found = false;
        int index = -1;

        if (encoding != null) {
            // Stops at the first exact, case-sensitive match; the loop also skips the null entry.
            for (int i = 0; i < encodings.length && !found; i++) {
                if (encodings[i] != null && encodings[i].equals(encoding)) {
                    index = i;
                    found = true;
                }
            }
        }

        // Null or unknown names fall back to the last position, which readAppProperties always
        // fills with null. With encodings {"UTF-8", "GBK", null}, "GBK" gives 1 and "KOI-8R" gives
        // 2.
        if (!found) {
            index = encodings.length - 1;
        }

        return index;
    }

    /**
     * Get display names of all encodings
     * 
     * @return String[] with all encoding names
     */
    public final String[] getEncodingDisplayNames() {
        // The result is parallel to encodings, so a position from indexOfEncoding selects the
        // matching display name.
        final String[] displayNames = new String[encodings.length];

        for (int i = 0; i < encodings.length; i++) {
            final int nameId;
            // The trailing null entry gets a string id of its own.
            if (encodings[i] == null) {
                nameId = 277;
            } else if (encodings[i].equals("UTF-8")) {
                nameId = 289;
            } else if (encodings[i].equals("ISO-8859-1")) {
                nameId = 274;
            } else if (encodings[i].equals("GB2312")) {
                nameId = 247;
            } else if (encodings[i].equals("GBK")) {
                nameId = 248;
            } else if (encodings[i].equals("GB18030")) {
                nameId = 246;
            } else if (encodings[i].equals("BIG5")) {
                nameId = 240;
            } else if (encodings[i].equals("Euc-JP")) {
                nameId = 245;
            } else if (encodings[i].equals("ISO-2022-JP")) {
                nameId = 273;
            } else if (encodings[i].equals("Shift-JIS")) {
                nameId = 285;
            } else if (encodings[i].equals("KOI-8R")) {
                nameId = 275;
            } else if (encodings[i].equals("Windows-1251")) {
                nameId = 291;
            } else {
                // Matching uses case-sensitive equals, so a name spelled any other way leaves its
                // display slot null.
                continue;
            }
            displayNames[i] = StringTable.get(nameId);
        }

        return displayNames;
    }

    public final void setSpamFilterEnabled(final boolean enabled) {
        spamFilterEnabled = enabled;
        upToDate = false;
    }

    public final void setSpamLevel(final int level) {
        spamLevel = level;
        upToDate = false;
    }

    public final void setSpamAction(final int action) {
        spamAction = action;
        upToDate = false;
    }

    /**
     * Save common information and spam information to RMS
     * 
     * @param forceSave
     *            If true saves common information even if not changed
     *            while execution
     * @param saveSpam
     *            If true saves spam information
     */
    public final void save(final boolean forceSave, final boolean saveSpam) {
        // Write errors are printed and swallowed, so callers cannot tell whether anything was
        // stored.
        if (!upToDate || forceSave) {
            try {
                writeSettings();
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        // The spam record is rewritten whenever saveSpam is true, regardless of upToDate.
        if (saveSpam) {
            try {
                writeSpam();
            } catch (final Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    public static boolean isSslSupported() {
        return sslSupported;
    }

    public static boolean isPrintSupported() {
        return printSupported;
    }

    public static boolean isHtmlStrippingSupported() {
        return htmlStripSupported;
    }

    /**
     * These getters return limits read once in readAppProperties; being static, they hold the
     * values of the most recently constructed instance.
     */
    public static int getStoragePageSize() {
        return storagePageSize;
    }

    /**
     * Fixed value, not read from the application properties like the other limits.
     */
    public static long getMaxUploadSize() {
        return 307200L;
    }

    public static int getMaxMailsPerSession() {
        return maxMailsPerSession;
    }

    public static int getMaxMessageSizeKb() {
        return maxMessageSizeKb;
    }

    public static int getMinMailsPerSession() {
        return minMailsPerSession;
    }

    public static int getMinMessageSizeKb() {
        return minMessageSizeKb;
    }

    public static int getMaxComposingAddresses() {
        return maxComposingAddresses;
    }

    public static int getMaxCharactersPerPage() {
        return maxCharactersPerPage;
    }

    public static String getInputEncoding() {
        return inputEncoding;
    }

    public static int getColorMaxDifference() {
        return colorMaxDifference;
    }

    public static int getStorageFileSize() {
        return storageFileSize;
    }

    public static boolean isArabicStyle() {
        return arabicStyle;
    }

    public static int getSendingBufferSize() {
        return sendingBufferSize;
    }

    public static int getRetrievingHeaderSize() {
        return maxRetrievingHeaderSize;
    }

    public static int getMaxMessages() {
        return maxMessages;
    }

    /**
     * Go through slotValues array and count sum of all values in it
     */
    public static int sumSlotValues() {
        // Requires load to have allocated slotValues and adds all slotsCount entries.
        int sum = 0;
        final int slots = slotValues.length;

        for (int i = 0; i < slots; i++) {
            sum += slotValues[i];
        }

        return sum;
    }

    /**
     * Sum of the first baseIndex slot counters, the counters of the custom
     * folders and the counter at baseIndex + 3
     */
    public static int sumSlotCounters() {
        // With 15 accounts and 4 custom folders, baseIndex is 15, so this adds counters 0 to 14,
        // the custom folder slots listed in folderOrder (19 to 22 by default) and slot 18; slots
        // 15, 16 and 17 are left out.
        int sum = 0;

        for (int i = 0, length = FolderListModel.baseIndex; i < length; i++) {
            sum += slotCounters[i];
        }

        for (int i2 = 0, length2 = folderOrder.length; i2 < length2; i2++) {
            sum += slotCounters[folderOrder[i2]];
        }

        return sum + slotCounters[FolderListModel.baseIndex + 3];
    }

    public static int getMaxAccounts() {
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

    /**
     * The slot getters return the arrays themselves, not copies, so writes through them change
     * stored state without clearing upToDate.
     */
    public static int[] getSlotValues() {
        return slotValues;
    }

    public static boolean[] getSlotFlags() {
        return slotFlags;
    }

    /**
     * Add delta to slot counter and keep it from going below zero
     * 
     * @param slotNumber
     *            Slot in the counter table
     * @param delta
     *            Delta to add to counter
     */
    public final void addToSlotCounter(final int slotNumber, final int delta) {
        // Clamped at zero: a counter of 2 with delta -5 becomes 0, not -3.
        slotCounters[slotNumber] = Math.max(0, slotCounters[slotNumber] + delta);
        upToDate = false;
    }

    public static int[] getSlotCounters() {
        return slotCounters;
    }

    public static long[] getSlotLongs() {
        return slotLongs;
    }

    public static int[] getSlotIndexes() {
        return slotIndexes;
    }

    public static short[] getSlotTypes() {
        return slotTypes;
    }

    public static byte[] getSlotStates() {
        return slotStates;
    }

    public static long[] getSlotTimestamps() {
        return slotTimestamps;
    }

    /**
     * Get new sequence number and increment counter
     * 
     * @return Sequence number
     */
    public static int nextSequence() {
        // Post-increment returns the value before the step, so the first call after a reset yields
        // 0; the new counter is kept only when writeSettings next runs.
        int current = sequenceCounter++;

        return current;
    }

    public static int getMaxCustomFolders() {
        return maxCustomFolders;
    }

    public static int[] getFolderOrder() {
        return folderOrder;
    }

    /**
     * Get name of the folder
     * 
     * @param folderId
     *            Id of the folder
     * @return Name of the folder
     */
    public static String getFolderName(final int folderId) {
        // Linear search for the position of folderId in folderOrder, which is then used in
        // folderNames. folderId must be present; otherwise index stays -1 and folderNames[-1]
        // throws ArrayIndexOutOfBoundsException.
        int index = -1;

        for (int i = 0; i < folderOrder.length && index == -1; i++) {
            if (folderId == folderOrder[i]) {
                index = i;
            }
        }

        return folderNames[index];
    }

    /**
     * Set new name for the folder
     * 
     * @param folderId
     *            Id of the folder
     * @param name
     *            New Name of the folder
     */
    public final void setFolderName(final int folderId, final String name) {
        // Same lookup as getFolderName, with the same requirement that folderId is in folderOrder.
        int index = -1;

        for (int i = 0; i < folderOrder.length && index == -1; i++) {
            if (folderId == folderOrder[i]) {
                index = i;
            }
        }

        folderNames[index] = name;
        upToDate = false;
    }

    /**
     * Move folder up or down
     * 
     * @param folderId
     *            Id of the folder to move
     * @param dir
     *            Movement direction, 1 moves the folder one place towards the
     *            end of the order, -1 one place towards the start
     */
    public final int moveFolder(int folderId, final int dir) {
        int index = -1;

        for (int i = 0; i < folderOrder.length && index == -1; i++) {
            if (folderId == folderOrder[i]) {
                index = i;
            }
        }

        String tempName;
        // The bounds checks keep the last folder from moving towards the end and the first from
        // moving towards the start; in those cases, and for any dir other than 1 or -1, nothing
        // changes and the current position is returned.
        if (dir == 1 && index < folderOrder.length - 1) {
            folderOrder[index] = folderOrder[index + 1];
            folderOrder[index + 1] = folderId;

            // folderNames is swapped along with folderOrder so each name stays with its slot
            // number.
            tempName = folderNames[index];
            folderNames[index] = folderNames[index + 1];
            folderNames[index + 1] = tempName;
        } else if (dir == -1 && index > 0) {
            folderOrder[index] = folderOrder[index - 1];
            folderOrder[index - 1] = folderId;

            tempName = folderNames[index];
            folderNames[index] = folderNames[index - 1];
            folderNames[index - 1] = tempName;
        }

        // The position is searched again rather than computed. With order {19, 20, 21, 22},
        // moveFolder(20, 1) gives {19, 21, 20, 22} and returns 2.
        index = -1;

        for (int i = 0; i < folderOrder.length && index == -1; i++) {
            if (folderId == folderOrder[i]) {
                index = i;
            }
        }

        upToDate = false;
        return index;
    }

    /**
     * Get the next id
     * 
     * @return Next id
     */
    public static int nextId() {
        // Post-increment like nextSequence: returns the counter before the step.
        int current = idCounter++;

        return current;
    }

    /**
     * Store a pending time value
     * 
     * @param waitingTimeInSeconds
     *            Value to store
     */
    public final void addPendingTime(final long waitingTimeInSeconds) {
        if (pendingTimes == null) {
            pendingTimes = new Vector();
        }

        // Boxed as Long; writeSettings reads it back through toString and Long.parseLong.
        pendingTimes.addElement(new Long(waitingTimeInSeconds));
    }

    public final String[] getFolderNames() {
        final int folderCount = this.folderCount;
        final Vector folders = folderEntries;
        final String[] folderNames = new String[folderCount];

        // Walks folderEntries in steps of six and takes element 2 of each entry; the array is
        // sized from folderCount, which has to equal the number of entries.
        for (int i = 0, j = 0, length = folders.size(); i < length; i += 6, j++) {
            folderNames[j] = (String) folders.elementAt(i + 2);
        }

        return folderNames;
    }

    public final String[] getFolderPaths() {
        final int folderCount = this.folderCount;
        final Vector folders = folderEntries;
        final String[] folderPaths = new String[folderCount];

        // Same walk as getFolderNames, taking element 3 of each entry.
        for (int i = 0, j = 0, length = folders.size(); i < length; i += 6, j++) {
            folderPaths[j] = (String) folders.elementAt(i + 3);
        }

        return folderPaths;
    }

    public final int getFolderId(final int folderIndex) {
        // Returns the Integer key at element 0 of the entry, not the Long id at element 4.
        return ((Integer) folderEntries.elementAt(folderIndex * 6 + 0)).intValue();
    }

    public final int getFolderFlags(final int folderIndex) {
        // folderIndex is an entry position; element 5 holds the flags.
        return ((Integer) folderEntries.elementAt(folderIndex * 6 + 5)).intValue();
    }

    public final String getMailName(final int mailIndex) {
        // mailIndex is an entry position here, not the mail index stored in element 2.
        return (String) mailEntries.elementAt(mailIndex * 3 + 1);
    }

    public final String getMailNameAt(final int mailIndex) {
        // Takes a stored mail index and converts it to an entry position with indexOfMailIndex; an
        // unknown index gives -1, element -2 is then requested and the Vector throws.
        return getMailName(indexOfMailIndex(mailIndex));
    }

    public static long nextEntryId() {
        // Returns the value before incrementing, like the other counters, but as a long.
        final long current = entryIdCounter;
        entryIdCounter++;
        return current;
    }

    /**
     * Stores the mail entry, replacing the entry with the same id if there
     * is one
     * 
     * @param mail
     *            Mail to save in RMS
     */
    public final void putMail(final Account mail) {
        final long mailId = mail.id;
        // Entries are matched by the Account id; on a match the id element stays and only name and
        // index are replaced.
        final int mailIndex = indexOfMailId(mailId);

        if (mailIndex != -1) {
            final int replaceAt = mailIndex * 3;
            // Both removals use the same position because the first removal shifts the index
            // element into it.
            mailEntries.removeElementAt(replaceAt + 1);
            mailEntries.removeElementAt(replaceAt + 1);
            // Inserting the index first and then the name at the same position leaves the order
            // id, name, index.
            mailEntries.insertElementAt(new Integer(mail.index), replaceAt + 1);
            mailEntries.insertElementAt(mail.name, replaceAt + 1);
        } else {
            mailEntries.addElement(new Long(mailId));
            mailEntries.addElement(mail.name);
            mailEntries.addElement(new Integer(mail.index));
            // Only new entries change mailCount, which the lookups use as their loop bound.
            mailCount++;
        }

        upToDate = false;
    }

    public final void removeMail(final int index) {
        // Three removals at one position delete id, name and index of the entry, as each removal
        // shifts the next element down; mailCount must drop with them.
        final int baseIndex = index * 3;
        mailEntries.removeElementAt(baseIndex);
        mailEntries.removeElementAt(baseIndex);
        mailEntries.removeElementAt(baseIndex);
        mailCount--;
        upToDate = false;
    }

    private int indexOfMailId(final long id) {
        int index = -1;

        // Scans only the first mailCount entries and returns the entry position or -1.
        for (int i = 0; i < mailCount && index == -1; i++) {
            long loopId;
            loopId = ((Long) mailEntries.elementAt(i * 3 + 0)).longValue();

            switch (loopId == id ? 0 : 1) {
            case 0:
                index = i;
                break;
            default:
                break;
            }
        }

        return index;
    }

    public final long getMailId(final int index) {
        return ((Long) mailEntries.elementAt(index * 3 + 0)).longValue();
    }

    public final long getMailIdAt(final int index) {
        // The argument is a rank among unfiled mails, those whose id no six-field entry holds at
        // element 4, and findUnfiledMailIndex turns it into an entry position.
        return getMailId(findUnfiledMailIndex(index));
    }

    public final int getMailIndex(final int index) {
        return ((Integer) mailEntries.elementAt(index * 3 + 2)).intValue();
    }

    public final int getUnfiledMailIndex(final int index) {
        return getMailIndex(findUnfiledMailIndex(index));
    }

    private int findUnfiledMailIndex(final int index) {
        int unfiledIndex = -1;
        int unfiledPosition = 0;

        // Returns the entry position of the index-th unfiled mail, counting from zero, or -1 when
        // there are fewer. With A filed and B, C unfiled, index 1 returns 2, the position of C.
        for (int i = 0; unfiledIndex == -1 && i < mailCount; i++) {
            if (!isMailInFolder(((Long) mailEntries.elementAt(i * 3 + 0)).longValue())) {
                unfiledPosition++;

                // unfiledPosition has just been incremented, so unfiledPosition - 1 is the
                // zero-based rank of this unfiled mail.
                switch (index == unfiledPosition - 1 ? 1 : 0) {
                case 1:
                    unfiledIndex = i;
                    break;
                default:
                    break;
                }
            }
        }

        return unfiledIndex;
    }

    public final int getMailIndexById(final long id) {
        // An unknown id makes indexOfMailId return -1, so element -1 is requested and the Vector
        // throws.
        return ((Integer) mailEntries
                .elementAt(indexOfMailId(id) * 3 + 2)).intValue();
    }

    /**
     * Find the position of the mail entry with the given mail index
     * 
     * @param mailIndex
     *            Mail index to look for
     * @return Position of the entry or -1
     */
    public final int indexOfMailIndex(final int mailIndex) {
        int index = -1;

        // Returns the first entry position whose stored mail index equals mailIndex, scanning
        // mailCount entries.
        for (int i = 0; i < mailCount && index == -1; i++) {
            if (((Integer) mailEntries.elementAt(i * 3 + 2)).intValue() == mailIndex) {
                index = i;
            }
        }

        return index;
    }

    private boolean isMailIndexUsed(final int mailIndex) {
        int found = -1;

        for (int i = 0; i < mailCount && found == -1; i++) {
            // found takes each stored index and is set back to -1 unless it equals mailIndex, so
            // the loop ends at the first match.
            if ((found = ((Integer) mailEntries.elementAt(i * 3 + 2)).intValue()) != mailIndex) {
                found = -1;
            }
        }

        return found != -1;
    }

    /**
     * Get the smallest mail index that no mail entry uses
     * 
     * @return Free mail index
     */
    public final int nextFreeMailIndex() {
        int mailIndex;
        // Probes 0, 1, 2 and so on until an index is unused; with stored indexes {0, 1, 3} the
        // result is 2. Each probe scans every entry, so the cost grows with the square of
        // mailCount.
        for (mailIndex = 0; isMailIndexUsed(mailIndex); mailIndex++) {
        }
        return mailIndex;
    }

    /**
     * Get names of the mails that are not assigned to a folder
     * 
     * @return Names, or null if there are not more mails than folders
     */
    public final String[] getUnfiledMailNames() {
        // The array size is mailCount minus folderCount, which assumes each six-field entry's id
        // matches one distinct mail entry; null, not an empty array, means no unfiled mails.
        final int unfiledCount = mailCount - folderCount;

        if (unfiledCount > 0) {
            final String[] names = new String[unfiledCount];
            int j = 0;

            for (int i = 0; i < mailCount; i++) {
                final int baseIndex = i * 3;
                if (!isMailInFolder(((Long) mailEntries.elementAt(baseIndex + 0)).longValue())) {
                    names[j++] = (String) mailEntries.elementAt(baseIndex + 1);
                }
            }

            return names;
        }

        return null;
    }

    /**
     * Check if mail with given id already exists in any folder
     * 
     * @param id
     *            Id of the mail to check
     * @return true if mail assigned at least once
     */
    public final boolean isMailInFolder(final long id) {
        boolean mailAssigned = false;
        int index = -1;

        // Compares against element 4, the Account id, of each six-field entry, scanning only the
        // first folderCount entries.
        for (int i = 0; i < folderCount && index == -1; i++) {
            long idInFolder;
            idInFolder = ((Long) folderEntries.elementAt(i * 6 + 4)).longValue();

            switch (idInFolder == id ? 0 : 1) {
            case 0:
                index = i;
                mailAssigned = true;
                break;
            default:
                continue;
            }
        }

        return mailAssigned;
    }

    public final int indexOfFolderId(final long id) {
        int index = -1;
        int foldIndex = 0;

        // Compares id with element 1 of each entry, the value stored from Account.getUid(), not
        // the id at element 4, and returns the entry position or -1.
        for (int i = 0, length = folderEntries.size(); i < length && index == -1; i += 6, foldIndex++) {
            long folderId;
            folderId = ((Long) folderEntries.elementAt(i + 1)).longValue();

            switch (folderId == id ? 0 : 1) {
            case 0:
                index = foldIndex;
                break;
            default:
                continue;
            }
        }

        return index;
    }

    public final int indexOfFolderKey(final int key) {
        int index = -1;
        int foldIndex = 0;

        // Compares key with element 0 of each entry, the Account key, and returns the entry
        // position or -1.
        for (int i = 0, length = folderEntries.size(); i < length && index == -1; i += 6, foldIndex++) {
            int folderKey;
            folderKey = ((Integer) folderEntries.elementAt(i + 0)).intValue();

            switch (folderKey == key ? 0 : 1) {
            case 0:
                index = foldIndex;
                break;
            default:
                continue;
            }
        }

        return index;
    }

    /**
     * Check if folder already exists
     * 
     * @param key
     *            Folder key
     * @return True if folder is already saved to settings
     */
    public final boolean hasFolder(final int key) {
        boolean hasFolder = false;
        final int index = indexOfFolderKey(key);

        switch (index != -1 ? 1 : 0) {
        case 1:
            hasFolder = true;
            break;
        default:
            break;
        }

        return hasFolder;
    }

    public final int setFolderEntry(int index, final Account folder) {
        // index selects the action: 0 to folderCount - 1 replaces that entry in place, -1 or
        // folderCount + 1 appends, and anything above folderCount + 1 throws.
        if (folderCount + 1 < index) {
            throw new IllegalArgumentException("Wrong index used.");
        }

        if (index >= 0 && index < folderCount) {
            final int baseIndex = index * 6;
            // Six removals at one position drop the old entry; six insertions at that same
            // position, last field first, rebuild it as key, uid, name, path, id, flags.
            folderEntries.removeElementAt(baseIndex);
            folderEntries.removeElementAt(baseIndex);
            folderEntries.removeElementAt(baseIndex);
            folderEntries.removeElementAt(baseIndex);
            folderEntries.removeElementAt(baseIndex);
            folderEntries.removeElementAt(baseIndex);
            folderEntries.insertElementAt(new Integer(folder.flags),
                    baseIndex);
            folderEntries.insertElementAt(new Long(folder.id),
                    baseIndex);
            folderEntries.insertElementAt(folder.path, baseIndex);
            folderEntries.insertElementAt(folder.name, baseIndex);
            folderEntries.insertElementAt(new Long(folder.getUid()), baseIndex);
            folderEntries.insertElementAt(new Integer(folder.key),
                    baseIndex);
        } else if (index == -1 || index == folderCount + 1) {
            // Appends in the field order that writeSettings and the lookups expect.
            folderEntries.addElement(new Integer(folder.key));
            folderEntries.addElement(new Long(folder.getUid()));
            folderEntries.addElement(folder.name);
            folderEntries.addElement(folder.path);
            folderEntries.addElement(new Long(folder.id));
            folderEntries.addElement(new Integer(folder.flags));
            // For an append the old count plus one is returned: with two entries the new one sits
            // at position 2, 3 is returned and folderCount becomes 3.
            index = folderCount + 1;
            folderCount++;
        }

        upToDate = false;
        return index;
    }

    public final void removeFolder(final int folderIndex) {
        final int index = folderIndex * 6;
        // Six removals at one position delete the whole entry, since each removal shifts the rest
        // down.
        folderEntries.removeElementAt(index);
        folderEntries.removeElementAt(index);
        folderEntries.removeElementAt(index);
        folderEntries.removeElementAt(index);
        folderEntries.removeElementAt(index);
        folderEntries.removeElementAt(index);
        folderCount--;
        upToDate = false;
    }

    /**
     * Read constant session info from midlet
     */
    private void readAppProperties() {
        appVersion = midlet.getAppProperty("MIDlet-Version");
        UiFactory.parseBoolean(midlet.getAppProperty("Nokia-GUI-Show-Encoding-Menu"), true);
        sslSupported = UiFactory.parseBoolean(midlet.getAppProperty("Nokia-Allow-SSL-Support"), false);
        printSupported = UiFactory.parseBoolean(midlet.getAppProperty("Nokia-Allow-Print-Support"), false);
        htmlStripSupported = UiFactory.parseBoolean(midlet.getAppProperty("Nokia-Allow-HTML-Stripp-Support"),
                false);
        // Every limit falls back to the default shown when the property is absent or unparsable by
        // UiFactory.
        maxMessages = UiFactory.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Messages"),
                1000);
        maxAccounts = UiFactory.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Accounts"), 15);
        maxCustomFolders = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Max-Custom-Folders"), 4);
        // With the defaults of 15 accounts and 4 custom folders this gives 23 slots.
        slotsCount = 3 + 1 + maxAccounts + maxCustomFolders;
        // sumSlotCounters relies on baseIndex to know how many leading slots to add.
        FolderListModel.baseIndex = maxAccounts;
        storagePageSize = UiFactory.parseInt(midlet.getAppProperty("Nokia-Limit-Storage-Page-Size"),
                4096);
        storageFileSize = UiFactory.parseInt(midlet.getAppProperty("Nokia-Limit-Storage-File-Size"),
                61440);
        maxMessagesPerFolderPage = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Max-Messages-Per-Folder-Page"), 25);
        colorMaxDifference = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-GUI-Foreground-Background-Color-Max-Difference"), 10);
        final String arabicSupport = StringTable.get(372);
        // The string table entry decides the style: "0" forces it on, "1" forces it off, and any
        // other value makes it the negation of Nokia-GUI-Force-Arabic-Style, so it is on unless
        // that property is true.
        switch (arabicSupport.equals("0") ? 0 : (arabicSupport.equals("1") ? 1
                : 2)) {
        case 0:
            arabicStyle = true;
            break;
        case 1:
            arabicStyle = false;
            break;
        case 2:
            arabicStyle = !UiFactory.parseBoolean(midlet
                    .getAppProperty("Nokia-GUI-Force-Arabic-Style"), false);
            break;
        }

        retrieveBufferSize = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Retrieve-Buffer-Size"), 1024);
        sendingBufferSize = UiFactory.parseInt(midlet.getAppProperty("Nokia-Limit-Sending-Buffer-Size"),
                1024);
        maxMailsPerSession = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Max-Mails-Per-Session"), 100);
        minMailsPerSession = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Min-Mails-Per-Session"), 1);
        minMessageSizeKb = UiFactory.parseInt(midlet.getAppProperty("Nokia-Limit-Min-Message-Size-In-Kb"),
                5);
        maxMessageSizeKb = UiFactory.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Message-Size-In-Kb"),
                300);
        maxWhitelistSize = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Max-Whitelist-Size"), 100);
        maxBlacklistSize = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Max-Blacklist-Size"), 100);
        UiFactory.parseInt(midlet.getAppProperty("Nokia-Limit-Max-Email-Address-Size"), 128);
        maxComposingAddresses = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Max-Number-Of-Composing-Addresses"), 25);
        maxCharactersPerPage = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Max-Characters-Per-Message-Page"), 500);
        maxRetrievingMessageSize = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Retrieving-Message-Size"), 419844);
        maxRetrievingHeaderSize = UiFactory.parseInt(midlet
                .getAppProperty("Nokia-Limit-Retrieving-Header-Size"), 10240);
        // Defaults for locales without a special case: ISO-8859-1 for input and UTF-8 for output.
        inputEncoding = "ISO-8859-1";
        outputEncoding = "UTF-8";
        locale = System.getProperty("microedition.locale");
        String outEnc = null;
        if (locale != null) {
            // Upper-casing makes the match case-insensitive, so zh-cn selects GB2312; the five
            // listed locales use the same encoding in both directions.
            locale = locale.toUpperCase();

            switch (locale.equals("ZH-CN") ? 0 : (locale.equals("ZH-HK") ? 1 : (locale
                    .equals("ZH-TW") ? 2 : (locale.equals("JA-JP") ? 3 : (locale
                            .equals("RU-RU") ? 4 : 5))))) {
            case 0:
                outEnc = "GB2312";
                inputEncoding = outEnc;
                outputEncoding = outEnc;
                break;
            case 1:
                outEnc = "BIG5-HKSCS";
                inputEncoding = outEnc;
                outputEncoding = outEnc;
                break;
            case 2:
                outEnc = "BIG5";
                inputEncoding = outEnc;
                outputEncoding = outEnc;
                break;
            case 3:
                outEnc = "ISO-2022-JP";
                inputEncoding = outEnc;
                outputEncoding = outEnc;
                break;
            case 4:
                outEnc = "Windows-1251";
                inputEncoding = outEnc;
                outputEncoding = outEnc;
                break;
            }
        }

        final String encodingsStr = midlet.getAppProperty("Nokia-GUI-Encodings");
        final Vector encodingsVector = new Vector();
        // UTF-8 always comes first, ahead of any listed names.
        encodingsVector.addElement(new String("UTF-8"));
        if (encodingsStr != null) {
            final String trimEncodings = encodingsStr.trim();
            // The separator is ';' when present, otherwise ',' and then space, passed as character
            // codes to indexOf(int, int). "GBK, BIG5" has no ';' but a ',', so the tokens are
            // "GBK" and "BIG5" after trimming, and encodings becomes {"UTF-8", "GBK", "BIG5",
            // null}.
            int sep = 59;
            if (trimEncodings.indexOf(';') == -1) {
                if (trimEncodings.indexOf(',') != -1) {
                    sep = 44;
                } else if (trimEncodings.indexOf(' ') != -1) {
                    sep = 32;
                }
            }
            final int encodingsLength = trimEncodings.length();
            int i = 0;
            int prevIndex = 0;

            boolean stop;
            do {
                final int sepIndex = trimEncodings.indexOf(sep, prevIndex);
                String encoding = null;
                // With no separator left, i is set to the length so the loop ends after adding
                // this last token.
                if (sepIndex == -1) {
                    i = encodingsLength;
                    encoding = trimEncodings.substring(prevIndex,
                            trimEncodings.length()).trim();
                } else {
                    encoding = trimEncodings.substring(prevIndex, sepIndex)
                            .trim();
                    prevIndex = sepIndex + 1;
                }

                encodingsVector.addElement(encoding);
                if (i < encodingsLength) {
                    stop = false;
                } else {
                    stop = true;
                }
            } while (!stop);
        }

        // One extra element stays null as the fallback position used by indexOfEncoding and named
        // by getEncodingDisplayNames.
        encodings = new String[encodingsVector.size() + 1];

        for (int i2 = 0; i2 < encodingsVector.size(); i2++) {
            encodings[i2] = (String) encodingsVector.elementAt(i2);
        }

        encodings[encodingsVector.size()] = null;
    }

    /**
     * Write information to RMS
     * 
     * @throws IOException
     * @throws StorageException
     */
    private void writeSettings() throws IOException, StorageException {
        final RecordStorage settingsRS = RecordStoreManager
                .open("midlet-rms://settings");
        final DataOutputStream output = new DataOutputStream(settingsRS
                .openOutputStream());
        try {
        // Layout, mirrored by readSettings: magic "EPRF", version byte 1, seven limits, sequence
        // and id counters, the six-field entries, entryIdCounter, the mail entries, the slot
        // arrays, the custom folder order and names, then pending times.
        output.writeUTF("EPRF");
        output.writeByte(1);
        output.writeInt(maxMessages);
        output.writeInt(maxRetrievingMessageSize);
        output.writeInt(storagePageSize);
        output.writeInt(storageFileSize);
        output.writeInt(maxAccounts);
        output.writeInt(slotsCount);
        output.writeInt(maxCustomFolders);
        output.writeInt(sequenceCounter);
        output.writeInt(idCounter);
        output.writeInt(folderCount);

        // Each entry is written in vector order: int key, long uid, two strings, long id, int
        // flags.
        for (int i = 0; i < folderCount; i++) {
            final int baseIndex = i * 6;
            output.writeInt(((Integer) folderEntries
                    .elementAt(baseIndex + 0)).intValue());
            output.writeLong(((Long) folderEntries
                    .elementAt(baseIndex + 1)).longValue());
            output.writeUTF((String) folderEntries.elementAt(baseIndex + 2));
            output.writeUTF((String) folderEntries.elementAt(baseIndex + 3));
            output.writeLong(((Long) folderEntries
                    .elementAt(baseIndex + 4)).longValue());
            output.writeInt(((Integer) folderEntries
                    .elementAt(baseIndex + 5)).intValue());
        }

        output.writeLong(entryIdCounter);
        output.writeInt(mailCount);

        for (int i = 0; i < mailCount; i++) {
            final int baseIndex = i * 3;
            output.writeLong(((Long) mailEntries.elementAt(baseIndex + 0))
                    .longValue());
            output.writeUTF((String) mailEntries.elementAt(baseIndex + 1));
            output.writeInt(((Integer) mailEntries.elementAt(baseIndex + 2))
                    .intValue());
        }

        // Each array is stored as a count followed by its elements, or as a zero count when
        // absent.
        if (slotValues != null) {
            output.writeInt(slotFlags.length);

            for (int i = 0; i < slotFlags.length; i++) {
                output.writeBoolean(slotFlags[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (slotValues != null) {
            output.writeInt(slotValues.length);

            for (int i = 0; i < slotValues.length; i++) {
                output.writeInt(slotValues[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (slotCounters != null) {
            output.writeInt(slotCounters.length);

            for (int i = 0; i < slotCounters.length; i++) {
                output.writeInt(slotCounters[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (slotLongs != null) {
            // The slotLongs length goes out as a long, which readSettings reads and discards.
            output.writeLong(slotLongs.length);

            for (int i = 0; i < slotLongs.length; i++) {
                output.writeLong(slotLongs[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (slotTimestamps != null) {
            output.writeInt(slotTimestamps.length);

            for (int i = 0; i < slotTimestamps.length; i++) {
                output.writeLong(slotTimestamps[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (slotStates != null) {
            output.writeInt(slotStates.length);

            for (int i = 0; i < slotStates.length; i++) {
                output.writeByte(slotStates[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (slotIndexes != null) {
            output.writeInt(slotIndexes.length);

            for (int i = 0; i < slotIndexes.length; i++) {
                output.writeInt(slotIndexes[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (slotTypes != null) {
            output.writeInt(slotTypes.length);

            for (int i = 0; i < slotTypes.length; i++) {
                output.writeShort(slotTypes[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (folderOrder != null) {
            output.writeInt(folderOrder.length);

            for (int i = 0; i < folderOrder.length; i++) {
                output.writeInt(folderOrder[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (folderNames != null) {
            output.writeInt(folderNames.length);

            for (int i = 0; i < folderNames.length; i++) {
                output.writeUTF(folderNames[i]);
            }
        } else {
            output.writeInt(0);
        }

        if (pendingTimes != null) {
            output.writeInt(pendingTimes.size());

            for (int i = 0; i < pendingTimes.size(); i++) {
                output.writeLong(Long.parseLong(pendingTimes.elementAt(i)
                        .toString()));
            }
        } else {
            output.writeLong(0L);
        }

        } finally {
            // The stream is closed before the record store, and the store is closed even if
            // closing the stream fails.
            try {
                output.close();
            } finally {
                RecordStoreManager.close(settingsRS);
            }
        }
        // Reached only when writing and closing succeeded, so a failed write keeps the state
        // marked as changed and the next save tries again.
        upToDate = true;
        settingsValid = true;
        System.gc();
    }

    private void resetState() {
        // Allocates every array and vector from the current limits, so readAppProperties must
        // already have run; folderCount, mailCount and pendingTimes are not touched here.
        slotValues = new int[slotsCount];
        slotFlags = new boolean[slotsCount];
        slotCounters = new int[slotsCount];
        slotLongs = new long[slotsCount];
        for (int ii2 = 0; ii2 < slotsCount; ii2++) {
            slotValues[ii2] = 0;
            slotCounters[ii2] = 0;
            slotFlags[ii2] = false;
            slotLongs[ii2] = 0;
        }

        slotIndexes = new int[maxMessages];
        slotTypes = new short[maxMessages];
        slotTimestamps = new long[maxMessages];
        slotStates = new byte[maxMessages];

        for (int ii = 0; ii < maxMessages; ii++) {
            // These defaults are what readSettings leaves in any message slot beyond the stored
            // count.
            slotIndexes[ii] = -1;
            slotTypes[ii] = -1;
            slotTimestamps[ii] = -1L;
            slotStates[ii] = 0;
        }

        folderOrder = new int[maxCustomFolders];
        folderNames = new String[maxCustomFolders];

        for (int ii = 0; ii < folderNames.length; ii++) {
            // Custom folders take the last maxCustomFolders slots in order; with 23 slots and 4
            // folders those are 19, 20, 21 and 22.
            folderOrder[ii] = slotsCount - maxCustomFolders + ii;
            // The first four positions get fixed names from the string table; later ones get a
            // formatted name with their one-based number, so the fifth uses "5".
            switch (ii) {
            case 0:
                folderNames[ii] = StringTable.get(0x58);
                break;
            case 1:
                folderNames[ii] = StringTable.get(0x59);
                break;
            case 2:
                folderNames[ii] = StringTable.get(90);
                break;
            case 3:
                folderNames[ii] = StringTable.get(0x5b);
                break;
            default:
                folderNames[ii] = StringTable.format(0x5c,
                        new String[] { String.valueOf(ii + 1) });
                break;
            }
        }

        sequenceCounter = 0;
        idCounter = 0;
        entryIdCounter = 0L;
        trafficTotal = 0L;
        whitelist = new Vector();
        blacklist = new Vector();
        spamFilterEnabled = true;
        spamLevel = 10;
        spamAction = 0;
        folderEntries = new Vector();
        mailEntries = new Vector();
    }

    /**
     * Read information from RMS
     * 
     * @throws IOException
     * @throws StorageException
     */
    private void readSettings() throws IOException, StorageException {
        // Resetting first means any field missing from the record keeps its default, and the
        // arrays exist even if the open below throws.
        resetState();
        readCompleted = true;
        final RecordStorage settingsRS = RecordStoreManager
                .open("midlet-rms://settings");

        final DataInputStream input = new DataInputStream(settingsRS
                .openInputStream());
        try {

        final String magic = input.readUTF();
        settingsValid = true;

        switch (magic.equals("EPRF") ? 0 : 1) {
        case 1:
            // A wrong magic string throws an IOException, not a StorageException, so load prints
            // it and resets to defaults.
            throw new IOException(StringTable.get(31));
        default:
            readCompleted = false;
            // The version byte is read and not checked.
            input.readByte();
            // readInt sits on the left of &&, so every header value is consumed even after a
            // mismatch, keeping the stream aligned. Stored account and custom-folder counts may be
            // lower than the current limits; the other limits must match exactly. A mismatch does
            // not stop reading, it only makes load return false.
            settingsValid = maxMessages == input.readInt() && settingsValid;
            settingsValid = maxRetrievingMessageSize == input.readInt() && settingsValid;
            settingsValid = storagePageSize == input.readInt() && settingsValid;
            settingsValid = storageFileSize == input.readInt() && settingsValid;
            settingsValid = maxAccounts >= input.readInt() && settingsValid;
            settingsValid = slotsCount == input.readInt() && settingsValid;
            settingsValid = maxCustomFolders >= input.readInt() && settingsValid;
            sequenceCounter = input.readInt();
            idCounter = input.readInt();
            final int folderCount = input.readInt();

            // Entries are read in the order writeSettings wrote them.
            for (int i2 = 0; i2 < folderCount; i2++) {
                folderEntries.addElement(new Integer(
                        input.readInt()));
                folderEntries.addElement(new Long(input.readLong()));
                folderEntries.addElement(input.readUTF());
                folderEntries.addElement(input.readUTF());
                folderEntries.addElement(new Long(input.readLong()));
                folderEntries.addElement(new Integer(
                        input.readInt()));
            }

            this.folderCount = folderCount;
            entryIdCounter = input.readLong();
            final int mailCount = input.readInt();

            for (int i2 = 0; i2 < mailCount; i2++) {
                mailEntries.addElement(new Long(input.readLong()));
                mailEntries.addElement(input.readUTF());
                mailEntries.addElement(new Integer(
                        input.readInt()));
            }

            this.mailCount = mailCount;
            int flagsCount;
            if ((flagsCount = input.readInt()) > 0) {
                // Counts larger than slotsCount are cut to slotsCount, so only that many values
                // are read into the array.
                if (flagsCount > slotsCount) {
                    flagsCount = slotsCount;
                }

                for (int i2 = 0; i2 < flagsCount; i2++) {
                    slotFlags[i2] = input.readBoolean();
                }
            }

            int valuesCount;
            if ((valuesCount = input.readInt()) > 0) {
                if (valuesCount > slotsCount) {
                    valuesCount = slotsCount;
                }

                for (int i2 = 0; i2 < valuesCount; i2++) {
                    slotValues[i2] = input.readInt();
                }
            }

            int countersCount;
            if ((countersCount = input.readInt()) > 0) {
                if (countersCount > slotsCount) {
                    countersCount = slotsCount;
                }

                for (int i2 = 0; i2 < countersCount; i2++) {
                    slotCounters[i2] = input.readInt();
                }
            }

            // The stored length of slotLongs is skipped; the counters count is used instead
            input.readLong();
            // slotLongs reuses countersCount, already cut to slotsCount, as its element count.
            if (countersCount > 0) {
                if (countersCount > slotsCount) {
                    countersCount = slotsCount;
                }

                for (int i2 = 0; i2 < countersCount; i2++) {
                    slotLongs[i2] = input.readLong();
                }
            }

            int timestampsCount;
            if ((timestampsCount = input.readInt()) > 0) {
                // The per-message arrays accept at most maxMessages stored values.
                for (int i2 = 0; i2 < maxMessages && i2 < timestampsCount; i2++) {
                    slotTimestamps[i2] = input.readLong();
                }
            }

            int stateCount;
            if ((stateCount = input.readInt()) > 0) {
                for (int i2 = 0; i2 < maxMessages && i2 < stateCount; i2++) {
                    slotStates[i2] = input.readByte();
                }
            }

            int indexesCount;
            if ((indexesCount = input.readInt()) > 0) {
                for (int i2 = 0; i2 < maxMessages && i2 < indexesCount; i2++) {
                    slotIndexes[i2] = input.readInt();
                }
            }

            int typesCount;
            if ((typesCount = input.readInt()) > 0) {
                for (int i2 = 0; i2 < maxMessages && i2 < typesCount; i2++) {
                    slotTypes[i2] = input.readShort();
                }
            }

            int foldersCount2;
            if ((foldersCount2 = input.readInt()) > 0) {
                // The custom folder arrays accept at most maxCustomFolders stored values.
                for (int i2 = 0; i2 < maxCustomFolders && i2 < foldersCount2; i2++) {
                    folderOrder[i2] = input.readInt();
                }
            }

            int foldersCount3;
            if ((foldersCount3 = input.readInt()) > 0) {
                for (int i2 = 0; i2 < maxCustomFolders && i2 < foldersCount3; i2++) {
                    folderNames[i2] = input.readUTF();
                }
            }

            int pendingCount;
            // With a zero count pendingTimes keeps whatever it held, since resetState does not
            // clear it.
            if ((pendingCount = input.readInt()) > 0) {
                pendingTimes = new Vector();

                for (int i2 = 0; i2 < pendingCount; i2++) {
                    pendingTimes.addElement(new Long(input.readLong()));
                }
            }

            upToDate = true;
            readCompleted = true;
            return;
        }
        } finally {
            try {
                input.close();
            } finally {
                RecordStoreManager.close(settingsRS);
            }
        }
    }

    /**
     * Read spam information from RMS
     * 
     * @throws IOException
     * @throws StorageException
     */
    private void readSpam() throws IOException, StorageException {
        final RecordStorage spamRS = RecordStoreManager
                .open("midlet-rms://spam");

        final DataInputStream input = new DataInputStream(spamRS
                .openInputStream());
        try {

        final String magic = input.readUTF();
        // Unlike readSettings, the version byte is read before the magic is checked.
        input.readByte();

        switch (magic.equals("ESPM") ? 0 : 1) {
        case 1:
            throw new IOException(StringTable.get(31));
        default:
            spamFilterEnabled = input.readBoolean();
            spamLevel = input.readInt();
            // spamAction comes back as a signed byte, matching writeByte in writeSpam.
            spamAction = input.readByte();
            // Both lists are replaced with fresh vectors, not merged with the current ones.
            whitelist = new Vector();

            for (int totalSize = input.readInt(), i = 0; i < totalSize; i++) {
                whitelist.addElement(input.readUTF());
            }

            blacklist = new Vector();

            for (int totalSize = input.readInt(), i = 0; i < totalSize; i++) {
                blacklist.addElement(input.readUTF());
            }

            return;
        }
        } finally {
            try {
                input.close();
            } finally {
                RecordStoreManager.close(spamRS);
            }
        }
    }

    /**
     * Write spam information to RMS
     * 
     * @throws IOException
     * @throws StorageException
     */
    public final void writeSpam() throws IOException, StorageException {
        final RecordStorage spamRS = RecordStoreManager
                .open("midlet-rms://spam");

        final DataOutputStream output = new DataOutputStream(spamRS
                .openOutputStream());

        // Layout: magic "ESPM", version byte 1, filter flag, level, action byte, then each list as
        // a count followed by its strings; readSpam reads the same order.
        output.writeUTF("ESPM");
        output.writeByte(1);
        output.writeBoolean(spamFilterEnabled);
        output.writeInt(spamLevel);
        // writeByte keeps only the low eight bits of spamAction.
        output.writeByte(spamAction);
        if (whitelist != null) {
            final int wlSize = whitelist.size();
            output.writeInt(wlSize);

            for (int i = 0; i < wlSize; i++) {
                output.writeUTF((String) whitelist.elementAt(i));
            }
        } else {
            output.writeInt(0);
        }

        if (blacklist != null) {
            final int blSize = blacklist.size();
            output.writeInt(blSize);

            for (int i = 0; i < blSize; i++) {
                output.writeUTF((String) blacklist.elementAt(i));
            }
        } else {
            output.writeInt(0);
        }

        output.close();
        RecordStoreManager.close(spamRS);
    }

    public final void saveAndReset(final ActionController responseTarget) {
        // Each of the first folderCount six-field entries is loaded as an Account and deleted; a
        // failure on one is printed and the loop moves on to the next.
        for (int i = 0; i < folderCount; i++) {
            try {
                final Account account = Account.load(i, this);
                account.delete(responseTarget, true);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }

        // Both record stores are emptied with deleteAllRecords, each in its own try so a failure
        // on one does not stop the other.
        try {
            final RecordStorage spamRS = RecordStoreManager
                    .open("midlet-rms://spam");
            spamRS.deleteAllRecords();
            RecordStoreManager.close(spamRS);
        } catch (final Exception ex2) {
            ex2.printStackTrace();
        }

        try {
            final RecordStorage settingsRS = RecordStoreManager
                    .open("midlet-rms://settings");
            settingsRS.deleteAllRecords();
            RecordStoreManager.close(settingsRS);
        } catch (final Exception ex3) {
            ex3.printStackTrace();
        }

        // State goes back to defaults; upToDate false makes the next save write them, and
        // settingsValid true treats the empty configuration as usable.
        resetState();
        upToDate = false;
        settingsValid = true;
    }
}
