/*
 * PageRecord holds one stored page's metadata and text body, and keeps them in a private RMS
 * record store named after a numeric record id. That store has three records: the text at ID 1, a
 * segment block at ID 2 and the metadata at ID 3. save opens the store, calls writeText, then
 * writeBlock or an empty placeholder, then writeMeta, closes the store and updates the RecordEntry
 * key and slot totals. load reverses this: it reads the metadata, then the text, and may hand the
 * record to PageSaver. Text, block and metadata all pass through the shared MailUtils.buffer and
 * the single static openStore, so these calls must not interleave.
 */
package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * save starts from PageRecord(true) for a new page, while load starts from a bare
 * PageRecord(false) and fills it through loadMeta.
 */
public class PageRecord {
    
    // space reserved at the start of the shared buffer when loading text
    
    public static int headroom = 7168;
    
    // metadata string fields
    
    public String title, shortTitle, heading, keywords, summary, body;
    /**
     * When pendingContent is non-empty at save time, writeText encodes it as the new text body in
     * the charset named by encoding. writeMeta also uses encoding to turn body into bodyBytes when
     * bodyBytes is null.
     */
    public String source, category, extra, notes, encoding, tags, pendingContent;
    /**
     * The three style flags travel as bits 1, 2 and 4 of one int in the metadata record, and
     * hidden is stored as its own boolean. loadMeta only ever sets the style flags to true, so it
     * relies on a fresh record starting with them false.
     */
    public boolean underlined, italic, strikethrough, hidden;
    /**
     * ownerId is written as a UTF string right after hidden; null is written as an empty string.
     */
    public String ownerId;
    
    // bounds of the text body within the shared buffer
    
    public int textStart = 0;
    /**
     * textStart and textEnd are byte offsets into MailUtils.buffer. writeText moves the text to
     * the front, so after a save textStart is 0 and textEnd is the stored text length.
     */
    public int textEnd = 0;
    /**
     * textLength is read back as the first int of the metadata record, which writeMeta writes as
     * textEnd - textStart.
     */
    public int textLength = 0;
    
    // partial loading state
    
    public int readState = -1;
    /**
     * readState -1 means decodeText found no more text, and load sets it to 0 before parsing.
     * bytesRead starts at -1 in load and accumulates the counts returned by decodeText's reader,
     * which are characters rather than bytes.
     */
    public int bytesRead = -1;
    public int part = 0;
    /**
     * decodeText sets this to the buffer position after its last read: the starting offset plus
     * the bytes the reader took from the stream.
     */
    public int lastReadCount = 0;
    
    // size of the record store; holds the style flags while writing
    
    public int totalSize = 0;
    
    // encoded body text
    
    public byte[] bodyBytes;
    
    // content segments
    
    public int anchorIndex, linkCount;
    /**
     * offsets[i] is the end position of segment i in the buffer, and the segment starts at
     * offsets[i-1], or at 0 for the first. For example, offsets {400, 1400} make the second
     * segment run from 400 to 1400, which is 1000 bytes. linkCount is the number of segments, and
     * loadMeta allocates the arrays only when it is above zero.
     */
    public int[] offsets;
    /**
     * These arrays run parallel to offsets. findSegments treats a segment with a null or empty
     * link name as inline text. getLinkUrls lists a segment when its type is not inline or its
     * name is non-empty.
     */
    public String[] charsets, mimeTypes, linkNames;
    /**
     * extraLinks holds further URL strings; the metadata stores their count in a single byte.
     */
    public String[] extraLinks;
    
    // other data
    
    public String mimeType;
    /**
     * timestamp is the last field of the metadata record. recordId is the numeric name of this
     * page's record store; it stays negative until the first successful save assigns one.
     */
    public long timestamp, recordId;

    /**
     * load clears dirty. loadMeta sets hasLinkNames when any segment has a non-empty link name.
     */
    public boolean dirty, hasLinkNames;
 
    /**
     * There is one open store shared by all instances. openRecord closes any previous store first,
     * and closeRecord clears this field even when closing fails.
     */
    private static RecordStore openStore;
    /**
     * This is the store name used by the save in progress: the existing recordId, or the next
     * value of RecordEntry.sequence for a new page.
     */
    public static long currentRecordId = -1L;
    
    /**
     * writeBlock sets this from the storeTextSeparately setting. When true, writeBlock writes
     * every segment from the first offset instead of only those after the last text segment.
     */
    private boolean wrapEnabled;

    /**
     * Passing false skips reset and leaves the string fields null; load uses this because loadMeta
     * fills them from the store.
     */
    public PageRecord (boolean b) {
        recordId = -1L;
        if (b) reset();
    }

    /**
     * Sets the strings to empty and the style, dirty and hasLinkNames flags to false; anchorIndex
     * -1 and linkCount 0 mean no segments. hidden, bodyBytes, the segment arrays and the text
     * bounds keep their values.
     */
    public void reset () {
        title = shortTitle = heading = keywords = summary = body = source =
          category = extra = notes = encoding = tags = pendingContent = ownerId = "";
        underlined = italic = strikethrough = dirty = hasLinkNames = false;
        timestamp = 0L;
        anchorIndex = -1;
        linkCount = 0;
        return;
    }

    private static void openRecord (long recordId) throws RecordStoreException {
        // openStore holds only one store, so any store already open is closed before another is
        // opened.
        if (openStore != null) closeRecord();
		Thread.yield();
        // Each page has its own private store named by the decimal record id. The store is created
        // when missing, so a new page's store starts with no records.
        openStore = RecordStore.openRecordStore (Long.toString (recordId), true, 
          RecordStore.AUTHMODE_PRIVATE, false);
        return;
    }

    /**
     * closeRecord expects a store to be open. Any close failure is rethrown after the finally
     * block has cleared openStore.
     */
    public static void closeRecord () throws RecordStoreException {
        try {
            openStore.closeRecordStore();
        } catch (RecordStoreException rse) {
            throw rse;
        } finally {
            // Clearing the field here lets save's finally block tell whether a store is still
            // open.
            openStore = null;
        }
        return;
    }

    // if record doesn't exist yet, assign it a new ID
    
    public void save (RecordEntry key, int index, long lastRecordId, 
      boolean writeText, boolean appendBlock, int[] keyRef) throws IOException,
        RecordStoreFullException, RecordStoreException, AlertException {
        // A negative recordId marks a page that has never been saved. Such a page takes a new
        // store name from RecordEntry.sequence; for example, sequence 41 gives store 42.
        boolean newRecord = recordId < 0L;
        boolean replaceBody = false;
        currentRecordId = (recordId < 0L) ? ++RecordEntry.sequence : recordId;
        // A new store is empty, and addRecord hands out record IDs 1, 2 and 3 in call order.
        // Forcing the text write, and an empty block when none is appended, keeps the text at ID
        // 1, the block at ID 2 and the metadata at ID 3, which is what the load methods read.
        if (newRecord) writeText = true;
        // From here on the write helpers rely on openStore, and any failure still reaches the
        // finally block that closes it.
        openRecord (currentRecordId);
        int initialOldSize;
        long newSize;
        try {
            // The store size before writing is kept so that the slot total can be corrected by the
            // old and new sizes afterwards.
            initialOldSize = openStore.getSize();
            if (writeText) writeText();
            // writeBlock may close the current store to copy a block from lastRecordId, but it
            // leaves the current store open again when it returns.
            if (appendBlock) writeBlock (index, lastRecordId, currentRecordId, keyRef);
            else if (newRecord) openStore.addRecord (MailUtils.buffer, 0, 0);
            // writeMeta runs last, so in a new store it lands at ID 3.
            writeMeta (index, currentRecordId);
            // recordId is set only after all writes have succeeded, so a failed first save leaves
            // the page marked as new.
            if (newRecord) recordId = currentRecordId;
            newSize = openStore.getSize();
        } finally {
            // closeRecord is skipped when openStore is already null, since closeRecord needs an
            // open store.
            if (openStore != null) closeRecord();
        }
        // With a key, the index entry is pointed at this store and saved, its slot is marked
        // unloaded, and the slot total is adjusted.
        if (key != null) {
            key.lastUsed = currentRecordId;
            // key.index is tested before applyPreference and RecordEntry.save run, to tell whether
            // this is the entry's first save.
            boolean firstTime = key.index == -1;
            key.applyPreference (this);
            RecordEntry.save (key, index);
            RecordEntry.markSlotUnloaded (index);
            // an existing entry's old size is taken off the slot total first
            if (!newRecord && !firstTime) EMCL3.addTime (index, -initialOldSize);
            // When getSize reports no change, sizeOfRecord measures the store again by reopening
            // it.
            if (initialOldSize == newSize) newSize = sizeOfRecord (recordId);
            // Example: an existing entry that grows from 2048 to 3072 bytes first takes 2048 off
            // the slot and then adds 3072, a net change of 1024.
            EMCL3.addTime (index, newSize);
            EMCL3.saveState (false, true, true);
        }
        return;
    }

    public void loadText (int index, boolean openAndClose) throws IOException,
      RecordStoreException {
        // Record 1 is the text and is read into the buffer from index onward. With openAndClose
        // false the caller must already have the store open, as load does.
        if (openAndClose) openRecord (recordId);
        openStore.getRecord (1, MailUtils.buffer, index);
        if (openAndClose) closeRecord();
        return;
    }

    public void loadBlock (int index, long recordId) throws IOException,
      RecordStoreException {
        // The method opens a store only when none is open, and closes only what it opened. It
        // therefore reads from whichever store is open, as writeBlock does after opening the
        // earlier record; the recordId argument matters only when it has to open one.
        boolean openAndClose = openStore == null;
        if (openAndClose) openRecord (recordId);
        // Record 2 is the segment block, and reading it overwrites the shared buffer from index
        // onward.
        openStore.getRecord (2, MailUtils.buffer, index);
        if (openAndClose) closeRecord();
        return;
    }

    public void loadPart (int index) throws IOException, RecordStoreException {
        // Reads this page's own block into the buffer at index, opening the store only if none is
        // open.
        loadBlock (index, recordId);
        return;
    }

    // assume record is already emptied and open
    
    public void loadMeta (long recordId) throws IOException, RecordStoreException {
        // The store must already be open. The metadata record overwrites the start of the shared
        // buffer, and dataIn then reads the fields back in exactly the order writeMeta writes
        // them.
        openStore.getRecord (3, MailUtils.buffer, 0);
        MailUtils.dataIn.reset();
        this.recordId = recordId;
        textLength = MailUtils.dataIn.readInt();
        // A length below 1 means no body bytes were stored, and bodyBytes becomes null.
        short bodyBytesLength = MailUtils.dataIn.readShort();
        if (bodyBytesLength < 1)
            bodyBytes = null;
        else {
            bodyBytes = new byte [bodyBytesLength];
            MailUtils.dataIn.read (bodyBytes, 0, bodyBytesLength);
        }
        title = MailUtils.dataIn.readUTF();
        shortTitle = MailUtils.dataIn.readUTF();
        heading = MailUtils.dataIn.readUTF();
        keywords = MailUtils.dataIn.readUTF();
        summary = MailUtils.dataIn.readUTF();
        source = MailUtils.dataIn.readUTF();
        encoding = MailUtils.dataIn.readUTF();
        category = MailUtils.dataIn.readUTF();
        tags = MailUtils.dataIn.readUTF();
        mimeType = MailUtils.dataIn.readUTF();
        // Bits 1, 2 and 4 of this int map to underlined, italic and strikethrough; for example, 5
        // sets underlined and strikethrough.
        int flags = MailUtils.dataIn.readInt();
        if ((flags & 1) > 0) underlined = true;
        if ((flags & 2) > 0) italic = true;
        if ((flags & 4) > 0) strikethrough = true;
        hidden = MailUtils.dataIn.readBoolean();
        ownerId = MailUtils.dataIn.readUTF();
        // At this point totalSize is the space the whole store occupies, all three records
        // included.
        totalSize = openStore.getSize();
        // A count of zero allocates nothing and leaves the arrays as they were; on a record made
        // by load they stay null.
        linkCount = MailUtils.dataIn.readShort();
        if (linkCount > 0) {
            offsets = new int [linkCount];
            charsets = new String [linkCount];
            mimeTypes = new String [linkCount];
            linkNames = new String [linkCount];
        }
        for (int i = 0; i < linkCount; i++) {
            offsets [i] = MailUtils.dataIn.readInt();
            charsets [i] = MailUtils.dataIn.readUTF();
            mimeTypes [i] = MailUtils.dataIn.readUTF();
            linkNames [i] = MailUtils.dataIn.readUTF();
            // One non-empty link name among the segments is enough to set hasLinkNames.
            if (linkNames [i] != null && linkNames [i].length() > 0) 
                hasLinkNames = true;
        }
        // The extra link count is one byte, matching the byte writeMeta writes.
        byte extraCount = MailUtils.dataIn.readByte();
        if (extraCount > 0) {
            extraLinks = new String [extraCount];
            for (int i = 0; i < extraCount; i++) extraLinks [i] = MailUtils.dataIn.readUTF();
        }
        timestamp = MailUtils.dataIn.readLong();
        return;
    }

    /*
     *  The writeText method prepares the text body in the shared buffer, then 
     *  writes it as the first record.  Pending content is encoded and becomes the
     *  first segment; otherwise the existing text segments are reused and the
     *  internal text start and length values are set.
     */
    
    private void writeText () throws IOException, RecordStoreFullException, RecordStoreException {
        // Non-empty pending content replaces the text. It is encoded 1024 characters at a time
        // into the buffer from position 0; for example, 2500 characters take passes of 1024, 1024
        // and 452.
        if (pendingContent != null && pendingContent.length() > 0) {
            
            // encode the string into the shared buffer using the selected 
            // encoding

            if (encoding == null) encoding = "UTF-8";
            int step = 1024;
            int offset = 0;
            int maxLength = pendingContent.length();
            for (int i = 0; i < maxLength; i += step) {
                byte[] tmp = null;
                Thread.yield();
                String sub = pendingContent.substring (i,
                  (maxLength > i + step) ? i + step : maxLength);
                // If the charset name is unsupported, this chunk and all later ones use UTF-8, and
                // encoding keeps that fallback for writeMeta.
                try {
                    tmp = sub.getBytes (encoding);
                } catch (Exception e) {
                    encoding = "UTF-8";
                    tmp = sub.getBytes (encoding);
                }
                // The encoded chunks are laid end to end in the buffer, so offset ends as the
                // total byte length of the text.
                System.arraycopy (tmp, 0, MailUtils.buffer, offset, tmp.length);
                offset += tmp.length;
            }
            textStart = 0;
            textEnd = offset;
            // When segments exist, segment 0 is rewritten to describe the new text: it ends at
            // textEnd, uses the chosen charset and type text/plain, and has no link name.
            if (offsets != null) {
                offsets [0] = textEnd;
                charsets [0] = encoding;
                mimeTypes [0] = "text/plain";
                linkNames [0] = "";
            }
        } else {
            // Without pending content, the text is made of the inline text segments already in the
            // buffer. Plain-text segments are preferred, and HTML segments are used only when
            // there are no plain ones.
            int[] indices = findSegments ("text/plain");
            if (indices == null) indices = findSegments ("text/html");
            // With no text segments, the bytes between textStart and textEnd are moved to the
            // front; for example, start 200 and end 1200 become start 0, end 1000, length 1000.
            if (indices == null) {
                if (textEnd - textStart > 0) {
                    System.arraycopy (MailUtils.buffer, textStart, MailUtils.buffer, 0, textEnd - textStart);
                    textEnd = textEnd - textStart;
                    textStart = 0;
                    textLength = textEnd - textStart;
                } else {
                    textEnd = textStart = textLength = 0;
                }
            } else {
                // The text runs from 0 to the end of the last text segment, so it also covers
                // every segment before that one. For example, text indices {0, 2} with offsets
                // {400, 1400, 3400} give a text of 3400 bytes.
                textEnd = offsets [indices [indices.length - 1]];
                textStart = 0;
                textLength = textEnd - textStart;
            }
        }
        
        // add page record to the rms
        
        int capacity = openStore.getSizeAvailable();
        // The capacity check throws before anything is written, so a full store leaves record 1 as
        // it was.
        if (capacity < (textEnd - textStart))
            throw new RecordStoreFullException (Strings.get (152));
        // An existing record 1 is replaced. In a new, empty store, addRecord gives the text ID 1.
        if (openStore.getNumRecords() >= 1)
            openStore.setRecord (1, MailUtils.buffer, 0, (textEnd - textStart));
        else
            openStore.addRecord (MailUtils.buffer, 0, (textEnd - textStart));
            
        return;
    }
    
    /*
     *  The writeBlock method writes the segment data as the second record,
     *  first loading it from an earlier record when one is given.
     */

    private void writeBlock (int index, long lastRecordId, long currentRecordId, int[] keyRef) 
      throws IOException, RecordStoreFullException, RecordStoreException {
      
        // The wrapping choice is read from the current settings on every call, before the block
        // offsets are computed.
        wrapEnabled = !EMCL3.instance.settings.storeTextSeparately;
        // With an earlier record id, that record's block is read into the buffer at 0 and then the
        // current store is reopened. The block written below therefore comes from the earlier
        // record.
        if (lastRecordId != -1L) {
            closeRecord();
            openRecord (lastRecordId);
            loadBlock (0, lastRecordId);
            closeRecord();
            openRecord (currentRecordId);
        }
        // Worked numbers: with offsets {400, 1400, 3400} and text segment indices {0}, the
        // non-wrapping branch writes from 400 for 3000 bytes. The wrapping branch writes from 400
        // for 3000 bytes, or from 0 when an earlier record's block was loaded.
        int[] indices = findSegments ("text/");
        // start and count stay 0 when there are no segments or no text segment, and an empty
        // record 2 is then written.
        int start = 0;
        int count = 0;
        if (offsets != null && offsets.length > 0 && indices != null) {
            if (!wrapEnabled) {
                // Another example: text indices {0, 1} with offsets {400, 1400, 3400} start the
                // block at 1400 with a count of 2000.
                start = offsets [indices [indices.length - 1]];
                count = offsets [offsets.length - 1] - start;
                if (lastRecordId != -1L) start = 0;
            } else {
                // When wrapping, the block spans from the end of segment 0 to the end of the last
                // segment.
                start = (lastRecordId != -1L) ? 0 : offsets [0];
                count = offsets [offsets.length - 1] - offsets [0];
            }
        }
        // The block is checked against the free space before record 2 is written, in the same way
        // as the text.
        int capacity = openStore.getSizeAvailable();
        if (capacity < count)
            throw new RecordStoreFullException (Strings.get (152));
        // Record 2 is replaced if present; otherwise addRecord gives it ID 2 because the text was
        // added first.
        if (openStore.getNumRecords() >= 2) 
            openStore.setRecord (2, MailUtils.buffer, start, count);
        else
            openStore.addRecord (MailUtils.buffer, start, count);
        return;
    }

    private void writeMeta (int index, long recordId) throws IOException,
      RecordStoreFullException, RecordStoreException {
        // The record below is taken from MailUtils.buffer at 0 for byteOut's length, so the code
        // relies on dataOut writing through byteOut into that buffer; rewind starts it at position
        // 0.
        MailUtils.byteOut.rewind();
        // The first field is the text length, which loadMeta reads back as textLength.
        MailUtils.dataOut.writeInt (textEnd - textStart);
        // Existing bodyBytes are written as they are; body is encoded only when bodyBytes is null.
        if (bodyBytes == null) {
            if (body == null || (body != null && body.length() == 0))
                body = "";
            try {
                // Charset names over 30 characters are cut to their first 29. Any failure,
                // including a null encoding whose NullPointerException is caught as a Throwable,
                // falls back to UTF-8.
                if (encoding.length() > 30) encoding = encoding.substring (0,29);
                bodyBytes = body.getBytes (encoding);
            } catch (Throwable e) {
                bodyBytes = body.getBytes ("UTF-8");
            }
        }
        // The body length goes in a short, matching loadMeta's readShort.
        MailUtils.dataOut.writeShort (bodyBytes.length);
        MailUtils.dataOut.write (bodyBytes);
        // Null strings are written as empty ones, because writeUTF cannot take null.
        MailUtils.dataOut.writeUTF (title == null ? "" : title);
        MailUtils.dataOut.writeUTF (shortTitle == null ? "" : shortTitle);
        MailUtils.dataOut.writeUTF (heading == null ? "" : heading);
        MailUtils.dataOut.writeUTF (keywords == null ? "" : keywords);
        MailUtils.dataOut.writeUTF (summary == null ? "" : summary);
        MailUtils.dataOut.writeUTF (source == null ? "" : source);
        MailUtils.dataOut.writeUTF (encoding == null ? "" : encoding);
        MailUtils.dataOut.writeUTF (category == null ? "" : category);
        MailUtils.dataOut.writeUTF (tags == null ? "" : tags);
        MailUtils.dataOut.writeUTF (mimeType == null ? "" : mimeType);
        // totalSize is reused to build the flag bits; for example, underlined with strikethrough
        // gives 1 | 4 = 5.
        totalSize = 0;
        if (underlined) totalSize = 1;
        if (italic) totalSize |= 2;
        if (strikethrough) totalSize |= 4;
        MailUtils.dataOut.writeInt (totalSize);
        MailUtils.dataOut.writeBoolean (hidden);
        MailUtils.dataOut.writeUTF (ownerId == null ? "" : ownerId);
        Thread.yield();
        // Each segment writes its offset, charset, type and name. Null charsets and names are
        // replaced in the arrays themselves before they are written.
        MailUtils.dataOut.writeShort (linkCount);
        for (int i = 0; i < linkCount; i++) {
            MailUtils.dataOut.writeInt (offsets [i]);
            if (charsets [i] == null) charsets [i] = MailUtils.defaultCharset;
            MailUtils.dataOut.writeUTF (charsets [i]);
            MailUtils.dataOut.writeUTF (mimeTypes [i]);
            if (linkNames [i] == null) linkNames [i] = "";
            MailUtils.dataOut.writeUTF (linkNames [i]);
        }
        // A null or empty extraLinks array writes a count of 0 and no strings.
        byte extraCount = (byte)((extraLinks == null || extraLinks.length <= 0) ? 0 : 
          extraLinks.length);
        MailUtils.dataOut.writeByte (extraCount);
        for (int i = 0; i < extraCount; i++) MailUtils.dataOut.writeUTF (extraLinks [i]);
        MailUtils.dataOut.writeLong (timestamp);
        // As with the other records, nothing is stored if byteOut's length exceeds the free space.
        int capacity = openStore.getSizeAvailable();
        if (capacity < MailUtils.byteOut.length())
            throw new RecordStoreFullException (Strings.get (152));
        // In a new store, addRecord gives the metadata ID 3, after the text and the block.
        if (openStore.getNumRecords() >= 3)
            openStore.setRecord (3, MailUtils.buffer, 0, MailUtils.byteOut.length());
        else
            openStore.addRecord (MailUtils.buffer, 0, MailUtils.byteOut.length());
        return;
    }

    public static void saveTo (PageRecord localRecord, RecordEntry key, 
      int index, boolean unusedFlag, boolean writeText, long lastRecordId, boolean appendBlock, 
      int[] keyRef) throws IOException, RecordStoreFullException, RecordStoreException, 
        AlertException {
        // Delegates to save with the arguments reordered; unusedFlag is not passed on.
        localRecord.save (key, index, lastRecordId, writeText, appendBlock, keyRef);
        return;
    }

    public static PageRecord load (RecordEntry key, int flags, int index) 
      throws IOException, RecordStoreException {
        // The store is named by the entry's lastUsed id, which save sets to the record's id.
        long recordId = key.lastUsed;
        openRecord (recordId);
        PageRecord record = new PageRecord (false);
        try {
            // The metadata is read first because it lands at the start of the shared buffer; the
            // text read next overwrites it.
            record.loadMeta (recordId);
            // Flag value 4 places text at headroom. A text record of at least 56320 - headroom
            // bytes (49152 with headroom 7168) is read at 0 and then shifted up by headroom,
            // dropping the buffer's last headroom bytes. Smaller text is read straight to
            // headroom. Both branches then set textStart to 0 and textEnd to textLength.
            if (flags == 4) {
                if (openStore.getRecordSize (1) >= 56320 - headroom) {
                    record.loadText (0, false);
                    System.arraycopy (MailUtils.buffer, 0, MailUtils.buffer, 
                      headroom, MailUtils.buffer.length - headroom);
                    record.textStart = 0;
                    record.textEnd = record.textLength;
                } else {
                    record.loadText (headroom, false);
                    record.textStart = 0;
                    record.textEnd = record.textLength;
                }
            } else {
                // Other flag values read the text to position 0 and leave the text bounds at 0.
                record.loadText (0, false);
            }
        } finally {
            // The store is closed even when a read fails.
            closeRecord();
        }
        // Flag value 2 hands the record to PageSaver.parse with readState 0 and bytesRead -1.
        // Errors are shown as an alert instead of being thrown, and PageSaver.release runs in
        // either case.
        if (flags == 2) {
            try {
                System.gc();
                record.textStart = 0;
                record.readState = 0;
                record.bytesRead = -1;
                record.textEnd = record.textLength;
                PageSaver.parse (record, key);
            } catch (Exception e) {
                MailUtils.showAlert (e.getMessage(), EMCL3.instance.currentDisplayable(), 
                  AlertType.ERROR, -2);
            } finally {
                PageSaver.release();
            }
        }
        record.dirty = false;
        return record;
    }
    
    private int[] findSegments (String mode) {
        // Returns, in ascending order, the indices of segments with a null or empty link name
        // whose mime type contains the lower-cased mode, or null when none match. For example,
        // "text/" matches both text/plain and text/html.
        int[] indices = null;
        Vector v = new Vector();
        if (linkCount > 0) {
            mode = mode.toLowerCase().trim();
            for (int i = 0; i < linkCount; i++) {
                if ((linkNames [i] != null && linkNames [i].length() == 0) || 
                  linkNames [i] == null) {
                    if (mimeTypes [i].indexOf (mode) != -1) 
                      v.addElement (new Integer (i));
                }
            }
        }
        int n = v.size();
        if (n > 0) {
            indices = new int [n];
            for (int i = 0; i < n; i++) indices [i] = ((Integer)v.elementAt(i)).intValue();
        }
        v = null;
        return indices;
    }

    // a length of zero or less decodes the whole text in 1024-character passes
    
    public static String decodeText (int length, PageRecord record, String encName, int recordOffset) {
        // Bytes are decoded from MailUtils.buffer starting at recordOffset and ending at
        // offsets[0] when segments exist, or at textLength otherwise. A positive length makes one
        // read of up to that many characters, and 0 makes a single 1024-character read. Only a
        // negative length repeats 1024-character passes into sb until readState becomes -1.
        Thread.yield();
        char[] buffer = null;
        StringBuffer sb = null; // null in case not needed
        int readLength = length;
        int offset = 0;
        ByteArrayInputStream bais = null;
        InputStreamReader r = null;
        try {
            if (readLength > 0) buffer = new char [readLength];
            else {
                sb = new StringBuffer();
                readLength = 1024;
                buffer = new char [readLength];
            }
            int readPos = 0;
            boolean done = false;
            while (!done) {
                // The charset is chosen afresh on each pass: encName first, then the first
                // segment's charset, then the record's encoding, then MailUtils.defaultCharset.
                String charset = MailUtils.defaultCharset;
                if (encName != null)
                    charset = encName;
                else if (record.charsets != null && record.charsets [0] != null && 
                  record.charsets [0].length() > 0)
                    charset = record.charsets [0];
                else if (record.encoding != null && record.encoding.length() > 0)
                    charset = record.encoding;
                int bytesRead;
                try {
                    // The previous pass's streams are closed before new ones are built.
                    if (bais != null && r != null) {
                        bais.close();
                        r.close();
                    }
                    // A new stream is built on every pass because recordOffset moves forward
                    // between passes.
                    if (record.offsets != null) 
                        bais = new ByteArrayInputStream (MailUtils.buffer, recordOffset, 
                          record.offsets [0] - recordOffset);
                    else bais = new ByteArrayInputStream (MailUtils.buffer, recordOffset, 
                      record.textLength - recordOffset);
                    // The bytes available before and after the read give how far the reader
                    // advanced, which goes into lastReadCount.
                    int availableBytes = bais.available();
                    r = new InputStreamReader (bais, charset);
                    // offset returns to 0 between passes, so each read asks for up to readLength
                    // characters.
                    bytesRead = r.read (buffer, readPos, readLength - offset);
                    record.lastReadCount = recordOffset + (availableBytes - bais.available());
                } catch (Exception e) {
                    if (r != null) r.close();
                    if (bais != null) bais.close();
                    // If the chosen charset fails, the read is retried with
                    // MailUtils.defaultCharset and then with MailUtils.alternateCharset; if all
                    // three fail, the pass counts zero characters.
                    charset = MailUtils.defaultCharset;
                    try {
                        bais = new ByteArrayInputStream (MailUtils.buffer, recordOffset, 
                          (record.offsets != null ? record.offsets [0] : record.textLength) - recordOffset);
                        int availableBytes = bais.available();
                        r = new InputStreamReader (bais, charset);
                        bytesRead = r.read (buffer, readPos, readLength - offset);
                        record.lastReadCount = recordOffset + (availableBytes - bais.available());
                    } catch (Exception e2) {
                        if (r != null) r.close();
                        if (bais != null) bais.close();
                        charset = MailUtils.alternateCharset;
                        try {
                            bais = new ByteArrayInputStream (MailUtils.buffer, recordOffset, 
                              (record.offsets != null ? record.offsets [0] : record.textLength) - recordOffset);
                            int availableBytes = bais.available();
                            r = new InputStreamReader (bais, charset);
                            bytesRead = r.read (buffer, readPos, readLength - offset);
                            record.lastReadCount = recordOffset + (availableBytes - bais.available());
                        } catch (Exception e3) {
                            if (r != null) r.close();
                            bytesRead = 0;
                        }
                    }
                }
                // A reader at end of stream returns -1, which is kept out of the counts.
                if (bytesRead >= 0) {
                    offset += bytesRead;
                    record.bytesRead += bytesRead;
                }
                // A single character is read as a probe. If none is left, readState becomes -1,
                // which ends the passes. The probed character is thrown away, but the next pass
                // restarts from a recordOffset recomputed from the decoded characters, so that
                // character is read again.
                done = true;
                try {
                    if (r.read (new char [1], 0, 1) <= 0)
                        record.readState = -1;
                } catch (IOException ioe) {
                    // When the probe throws, readState is cleared only if it already equals the
                    // last segment index.
                    if (record.readState == record.offsets.length - 1) 
                      record.readState = -1;
                }
                // Example: a 2500-character ASCII text with length -1 takes passes of 1024, 1024
                // and 452 characters, and recordOffset advances 1024 bytes after each of the first
                // two.
                if (length < 0) {
                    if (done) {
                        if (bytesRead > 0) sb.append (new String (buffer, 0, bytesRead));
                        if (record.readState != -1) {
                            done = false;
                            readPos = offset = 0;
                            // The reader may take more bytes from the stream than the characters
                            // it returned, so the next pass starts after their encoded length.
                            recordOffset += new String (buffer, 0, Math.max (bytesRead, 0))
                              .getBytes (charset).length;
                        }
                    }
                }
            }
        } catch (Exception e4) {
            // Any other failure ends decoding with readState -1 and keeps what was gathered.
            record.readState = -1;
        }
        // Closing errors are ignored so that the text decoded so far is still returned.
        try {
            r.close();
            bais.close();
        } catch (Exception e5) {
        }
        r = null;
        bais = null;
        System.gc();
        String s;
        // For a negative length the gathered passes are returned. Otherwise the characters from
        // the single read are returned, or an empty string when nothing was read.
        if (length < 0 && sb.length() > 0) 
            s = sb.toString();
        else if (offset > 0) 
            s = new String (buffer, 0, offset);
        else s = "";
        buffer = null;
        sb = null;
        System.gc();
        return s;
    }

    public String getEncoding () {
        // The first segment's charset takes precedence over the record's encoding whenever there
        // is at least one segment.
        String charset = encoding;
        if (charsets != null && charsets.length > 0) charset = charsets [0];
        return charset;
    }

    public static void deleteRecord (RecordEntry key, int index, boolean permanent) {
        Thread.yield();
        // The store size is measured before deletion so that removeEntry can take it off the slot
        // total.
        long totalSize = 0;
        try {
            totalSize = sizeOfRecord (key.lastUsed);
            RecordStore.deleteRecordStore (Long.toString (key.lastUsed));
        } catch (Exception e) {
            MailUtils.showError (e.getMessage(), EMCL3.instance.currentDisplayable());
        }
        Thread.yield();
        // The entry is still removed when deleting the store fails; that error has already been
        // shown.
        try {
            RecordEntry.removeEntry (key, index, totalSize, permanent);
        } catch (Exception e2) {
            MailUtils.showError (e2.getMessage(), EMCL3.instance.currentDisplayable());
        }
        return;
    }

    public static String getTypeLabel (int type) {
        // Returns the same label as getTypeLabelCounted, without the count.
        return getTypeLabelCounted (type, false);
    }

    public static String getTypeLabelCounted (int type, boolean includeInfo) {
        // Types 1 to 5 map to localized labels, and any other type gives an empty string.
        String title = "";
        int count = -1;
        switch (type) {
            case 1:
                title = Strings.get (58);
                break;
            case 2:
                title = Strings.get (53);
                break;
            case 3:
                title = Strings.get (63);
                break;
            case 4:
                title = Strings.get (55);
                break;
            case 5:
                title = Strings.get (59);
                break;
        }
        if (includeInfo) {
            // With includeInfo, the slot count is appended in parentheses; for example, a count of
            // 7 appends " (7)", while a count of -1 appends nothing.
            count = RecordEntry.slotCount (type);
            if (count > -1) title += (" (" + count + ")");
        }
        return title;
    }

    public static String getStatusLabel (int type) {
        // Maps types 1 to 5 to localized status labels; any other type gives an empty string.
        String title = "";
        int count = -1;
        switch (type) {
            case 1:
                title = Strings.get (48);
                break;
            case 2:
                title = Strings.get (5);
                break;
            case 3:
                title = Strings.get (181);
                break;
            case 4:
                title = Strings.get (23);
                break;
            case 5:
                title = Strings.get (156);
                break;
        }
        return title;
    }

    public static String getVerbLabel (int type) {
        // Maps types 1 to 5 to localized verb labels; any other type gives an empty string.
        String title = "";
        int count = -1;
        switch (type) {
            case 1:
                title = Strings.get (113);
                break;
            case 2:
                title = Strings.get (6);
                break;
            case 3:
                title = Strings.get (125);
                break;
            case 4:
                title = Strings.get (24);
                break;
            case 5:
                title = Strings.get (157);
                break;
        }
        return title;
    }

    public Form buildForm (String charset) {
        // The title is converted from its platform-default bytes into charset, and the body from
        // bodyBytes with a limit of 400.
        String ttl = MailUtils.convertCharset (this, title.getBytes(), charset);
        String bod = MailUtils.convertCharsetLimited (this, bodyBytes, 400, charset);
        // An empty or null converted title becomes a newline, so the Form gets a non-empty title.
        String formTitle = ttl != null && ttl.length() > 0 ? ttl : "\n";
        Form form = new Form (formTitle);
        form.append (MailUtils.createItem (Strings.get (126), bod));
        form.append (MailUtils.createItem (Strings.get (112), ttl));
        if (shortTitle != null && shortTitle.length() > 0) 
            form.append (MailUtils.createMarkedItem (Strings.get (127), shortTitle, underlined));
        if (keywords != null && keywords.length() > 0)
            form.append (MailUtils.createMarkedItem (Strings.get (101), keywords, italic));
        if (summary != null && summary.length() > 0)
            form.append (MailUtils.createMarkedItem (Strings.get (100), summary, strikethrough));
        form.append (MailUtils.createItem (Strings.get (102), source));
        // The size line shows the store size shifted down by 10 bits plus one; for example, 3000
        // bytes shows 3.
        StringItem item = MailUtils.createItem (Strings.get (186), Strings.format (99,
          new String[] {Integer.toString ((totalSize >> 10) + 1)}));
        form.append (item);
        long totalKnownSize = 0, totalUnknownSize = 0, size = -1;
        // Value 127 asks getLinkUrls for both the segment URLs and the extra links.
        String[] urls = getLinkUrls (127);
        if (urls != null && urls.length > 0) {
            int count = 0;
            for (int i = 0; i < urls.length; i++) {
                int start = 0;
                size = -1;
                boolean add = false;
                if (!MailUtils.isLocalUrl (urls [i])) {
                    if (EMCL3.networkAvailable) {
                        // include external resources only when they can be fetched
                        if (MailUtils.isFetchable (urls [i])) {
                            add = true;
                            size = MailUtils.getContentSize (urls [i]);
                            if (size > -1) totalUnknownSize += size;
                        }
                    }
                } else {
                    add = true;
                    // A local URL names a segment, whose size is its end offset minus the previous
                    // offset; for example, index 1 with offsets {400, 1400} gives 1000 bytes.
                    int index = MailUtils.getPartIndex (urls [i]);
                    start = index > 0 ? offsets [index - 1] : 0;
                    size = offsets [index] - start;
                    totalKnownSize += size;
                }
                if (add) {
                    String s = "-", label = 
                      MailUtils.cleanName (MailUtils.extractName (urls [i]));
                    // Labels longer than 10 characters are cut to 9 characters plus a localized
                    // suffix.
                    if (label.length() > 10) 
                        label = label.substring (0, 9) + Strings.get (16);
                    // An unknown size is shown as "-", and a known one as size shifted down by 10
                    // bits plus one.
                    if (size > -1) s = String.valueOf ((size >> 10) + 1);
                    String label2 = "";
                    // Only the first listed resource gets a row heading.
                    if (count++ == 0) label2 = Strings.get (10);
                    form.append (MailUtils.createItem (label2, Strings.format (98, new String[] {label, s})));
                }
            }
        }
        // The known sizes cancel out, so total is totalSize plus the known sizes of fetchable
        // external resources. The size line is rewritten only when that sum differs.
        long total = totalSize - totalKnownSize + totalKnownSize + totalUnknownSize;
        if (total != totalSize) item.setText (Strings.format (99, new String[] {Long.toString ((total >> 10) + 1)}));
        size = 0;
        urls = null;
        String s = "";
        String enc = getEncoding();
        // An empty encoding, or one starting with NIL, is shown as a localized placeholder
        // followed by the requested charset, or by the default charset when none was requested.
        // Any other encoding is followed by the requested charset if one was given.
        if (enc == null || enc.trim().length() == 0 || 
          enc.startsWith ("NIL")) {
            s += Strings.get (106);
            s = charset != null && charset.trim().length() != 0 ? 
              s + ",(" + charset + ")" : s + ",(" + MailUtils.defaultCharset + ")";
        } else {
            s += enc;
            s = charset == null || charset.trim().length() == 0 ? s : s + ",(" + charset + ")";
        }
        form.append (MailUtils.createItem (Strings.get (108), s));
        return form;
    }

    public String[] getLinkUrls (int whichOnes) {
        String[] linkUrls = null;
        Vector v = new Vector();
        if (whichOnes == 1 || whichOnes == 127) {
            if (mimeTypes != null) {
                for (int i = 0; i < mimeTypes.length; i++) {
                    // A segment whose type is not inline is listed whatever its name; an inline
                    // segment is listed only when its name is non-empty.
                    boolean isNonLink = MailUtils.isInlineType (mimeTypes [i]);
                    if (!isNonLink)
                        v.addElement ("midlet-rms:///;" + i + ";" + linkNames [i]);
                    else if (isNonLink && (linkNames [i] != null && linkNames [i].length() > 0))
                        v.addElement ("midlet-rms:///;" + i + ";" + linkNames [i]);
                }
            }
        }
        if (whichOnes == 2 || whichOnes == 127) {
            if (extraLinks != null)
                for (int i = 0; i < extraLinks.length; i++) v.addElement (extraLinks [i]);
        }
        // The result is never null, but it can have length 0.
        linkUrls = new String [v.size()];
        for (int i = 0; i < v.size(); i++) linkUrls [i] = (String)(v.elementAt (i));
        v = null;
        return linkUrls;
    }

    public int lastTextIndex() {
        // Returns the highest index among plain-text and HTML segments, or -1 when there are none;
        // for example, plain text at {0} and HTML at {1} gives 1.
        int[] indices = findSegments ("text/plain");
        int[] indices2 = findSegments ("text/html");
        int index = -1;
        if (indices != null)
            index = indices [indices.length - 1];
        if (indices2 != null && indices2 [indices2.length - 1] > index)
            index = indices2 [indices2.length - 1];
        indices = indices2 = null;
        return index;
    }
    
    public String readText (int length, String encName, int bytes) {
        // Decodes this record's text from buffer offset bytes onward; decodeText sets the length
        // rules.
        return decodeText (length, this, encName, bytes);
    }
    
    public Form buildDetailForm (int type, String encodingOverride, int bytes) {
        // A missing title is replaced by a localized word for the form's title. Type 0 adds the
        // title and a body excerpt and labels the text row; other types show only the unlabeled
        // text.
        String wt = title != null && title.length() > 0 ? title : Strings.get (116);
        Form form = new Form (wt);
        String s = "";
        if (type == 0) {
            form.append (MailUtils.createItem (Strings.get (112), MailUtils.convertCharset (this, title.getBytes(), encodingOverride)));
            form.append (MailUtils.createItem (Strings.get (126), MailUtils.convertCharsetLimited (this, bodyBytes, 400, encodingOverride)));
            s = Strings.get (114);
        }
        // Up to 500 characters of text are decoded. If decodeText finds more text left, readState
        // is not -1, and a bold note follows.
        form.append (MailUtils.createItem (s, readText (500, encodingOverride, bytes)));
        if (readState != -1) {
            StringItem item2 = MailUtils.createItem ("", "\r\n" + Strings.get (82));
            item2.setFont (Font.getFont (Font.getDefaultFont().getFace(), 1, Font.getDefaultFont().getSize()));
            form.append (item2);
        }
        return form;
    }

    public static long sizeOfRecord (long recordId) {
        // Opening and closing the store gives its size, and any failure reports 0. openRecord
        // creates missing stores and closes any store already open, so this must not be called in
        // the middle of another read or write.
        long n = 0;
        try {
            openRecord (recordId);
            n = openStore.getSize();
            closeRecord();
        } catch (Exception e) {
            n = 0;
        }
        return n;
    }

    public void fitTextWidths (RecordEntry key, int baseIndex, String text) {
        // For prefixes of 1, 2, 3 and more characters, key.key[baseIndex] to key.key[baseIndex+3]
        // record the longest prefix whose width plus padding stays under each of four limits.
        // primaryWidth and primaryAltWidth are measured with primaryFont, and secondaryWidth and
        // secondaryAltWidth with secondaryFont. key.key[baseIndex+4] keeps the largest of those
        // counts.
        boolean stopK = false, stopS = false, stopB = false, stopT = false;
        byte textIndex = 0;
        int maxLength = text.length();
        // The loop ends at the end of the text, or once every one of the four limits has been
        // reached.
        while (textIndex < maxLength && (!stopK || !stopS || !stopB || !stopT)) {
            // For example, if prefixes up to 12 characters fit primaryWidth and up to 8 fit
            // secondaryWidth, key[baseIndex] ends at 12, key[baseIndex+2] at 8, and
            // key[baseIndex+4] at least at 12.
            byte charCount = (byte)(textIndex + 1);
            int leftWidth = MailUtils.primaryFont.substringWidth (text, 0, textIndex + 1);
            int rightWidth = MailUtils.secondaryFont.substringWidth (text, 0, textIndex + 1);
            if (leftWidth + MailUtils.primaryPadding < MailUtils.primaryWidth) {
                key.key [baseIndex] = charCount;
                key.key [baseIndex + 4] = (byte) Math.max (key.key [baseIndex + 4], charCount);
            } else {
                stopK = true;
            }
            if (leftWidth + MailUtils.primaryPadding < MailUtils.primaryAltWidth) {
                key.key [baseIndex + 1] = charCount;
                key.key [baseIndex + 4] = (byte) Math.max (key.key [baseIndex + 4], charCount);
            } else {
                stopS = true;
            }
            if (rightWidth + MailUtils.secondaryPadding < MailUtils.secondaryWidth) {
                key.key [baseIndex + 2] = charCount;
                key.key [baseIndex + 4] = (byte) Math.max (key.key [baseIndex + 4], charCount);
            } else {
                stopB = true;
            }
            if (rightWidth + MailUtils.secondaryPadding < MailUtils.secondaryAltWidth) {
                key.key [baseIndex + 3] = charCount;
                key.key [baseIndex + 4] = (byte) Math.max (key.key [baseIndex + 4], charCount);
            } else {
                stopT = true;
            }
            textIndex++;
        }
        return;
    }

    public void fillTitles (RecordEntry key) {
        // The key bytes, name and url are cleared first. Positions 0 to 4 then come from the title
        // and 5 to 9 from the body, and the text lengths are stored in positions 10 and 11, capped
        // at 127.
        int o = 0;
        key.name = "";
        key.url = "";
        for (int i = 0; i < key.key.length; i++) key.key [i] = 0;
        String textString = title;
        // An empty title falls back to shortTitle, then keywords, then summary. A null title
        // leaves the name empty.
        if (textString != null && textString.length() <= 0) {
            if (shortTitle.length() > 0) textString = shortTitle;
            else if (keywords.length() > 0) textString = keywords;
            else if (summary.length() > 0) textString = summary;
        }
        if (textString != null && textString.length() > 0) {
            fitTextWidths (key, 0, textString);
            // The name is the longest prefix that fits any of the four widths, taken from key[4];
            // for example, a 40-character title with 15 fitting characters gives a 15-character
            // name.
            key.name = textString.substring (0, key.key [4]);
            o = textString.length();
        }
        key.key [10] = (byte) Math.min (o, 127);
        o = 0;
        // The body is captured after the decode below, so a body decoded from bodyBytes in this
        // call feeds the widths.
        String bodyString = body;
        // A null body is decoded from bodyBytes in the record's encoding and kept in body; when
        // there are no bytes, body becomes empty.
        if (body == null && bodyBytes != null) 
            body = MailUtils.decodeBytes (bodyBytes, 0, bodyBytes.length - 1, null, encoding);
        else if (body == null)
            body = "";
        bodyString = body;
        if (bodyString != null && bodyString.length() > 0) {
            fitTextWidths (key, 5, bodyString);
            // The url is the body prefix that fits, taken from key[9], in the same way as the
            // name.
            key.url = bodyString.substring (0, key.key [9]);
            o = bodyString.length();
        }
        // A 300-character body stores 127 here, since the length is capped to fit a signed byte.
        key.key [11] = (byte) Math.min (o, 127);
        return;
    }
    
}
