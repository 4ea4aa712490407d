/*
 * Holds the mail application's persistent configuration: limits read once from MIDlet application
 * properties and the device locale, an account table and an entry table, per-slot counters,
 * per-message slot arrays, custom folder names, and spam filter settings. The constructor reads
 * the properties. load() resets everything to defaults, reads the "settings" record store and then
 * the separate "spam" record store. Most mutators clear the saved flag, and save() writes the
 * settings record when that flag is clear or when forced, and writes the spam record on request.
 * The slot arrays, limits and counters are static and shared by all instances, while the account
 * and entry tables and the spam fields belong to each instance.
 */
package com.nokia.mid.appl.emcl4.data;

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.storage.RecordStore;
import com.nokia.mid.appl.emcl4.storage.RecordStores;
import com.nokia.mid.appl.emcl4.storage.StorageException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The application settings storage.
 */
public final class SettingsStore
{
    /**
     * Built by readAppProperties: "UTF-8" first, then each entry of the Nokia-GUI-Encodings
     * property in order, then a trailing null that indexOfEncoding uses as its fallback index.
     */
    public String[] encodings;
    /**
     * Upper-cased value of the microedition.locale system property, or null when the platform does
     * not report one.
     */
    private String locale;

    /**
     * idCounter is static, so constructing an instance resets the shared counter to zero. midlet
     * must be assigned before readAppProperties runs. The tables and slot arrays stay null until
     * load() or clearAll() calls resetToDefaults.
     */
    public SettingsStore(MIDlet midlet)
    {
        idCounter = 0;
        this.midlet = midlet;
        readAppProperties();
        saved = false;
        loaded = false;
    }

    /**
     * The returned value covers only the settings record. Even when it is false, whatever
     * loadSettings read before the mismatch or failure stays in place.
     */
    public final boolean load()
    {
        try
        {
            // Cleared first so that a stale true from an earlier load cannot make a later failure
            // look like a missing store.
            loading = false;
            loadSettings();
        }
        catch(Exception e)
        {
            // A missing settings store is not an error. loadSettings sets loading just before
            // opening the store, so this case means the defaults from resetToDefaults are in place
            // and count as loaded. Any other exception is printed and clears loaded.
            if(e instanceof StorageException && ((StorageException)e).errorCode == StorageException.ERROR_NOT_FOUND)
            {
                if(loading)
                    loaded = true;
                else
                    e.printStackTrace();
            } else
            {
                e.printStackTrace();
                loaded = false;
            }
        }
        try
        {
            // The spam record is read even when the settings read failed. If the spam store is
            // missing, the spam values and lists keep the defaults set by resetToDefaults.
            loadSpam();
        }
        catch(Exception e)
        {
            // On any other failure, spam fields read before the error keep their new values.
            if(!(e instanceof StorageException) || ((StorageException)e).errorCode != StorageException.ERROR_NOT_FOUND)
                e.printStackTrace();
        }
        return loaded;
    }

    /**
     * slot is a slot number below slotCount. The arrays exist only after load() or clearAll().
     */
    public final void setSlotCount(int slot, int count)
    {
        slotCounts[slot] = count;
        saved = false;
    }

    /**
     * slotTimestamps has slotCount entries, the same as slotCounts.
     */
    public final void setSlotTimestamp(int slot, long value)
    {
        slotTimestamps[slot] = value;
        saved = false;
    }

    public final void addToSlotTimestamp(int slot, long delta)
    {
        // No overflow check; a long wraps around if the sum exceeds its range.
        slotTimestamps[slot] += delta;
        saved = false;
    }

    /**
     * slot is a message slot below maxMessages.
     */
    public final void setSlot(int slot, short type, long key, byte level)
    {
        // These three arrays are parallel and sized maxMessages. slotIds is set separately through
        // setSlotId.
        slotTypes[slot] = type;
        slotKeys[slot] = key;
        slotLevels[slot] = level;
        saved = false;
    }

    public final void setSlotId(int slot, int id)
    {
        slotIds[slot] = id;
        saved = false;
    }

    /**
     * Static total that resetToDefaults sets to zero. saveSettings does not write it, so it is not
     * restored by load().
     */
    public static long getTotalBytes()
    {
        return totalBytes;
    }

    public final void addBytes(long bytes)
    {
        // An instance method that changes static state, so the change is seen through every
        // instance.
        totalBytes += bytes;
        saved = false;
    }

    public static String getVersion()
    {
        return version;
    }

    /**
     * Moves an address from the blacklist to the whitelist. Vector.contains uses equals, so a
     * duplicate address is added only once. Example: an address in the blacklist ends up only in
     * the whitelist after this call.
     */
    public final void addToWhitelist(String address)
    {
        if(blacklist != null && blacklist.contains(address))
            blacklist.removeElement(address);
        if(whitelist == null)
            whitelist = new Vector();
        if(!whitelist.contains(address))
            whitelist.addElement(address);
        saved = false;
    }

    /**
     * The mirror of addToWhitelist: the address is removed from the whitelist and added to the
     * blacklist once.
     */
    public final void addToBlacklist(String address)
    {
        if(whitelist != null && whitelist.contains(address))
            whitelist.removeElement(address);
        if(blacklist == null)
            blacklist = new Vector();
        if(!blacklist.contains(address))
            blacklist.addElement(address);
        saved = false;
    }

    /**
     * Returns the first exact, case-sensitive match. A null or unknown name returns the last
     * index, which holds the trailing null. Example: with {"UTF-8", "GBK", null}, "GBK" gives 1,
     * while "KOI-8R" or null gives 2.
     */
    public final int indexOfEncoding(String s)
    {
        int i = -1;
        if(s != null)
        {
            for(int j = 0; j < encodings.length && i == -1; j++)
                if(encodings[j] != null && encodings[j].equals(s))
                    i = j;

        }
        if(i == -1)
            i = encodings.length - 1;
        return i;
    }

    public final String[] getEncodingNames()
    {
        // The result is parallel to encodings. A name not tested below stays null in the result.
        // Example: "BIG5-HKSCS" from the property yields null.
        String s[] = new String[encodings.length];
        for(int i = 0; i < encodings.length; i++)
            if(encodings[i] == null)
                s[i] = Messages.getMessage(280);
            else
            if(encodings[i].equals("UTF-8"))
                s[i] = Messages.getMessage(292);
            else
            if(encodings[i].equals("ISO-8859-1"))
                s[i] = Messages.getMessage(277);
            else
            if(encodings[i].equals("GB2312"))
                s[i] = Messages.getMessage(250);
            else
            if(encodings[i].equals("GBK"))
                s[i] = Messages.getMessage(251);
            else
            if(encodings[i].equals("GB18030"))
                s[i] = Messages.getMessage(249);
            else
            if(encodings[i].equals("BIG5"))
                s[i] = Messages.getMessage(243);
            else
            if(encodings[i].equals("Euc-JP"))
                s[i] = Messages.getMessage(248);
            else
            if(encodings[i].equals("ISO-2022-JP"))
                s[i] = Messages.getMessage(276);
            else
            if(encodings[i].equals("Shift-JIS"))
                s[i] = Messages.getMessage(288);
            else
            if(encodings[i].equals("KOI-8R"))
                s[i] = Messages.getMessage(278);
            else
            if(encodings[i].equals("Windows-1251"))
                s[i] = Messages.getMessage(294);
        return s;
    }

    public final void setSpamEnabled(boolean enabled)
    {
        spamEnabled = enabled;
        saved = false;
    }

    public final void setSpamThreshold(int threshold)
    {
        spamThreshold = threshold;
        saved = false;
    }

    public final void setSpamMode(int mode)
    {
        spamMode = mode;
        saved = false;
    }

    /**
     * Exceptions are only printed. Because saveSettings sets saved only after the stream has
     * closed, a failed write leaves saved false and the next save(false, ...) tries again.
     */
    public final void save(boolean force, boolean withSpam)
    {
        // The settings record is written only when something changed since the last save or load,
        // or when force is set. The spam record is written whenever withSpam is set, whether or not
        // anything changed.
        if(!saved || force)
            try
            {
                saveSettings();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        if(withSpam)
            try
            {
                saveSpam();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
    }

    public static boolean isSslAllowed()
    {
        return sslAllowed;
    }

    public static boolean isPrintAllowed()
    {
        return printAllowed;
    }

    public static boolean isHtmlStrippingAllowed()
    {
        return htmlStrippingAllowed;
    }

    public static int getStoragePageSize()
    {
        return storagePageSize;
    }

    public static int getMaxMailsPerSession()
    {
        return maxMailsPerSession;
    }

    public static int getMaxMessageSizeKb()
    {
        return maxMessageSizeKb;
    }

    /**
     * A constant, not taken from any application property.
     */
    public static long getMaxCacheBytes()
    {
        return 15360L;
    }

    public static int getMinMailsPerSession()
    {
        return minMailsPerSession;
    }

    public static int getMinMessageSizeKb()
    {
        return minMessageSizeKb;
    }

    public static int getMaxComposingAddresses()
    {
        return maxComposingAddresses;
    }

    public static int getMaxCharactersPerPage()
    {
        return maxCharactersPerPage;
    }

    public static String getFallbackEncoding()
    {
        return fallbackEncoding;
    }

    public static int getColorMaxDifference()
    {
        return colorMaxDifference;
    }

    public static int getStorageFileSize()
    {
        return storageFileSize;
    }

    public static boolean isArabicStyle()
    {
        return arabicStyle;
    }

    public static int getSendingBufferSize()
    {
        return sendingBufferSize;
    }

    public static int getRetrievingHeaderSize()
    {
        return retrievingHeaderSize;
    }

    public static int getMaxMessages()
    {
        return maxMessages;
    }

    /**
     * Precondition: slotCounts exists, so load() or clearAll() must have run.
     */
    public static int getTotalSlotCount()
    {
        int i = 0;
        for(int j = 0; j < slotCounts.length; j++)
            i += slotCounts[j];

        return i;
    }

    /**
     * Adds slotSizes for the first SPECIAL_BASE slots (readAppProperties sets SPECIAL_BASE to
     * maxAccounts), for every slot listed in folderIds, and for slot SPECIAL_BASE + 3. Slots
     * SPECIAL_BASE to SPECIAL_BASE + 2 are left out. With the defaults of 15 accounts and 4 custom
     * folders, slotCount is 23: the sum covers slots 0 to 14, 18, and 19 to 22, and skips 15, 16
     * and 17.
     */
    public static int getTotalSlotValue()
    {
        int i = 0;
        for(int j = 0; j < FolderList.SPECIAL_BASE; j++)
            i += slotSizes[j];

        for(int k = 0; k < folderIds.length; k++)
            i += slotSizes[folderIds[k]];

        i += slotSizes[FolderList.SPECIAL_BASE + 3];
        return i;
    }

    public static int getMaxAccounts()
    {
        return maxAccounts;
    }

    public static int getMaxWhitelistSize()
    {
        return maxWhitelistSize;
    }

    public static int getMaxBlacklistSize()
    {
        return maxBlacklistSize;
    }

    public static int getMessagesPerFolderPage()
    {
        return messagesPerFolderPage;
    }

    /**
     * Returns the live static array, so writes by callers change the stored state without clearing
     * saved.
     */
    public static int[] getSlotCounts()
    {
        return slotCounts;
    }

    /**
     * Like getSlotCounts, this returns the live static array.
     */
    public static boolean[] getSlotFlags()
    {
        return slotFlags;
    }

    public final void adjustSlotSize(int i, int j)
    {
        // Adds a signed delta and clamps at zero. Example: a size of 3 with j = -5 becomes 0, not
        // -2.
        slotSizes[i] = Math.max(0, slotSizes[i] + j);
        saved = false;
    }

    public static int[] getSlotSizes()
    {
        return slotSizes;
    }

    public static long[] getSlotTimestamps()
    {
        return slotTimestamps;
    }

    public static int[] getSlotIds()
    {
        return slotIds;
    }

    public static short[] getSlotTypes()
    {
        return slotTypes;
    }

    public static byte[] getSlotLevels()
    {
        return slotLevels;
    }

    public static long[] getSlotKeys()
    {
        return slotKeys;
    }

    /**
     * Post-increment: returns the current value, then advances the static counter, which
     * saveSettings persists. This does not clear saved.
     */
    public static int nextId()
    {
        return idCounter++;
    }

    public static int getMaxCustomFolders()
    {
        return maxCustomFolders;
    }

    public static int[] getFolderIds()
    {
        return folderIds;
    }

    /**
     * folderIds and folderNames are parallel arrays. folderId must be present in folderIds;
     * otherwise j stays -1 and the array access throws ArrayIndexOutOfBoundsException.
     */
    public static String getFolderName(int folderId)
    {
        int j = -1;
        for(int k = 0; k < folderIds.length && j == -1; k++)
            if(folderId == folderIds[k])
                j = k;

        return folderNames[j];
    }

    /**
     * Same lookup as getFolderName, with the same precondition that folderId is present.
     */
    public final void setFolderName(int folderId, String name)
    {
        int j = -1;
        for(int k = 0; k < folderIds.length && j == -1; k++)
            if(folderId == folderIds[k])
                j = k;

        folderNames[j] = name;
        saved = false;
    }

    /**
     * i is a folder id and j a direction: 1 swaps it with the next position, -1 with the previous
     * one, and the names move with the ids. At either end nothing moves. Returns the resulting
     * position. Example: with {19, 20, 21, 22}, moveFolder(20, 1) gives {19, 21, 20, 22} and
     * returns 2, while moveFolder(19, -1) leaves the order as it is and returns 0.
     */
    public final int moveFolder(int i, int j)
    {
        int k = -1;
        for(int l = 0; l < folderIds.length && k == -1; l++)
            if(i == folderIds[l])
                k = l;

        if(j == 1 && k < folderIds.length - 1)
        {
            folderIds[k] = folderIds[k + 1];
            folderIds[k + 1] = i;
            String s = folderNames[k];
            folderNames[k] = folderNames[k + 1];
            folderNames[k + 1] = s;
        } else
        if(j == -1 && k > 0)
        {
            folderIds[k] = folderIds[k - 1];
            folderIds[k - 1] = i;
            String s = folderNames[k];
            folderNames[k] = folderNames[k - 1];
            folderNames[k - 1] = s;
        }
        // Searches again instead of computing k plus or minus 1, so the result is also correct
        // when no swap happened.
        int position = -1;
        for(int l = 0; l < folderIds.length && position == -1; l++)
            if(i == folderIds[l])
                position = l;

        saved = false;
        return position;
    }

    /**
     * Does not clear saved, so a later save(false, ...) does not write because of this change
     * alone.
     */
    public final void addPendingKey(long l)
    {
        if(pendingKeys == null)
            pendingKeys = new Vector();
        // Stored boxed as Long. saveSettings writes each one back through toString and
        // Long.parseLong.
        pendingKeys.addElement(new Long(l));
    }

    /**
     * Reads offset 2 (displayName) of each six-element tuple. The result has folderCount elements
     * while the loop runs over folders.size(), so the two must agree as folders.size() == 6 *
     * folderCount.
     */
    public final String[] getFolderNames()
    {
        int i = folders.size();
        String as[] = new String[folderCount];
        int j = 0;
        for(int k = 0; j < i; k++)
        {
            as[k] = (String)folders.elementAt(j + 2);
            j += 6;
        }

        return as;
    }

    /**
     * Same walk as getFolderNames, reading offset 3, the emailAddress of each tuple.
     */
    public final String[] getFolderDescriptions()
    {
        int i = folders.size();
        String as[] = new String[folderCount];
        int j = 0;
        for(int k = 0; j < i; k++)
        {
            as[k] = (String)folders.elementAt(j + 3);
            j += 6;
        }

        return as;
    }

    /**
     * Offset 0 of tuple i is the account's recordId.
     */
    public final int getFolderId(int i)
    {
        return ((Integer)folders.elementAt(i * 6 + 0)).intValue();
    }

    /**
     * Offset 5 of tuple i is the account's spareInt.
     */
    public final int getFolderOrder(int i)
    {
        return ((Integer)folders.elementAt(i * 6 + 5)).intValue();
    }

    /**
     * Static counter that saveSettings persists; post-increment returns the value before
     * advancing.
     */
    public static int nextName()
    {
        return nameCounter++;
    }

    public final String getEntryName(int i)
    {
        // entries holds (key, name, id) triples, so entry i's name is at 3i + 1.
        return (String)entries.elementAt(i * 3 + 1);
    }

    /**
     * The id must exist. Otherwise indexOfEntryId returns -1 and elementAt(-2) throws.
     */
    public final String getEntryNameById(int i)
    {
        return getEntryName(indexOfEntryId(i));
    }

    /**
     * Long counter with the same post-increment behaviour, persisted as keyCounter.
     */
    public static long nextKey()
    {
        return keyCounter++;
    }

    /**
     * Upserts by uniqueId. For an existing key, the two removals at i + 1 drop the name and the
     * id. Inserting the id and then the name at i + 1 restores the order key, name, id. Example: a
     * triple at 3..5 shrinks to the key at 3, gets the Integer at 4, then the name is inserted at
     * 4, pushing the Integer to 5. A new key is appended as a triple, and entryCount grows by one.
     */
    public final void putEntry(MailAccount account)
    {
        long l = account.uniqueId;
        int i;
        if((i = indexOfKey(l)) != -1)
        {
            i *= 3;
            entries.removeElementAt(i + 1);
            entries.removeElementAt(i + 1);
            entries.insertElementAt(new Integer(account.recordVersion), i + 1);
            entries.insertElementAt(account.displayName, i + 1);
        } else
        {
            entries.addElement(new Long(l));
            entries.addElement(account.displayName);
            entries.addElement(new Integer(account.recordVersion));
            entryCount++;
        }
        saved = false;
    }

    /**
     * i is an entry index. Each removal shifts the rest left, so three removals at 3i drop the
     * whole triple.
     */
    public final void removeEntry(int i)
    {
        i *= 3;
        entries.removeElementAt(i);
        entries.removeElementAt(i);
        entries.removeElementAt(i);
        entryCount--;
        saved = false;
    }

    /**
     * Scans only the first entryCount triples and returns the entry index, or -1 when no key
     * matches.
     */
    private int indexOfKey(long l)
    {
        int i = -1;
        for(int j = 0; j < entryCount && i == -1; j++)
        {
            Long long1 = (Long)entries.elementAt(j * 3 + 0);
            if(long1.longValue() == l)
                i = j;
        }

        return i;
    }

    public final long getEntryKey(int i)
    {
        return ((Long)entries.elementAt(i * 3 + 0)).longValue();
    }

    /**
     * i counts only entries whose key is not the uniqueId of any account tuple. An out-of-range i
     * maps to -1, and getEntryKey then throws.
     */
    public final long getVisibleEntryKey(int i)
    {
        return getEntryKey(indexOfVisibleEntry(i));
    }

    public final int getEntryId(int i)
    {
        return ((Integer)entries.elementAt(i * 3 + 2)).intValue();
    }

    // Maps an index among the entries without a folder to the entry index.
    private int indexOfVisibleEntry(int i)
    {
        // count is the number of unassigned entries seen so far; the match is the one where i ==
        // count - 1. Example: with keys [A, B, C] where B is an account's uniqueId, i = 1 selects
        // C at entry index 2.
        int j = -1;
        int count = 0;
        for(int k = 0; j == -1 && k < entryCount; k++)
        {
            Long long1 = (Long)entries.elementAt(k * 3 + 0);
            if(!containsFolderKey(long1.longValue()))
            {
                count++;
                if(i == count - 1)
                    j = k;
            }
        }

        return j;
    }

    public final int getVisibleEntryId(int i)
    {
        return getEntryId(indexOfVisibleEntry(i));
    }

    /**
     * The key must exist. Otherwise indexOfKey returns -1 and elementAt(-1) throws.
     */
    public final int getEntryIdByKey(long l)
    {
        int i = indexOfKey(l);
        return ((Integer)entries.elementAt(i * 3 + 2)).intValue();
    }

    /**
     * Returns the entry index holding id i, or -1 when none does.
     */
    public final int indexOfEntryId(int i)
    {
        int j = -1;
        for(int k = 0; k < entryCount && j == -1; k++)
        {
            Integer integer = (Integer)entries.elementAt(k * 3 + 2);
            if(integer.intValue() == i)
                j = k;
        }

        return j;
    }

    private boolean containsEntryId(int i)
    {
        // j takes each stored id and falls back to -1 on a mismatch, so the loop stops at the
        // first entry whose id equals i.
        int j = -1;
        for(int k = 0; k < entryCount && j == -1; k++)
        {
            Integer integer = (Integer)entries.elementAt(k * 3 + 2);
            if((j = integer.intValue()) != i)
                j = -1;
        }

        return j != -1;
    }

    /**
     * Returns the smallest non-negative id not used by any entry. Example: with ids {0, 1, 3}, the
     * result is 2. Each probe scans all entries.
     */
    public final int nextFreeId()
    {
        int i;
        for(i = 0; containsEntryId(i); i++);
        return i;
    }

    /**
     * The array length is entryCount - folderCount, so this relies on each account tuple's
     * uniqueId matching exactly one entry key. Returns null when that difference is zero or
     * negative.
     */
    public final String[] getUnassignedEntryNames()
    {
        int i;
        if((i = entryCount - folderCount) > 0)
        {
            String as[] = new String[i];
            int j = 0;
            for(int k = 0; k < entryCount; k++)
            {
                int l = k * 3;
                Long long1 = (Long)entries.elementAt(l + 0);
                if(!containsFolderKey(long1.longValue()))
                    as[j++] = (String)entries.elementAt(l + 1);
            }

            return as;
        } else
        {
            return null;
        }
    }

    /**
     * Compares l with offset 4 (uniqueId) of the first folderCount tuples.
     */
    public final boolean containsFolderKey(long l)
    {
        int i = -1;
        for(int j = 0; j < folderCount && i == -1; j++)
        {
            Long long1 = (Long)folders.elementAt(j * 6 + 4);
            if(long1.longValue() == l)
                i = j;
        }

        return i != -1;
    }

    /**
     * Compares l with offset 1 (the idHash) of each tuple and returns the tuple index, or -1.
     */
    public final int indexOfFolderSize(long l)
    {
        int i = -1;
        int j = folders.size();
        int k = 0;
        for(int index = 0; k < j && i == -1; index++)
        {
            long hash = ((Long)folders.elementAt(k + 1)).longValue();
            if(hash == l)
                i = index;
            k += 6;
        }

        return i;
    }

    /**
     * Matches offset 0 (recordId) and returns the tuple index, or -1.
     */
    public final int indexOfFolderId(int i)
    {
        int j = -1;
        int k = folders.size();
        int l = 0;
        for(int index = 0; l < k && j == -1; index++)
        {
            int id = ((Integer)folders.elementAt(l + 0)).intValue();
            if(id == i)
                j = index;
            l += 6;
        }

        return j;
    }

    public final boolean hasFolderId(int i)
    {
        return indexOfFolderId(i) != -1;
    }

    /**
     * For i in 0..folderCount-1, tuple i is replaced in place. Inserting at j in reverse order
     * leaves recordId, idHash, displayName, emailAddress, uniqueId, spareInt. For i equal to -1 or
     * folderCount + 1, a tuple is appended and the new folderCount is returned. Example: with 2
     * tuples, putFolder(-1, a) stores a at index 2 and returns 3. When i equals folderCount, or is
     * below -1, nothing is stored; saved is still cleared and i is returned.
     */
    public final int putFolder(int i, MailAccount account)
    {
        if(folderCount + 1 < i)
            throw new IllegalArgumentException("Wrong index used.");
        if(i >= 0 && i < folderCount)
        {
            int j = i * 6;
            folders.removeElementAt(j);
            folders.removeElementAt(j);
            folders.removeElementAt(j);
            folders.removeElementAt(j);
            folders.removeElementAt(j);
            folders.removeElementAt(j);
            folders.insertElementAt(new Integer(account.spareInt), j);
            folders.insertElementAt(new Long(account.uniqueId), j);
            folders.insertElementAt(account.emailAddress, j);
            folders.insertElementAt(account.displayName, j);
            folders.insertElementAt(new Long(account.getIdHash()), j);
            folders.insertElementAt(new Integer(account.recordId), j);
        } else
        if(i == -1 || i == folderCount + 1)
        {
            folders.addElement(new Integer(account.recordId));
            folders.addElement(new Long(account.getIdHash()));
            folders.addElement(account.displayName);
            folders.addElement(account.emailAddress);
            folders.addElement(new Long(account.uniqueId));
            folders.addElement(new Integer(account.spareInt));
            i = folderCount + 1;
            folderCount++;
        }
        saved = false;
        return i;
    }

    /**
     * i is a tuple index. Six removals at 6i drop the whole tuple.
     */
    public final void removeFolder(int i)
    {
        i *= 6;
        folders.removeElementAt(i);
        folders.removeElementAt(i);
        folders.removeElementAt(i);
        folders.removeElementAt(i);
        folders.removeElementAt(i);
        folders.removeElementAt(i);
        folderCount--;
        saved = false;
    }

    /**
     * Each limit comes from a MIDlet application property, with the second argument as the
     * default. All results go into static fields, so every instance shares them.
     */
    private void readAppProperties()
    {
        version = midlet.getAppProperty("MIDlet-Version");
        AppUtils.parseBoolean(midlet.getAppProperty("Nokia-GUI-Show-Encoding-Menu"), true);
        sslAllowed = AppUtils.parseBoolean(midlet.getAppProperty("Nokia-Allow-SSL-Support"), false);
        printAllowed = AppUtils.parseBoolean(midlet.getAppProperty("Nokia-Allow-Print-Support"), false);
        htmlStrippingAllowed = AppUtils.parseBoolean(midlet.getAppProperty("Nokia-Allow-HTML-Stripp-Support"), false);
        maxMessages = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Messages"), 1000);
        maxAccounts = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Accounts"), 15);
        maxCustomFolders = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Custom-Folders"), 4);
        // Layout: maxAccounts account slots, then four special slots, then the custom folder
        // slots. With the defaults this is 15 + 3 + 1 + 4 = 23, and the folder slots are 19 to 22.
        slotCount = maxAccounts + 3 + 1 + maxCustomFolders;
        FolderList.SPECIAL_BASE = maxAccounts;
        storagePageSize = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Storage-Page-Size"), 4096);
        storageFileSize = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Storage-File-Size"), 61440);
        messagesPerFolderPage = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Messages-Per-Folder-Page"), 25);
        colorMaxDifference = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-GUI-Foreground-Background-Color-Max-Difference"), 10);
        String s = Messages.getMessage(375);
        // The localized message 375 decides first: "0" gives true and "1" gives false. Otherwise
        // the result is the negation of Nokia-GUI-Force-Arabic-Style, so an absent property gives
        // true.
        arabicStyle = s.equals("0") ? true : s.equals("1") ? false : !AppUtils.parseBoolean(midlet.getAppProperty("Nokia-GUI-Force-Arabic-Style"), false);
        retrieveBufferSize = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Retrieve-Buffer-Size"), 1024);
        sendingBufferSize = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Sending-Buffer-Size"), 1024);
        maxMailsPerSession = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Mails-Per-Session"), 100);
        minMailsPerSession = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Min-Mails-Per-Session"), 1);
        minMessageSizeKb = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Min-Message-Size-In-Kb"), 5);
        maxMessageSizeKb = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Message-Size-In-Kb"), 300);
        maxWhitelistSize = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Whitelist-Size"), 100);
        maxBlacklistSize = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Blacklist-Size"), 100);
        AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Email-Address-Size"), 128);
        maxComposingAddresses = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Number-Of-Composing-Addresses"), 25);
        maxCharactersPerPage = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Max-Characters-Per-Message-Page"), 500);
        retrievingMessageSize = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Retrieving-Message-Size"), 419844);
        retrievingHeaderSize = AppUtils.parseIntOrDefault(midlet.getAppProperty("Nokia-Limit-Retrieving-Header-Size"), 10240);
        // Other locales, or none, keep ISO-8859-1 as the fallback and UTF-8 as the default. A
        // matched locale sets both to the same charset.
        fallbackEncoding = "ISO-8859-1";
        defaultEncoding = "UTF-8";
        locale = System.getProperty("microedition.locale");
        if(locale != null)
        {
            locale = locale.toUpperCase();
            if(locale.equals("ZH-CN"))
            {
                fallbackEncoding = defaultEncoding = "GB2312";
            } else
            {
                if(locale.equals("ZH-HK"))
                {
                    fallbackEncoding = defaultEncoding = "BIG5-HKSCS";
                } else
                if(locale.equals("ZH-TW"))
                {
                    fallbackEncoding = defaultEncoding = "BIG5";
                } else
                if(locale.equals("JA-JP"))
                {
                    fallbackEncoding = defaultEncoding = "ISO-2022-JP";
                } else
                if(locale.equals("RU-RU"))
                {
                    fallbackEncoding = defaultEncoding = "Windows-1251";
                }
            }
        }
        String property = midlet.getAppProperty("Nokia-GUI-Encodings");
        Vector vector;
        (vector = new Vector()).addElement(new String("UTF-8"));
        if(property != null)
        {
            String list = property.trim();
            // Separator is ';', else ',' or ' ' when present
            char c = ';';
            if(list.indexOf(';') == -1)
                if(list.indexOf(',') != -1)
                    c = ',';
                else
                if(list.indexOf(' ') != -1)
                    c = ' ';
            int i = list.length();
            int k = 0;
            int l = 0;
            // Each token is trimmed. Empty tokens are kept: "A;;B" yields "A", "", "B", and a
            // trailing separator adds "". The loop ends once no separator remains, when k is set
            // to the length. Example: "GBK, BIG5" has no ';' but has ',', so it yields "GBK" and
            // "BIG5".
            do
            {
                int j = list.indexOf(c, l);
                String encoding;
                if(j == -1)
                {
                    k = i;
                    encoding = list.substring(l, list.length()).trim();
                } else
                {
                    encoding = list.substring(l, j).trim();
                    l = j + 1;
                }
                vector.addElement(encoding);
            } while(k < i);
        }
        // One extra element holds the trailing null.
        encodings = new String[vector.size() + 1];
        for(int i = 0; i < vector.size(); i++)
            encodings[i] = (String)vector.elementAt(i);

        encodings[vector.size()] = null;
    }

    /**
     * The record layout is the magic "EPRF", a version byte, seven limits, the id and name
     * counters, the account tuples, keyCounter, the entry triples, then the slot arrays,
     * folderIds, folderNames and pendingKeys. Each of these is prefixed by its length, and the
     * timestamps' length is a long. loadSettings reads the fields in exactly this order, so the
     * two methods must change together.
     */
    private void saveSettings()
        throws IOException, StorageException
    {
        RecordStore store = RecordStores.open("midlet-rms://settings");
        DataOutputStream out = null;
        try
        {
        // The finally block releases the store on every path and closes the stream only when
        // writing failed before the explicit close.
        out = new DataOutputStream(store.openOutputStream());
        out.writeUTF("EPRF");
        out.writeByte(1);
        out.writeInt(maxMessages);
        out.writeInt(retrievingMessageSize);
        out.writeInt(storagePageSize);
        out.writeInt(storageFileSize);
        out.writeInt(maxAccounts);
        out.writeInt(slotCount);
        out.writeInt(maxCustomFolders);
        out.writeInt(idCounter);
        out.writeInt(nameCounter);
        out.writeInt(folderCount);
        for(int j = 0; j < folderCount; j++)
        {
            int k = j * 6;
            out.writeInt(((Integer)folders.elementAt(k + 0)).intValue());
            out.writeLong(((Long)folders.elementAt(k + 1)).longValue());
            out.writeUTF((String)folders.elementAt(k + 2));
            out.writeUTF((String)folders.elementAt(k + 3));
            out.writeLong(((Long)folders.elementAt(k + 4)).longValue());
            out.writeInt(((Integer)folders.elementAt(k + 5)).intValue());
        }

        out.writeLong(keyCounter);
        out.writeInt(entryCount);
        for(int l = 0; l < entryCount; l++)
        {
            int offset = l * 3;
            out.writeLong(((Long)entries.elementAt(offset + 0)).longValue());
            out.writeUTF((String)entries.elementAt(offset + 1));
            out.writeInt(((Integer)entries.elementAt(offset + 2)).intValue());
        }

        if(slotCounts != null)
        {
            out.writeInt(slotFlags.length);
            for(int i = 0; i < slotFlags.length; i++)
                out.writeBoolean(slotFlags[i]);

        } else
        {
            out.writeInt(0);
        }
        if(slotCounts != null)
        {
            out.writeInt(slotCounts.length);
            for(int i = 0; i < slotCounts.length; i++)
                out.writeInt(slotCounts[i]);

        } else
        {
            out.writeInt(0);
        }
        if(slotSizes != null)
        {
            out.writeInt(slotSizes.length);
            for(int i = 0; i < slotSizes.length; i++)
                out.writeInt(slotSizes[i]);

        } else
        {
            out.writeInt(0);
        }
        if(slotTimestamps != null)
        {
            out.writeLong(slotTimestamps.length);
            for(int i = 0; i < slotTimestamps.length; i++)
                out.writeLong(slotTimestamps[i]);

        } else
        {
            out.writeInt(0);
        }
        if(slotKeys != null)
        {
            out.writeInt(slotKeys.length);
            for(int i = 0; i < slotKeys.length; i++)
                out.writeLong(slotKeys[i]);

        } else
        {
            out.writeInt(0);
        }
        if(slotLevels != null)
        {
            out.writeInt(slotLevels.length);
            for(int i = 0; i < slotLevels.length; i++)
                out.writeByte(slotLevels[i]);

        } else
        {
            out.writeInt(0);
        }
        if(slotIds != null)
        {
            out.writeInt(slotIds.length);
            for(int i = 0; i < slotIds.length; i++)
                out.writeInt(slotIds[i]);

        } else
        {
            out.writeInt(0);
        }
        if(slotTypes != null)
        {
            out.writeInt(slotTypes.length);
            for(int i = 0; i < slotTypes.length; i++)
                out.writeShort(slotTypes[i]);

        } else
        {
            out.writeInt(0);
        }
        if(folderIds != null)
        {
            out.writeInt(folderIds.length);
            for(int i = 0; i < folderIds.length; i++)
                out.writeInt(folderIds[i]);

        } else
        {
            out.writeInt(0);
        }
        if(folderNames != null)
        {
            out.writeInt(folderNames.length);
            for(int i = 0; i < folderNames.length; i++)
                out.writeUTF(folderNames[i]);

        } else
        {
            out.writeInt(0);
        }
        if(pendingKeys != null)
        {
            out.writeInt(pendingKeys.size());
            for(int i = 0; i < pendingKeys.size(); i++)
                out.writeLong(Long.parseLong(pendingKeys.elementAt(i).toString()));

        } else
        {
            out.writeLong(0L);
        }
        // Closed before the flags are set, so a failing close leaves saved false.
        out.close();
        out = null;
        saved = true;
        loaded = true;
        }
        finally
        {
            if(out != null)
                try
                {
                    out.close();
                }
                catch(IOException e) { }
            RecordStores.release(store);
        }
        System.gc();
    }

    /**
     * Allocates fresh arrays from the limits, so readAppProperties must have run first.
     * Per-message arrays are sized maxMessages and filled with -1, except slotLevels, which is
     * filled with 0.
     */
    private void resetToDefaults()
    {
        slotCounts = new int[slotCount];
        slotFlags = new boolean[slotCount];
        slotSizes = new int[slotCount];
        slotTimestamps = new long[slotCount];
        for(int i = 0; i < slotCount; i++)
        {
            slotCounts[i] = 0;
            slotSizes[i] = 0;
            slotFlags[i] = false;
            slotTimestamps[i] = 0L;
        }

        slotIds = new int[maxMessages];
        slotTypes = new short[maxMessages];
        slotKeys = new long[maxMessages];
        slotLevels = new byte[maxMessages];
        for(int j = 0; j < maxMessages; j++)
        {
            slotIds[j] = -1;
            slotTypes[j] = -1;
            slotKeys[j] = -1L;
            slotLevels[j] = 0;
        }

        folderIds = new int[maxCustomFolders];
        folderNames = new String[maxCustomFolders];
        for(int k = 0; k < folderNames.length; k++)
        {
            // Custom folder slots occupy the last maxCustomFolders slot numbers. With the
            // defaults, k = 0..3 gives 19..22.
            folderIds[k] = (slotCount - maxCustomFolders) + k;
            // The first four names come from fixed messages. Later folders use message 95,
            // formatted with the one-based number k + 1.
            if(k == 0)
                folderNames[k] = Messages.getMessage(91);
            else
            if(k == 1)
                folderNames[k] = Messages.getMessage(92);
            else
            if(k == 2)
                folderNames[k] = Messages.getMessage(93);
            else
            if(k == 3)
                folderNames[k] = Messages.getMessage(94);
            else
                folderNames[k] = Messages.getMessage(95, new String[] {
                    String.valueOf(k + 1)
                });
        }

        idCounter = 0;
        nameCounter = 0;
        keyCounter = 0L;
        totalBytes = 0L;
        whitelist = new Vector();
        blacklist = new Vector();
        spamThreshold = 10;
        spamEnabled = true;
        spamMode = 0;
        folders = new Vector();
        entries = new Vector();
    }

    /**
     * loaded stays true only when the first four stored limits and slotCount equal the current
     * ones, and the stored maxAccounts and maxCustomFolders do not exceed the current ones. A
     * mismatch does not stop the read. Example: a stored maxAccounts of 10 with a current value of
     * 15 passes, but a stored value of 20 clears loaded.
     */
    private void loadSettings()
        throws IOException, StorageException
    {
        resetToDefaults();
        loading = true;
        RecordStore store = RecordStores.open("midlet-rms://settings");
        DataInputStream in = null;
        try
        {
        in = new DataInputStream(store.openInputStream());
        String s = in.readUTF();
        // loaded is set before the magic is checked. A wrong magic ends in an IOException, which
        // load() reports and which clears loaded.
        loaded = true;
        if(s.equals("EPRF"))
        {
            // Once the magic matches, loading is false, so a StorageException with ERROR_NOT_FOUND
            // raised later is printed by load() instead of being treated as an absent store.
            loading = false;
            // The version byte is read and ignored.
            in.readByte();
            loaded = (maxMessages == in.readInt() ? true : false) & loaded;
            loaded = (retrievingMessageSize == in.readInt() ? true : false) & loaded;
            loaded = (storagePageSize == in.readInt() ? true : false) & loaded;
            loaded = (storageFileSize == in.readInt() ? true : false) & loaded;
            loaded = (maxAccounts >= in.readInt() ? true : false) & loaded;
            loaded = (slotCount == in.readInt() ? true : false) & loaded;
            loaded = (maxCustomFolders >= in.readInt() ? true : false) & loaded;
            idCounter = in.readInt();
            nameCounter = in.readInt();
            // Tuples are appended to the empty Vector from resetToDefaults, and folderCount is set
            // only after all of them have been read.
            int i = in.readInt();
            for(int j = 0; j < i; j++)
            {
                folders.addElement(new Integer(in.readInt()));
                folders.addElement(new Long(in.readLong()));
                folders.addElement(in.readUTF());
                folders.addElement(in.readUTF());
                folders.addElement(new Long(in.readLong()));
                folders.addElement(new Integer(in.readInt()));
            }

            folderCount = i;
            keyCounter = in.readLong();
            int k = in.readInt();
            for(int l = 0; l < k; l++)
            {
                entries.addElement(new Long(in.readLong()));
                entries.addElement(in.readUTF());
                entries.addElement(new Integer(in.readInt()));
            }

            entryCount = k;
            int count;
            // The stored count is capped at slotCount, and only that many values are read into the
            // array.
            if((count = in.readInt()) > 0)
            {
                if(count > slotCount)
                    count = slotCount;
                for(int j = 0; j < count; j++)
                    slotFlags[j] = in.readBoolean();

            }
            if((count = in.readInt()) > 0)
            {
                if(count > slotCount)
                    count = slotCount;
                for(int j = 0; j < count; j++)
                    slotCounts[j] = in.readInt();

            }
            if((count = in.readInt()) > 0)
            {
                if(count > slotCount)
                    count = slotCount;
                for(int j = 0; j < count; j++)
                    slotSizes[j] = in.readInt();

            }
            // The stored timestamp count is skipped; the slot size count is used instead
            in.readLong();
            // count still holds the slot size count, already capped at slotCount.
            if(count > 0)
            {
                if(count > slotCount)
                    count = slotCount;
                for(int j = 0; j < count; j++)
                    slotTimestamps[j] = in.readLong();

            }
            if((count = in.readInt()) > 0)
            {
                // Per-message arrays read at most maxMessages values.
                for(int j = 0; j < maxMessages && j < count; j++)
                    slotKeys[j] = in.readLong();

            }
            if((count = in.readInt()) > 0)
            {
                for(int j = 0; j < maxMessages && j < count; j++)
                    slotLevels[j] = in.readByte();

            }
            if((count = in.readInt()) > 0)
            {
                for(int j = 0; j < maxMessages && j < count; j++)
                    slotIds[j] = in.readInt();

            }
            if((count = in.readInt()) > 0)
            {
                for(int j = 0; j < maxMessages && j < count; j++)
                    slotTypes[j] = in.readShort();

            }
            if((count = in.readInt()) > 0)
            {
                // Folder ids and names read at most maxCustomFolders values.
                for(int j = 0; j < maxCustomFolders && j < count; j++)
                    folderIds[j] = in.readInt();

            }
            if((count = in.readInt()) > 0)
            {
                for(int j = 0; j < maxCustomFolders && j < count; j++)
                    folderNames[j] = in.readUTF();

            }
            // A count of zero leaves pendingKeys as it was.
            if((count = in.readInt()) > 0)
            {
                pendingKeys = new Vector();
                for(int j = 0; j < count; j++)
                    pendingKeys.addElement(new Long(in.readLong()));

            }
            // The in-memory state now matches the store, so a later save(false, ...) writes
            // nothing until a change clears saved.
            saved = true;
            loading = true;
        } else
        {
            throw new IOException(Messages.getMessage(32));
        }
        }
        finally
        {
            if(in != null)
                try
                {
                    in.close();
                }
                catch(IOException e) { }
            RecordStores.release(store);
        }
    }

    private void loadSpam()
        throws IOException, StorageException
    {
        // The spam record layout is the magic "ESPM", a version byte, enabled, threshold, mode as
        // a byte, then the length-prefixed whitelist and blacklist.
        RecordStore store = RecordStores.open("midlet-rms://spam");
        DataInputStream in = null;
        try
        {
        in = new DataInputStream(store.openInputStream());
        String s = in.readUTF();
        // The version byte is consumed before the magic is checked.
        in.readByte();
        if(s.equals("ESPM"))
        {
            spamEnabled = in.readBoolean();
            spamThreshold = in.readInt();
            // The mode is stored as a single byte, so only values from -128 to 127 read back
            // unchanged. Example: 200 is written as its low 8 bits and reads back as -56.
            spamMode = in.readByte();
            whitelist = new Vector();
            int i = in.readInt();
            for(int j = 0; j < i; j++)
                whitelist.addElement(in.readUTF());

            blacklist = new Vector();
            int k = in.readInt();
            for(int l = 0; l < k; l++)
                blacklist.addElement(in.readUTF());

        } else
        {
            throw new IOException(Messages.getMessage(32));
        }
        }
        finally
        {
            if(in != null)
                try
                {
                    in.close();
                }
                catch(IOException e) { }
            RecordStores.release(store);
        }
    }

    public final void saveSpam()
        throws IOException, StorageException
    {
        RecordStore store = RecordStores.open("midlet-rms://spam");
        // Unlike saveSettings, this runs whether or not saved is set, and any exception propagates
        // to the caller.
        DataOutputStream out = new DataOutputStream(store.openOutputStream());
        out.writeUTF("ESPM");
        out.writeByte(1);
        out.writeBoolean(spamEnabled);
        out.writeInt(spamThreshold);
        out.writeByte(spamMode);
        if(whitelist != null)
        {
            int count;
            // A null list is written as count 0, so loadSpam restores it as an empty Vector.
            out.writeInt(count = whitelist.size());
            int j = 0;
            while(j < count) 
            {
                out.writeUTF((String)whitelist.elementAt(j));
                j++;
            }
        } else
        {
            out.writeInt(0);
        }
        if(blacklist != null)
        {
            int count;
            out.writeInt(count = blacklist.size());
            int k = 0;
            while(k < count) 
            {
                out.writeUTF((String)blacklist.elementAt(k));
                k++;
            }
        } else
        {
            out.writeInt(0);
        }
        out.close();
        RecordStores.release(store);
    }

    /**
     * Accounts are loaded by folder index, so their records must be deleted before resetToDefaults
     * empties folders. Then both record stores are emptied and every field is reset. Setting saved
     * to false makes the next save write the defaults.
     */
    public final void clearAll(AppController controller)
    {
        for(int i = 0; i < folderCount; i++)
            try
            {
                // Each account is loaded from its tuple index and its records are deleted. A
                // failure is printed and the loop moves on to the next account.
                MailAccount.loadAccountAt(i, this).deleteRecords(controller, true);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        try
        {
            // A failure while deleting either store is printed and does not stop the reset.
            RecordStore store = RecordStores.open("midlet-rms://spam");
            store.delete();
            RecordStores.release(store);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            RecordStore store = RecordStores.open("midlet-rms://settings");
            store.delete();
            RecordStores.release(store);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        resetToDefaults();
        saved = false;
        loaded = true;
    }

    /**
     * Number of six-element tuples in folders. saveSettings writes that many tuples.
     */
    public int folderCount = 0;
    /**
     * Number of (key, name, id) triples in entries.
     */
    public int entryCount = 0;
    public boolean spamEnabled = true;
    public int spamThreshold = 10;
    public int spamMode = 0;
    public Vector whitelist;
    public Vector blacklist;
    public Vector pendingKeys;
    /**
     * Set by readAppProperties from the locale, together with fallbackEncoding.
     */
    public static String defaultEncoding;
    public static int retrieveBufferSize;
    /**
     * idCounter, nameCounter and keyCounter are persisted in the settings record and restored by
     * loadSettings.
     */
    private static int idCounter;
    private static int nameCounter;
    private static long keyCounter;
    /**
     * Computed in readAppProperties from maxAccounts and maxCustomFolders. It sizes slotFlags,
     * slotCounts, slotSizes and slotTimestamps.
     */
    private static int slotCount;
    private static boolean slotFlags[];
    private static int slotCounts[];
    private static int slotSizes[];
    private static long slotTimestamps[];
    /**
     * slotIds, slotTypes, slotLevels and slotKeys are parallel arrays indexed by message slot,
     * each sized maxMessages.
     */
    private static int slotIds[];
    private static short slotTypes[];
    private static byte slotLevels[];
    private static long slotKeys[];
    /**
     * Parallel to folderNames. Each is sized maxCustomFolders and holds slot numbers of the custom
     * folders.
     */
    private static int folderIds[];
    private static String folderNames[];
    private static int maxMessages;
    private static int maxAccounts;
    private static int maxCustomFolders;
    private static int retrievingMessageSize;
    private static int retrievingHeaderSize;
    private static int maxComposingAddresses;
    private static int maxCharactersPerPage;
    private static int maxWhitelistSize;
    private static int maxBlacklistSize;
    private static int storagePageSize;
    private static int storageFileSize;
    private static int messagesPerFolderPage;
    private static boolean sslAllowed;
    private static boolean printAllowed;
    private static boolean htmlStrippingAllowed;
    private static boolean arabicStyle;
    private static int maxMailsPerSession;
    private static int minMailsPerSession;
    private static int minMessageSizeKb;
    private static int maxMessageSizeKb;
    private static int colorMaxDifference;
    private static int sendingBufferSize;
    private static String version;
    private static String fallbackEncoding;
    private static long totalBytes = 0L;
    private MIDlet midlet;
    // Flat list of (key, name, id) triples
    private Vector entries;
    // Flat list of (recordId, idHash, displayName, emailAddress, uniqueId, spareInt) tuples
    private Vector folders;
    /**
     * saved is false while there are changes not yet written. Every setter clears it, and only
     * saveSettings and loadSettings set it to true.
     */
    private boolean saved;
    /**
     * True after a settings read that matched the current limits, after a successful saveSettings,
     * or after clearAll.
     */
    private boolean loaded;
    /**
     * Read by load() to tell a missing store apart from a failure during the read. loadSettings
     * sets it before opening the store and clears it once the magic matches.
     */
    private boolean loading;
}
