package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Represents one cached page.
 */

public final class CachedPage {

    // headers of cached pages

    /**
     * Stored in the header record.
     */
    public String title;

    /**
     * Stored in the header record.
     */
    public String heading;

    /**
     * Stored in the header record.
     */
    public String footer;

    /**
     * Stored in the header record.
     */
    public String description;

    /**
     * Stored in the header record.
     */
    public String summary;

    /**
     * Stored in the header record.
     */
    public boolean pinned;

    /**
     * Stored in the header record.
     */
    public boolean hidden;

    /**
     * Stored in the header record.
     */
    public boolean locked;

    /**
     * Stored in the header record in raw data format.
     */
    public String text;

    /**
     * Stored in the header record.
     */
    public byte[] rawData;

    /**
     * Stored in the header record, used to define the
     * page link.
     */
    public String link;

    /**
     * Stored in the header record, used to define the
     * page content ID.
     */
    public String contentId;

    /**
     * Page tag.
     */
    public String tag;

    /**
     * Page path.
     */
    public String path;

    /**
     * Stored in the header record.
     */
    public String charset;

    /**
     * Stored in the header record.
     */
    public String source;

    /**
     * Stored in the header record.
     */
    public String origin;

    /**
     * Size of the page's record store.
     */
    public long dataSize = 0;

    /**
     * If true, the record store contains MIME content.
     */
    public boolean flagged;

    /**
     * Stored in the header record.
     */
    public String subject;

    /**
     * Number of entries (in the offsets array).
     */
    public int entryCount;

    /**
     * Contains the offset locations of different parts of MIME body.
     */
    public int[] offsets;

    /**
     * Char set (encoding) of each part.
     */
    public String[] contentTypes;

    /**
     * MIME type of each part.
     */
    public String[] mimeTypes;

    /**
     * Names could be defined for parts of the message (for 'midlet-rms'
     * type).
     */
    public String[] rmsNames;

    /**
     * If true, the record store in the entry has at least one attachment
     * with non-empty name.
     */
    public boolean hasNamedEntries;

    /**
     * List of attachment URL's.
     */
    public String[] attachments;

    /**
     * Stored in the header record.
     */
    public long timestamp;

    /**
     * Id of the page's record store, or -1 for a page not yet saved.
     */
    public long recordId;

    /**
     * Contains the text body of a single cached page.
     */
    public String body;

    /**
     * Start offset of the page data in the buffer.
     */
    public int readOffset = 0;

    /**
     * End offset of the page data in the buffer.
     */
    public int writeOffset = 0;

    /**
     * Total length of the page in the temp buffer.
     */
    public int totalLength = 0;

    /**
     * Current display page, -1 when the whole text has been read.
     */
    public int currentPage = -1;

    /**
     * Number of chars read from the InputStreamReader.
     */
    public int charsRead = -1;

    /**
     * Position marker.
     */
    public int position = 0;

    /**
     * How many bytes were processed the last time around.
     */
    public int bytesConsumed = 0;

    /**
     * Record id used by the last save.
     */
    public static long currentRecordId = -1;

    /**
     * Buffer offset at which the text record is loaded for MIME pages.
     */
    public static int dataOffset = 7 * 1024;

    /**
     * Currently open record store.
     */
    private static RecordStore store;

    /**
     * Set while saving when the body is stored in compact form.
     */
    private boolean compact;

    /**
     * Flag bytes.
     */
    int flags = 0;

    /**
     * Constructs a Cached page object.
     */
    public CachedPage(boolean reset) {
        // -1 marks a page not yet saved, so save creates a new store for it.
        recordId = -1;
        // Without reset the string fields stay null. loadPage uses this and fills them from the
        // header.
        if (reset) {
            resetFields();
        }
    }

    /**
     * Resets the fields, strings to the empty string.
     */
    private void resetFields() {
        // Only strings, flags, timestamp and count are reset; the part arrays, rawData and offsets
        // are kept.
        title = heading = footer = description = summary = text =
            link = contentId = tag = path = charset = source = body =
            subject = "";
        pinned = hidden = locked = hasNamedEntries = false;
        timestamp = 0;
        entryCount = 0;
    }

    /**
     * Open record store for the given record id.
     *
     * @param recordId Id used as the store name
     * @exception RecordStoreException Throws if store could not be opened (same
     * as RMS one)
     */
    private static void openStore(long recordId)
        throws RecordStoreException {
        // Only one store can be open, held in the static field, so any open store is closed first.
        if (store != null) {
            closeStore();
        }

        // Open the new record store.
        Thread.yield();
        // Create mode is on, so an id with no store gets a new empty store.
        store = RecordStore.openRecordStore(Long.toString(recordId), true, 0,
            false);

    }

    /**
     * Closes record store.
     *
     * @exception RecordStoreException if record store could not be closed
     */
    public static void closeStore() throws RecordStoreException {
        // Close record store.
        try {
            // Precondition: a store is open. The finally clears the field even if closing throws,
            // so no closed handle is left behind.
            store.closeRecordStore();
        } finally {
            store = null;
        }
    }

    /**
     * Stores the page in its record store and updates the given entry.
     *
     * @param re Entry of the page, may be null
     * @param type Message type
     * @param idx Id of the store whose MIME record is copied, or -1
     * @param storeText If true, stores text in record store
     * @param storeMime If true, saves the MIME data
     * @param indexes Indexes of multiple new parts (enclosures)
     * @param indexOnly Used when choosing which MIME data is stored
     * @exception IOException Throws if I/O error occurs
     * @exception RecordStoreFullException Throws if the data is too large to
     * fit in the record store.
     * @exception RecordStoreException If RMS access fails for some reason
     * @exception AlertException Passed on from the entry update
     */
    private void save(RecordEntry re, int type, long idx,
        boolean storeText, boolean storeMime, int[] indexes,
        boolean indexOnly)
        throws IOException,
        RecordStoreFullException,
        RecordStoreException,
        AlertException {
        // If recordId is missing, we know this is a new record
        boolean newRecord = (recordId < 0);

        // Generate record id if needed
        currentRecordId = (recordId < 0) ? ++RecordEntry.counter : recordId;

        // A new record always gets its text written
        if (newRecord) {
            storeText = true;
        }

        // Open store.
        openStore(currentRecordId);
        int oldSize;
        long newSize;

        try {
            // Size before the writes, used to take this page's old share off the type total.
            oldSize = store.getSize();

            // Save data.
            if (storeText) {
                writeContent();
            }
            if (storeMime) {
                writeBody(idx, currentRecordId, indexOnly);
            }

            // save header
            writeHeader();

            // recordId is set only after all three records are written. If a write throws, the page
            // stays unsaved, and the next save takes a new id from the counter.
            if (newRecord) {
                recordId = currentRecordId;
            }

            // Calculate the amount of memory used by this page.
            newSize = store.getSize();
            dataSize = newSize;
        } finally {
            if (store != null) {
                closeStore();
            }
        }

        // Save entry.
        if (re != null) {
            // The entry points at the store id. This must happen before setPriority and saveEntry
            // so the saved entry refers to the store just written.
            re.updated = currentRecordId;

            // Read before setPriority, so the check reflects the slot the entry had before this
            // save.
            boolean noPriority = (re.slot == -1);
            re.setPriority(this);

            RecordEntry.saveEntry(re, type);
            RecordEntry.markGroupUnsorted(type);

            // The old size is subtracted only for a store that already existed under an entry with
            // a slot; then the new size is added. For a new store, only the new size is added.
            if (!newRecord && !noPriority) {
                EMCL3.addStoreSize(type, -oldSize);
            }

            // Either set or add size of page to store size.
            if (oldSize == newSize) {
                // Same size reported, measure the store again.
                newSize = sizeOf(recordId);
                dataSize = newSize;
            }

            // Now update the size
            EMCL3.addStoreSize(type, newSize);

            // We have new data
            EMCL3.setChanged(false, true, true);
        }
    }

    /**
     * Copies the text record (record 1) from RMS to the buffer.
     *
     * @param recordNum Buffer offset where the record is copied
     * @param openStore If true, open and close store
     * @exception IOException Throws if problems with I/O operations occur
     * @exception RecordStoreException If RMS access fails for some reason
     */
    public final void readRecordAt(int recordNum,
        boolean openStore)
        throws IOException,
        RecordStoreException {
        if (openStore) {
            openStore(recordId);
        }

        // Record 1 holds the text, record 2 the MIME data and record 3 the header.
        store.getRecord(1, ConnectionHolder.buffer, recordNum);

        if (openStore) {
            closeStore();
        }
    }

    /**
     * Copies the MIME record (record 2) from RMS to the buffer. Opens and
     * closes the store only if no store is open.
     *
     * @param recordNum Buffer offset where the record is copied
     * @param recordId Unique file record ID
     * @exception IOException Throws if problems with I/O operations occur
     * @exception RecordStoreException If RMS access fails for some reason
     */
    private static void readRecordFrom(int recordNum,
        long recordId)
        throws IOException, RecordStoreException {
        boolean closeStore = false;
        // The store is opened and closed here only when none is open, so a caller that already
        // holds this store open keeps it.
        if (store == null) {
            openStore(recordId);
            closeStore = true;
        }

        store.getRecord(2, ConnectionHolder.buffer, recordNum);
        if (closeStore) {
            closeStore();
        }
    }

    /**
     * Copies the MIME record (record 2) of this page from RMS to the buffer.
     *
     * @param recordNum Buffer offset where the record is copied
     * @exception IOException Throws if problems with I/O operations occur
     * @exception RecordStoreException If RMS access fails for some reason
     */
    public final void readRecord(int recordNum)
        throws IOException,
        RecordStoreException {
        readRecordFrom(recordNum, recordId);
    }

    /**
     * Reads the header record (record 3) of the open store into this page.
     *
     * @param fileId Unique file record ID
     * @exception IOException Throws if problems with I/O operations occur
     * @exception RecordStoreException Throws if problems with operations
     * to record store occur
     */
    private void readHeader(long fileId)
        throws IOException,
        RecordStoreException {
        // Get the record and read fields.
        store.getRecord(3, ConnectionHolder.buffer, 0);
        // The header record has just been copied to buffer offset 0, and the reader is reset so
        // parsing starts from there.
        ConnectionHolder.input.reset();

        recordId = fileId;

        // The fields are read in the exact order writeHeader writes them. Any change must be made
        // in both methods.
        totalLength = ConnectionHolder.input.readInt();

        short byteLength;

        // A length below 1 leaves rawData null, and writeHeader then rebuilds it from text.
        if ((byteLength = ConnectionHolder.input.readShort()) < 1) {
            rawData = null;
        } else {
            rawData = new byte[byteLength];
            ConnectionHolder.input.read(rawData, 0, byteLength);
        }

        title = ConnectionHolder.input.readUTF();
        heading = ConnectionHolder.input.readUTF();
        footer = ConnectionHolder.input.readUTF();
        description = ConnectionHolder.input.readUTF();
        summary = ConnectionHolder.input.readUTF();
        link = ConnectionHolder.input.readUTF();
        charset = ConnectionHolder.input.readUTF();
        contentId = ConnectionHolder.input.readUTF();
        source = ConnectionHolder.input.readUTF();
        origin = ConnectionHolder.input.readUTF();

        int flagBits = ConnectionHolder.input.readInt();

        if ((flagBits & 0x01) > 0) {
            pinned = true;
        }
        if ((flagBits & 0x02) > 0) {
            hidden = true;
        }
        if ((flagBits & 0x04) > 0) {
            locked = true;
        }

        flagged = ConnectionHolder.input.readBoolean();
        subject = ConnectionHolder.input.readUTF();
        // Size of the whole store, read while it is still open.
        dataSize = store.getSize();

        entryCount = ConnectionHolder.input.readShort();

        // The part arrays are allocated only when there are parts, so a page with no parts keeps
        // the arrays it had.
        if (entryCount > 0) {
            this.offsets = new int[entryCount];
            this.contentTypes = new String[entryCount];
            this.mimeTypes = new String[entryCount];
            this.rmsNames = new String[entryCount];
        }

        for (int i = 0; i < entryCount; i++) {
            offsets[i] = ConnectionHolder.input.readInt();
            contentTypes[i] = ConnectionHolder.input.readUTF();
            mimeTypes[i] = ConnectionHolder.input.readUTF();
            rmsNames[i] = ConnectionHolder.input.readUTF();

            // A part with a non-empty name marks the page as having named entries.
            if (rmsNames[i] != null &&
                rmsNames[i].length() > 0) {
                hasNamedEntries = true;
            }
        }

        byte tmpAttachmentsLength;

        if ((tmpAttachmentsLength = ConnectionHolder.input.readByte()) > 0) {
            attachments = new String[tmpAttachmentsLength];

            for (int i = 0; i < tmpAttachmentsLength; i++) {
                attachments[i] = ConnectionHolder.input.readUTF();
            }
        }

        timestamp = ConnectionHolder.input.readLong();
    }

    /**
     * Writes the text of the page to the text record (record 1).
     *
     * @exception IOException Throws if I/O error occurs
     * @exception RecordStoreFullException Throws if the data is too large to
     * fit in the record store.
     * @exception RecordStoreException If RMS access fails for some reason
     */
    private void writeContent()
        throws IOException, RecordStoreFullException,
        RecordStoreException {
        // Read the text part
        if (body != null && body.length() >= 0) {
            byte[] dest;

            if (charset == null) {
                charset = "UTF-8";
            }

            int destPos = 0;

            // Encode the text using the charset, in steps.
            String oneStep = null;
            int len = body.length();
            int step = 1024;

            // Encoding goes in 1024-char steps, yielding between them. Example: 2500 chars are
            // done as 0-1024, 1024-2048 and 2048-2500.
            for (int i = 0; i < len; i += step) {
                Thread.yield();

                int tmpMax = len > i + step ? i + step : len;
                oneStep = body.substring(i, tmpMax);

                try {
                    dest = oneStep.getBytes(charset);
                } catch (Exception e) {
                    // An unsupported charset is replaced with UTF-8 in the field too, so the
                    // header records the encoding actually used.
                    charset = "UTF-8";
                    dest = oneStep.getBytes(charset);
                }

                System.arraycopy(dest, 0, ConnectionHolder.buffer,
                    destPos, dest.length);
                destPos += dest.length;
            }

            readOffset = 0;
            writeOffset = destPos;

            // Part 0 is the plain text just written, so its end offset, charset and type are set
            // to match.
            if (offsets != null) {
                offsets[0] = writeOffset;
                contentTypes[0] = charset;
                mimeTypes[0] = "text/plain";
                rmsNames[0] = "";
            }
        } // Read the text.
        else { // Move the current buffer contents to start of the buffer.
            // Locate the text to start.
            int idx[] = findTypeIndexes("text/plain");

            if (idx == null) {
                idx = findTypeIndexes("text/html");
            }
            if (idx == null) {
                // Found only attachments.
                if ((writeOffset - readOffset) > 0) {
                    // Attachment data exists. Copy only that part to
                    // the beginning of buffer.
                    System.arraycopy(ConnectionHolder.buffer, readOffset,
                        ConnectionHolder.buffer, 0, (writeOffset - readOffset));
                    writeOffset -= readOffset;
                    readOffset = 0;
                } else {
                    writeOffset = readOffset = 0;
                }

                totalLength = writeOffset - readOffset;
            } else {
                readOffset = 0;
                // With no body, only the text up to the end of the last text part is kept. With no
                // text part, the data between readOffset and writeOffset is moved to the start of
                // the buffer.
                writeOffset = offsets[idx[idx.length - 1]];
                totalLength = writeOffset - readOffset;
            }
        }

        // Data larger than ConnectionHolder.maxSize is refused before anything is written to the
        // store.
        if (ConnectionHolder.maxSize < (writeOffset - readOffset)) {
            RecordStoreFullException rsfe = new RecordStoreFullException(ErrorMessages.
                get(158));

            throw rsfe;
        }

        // Records in a new store get ids 1, 2 and 3 in the order they are added, so text, MIME and
        // header must be written in that order. Save forces storeText for a new record so that
        // record 1 exists first.
        if (store.getNumRecords() >= 1) {
            store.setRecord(1, ConnectionHolder.buffer,
                0, (writeOffset - readOffset));
        } else {
            store.addRecord(ConnectionHolder.buffer, 0,
                (writeOffset - readOffset));
        }
    }

    /**
     * Writes the MIME data from the buffer to the MIME record (record 2).
     *
     * @param storeId Id of the store whose MIME record is copied, or -1
     * @param newStoreId Id of the store being written
     * @param indexOnly Used when choosing which MIME data is stored
     * @exception IOException Throws if I/O error occurs
     * @exception RecordStoreFullException Throws if the data is too large to
     * fit in the record store.
     * @exception RecordStoreException If RMS access fails for some reason
     */
    private void writeBody(long storeId, long newStoreId,
        boolean indexOnly)
        throws IOException,
        RecordStoreFullException,
        RecordStoreException {
        compact = EMCL3.instance.settings != null &&
            !EMCL3.instance.settings.keepFullBody;

        // Load the MIME record of the other store to the buffer.
        if (storeId != -1) {
            // The store being written is closed while the other store's MIME record is loaded to
            // buffer offset 0, then reopened so the following writes go to newStoreId.
            closeStore();
            openStore(storeId);
            readRecordFrom(0, storeId);
            closeStore();
            openStore(newStoreId);
        }

        int[] textIndexes = findTypeIndexes("text/");
        int startPos = 0;
        int length = 0;

        // Get the text/* part(s).
        if (offsets != null && offsets.length > 0 && textIndexes != null) {
            // This reduces to compact && !indexOnly. Then everything from the end of part 0 to the
            // end of the last part is kept, taken from offset 0. Otherwise the record starts at
            // the end offset of the last text part. Example: offsets {100, 400, 900} with text
            // parts 0 and 1 give length 800 in the first case, and start 400 with length 500 in
            // the second.
            if (!(!compact || (compact && indexOnly))) {
                length = offsets[offsets.length - 1] - offsets[0];
            } else {
                startPos = offsets[textIndexes[textIndexes.length - 1]];
                length = offsets[offsets.length - 1] - startPos;

                // The MIME record copied from another store was loaded at buffer offset 0, so the
                // data is taken from there.
                if (storeId != -1) {
                    startPos = 0;
                }
            }
        }

        if (ConnectionHolder.maxSize < length) {
            RecordStoreFullException rsfe = new RecordStoreFullException(ErrorMessages.
                get(158));

            throw rsfe;
        }

        if (store.getNumRecords() >= 2) {
            store.setRecord(2, ConnectionHolder.buffer,
                startPos, length);
        } else {
            store.addRecord(ConnectionHolder.buffer, startPos, length);
        }
    }

    /**
     * Writes the field values to the header record (record 3).
     *
     * @exception IOException Throws if I/O error occurs
     * @exception RecordStoreFullException Throws if the data is too large to
     * fit in the record store.
     * @exception RecordStoreException If RMS access fails for some reason
     */
    private void writeHeader()
        throws IOException,
        RecordStoreFullException,
        RecordStoreException {
        // Save the header in the MSG record.
        ConnectionHolder.headerBuffer.reset();

        // Length of the text record.
        ConnectionHolder.output.writeInt(writeOffset - readOffset);

        if (rawData == null) {
            if (text == null || (text != null && text.length() == 0)) {
                text = "";
            }

            try {
                // Charset names longer than 30 chars are cut to 29. Example: a 35-char name is
                // stored as its first 29 chars.
                if (charset.length() > 30) {
                    charset = charset.substring(0, 29);
                }

                // rawData is built from text only when it is null. If the charset is unsupported,
                // UTF-8 is used instead.
                rawData = text.getBytes(charset);
            } catch (Throwable e) {
                rawData = text.getBytes("UTF-8");
            }
        }

        ConnectionHolder.output.writeShort(this.rawData.length);
        ConnectionHolder.output.write(this.rawData);

        // writeUTF takes no null, so each missing string is written as "". readHeader reads these
        // fields back in this same order.
        ConnectionHolder.output.writeUTF((title == null ? "" : title));
        ConnectionHolder.output.writeUTF((heading == null ? "" : heading));
        ConnectionHolder.output.writeUTF((footer == null ? "" : footer));
        ConnectionHolder.output.writeUTF((description == null
            ? ""
            : description));
        ConnectionHolder.output.writeUTF((summary == null ? "" : summary));
        ConnectionHolder.output.writeUTF((link == null ? "" : link));
        ConnectionHolder.output.writeUTF((charset == null ? "" : charset));
        ConnectionHolder.output.writeUTF((contentId == null ? "" : contentId));
        ConnectionHolder.output.writeUTF((source == null ? "" : source));
        ConnectionHolder.output.writeUTF((origin == null ? "" : origin));

        // Combine the booleans to one int.
        flags = 0;

        if (pinned) {
            flags = 0x01;
        }
        if (hidden) {
            flags |= 0x02;
        }
        if (locked) {
            flags |= 0x04;
        }

        // Write the flags as one int to the output stream.
        ConnectionHolder.output.writeInt(flags);

        ConnectionHolder.output.writeBoolean(flagged);
        ConnectionHolder.output.writeUTF((subject == null ? "" : subject));

        Thread.yield();

        ConnectionHolder.output.writeShort(entryCount);

        for (int i = 0; i < entryCount; i++) {
            ConnectionHolder.output.writeInt(offsets[i]);

            // Missing part charsets and names are also filled in the arrays, not only in the
            // record.
            if (contentTypes[i] == null) {
                contentTypes[i] = ConnectionHolder.defaultCharset;
            }

            ConnectionHolder.output.writeUTF(contentTypes[i]);
            ConnectionHolder.output.writeUTF(mimeTypes[i]);

            if (rmsNames[i] == null) {
                rmsNames[i] = "";
            }

            ConnectionHolder.output.writeUTF(rmsNames[i]);
        }

        // The count is stored as one byte, so 128 or more attachments wrap around. A negative
        // count read back yields no attachments.
        byte tmpAttachmentsLength = (byte) ((attachments != null &&
            attachments.length > 0) ? attachments.length : 0);
        ConnectionHolder.output.writeByte(tmpAttachmentsLength);

        for (int i = 0; i < tmpAttachmentsLength; i++) {
            ConnectionHolder.output.writeUTF(attachments[i]);
        }

        ConnectionHolder.output.writeLong(timestamp);

        if (ConnectionHolder.maxSize < ConnectionHolder.headerBuffer.size()) {
            RecordStoreFullException rsfe = new RecordStoreFullException(ErrorMessages.
                get(158));

            throw rsfe;
        }

        // The header is stored from the start of the shared buffer, so writeHeader runs after the
        // text and MIME records have been taken from that buffer.
        if (store.getNumRecords() >= 3) {
            // Update the header.
            store.setRecord(3,
                ConnectionHolder.buffer, 0, ConnectionHolder
                .headerBuffer.size());
        } else {
            // Add header to cache record store.
            store.addRecord(ConnectionHolder.buffer, 0,
                    ConnectionHolder.headerBuffer.size());
        }
    }

    /**
     * Stores the page.
     *
     * @param page Page to store
     * @param entry Entry of the page, may be null
     * @param idx Message type
     * @param storeAll If true, stores text in record store
     * @param indexLength Id of the store whose MIME record is copied, or -1
     * @param storeMime If true, saves the MIME data
     * @param createdParts Indexes of created enclosures
     * @param indexOnly Used when choosing which MIME data is stored
     * @exception IOException Throws if I/O error occurs
     * @exception RecordStoreFullException Throws if the data is too large to
     * fit in the record store.
     * @exception RecordStoreException Throws if error occurs when using
     * record store
     * @exception AlertException Passed on from the entry update
     */
    public static void storePageFor(CachedPage page, RecordEntry entry,
        int idx, boolean storeAll, long indexLength,
        boolean storeMime, int[] createdParts, boolean indexOnly)
        throws IOException,
        RecordStoreFullException,
        RecordStoreException,
        AlertException {
        page.save(entry, idx, indexLength, storeAll, storeMime,
            createdParts, indexOnly);
    }

    /**
     * Loads a page.
     *
     * @param re Entry of the page
     * @param askType Type of message to load.
     * @return CachedPage The loaded page
     * @exception IOException Throws if I/O error occurs
     * @exception RecordStoreException Throws if error occurs when using
     * record store
     */
    public static CachedPage loadPage(RecordEntry re,
        int askType)
        throws IOException, RecordStoreException {
        // Open record store.
        long fileId = re.updated;
        // The store stays open while the header and text record are read, and is closed before
        // MIME parsing.
        openStore(fileId);

        CachedPage page = new CachedPage(false);

        try {
            // Read the header record.
            page.readHeader(fileId);

            // Read record 1 to buffer.
            if (askType == 4) {
                // Records of 49152 bytes or more (56320 minus the 7168 of dataOffset) are read to
                // offset 0 and then moved up by dataOffset; the copy length is buffer.length -
                // dataOffset, so the last dataOffset bytes of the buffer are dropped. Smaller records
                // are read straight to dataOffset.
                if (store.getRecordSize(1) >= (56320 - dataOffset)) {
                    // Large record: read it to the start of the buffer and
                    // shift it by dataOffset.
                    page.readRecordAt(0, false);
                    System.arraycopy(ConnectionHolder.buffer, 0,
                        ConnectionHolder.buffer, dataOffset,
                        ConnectionHolder.buffer.length - dataOffset);
                } else {
                    page.readRecordAt(dataOffset, false);
                    page.readOffset = 0;
                    page.writeOffset = page.totalLength;
                }
            } else {
                page.readRecordAt(0, false);
            }
        } finally {
            closeStore();
        }

        // Extract the text parts of MIME content.
        if (page.flagged) {
            // Parse errors are shown to the user instead of being thrown, so the page is still
            // returned. MimeParser.reset runs in every case.
            try {
                // Offsets are reset so the parser sees the whole page from 0 to totalLength.
                System.gc();
                page.readOffset = 0;
                page.currentPage = 0;
                page.charsRead = -1;
                page.writeOffset = page.totalLength;

                MimeParser.extractTextParts(page, re);
            } catch (Exception e) {
                ConnectionHolder.showError(e.getMessage(),
                    EMCL3.instance.getCurrentScreen(), AlertType.ERROR, -2);
            } finally {
                MimeParser.reset();
            }
        }

        return page;
    }

    /**
     * Finds and returns the indexes for given type.
     *
     * @param type MIME type of part to find, such as "text/"
     * @return int[] Indexes of unnamed parts of that type in the offsets
     * array, or null if none
     */
    private int[] findTypeIndexes(String type) {
        int[] indexes = null;
        Vector tmpIndexes = new Vector();

        // Only unnamed parts (null or empty name) are matched. The match is a substring test on
        // the lowercased query against the stored MIME type.
        if (entryCount > 0) {
            type = type.toLowerCase().trim();

            int index = 0;

            for (int i = 0; i < entryCount; i++) {
                if ((rmsNames[i] != null && rmsNames[i].length() == 0) ||
                    rmsNames[i] == null) {
                    index = mimeTypes[i].indexOf(type);

                    if (index != -1) {
                        tmpIndexes.addElement(new Integer(i));
                    }
                }
            }
        }

        int len = tmpIndexes.size();

        // Returns null rather than an empty array when nothing matches.
        if (len > 0) {
            indexes = new int[len];

            for (int i = 0; i < len; i++) {
                indexes[i] = ((Integer) tmpIndexes.elementAt(i)).intValue();
            }
        }

        return indexes;
    }

    /**
     * Decodes text of a page from the buffer. Used to show the text and
     * previews.
     *
     * @param maxLength Number of characters to read
     * @param m Page whose text is read
     * @param encoding Encoding to use, or null to use the page's own
     * @param index Buffer offset to read the data from
     * @param correctBoundaries If true, drops the last word when it is at
     * most 1/4 of the text returned.
     * @return String Decoded text
     */
    private static String decodeText(int maxLength, CachedPage m,
        String encoding,
        int index, boolean correctBoundaries) {
        Thread.yield();

        InputStreamReader bis = null;
        String ret = "";
        char[] chars = null;
        // One char more than maxLength is requested, so a full read can be trimmed at a word
        // boundary.
        int charsToRead = maxLength + 1;
        int readCount = 0;
        ByteArrayInputStream bais = null;
        boolean ready = false;

        String charEncoding = ConnectionHolder.defaultCharset;

        try {
            chars = new char[charsToRead];

            while (!ready) {
                // The encoding is chosen in this order: the caller's, then the charset of the
                // first part, then the page charset, then the default.
                if (encoding != null) {
                    charEncoding = encoding;
                } else if (m.contentTypes != null &&
                    m.contentTypes[0] != null &&
                    m.contentTypes[0].length() > 0) {
                    charEncoding = m.contentTypes[0];
                } else if (m.charset != null && m.charset.length() > 0) {
                    charEncoding = m.charset;
                }

                try {
                    if (bis != null && bais != null) {
                        bais.close();
                        bis.close();
                    }

                    // Create stream that contains the first part (or whole)
                    // of the data.
                    if (m.offsets != null) {
                        bais = new ByteArrayInputStream(ConnectionHolder.buffer,
                            index,
                            m.offsets[0] - index);
                    } else {
                        bais = new ByteArrayInputStream(ConnectionHolder.buffer,
                            index,
                            m.totalLength - index);
                    }

                    int startAvail = bais.available();

                    bis = new InputStreamReader(bais, charEncoding);

                    readCount = bis.read(chars, 0, charsToRead - readCount);

                    // How many bytes we used.
                    m.bytesConsumed = (index + startAvail) - bais.available();
                }

                // The encoding may be unsupported; retry with the fallback
                // chain of encodings.
                catch (Exception e) {
                    // If the stream cannot be read in the chosen encoding, the default charset is
                    // tried, then the fallback charset. If all of them fail, readCount is 0 and an
                    // empty string is returned.
                    if (bis != null) {
                        bis.close();
                    }
                    bais.close();

                    // Let's try default encoding.
                    charEncoding = ConnectionHolder.defaultCharset;

                    try {
                        bais = new ByteArrayInputStream(ConnectionHolder.buffer,
                            index,
                            (m.offsets != null ? m.offsets[0] : m.totalLength) - index);

                        int startAvail = bais.available();

                        bis = new InputStreamReader(bais, charEncoding);

                        readCount = bis.read(chars, 0, charsToRead - readCount);

                        m.bytesConsumed = (index + startAvail) -
                            bais.available();
                    } catch (Exception ee) {
                        if (bis != null) {
                            bis.close();
                        }
                        bais.close();

                        charEncoding = ConnectionHolder.fallbackCharset;

                        try {
                            // Let's try the fallback encoding.
                            bais = new ByteArrayInputStream(ConnectionHolder.buffer,
                                index,
                                (m.offsets != null ? m.offsets[0] : m.totalLength) - index);
                            int startAvail = bais.available();
                            bis = new InputStreamReader(bais, charEncoding);

                            readCount = bis.read(chars, 0, charsToRead - readCount);

                            m.bytesConsumed = (index + startAvail) -
                                bais.available();
                        } catch (Exception eee) {
                            if (bis != null) {
                                bis.close();
                            }
                            readCount = 0;
                        }
                    }
                }

                if (readCount >= 0) {
                    // charsRead starts at -1, so after the first read it is one less than the
                    // number of chars read.
                    m.charsRead += readCount;
                }

                ready = true;

                // Check if whole message not yet read.
                try {
                    // A probe read of one more char. If nothing is left, currentPage -1 marks the
                    // whole text as read, and toTextForm then shows no "more" item.
                    if (bis.read(new char[1], 0, 1) <= 0) {
                        m.currentPage = -1;
                    }
                } catch (IOException ioe) {
                    if (m.currentPage == m.offsets.length - 1) {
                        m.currentPage = -1;
                    }
                }
            }
        } catch (Exception e) {
            m.currentPage = -1;
        }

        try {
            bis.close();
            bais.close();
        } catch (Exception e) {
        }

        System.gc();

        if (readCount > 0) {
            try {
                // Only a full read (readCount >= maxLength) is trimmed, and only when it does not
                // end in two spaces.
                if (correctBoundaries &&
                    (chars[readCount - 1] != ' ' ||
                    chars[readCount - 2] != ' ') && readCount >= maxLength) {
                    // Discard a part after last space if
                    // there's any and the length of that part
                    // is at most 1/4 of the whole text returned.
                    int goBack = readCount - 1;

                    while ((goBack >= 0) && ((chars[goBack] != ' ') &&
                        (chars[goBack] != '\n'))) {
                        goBack--;
                    }

                    int percent = 0;

                    // Share of the returned text taken by the trailing word. Example: readCount
                    // 501 with the last space at 450 gives 51 * 100 / 501 = 10, so the text is cut
                    // to 450 chars.
                    percent = (((readCount - goBack)) * 100) / readCount;

                    // goBack > 0 keeps text that holds no break, or breaks only at position 0.
                    if (goBack > 0 && percent <= 25) {
                        char[] cutLastWord = new char[readCount - goBack];

                        for (int i = 0; i < cutLastWord.length; i++) {
                            cutLastWord[i] = chars[goBack + i];
                        }

                        String cutLast = new String(cutLastWord);
                        byte[] b = cutLast.getBytes(charEncoding);

                        readCount = goBack;
                        // The dropped chars are re-encoded with the encoding used, so
                        // bytesConsumed again points just past the text returned.
                        m.bytesConsumed -= b.length;
                    }
                }
            }

            // Catch the error and display the partial message content.
            catch (Exception ioe) {
                Alert al = ConnectionHolder.createAlert(ioe.getMessage(), -2);

                EMCL3.instance.navigator.showAlert(al);
            }

            // Return the text.
            ret = new String(chars, 0, readCount);
        }

        System.gc();

        return ret;
    }

    /**
     * Returns the character set (encoding) of the message.
     *
     * @return String Character set (encoding) of the message: the charset of
     * the first part if there are parts, else the page charset
     */
    public final String getCharset() {
        String charset = this.charset;

        // The charset of the first part takes precedence over the page charset.
        if (contentTypes != null && contentTypes.length > 0) {
            charset = contentTypes[0];
        }

        return charset;
    }

    /**
     * Deletes a cached page and its entry.
     *
     * @param re Record entry
     * @param type Type of entry to delete
     * @param silent If true, don't show any message after delete
     */
    public static void deletePage(RecordEntry re, int type,
        boolean silent) {
        Thread.yield();

        long entryTotalSize = 0;

        try {
            // Delete the store of the page.
            entryTotalSize = CachedPage.sizeOf(re.updated);
            RecordStore.deleteRecordStore(Long.toString(re.updated));
        } catch (Exception e) {
            ConnectionHolder.reportError(e.getMessage(),
                EMCL3.instance.getCurrentScreen());
        }

        Thread.yield();

        try {
            // The entry is removed even if the store could not be deleted.
            RecordEntry.removeEntry(re, type, entryTotalSize, silent);
        } catch (Exception e) {
            ConnectionHolder.reportError(e.getMessage(),
                EMCL3.instance.getCurrentScreen());
        }
    }

    /**
     * Returns the label of the given type.
     *
     * @param type Message type
     * @return String Label with the given type. Empty string if the type
     * is undefined
     */
    public static String getTypeName(int type) {
        return getTypeLabel(type, false);
    }

    /**
     * Returns the label of the given type, optionally with the list count.
     *
     * @param type Message type
     * @param countAll If true, appends the count of entries of the type
     * @return String Label with the given type. Empty string if the type
     * is undefined
     */
    public static String getTypeLabel(int type, boolean countAll) {
        String com = "";
        int ret = -1;

        switch (type) {
            case 1:
                com = ErrorMessages.get(64);

                break;

            case 2:
                com = ErrorMessages.get(59);

                break;

            case 3:
                com = ErrorMessages.get(69);

                break;

            case 4:
                com = ErrorMessages.get(61);

                break;

            case 5:
                com = ErrorMessages.get(65);
        }

        if (countAll) {
            ret = RecordEntry.countOf(type);

            // The count is appended only when countOf gives a value of 0 or more.
            if (ret > -1) {
                com += " (" + ret + ")";
            }
        }

        return com;
    }

    /**
     * Returns the label of an action.
     *
     * @param type Action number, 1 to 5
     * @return String Label for the action, empty for an unknown action
     */
    public static String getActionLabel(int type) {
        String label = "";
        int id;

        switch (type) {
            case 1:
                id = 54;

                break;

            case 2:
                id = 11;

                break;

            case 3:
                id = 187;

                break;

            case 4:
                id = 29;

                break;

            case 5:
                id = 162;

                break;

            default:
                return label;
        }

        return ErrorMessages.get(id);
    }

    /**
     * Get the hint label.
     *
     * @param type Action number, 1 to 5
     * @return String Hint for an action, empty for an unknown action
     */
    public static String getHintLabel(int type) {
        String label = "";
        int id;

        switch (type) {
            case 1:
                id = 119;

                break;

            case 2:
                id = 12;

                break;

            case 3:
                id = 131;

                break;

            case 4:
                id = 30;

                break;

            case 5:
                id = 163;

                break;

            default:
                return label;
        }

        return ErrorMessages.get(id);
    }

    /**
     * Creates the details form of the page.
     *
     * @param onlyUtf8 Charset chosen by the user, or null
     * @return Form Screen containing the page details
     */
    public final Form toForm(String onlyUtf8) {
        String header = ConnectionHolder.formatText(this, title.getBytes(), onlyUtf8);
        String rawDataString = ConnectionHolder.formatRawText(this, rawData,
                400, onlyUtf8);

        String formTitle = header != null && header.length() > 0 ? header : "\n";

        // Create a form for the message.
        Form mf = new Form(formTitle);

        mf.append(ConnectionHolder.createStringItem(ErrorMessages.get(132),
                rawDataString));
        mf.append(ConnectionHolder.createStringItem(ErrorMessages.get(118), header));

        if (heading != null && heading.length() > 0) {
            mf.append(ConnectionHolder.createFlagItem(ErrorMessages.get(
                        133), heading, pinned));
        }

        if (description != null && description.length() > 0) {
            mf.append(ConnectionHolder.createFlagItem(ErrorMessages.get(
                        107), description, hidden));
        }

        if (summary != null && summary.length() > 0) {
            mf.append(ConnectionHolder.createFlagItem(ErrorMessages.get(
                        106), summary, locked));
        }

        mf.append(ConnectionHolder.createStringItem(ErrorMessages.get(
                    108), link));

        // Remeasured each time the form is built.
        dataSize = sizeOf(recordId);

        StringItem sizeItem = ConnectionHolder.createStringItem(ErrorMessages.get(
                    192),
                ErrorMessages.getFormatted(105,
                    new String[] {
                        String.valueOf(
                            (dataSize >>
                                10) + 1)
                    }));

        mf.append(sizeItem);

        // Links and enclosures.
        String[] links = getLinks(127);

        long totalAttSize = 0;
        long totalCntSize = 0;

        // If there are attachments, show them.
        if (links != null && links.length > 0) {
            int usedItems = 0;

            for (int e = 0; e < links.length; e++) {
                long cidLen = -1;
                boolean addThis = false;

                // Count content parts and attachments separately.
                if (!ConnectionHolder.isContentUrl(links[e])) {
                    // Links that are not content URLs are counted only when attachments are
                    // enabled and the link is a record URL. An unknown length is shown as "-".
                    if (EMCL3.attachmentsEnabled) {
                        if (ConnectionHolder.isRecordUrl(links[e])) {
                            // This is an enclosure.
                            addThis = true;
                            cidLen = ConnectionHolder.recordLength(links[e]);

                            if (cidLen > -1) {
                                totalAttSize += cidLen;
                            }
                        }
                    }
                } else {
                    int ind = ConnectionHolder.recordIndex(links[e]);
                    // offsets[i] is the end of part i, so a part starts where the previous one
                    // ends. Part 0 starts at 0.
                    int start = ind > 0 ? offsets[ind - 1] : 0;
                    cidLen = offsets[ind] - start;

                    addThis = true;
                    totalCntSize += cidLen;
                }

                if (addThis) {
                    String name = ConnectionHolder.fileName(links[e]);
                    String shortName = ConnectionHolder.shortName(name);

                    // Names longer than 10 chars are shown as their first 9 chars plus a suffix.
                    if (shortName.length() > 10) {
                        shortName = shortName.substring(0, 9) +
                            ErrorMessages.get(22);
                    }

                    String nameLabel = "-";

                    if (cidLen > -1) {
                        nameLabel = String.valueOf((cidLen >> 10) + 1);
                    }

                    String content = "";

                    // Only the first listed item carries the group label.
                    if (usedItems++ == 0) {
                        content = ErrorMessages.get(16);
                    }

                    mf.append(ConnectionHolder.createStringItem(content,
                            ErrorMessages.getFormatted(104,
                                new String[] {
                                    shortName,
                                    nameLabel
                                })));
                }
            }
        }

        // Add the size of the attachments stored outside the page.
        long overhead = dataSize - totalCntSize;
        // overhead + totalCntSize equals dataSize, so totalSize is dataSize plus the attachments
        // stored outside the page. The label changes only when there are such attachments.
        long totalSize = overhead + totalCntSize + totalAttSize;

        if (totalSize != dataSize) {
            sizeItem.setText(ErrorMessages.getFormatted(105,
                    new String[] {
                        Long.toString((totalSize >>
                            10) + 1)
                    }));
        }

        // Check the charset that will be used.
        String charSet;

        // A charset starting with "NIL" is treated as missing and gets the generic label plus the
        // chosen or default charset.
        if ((charSet = getCharset()) == null || charSet.trim().length() == 0 ||
            charSet.startsWith("NIL")) {
            // We must have some kind of label.
            charSet = ErrorMessages.get(112);

            if (onlyUtf8 != null && onlyUtf8.trim().length() != 0) {
                charSet = charSet + "," + ("(" + onlyUtf8 + ")");
            } else {
                charSet = charSet + "," +
                    ("(" + ConnectionHolder.defaultCharset + ")");
            }
        } else if (onlyUtf8 != null && onlyUtf8.trim().length() != 0) {
            charSet = charSet + ("," + "(" + onlyUtf8 + ")");
        }

        mf.append(ConnectionHolder.createStringItem(ErrorMessages.get(
                    114), charSet));

        return mf;
    }

    /**
     * Returns the links of the page: 'midlet-rms:///;index;name' URLs of
     * its parts and the attachment URLs.
     *
     * @param ltype Type of link collection: 1 for parts, 2 for attachments,
     * 127 for both
     * @return Linklist.
     */
    public final String[] getLinks(int ltype) {
        String[] links = null;

        Vector v = new Vector();

        // Get part URL's.
        if ((ltype == 1) ||
            (ltype == 127)) {
            if (mimeTypes != null) {
                for (int i = 0; i < mimeTypes.length; i++) {
                    boolean cid = ConnectionHolder.isMidletRms(mimeTypes[i]);

                    // Parts whose type is not midlet-rms are always listed; midlet-rms parts only
                    // when they have a name.
                    if (!cid) {
                        v.addElement(
                            "midlet-rms:///;" + (i) + ";" + rmsNames[i]);
                    } else if (cid && rmsNames[i] != null &&
                        rmsNames[i].length() > 0) {
                        // Named part.
                        v.addElement(
                            "midlet-rms:///;" + (i) + ";" + rmsNames[i]);
                    }
                }
            }
        }

        // Get attachment URL's:
        if ((ltype == 2) ||
            (ltype == 127)) {
            if (attachments != null) {
                for (int i = 0; i < attachments.length; i++) {
                    v.addElement(attachments[i]);
                }
            }
        }

        // Convert linklist to string array.
        links = new String[v.size()];

        for (int i = 0; i < v.size(); i++) {
            links[i] = (String) v.elementAt(i);
        }

        return links;
    }

    /**
     * Returns the index of the last text/plain or text/html part.
     *
     * @return int Part index, -1 if there is none
     */
    public final int lastTextIndex() {
        int[] plainIndexes = findTypeIndexes("text/plain");
        int[] htmlIndexes = findTypeIndexes("text/html");
        int last = -1;

        if (plainIndexes != null) {
            last = plainIndexes[plainIndexes.length - 1];
        }

        // The later of the last text/plain and the last text/html part wins.
        if (htmlIndexes != null && htmlIndexes[htmlIndexes.length - 1] > last) {
            last = htmlIndexes[htmlIndexes.length - 1];
        }

        return last;
    }

    /**
     * Decodes text of this page from the buffer, cutting a short last word.
     *
     * @param maxLength Number of characters to read
     * @param encoding Encoding to use, or null to use the page's own
     * @param index Buffer offset to read the data from
     * @return String Decoded text
     */
    public final String readText(int maxLength, String encoding, int index) {
        return decodeText(maxLength, this, encoding, index, true);
    }

    /**
     * Creates the form showing the text of the page.
     *
     * @param page Page number, the first page also shows the title and file
     * @param encoding Encoding to use, or null to use the page's own
     * @param index Buffer offset to read the text from
     * @return Form Screen containing the text
     */
    public final Form toTextForm(int page, String encoding, int index) {
        String formTitle = title != null && title.length() > 0 ? title : ErrorMessages.get(122);
        Form mf = new Form(formTitle);
        String textLabel = "";

        // Only the first page shows the title and raw data.
        if (page == 0) {
            mf.append(ConnectionHolder.createStringItem(ErrorMessages.get(118),
                    ConnectionHolder.formatText(this, title.getBytes(), encoding)));
            mf.append(ConnectionHolder.createStringItem(ErrorMessages.get(132),
                    ConnectionHolder.formatRawText(this, rawData, 400, encoding)));
            textLabel = ErrorMessages.get(120);
        }

        mf.append(ConnectionHolder.createStringItem(textLabel, readText(500, encoding, index)));

        // More text follows.
        if (currentPage != -1) {
            StringItem moreItem = ConnectionHolder.createStringItem("", "\r\n" + ErrorMessages.get(88));
            // Style 1 is Font.STYLE_BOLD.
            moreItem.setFont(Font.getFont(Font.getDefaultFont().getFace(), 1,
                    Font.getDefaultFont().getSize()));
            mf.append(moreItem);
        }

        return mf;
    }

    /**
     * Get the size of the record store.
     *
     * @param recordId Unique record ID
     * @return long Store size, 0 on failure
     */
    public static long sizeOf(long recordId) {
        long size = 0;

        try {
            openStore(recordId);
            size = store.getSize();
            closeStore();
        } catch (Exception e) {
            size = 0;
        }

        return size;
    }

    // Stores at pos..pos+3 how many leading chars of the line fit in each of
    // the four column widths, and the largest of them at pos+4.
    private static void computeWidths(RecordEntry re, int pos, String line) {
        boolean col1Done = false;
        boolean col2Done = false;
        boolean col3Done = false;
        boolean col4Done = false;

        int len = line.length();

        // Stops once the line overflows all four columns. The count i is a byte.
        for (byte i = 0; (i < len) && (!(col1Done && col2Done && col3Done && col4Done)); i++) {
            int w = ConnectionHolder.smallFont.substringWidth(line, 0, i + 1);
            int z = ConnectionHolder.largeFont.substringWidth(line, 0, i + 1);

            // Columns 1 and 2 are measured with the small font plus padding, columns 3 and 4 with
            // the large font plus margin.
            if ((w + ConnectionHolder.padding) <
                ConnectionHolder.column1Width) {
                re.extra[pos] = (byte) (i + 1);

                // The maximum at pos+4 only grows, so the extra array must be zeroed before the
                // first call; prepareSummary does this.
                if (re.extra[pos + 4] < re.extra[pos]) {
                    re.extra[pos + 4] = re.extra[pos];
                }
            } else {
                col1Done = true;
            }

            if ((w + ConnectionHolder.padding) <
                ConnectionHolder.column2Width) {
                re.extra[pos + 1] = (byte) (i + 1);

                if (re.extra[pos + 4] < re.extra[pos + 1]) {
                    re.extra[pos + 4] = re.extra[pos + 1];
                }
            } else {
                col2Done = true;
            }

            if ((z + ConnectionHolder.margin) <
                ConnectionHolder.column3Width) {
                re.extra[pos + 2] = (byte) (i + 1);

                if (re.extra[pos + 4] < re.extra[pos + 2]) {
                    re.extra[pos + 4] = re.extra[pos + 2];
                }
            } else {
                col3Done = true;
            }

            if ((z + ConnectionHolder.margin) <
                ConnectionHolder.column4Width) {
                re.extra[pos + 3] = (byte) (i + 1);

                if (re.extra[pos + 4] < re.extra[pos + 3]) {
                    re.extra[pos + 4] = re.extra[pos + 3];
                }
            } else {
                col4Done = true;
            }
        }
    }

    /**
     * Fills the title, url and width data of the entry from this page.
     */
    public final void prepareSummary(RecordEntry re) {
        re.title = "";
        re.url = "";

        int tLen = 0;

        for (int i = 0; i < re.extra.length; i++) {
            re.extra[i] = 0;
        }

        // Get title from the page.
        String title = this.title;

        // If it is empty, use heading, description or summary.
        if (title != null && title.length() <= 0) {
            if (heading.length() > 0) {
                title = heading;
            } else if (description.length() > 0) {
                title = description;
            } else if (summary.length() > 0) {
                title = summary;
            }
        }

        if (title != null && title.length() > 0) {
            computeWidths(re, 0, title);
            // Cut to the widest count that fits any column, held at extra[4].
            re.title = title.substring(0, re.extra[4]);
            tLen = title.length();
        }

        // Lengths are capped at 127 so they fit in a byte.
        re.extra[10] = (byte) Math.min(tLen, 127);

        // Use the text, decoding it from raw data if needed.
        String rawLine = null;

        if (text == null && rawData != null) {
            text = ConnectionHolder.decodeBytes(rawData, 0, rawData.length - 1,
                null, charset);
        } else if (text == null) {
            text = "";
        }

        rawLine = text.trim();
        // Only the first line is used.
        int cut = rawLine.indexOf('\n');

        if (cut > -1) {
            rawLine = rawLine.substring(0, cut);
        }

        tLen = 0;

        if (rawLine != null && rawLine.length() > 0) {
            // extra[5..9] hold the widths for this line, extra[9] the widest. The url is cut to
            // that width.
            computeWidths(re, 5, rawLine);

            if (rawLine.length() > re.extra[9]) {
                re.url = rawLine.substring(0, re.extra[9]);
            } else {
                re.url = rawLine;
                re.extra[9] = (byte) rawLine.length();
            }

            tLen = text.length();
        }

        re.extra[11] = (byte) Math.min(tLen, 127);
    }
}
