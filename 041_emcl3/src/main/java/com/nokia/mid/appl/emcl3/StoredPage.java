/*
 * Stores each page in its own RMS record store, named after its numeric id, and rebuilds the page
 * for display. save opens the store and writes the body, taken from text or from the parts already
 * in MailUtils.dataBuffer, then the attachment bytes, then a serialized header, and finally
 * updates the owning RecordEntry and its group size totals. load works in reverse: it reads the
 * header, places the body in dataBuffer and may then run MIME extraction. Only one record store is
 * open at a time through the static recordStore, and dataBuffer is the scratch area for every read
 * and write, so these calls must not overlap. decodeText and the form builders turn the loaded
 * bytes into paged text, a details screen and list labels.
 */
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

// Each page has its own record store: record 1 holds the body, record 2 the attachments, record 3 the header.
public final class StoredPage
{

    /**
     * Id and name of this page's record store. A negative value means the page has never been
     * saved, and save then assigns a fresh id.
     */
    public long storeId;
    /**
     * Raw header bytes, stored length-prefixed in record 3. writeHeader fills this from content
     * when it is null, and the forms decode up to 400 bytes of it.
     */
    public byte encodedBody[];
    /**
     * When true, load runs MimeDecoder.extractBodies on the body after reading it.
     */
    public boolean compressed;
    /**
     * Set by writeAttachments from the settings. True selects the attachment range that starts at
     * 0 instead of the one after the last text part.
     */
    private boolean keepExisting;
    public String language;
    public String title;
    public String subtitle;
    public String category;
    public String author;
    public String copyright;
    public String content;
    public String date;
    public String origin;
    public String sourceUrl;
    public String charset;
    public String label;
    public String path;
    public boolean hidden;
    public boolean starred;
    public boolean secured;
    /**
     * Byte size of the whole record store as last measured; the details form reports it in
     * kilobytes.
     */
    public long recordSize = 0L;
    public int segmentCount;
    /**
     * Cumulative end offsets into the body buffer: segment i spans segmentEnds[i-1] to
     * segmentEnds[i], and segment 0 starts at 0.
     */
    public int segmentEnds[];
    public String segmentCharsets[];
    public String segmentTypes[];
    public String segmentNames[];
    public boolean hasSegmentNames;
    public String attachmentNames[];
    public long timestamp;
    /**
     * bufferStart and bufferEnd bound the body bytes in MailUtils.dataBuffer. bufferLength is
     * stored first in the header and becomes bufferEnd on load.
     */
    public int bufferStart = 0;
    public int bufferEnd = 0;
    public int bufferLength = 0;
    /**
     * Decoding cursor. segmentIndex becomes -1 once decodeText finds no more text, and
     * charPosition counts the characters decoded so far.
     */
    public int segmentIndex = -1;
    public int charPosition = -1;
    public int scrollOffset = 0;
    /**
     * Absolute position in dataBuffer just past the bytes returned by the last decodeText call, so
     * the next page can start from it.
     */
    public int bytesRead = 0;
    /**
     * Id of the store that save is writing. For a new page it is taken from RecordEntry.lastAccess
     * before storeId is set.
     */
    public static long currentStoreId = -1L;
    /**
     * The single record store open at any moment. openStore closes any previous one, and methods
     * called with open set to false rely on this store already being open.
     */
    private static RecordStore recordStore;
    /**
     * Offset at which load places a type 4 body in dataBuffer; 7168 as initialised.
     */
    public static int dataOffset = 0x1c00;
    public String text;
    /**
     * Bit set rebuilt by writeHeader: 1 for hidden, 2 for secured, 4 for starred.
     */
    int flags = 0;
    public String summary;

    /**
     * With initialize false the text fields stay null, which is what load wants before readHeader
     * fills them. storeId is -1 either way, so the page counts as unsaved.
     */
    public StoredPage(boolean initialize)
    {
        storeId = -1L;
        if(initialize)
            reset();
    }

    /**
     * Clears the header strings to empty and the flags to false. It leaves storeId, the buffers
     * and the segment arrays as they are.
     */
    public final void reset()
    {
        title = "";
        subtitle = "";
        category = "";
        author = "";
        copyright = "";
        content = "";
        date = "";
        origin = "";
        sourceUrl = "";
        label = "";
        charset = "";
        path = "";
        text = "";
        language = "";
        hidden = false;
        secured = false;
        starred = false;
        hasSegmentNames = false;
        timestamp = 0L;
        segmentCount = 0;
    }

    /**
     * Stores are named by the decimal form of the id and are created if absent, because
     * createIfNecessary is true.
     */
    private static void openStore(long id)
        throws RecordStoreException
    {
        if(recordStore != null)
            closeStore();
        Thread.yield();
        recordStore = RecordStore.openRecordStore(Long.toString(id), true, 0, false);
    }

    public static final void closeStore()
        throws RecordStoreException
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            throw e;
        }
        finally
        {
            // recordStore is cleared even when closing throws, so the next openStore does not try
            // to close it again.
            recordStore = null;
        }
    }

    public final void save(RecordEntry entry, int type, long sourceId, boolean rewriteBody, 
            boolean rewriteAttachments, int parts[], boolean attachmentsOnly)
        throws IOException, RecordStoreFullException, RecordStoreException, ProtocolException
    {
        // A page without a store id gets a new id and always writes its body. Record 1 is
        // therefore created first, and the records come out as ids 1, 2 and 3.
        boolean isNew = storeId < 0L;
        long newSize = 0L;
        currentStoreId = storeId >= 0L ? storeId : ++RecordEntry.lastAccess;
        if(isNew)
            rewriteBody = true;
        openStore(currentStoreId);
        int oldSize;
        // The store is closed even when a write fails, so no later read takes it for its own.
        try
        {
            // Store size before the writes; it is later subtracted from the group total.
            oldSize = recordStore.getSize();
            if(rewriteBody)
                writeBody();
            if(rewriteAttachments)
                writeAttachments(entry, type, sourceId, currentStoreId, parts, attachmentsOnly);
            else if(isNew)
                // An empty record 2 keeps the header at id 3, where readHeader reads it.
                recordStore.addRecord(MailUtils.dataBuffer, 0, 0);
            // The header goes last, after the body and attachment writes have set bufferStart,
            // bufferEnd and the segment arrays that it serializes.
            writeHeader(type, currentStoreId);
            if(isNew)
                storeId = currentStoreId;
            newSize = recordStore.getSize();
            recordSize = newSize;
        }
        finally
        {
            closeStore();
        }
        // Bookkeeping happens after the store is closed. entry.time holds the store id that load
        // and delete later open.
        if(entry != null)
        {
            entry.time = currentStoreId;
            // A slot of -1 means the entry was not yet stored, so its old size was never counted
            // in the group.
            boolean unsaved = entry.slot == -1;
            entry.setFlagsFromFormat(this);
            RecordEntry.saveEntry(entry, type);
            RecordEntry.markUnsorted(type);
            // The old size is removed only when both the page and its entry already existed. For
            // example, a page growing from 4096 to 5120 bytes adds -4096 and then 5120, a net
            // 1024.
            if(!isNew && !unsaved)
                EMCL3.addToGroup(type, -oldSize);
            // If the size seems unchanged, it is measured again by reopening the store before
            // being added to the group.
            if(oldSize == newSize)
            {
                newSize = getStoreSize(storeId);
                recordSize = newSize;
            }
            EMCL3.addToGroup(type, newSize);
            EMCL3.saveRecords(false, true, true);
        }
    }

    /**
     * Copies record 1 into dataBuffer at offset. With open set to false, the caller must already
     * hold this page's store open.
     */
    public final void readBody(int offset, boolean open)
        throws IOException, RecordStoreException
    {
        if(open)
            openStore(storeId);
        recordStore.getRecord(1, MailUtils.dataBuffer, offset);
        if(open)
            closeStore();
    }

    /**
     * Copies record 2 into dataBuffer at offset. If a store is already open it is used as it is
     * and id is not opened, so the caller decides which store is read.
     */
    public final void readAttachmentsFrom(int offset, long id)
        throws IOException, RecordStoreException
    {
        boolean opened = false;
        if(recordStore == null)
        {
            openStore(id);
            opened = true;
        }
        recordStore.getRecord(2, MailUtils.dataBuffer, offset);
        if(opened)
            closeStore();
    }

    public final void readAttachments(int offset)
        throws IOException, RecordStoreException
    {
        readAttachmentsFrom(offset, storeId);
    }

    /**
     * Parses record 3 from the open store in exactly the order writeHeader writes it; a change to
     * either side must be mirrored in the other.
     */
    public final void readHeader(long id)
        throws IOException, RecordStoreException
    {
        recordStore.getRecord(3, MailUtils.dataBuffer, 0);
        MailUtils.dataInput.reset();
        storeId = id;
        // The stored body length, which load later uses as bufferEnd.
        bufferLength = MailUtils.dataInput.readInt();
        short bodyLength;
        // A stored length below 1 leaves encodedBody null, so writeHeader rebuilds it from content
        // on the next save.
        if((bodyLength = MailUtils.dataInput.readShort()) < 1)
        {
            encodedBody = null;
        } else
        {
            encodedBody = new byte[bodyLength];
            MailUtils.dataInput.read(encodedBody, 0, bodyLength);
        }
        title = MailUtils.dataInput.readUTF();
        subtitle = MailUtils.dataInput.readUTF();
        category = MailUtils.dataInput.readUTF();
        author = MailUtils.dataInput.readUTF();
        copyright = MailUtils.dataInput.readUTF();
        date = MailUtils.dataInput.readUTF();
        charset = MailUtils.dataInput.readUTF();
        origin = MailUtils.dataInput.readUTF();
        path = MailUtils.dataInput.readUTF();
        summary = MailUtils.dataInput.readUTF();
        int flagBits;
        // These bits only set the booleans to true and never clear them. load calls this on a new
        // page, where they start false.
        if(((flagBits = MailUtils.dataInput.readInt()) & 1) > 0)
            hidden = true;
        if((flagBits & 2) > 0)
            secured = true;
        if((flagBits & 4) > 0)
            starred = true;
        compressed = MailUtils.dataInput.readBoolean();
        language = MailUtils.dataInput.readUTF();
        // recordSize becomes the size of the whole store, not just the header's.
        recordSize = recordStore.getSize();
        segmentCount = MailUtils.dataInput.readShort();
        // With no segments the arrays are not allocated and keep whatever they held, and the loop
        // below reads nothing.
        if(segmentCount > 0)
        {
            segmentEnds = new int[segmentCount];
            segmentCharsets = new String[segmentCount];
            segmentTypes = new String[segmentCount];
            segmentNames = new String[segmentCount];
        }
        int index = 0;
        do
        {
            if(index >= segmentCount)
                break;
            segmentEnds[index] = MailUtils.dataInput.readInt();
            segmentCharsets[index] = MailUtils.dataInput.readUTF();
            segmentTypes[index] = MailUtils.dataInput.readUTF();
            segmentNames[index] = MailUtils.dataInput.readUTF();
            if(segmentNames[index] != null && segmentNames[index].length() > 0)
                hasSegmentNames = true;
            index++;
        } while(true);
        byte attachmentCount;
        // A count below 1 leaves attachmentNames unchanged.
        if((attachmentCount = MailUtils.dataInput.readByte()) > 0)
        {
            attachmentNames = new String[attachmentCount];
            for(int i = 0; i < attachmentCount; i++)
                attachmentNames[i] = MailUtils.dataInput.readUTF();

        }
        timestamp = MailUtils.dataInput.readLong();
    }

    /**
     * Builds the record 1 bytes at the start of MailUtils.dataBuffer and stores them, replacing
     * record 1 when it exists.
     */
    private void writeBody()
        throws IOException, RecordStoreFullException, RecordStoreException
    {
        if(text != null && text.length() >= 0)
        {
            // Text is encoded in 1024-character chunks copied back to back from dataBuffer index
            // 0; 2500 characters give the chunks 0-1024, 1024-2048 and 2048-2500.
            int chunkSize = 1024;
            if(charset == null)
                charset = "UTF-8";
            byte bytes[] = null;
            int written = 0;
            int textLength;
            for(int start = 0; start < (textLength = text.length()); start += chunkSize)
            {
                bytes = null;
                Thread.yield();
                String chunk = text.substring(start, textLength <= start + chunkSize ? textLength : start + chunkSize);
                try
                {
                    bytes = chunk.getBytes(charset);
                }
                catch(Exception e)
                {
                    // An unsupported charset switches the page charset to UTF-8 for this chunk and
                    // all later ones, so the stored charset matches the bytes.
                    charset = "UTF-8";
                    bytes = chunk.getBytes(charset);
                }
                System.arraycopy(bytes, 0, MailUtils.dataBuffer, written, bytes.length);
                written += bytes.length;
            }

            bufferStart = 0;
            bufferEnd = written;
            // Segment 0 is then redefined as the plain text just written, ending at its byte
            // length.
            if(segmentEnds != null)
            {
                segmentEnds[0] = bufferEnd;
                segmentCharsets[0] = charset;
                segmentTypes[0] = "text/plain";
                segmentNames[0] = "";
            }
        } else
        {
            // Without text, the body is kept from the parts already in dataBuffer: the unnamed
            // text/plain segments, or otherwise the unnamed text/html ones.
            int parts[] = null;
            if((parts = findParts("text/plain")) == null)
                parts = findParts("text/html");
            if(parts == null)
            {
                // With no text part, the live range is moved to index 0 so the record can be
                // written from there, and its length becomes the new bufferEnd.
                if(bufferEnd - bufferStart > 0)
                {
                    System.arraycopy(MailUtils.dataBuffer, bufferStart, MailUtils.dataBuffer, 0, bufferEnd - bufferStart);
                    bufferEnd -= bufferStart;
                    bufferStart = 0;
                    bufferLength = bufferEnd - bufferStart;
                } else
                {
                    bufferStart = 0;
                    bufferEnd = 0;
                    bufferLength = 0;
                }
            } else
            {
                // With text parts, the body runs from 0 to the end of the last matching segment,
                // so any segments after it are left out.
                bufferStart = 0;
                bufferEnd = segmentEnds[parts[parts.length - 1]];
                bufferLength = bufferEnd - bufferStart;
            }
        }
        // The write is refused in advance, with the message from Strings.get(158), when
        // MailUtils.availableSpace is below the byte count.
        if(MailUtils.availableSpace < bufferEnd - bufferStart)
            throw new RecordStoreFullException(Strings.get(158));
        if(recordStore.getNumRecords() >= 1)
            recordStore.setRecord(1, MailUtils.dataBuffer, 0, bufferEnd - bufferStart);
        else
            recordStore.addRecord(MailUtils.dataBuffer, 0, bufferEnd - bufferStart);
    }

    /**
     * Writes record 2 from a slice of dataBuffer, optionally loading another store's record 2 into
     * it first.
     */
    private void writeAttachments(RecordEntry entry, int type, long sourceId, long targetId, 
            int parts[], boolean attachmentsOnly)
        throws IOException, RecordStoreFullException, RecordStoreException
    {
        keepExisting = EMCL3.app.settings != null ? !EMCL3.app.settings.separateText : false;
        // For a copy, the source store's record 2 is loaded into dataBuffer at 0 and the target
        // store is reopened, so the later write lands in targetId.
        if(sourceId != -1L)
        {
            closeStore();
            openStore(sourceId);
            readAttachmentsFrom(0, sourceId);
            closeStore();
            openStore(targetId);
        }
        int textParts[] = findParts("text/");
        // Without segments or text parts, length stays 0 and an empty record 2 is written.
        boolean noParts = segmentEnds == null || segmentEnds.length <= 0 || textParts == null;
        int start = 0;
        int length = 0;
        if(!noParts)
        {
            // The condition reduces to keepExisting and not attachmentsOnly. With segmentEnds
            // {300, 1300, 4300} and text part 0, this branch writes 4000 bytes from 0, while the
            // other branch writes the 4000 bytes from 300.
            if(keepExisting && (!keepExisting || !attachmentsOnly))
            {
                start = 0;
                length = segmentEnds[segmentEnds.length - 1] - segmentEnds[0];
            } else
            {
                start = segmentEnds[textParts[textParts.length - 1]];
                length = segmentEnds[segmentEnds.length - 1] - start;
                // Bytes copied from sourceId already start at 0 in dataBuffer, so only the length
                // is kept.
                if(sourceId != -1L)
                    start = 0;
            }
        }
        if(MailUtils.availableSpace < length)
            throw new RecordStoreFullException(Strings.get(158));
        if(recordStore.getNumRecords() >= 2)
            recordStore.setRecord(2, MailUtils.dataBuffer, start, length);
        else
            recordStore.addRecord(MailUtils.dataBuffer, start, length);
    }

    /**
     * Serializes the header through MailUtils.dataOutput after resetting responseStream, then
     * stores the first getBufferedCount bytes of dataBuffer as record 3.
     */
    private void writeHeader(int type, long id)
        throws IOException, RecordStoreFullException, RecordStoreException
    {
        MailUtils.responseStream.reset();
        MailUtils.dataOutput.writeInt(bufferEnd - bufferStart);
        if(encodedBody == null)
        {
            // content is encoded with the page charset, cut to 29 characters when it is longer
            // than 30. Any failure, including a null charset, falls back to UTF-8.
            if(content == null || content != null && content.length() == 0)
                content = "";
            try
            {
                if(charset.length() > 30)
                    charset = charset.substring(0, 29);
                encodedBody = content.getBytes(charset);
            }
            catch(Throwable e)
            {
                encodedBody = content.getBytes("UTF-8");
            }
        }
        // The length is written as a short, matching readShort in readHeader.
        MailUtils.dataOutput.writeShort(encodedBody.length);
        MailUtils.dataOutput.write(encodedBody);
        // Null strings are written as empty strings, since writeUTF needs a string.
        MailUtils.dataOutput.writeUTF(title != null ? title : "");
        MailUtils.dataOutput.writeUTF(subtitle != null ? subtitle : "");
        MailUtils.dataOutput.writeUTF(category != null ? category : "");
        MailUtils.dataOutput.writeUTF(author != null ? author : "");
        MailUtils.dataOutput.writeUTF(copyright != null ? copyright : "");
        MailUtils.dataOutput.writeUTF(date != null ? date : "");
        MailUtils.dataOutput.writeUTF(charset != null ? charset : "");
        MailUtils.dataOutput.writeUTF(origin != null ? origin : "");
        MailUtils.dataOutput.writeUTF(path != null ? path : "");
        MailUtils.dataOutput.writeUTF(summary != null ? summary : "");
        flags = 0;
        if(hidden)
            flags = 1;
        if(secured)
            flags |= 2;
        if(starred)
            flags |= 4;
        MailUtils.dataOutput.writeInt(flags);
        MailUtils.dataOutput.writeBoolean(compressed);
        MailUtils.dataOutput.writeUTF(language != null ? language : "");
        Thread.yield();
        // Missing segment charsets and names are replaced in the arrays themselves, with
        // fallbackCharset and an empty string.
        MailUtils.dataOutput.writeShort(segmentCount);
        for(int index = 0; index < segmentCount; index++)
        {
            MailUtils.dataOutput.writeInt(segmentEnds[index]);
            if(segmentCharsets[index] == null)
                segmentCharsets[index] = MailUtils.fallbackCharset;
            MailUtils.dataOutput.writeUTF(segmentCharsets[index]);
            MailUtils.dataOutput.writeUTF(segmentTypes[index]);
            if(segmentNames[index] == null)
                segmentNames[index] = "";
            MailUtils.dataOutput.writeUTF(segmentNames[index]);
        }

        // The attachment name count is written in one byte, matching readByte in readHeader.
        byte attachmentCount = (byte)(attachmentNames != null && attachmentNames.length > 0 ? attachmentNames.length : 0);
        MailUtils.dataOutput.writeByte(attachmentCount);
        for(int i = 0; i < attachmentCount; i++)
            MailUtils.dataOutput.writeUTF(attachmentNames[i]);

        MailUtils.dataOutput.writeLong(timestamp);
        if(MailUtils.availableSpace < MailUtils.responseStream.getBufferedCount())
            throw new RecordStoreFullException(Strings.get(158));
        if(recordStore.getNumRecords() >= 3)
            recordStore.setRecord(3, MailUtils.dataBuffer, 0, MailUtils.responseStream.getBufferedCount());
        else
            recordStore.addRecord(MailUtils.dataBuffer, 0, MailUtils.responseStream.getBufferedCount());
    }

    /**
     * Forwards to save on the given page; the argument named ignored is not used.
     */
    public static final void savePage(StoredPage page, RecordEntry entry, int type, boolean ignored, 
            boolean rewriteBody, long sourceId, boolean rewriteAttachments, int parts[], boolean attachmentsOnly)
        throws IOException, RecordStoreFullException, RecordStoreException, ProtocolException
    {
        page.save(entry, type, sourceId, rewriteBody, rewriteAttachments, parts, attachmentsOnly);
    }

    /**
     * Opens the store named by entry.time, reads the header and then the body, and closes the
     * store before any decoding.
     */
    public static final StoredPage load(RecordEntry entry, int type, int ignored)
        throws IOException, RecordStoreException
    {
        long id = entry.time;
        openStore(id);
        StoredPage page = new StoredPage(false);
        // The store is closed even when a read fails, so no later read takes it for its own.
        try
        {
            page.readHeader(id);
            // Type 4 bodies sit at dataOffset. A record 1 of at least 56320 minus dataOffset bytes
            // (49152 with the initial offset) is read at 0 and shifted up by dataOffset, which
            // drops the last dataOffset bytes of dataBuffer.
            if(type == 4)
            {
                if(recordStore.getRecordSize(1) >= 56320 - dataOffset)
                {
                    page.readBody(0, false);
                    System.arraycopy(MailUtils.dataBuffer, 0, MailUtils.dataBuffer, dataOffset, MailUtils.dataBuffer.length - dataOffset);
                } else
                {
                    page.readBody(dataOffset, false);
                }
                // The body range is reset to run from 0 through the stored length.
                page.bufferStart = 0;
                page.bufferEnd = page.bufferLength;
            } else
            {
                page.readBody(0, false);
            }
        }
        finally
        {
            closeStore();
        }
        // Compressed pages are expanded by MimeDecoder with the cursor reset to segment 0. A
        // failure is shown as an error alert and the page is still returned, and MimeDecoder.clear
        // runs in every case.
        if(page.compressed)
            try
            {
                System.gc();
                page.bufferStart = 0;
                page.segmentIndex = 0;
                page.charPosition = -1;
                page.bufferEnd = page.bufferLength;
                MimeDecoder.extractBodies(page, entry);
            }
            catch(Exception e)
            {
                MailUtils.showAlertFor(e.getMessage(), EMCL3.app.getDisplayable(), AlertType.ERROR, Alert.FOREVER);
            }
            finally
            {
                MimeDecoder.clear();
            }
        return page;
    }

    /**
     * Returns, in ascending order, the indices of segments with a null or empty name whose type
     * contains the lowercased, trimmed type string. When none match it returns null rather than an
     * empty array; for example, "text/" matches both "text/plain" and "text/html".
     */
    private int[] findParts(String type)
    {
        int parts[] = null;
        Vector matches = new Vector();
        if(segmentCount > 0)
        {
            type = type.toLowerCase().trim();
            for(int i = 0; i < segmentCount; i++)
                if(segmentNames[i] != null && segmentNames[i].length() == 0 || segmentNames[i] == null)
                    if(segmentTypes[i].indexOf(type) != -1)
                        matches.addElement(new Integer(i));

        }
        int size;
        if((size = matches.size()) > 0)
        {
            parts = new int[size];
            for(int i = 0; i < size; i++)
                parts[i] = ((Integer)matches.elementAt(i)).intValue();

        }
        return parts;
    }

    /**
     * Decodes at most maxChars + 1 characters of the body from dataBuffer. Reading starts at byte
     * offset and ends at segmentEnds[0], or at bufferLength when there are no segments.
     */
    public static final String decodeText(int maxChars, StoredPage page, String charsetName, int offset, boolean wrap)
    {
        Thread.yield();
        char chars[] = null;
        int capacity = maxChars + 1;
        int count = 0;
        ByteArrayInputStream stream = null;
        InputStreamReader reader = null;
        String encoding = MailUtils.fallbackCharset;
        try
        {
            chars = new char[capacity];
            boolean done = false;
            // The loop body runs once, since done is set to true after the first read.
            while(!done) 
            {
                // Charset order is the argument, then segment 0's charset, then the page charset,
                // and otherwise MailUtils.fallbackCharset.
                if(charsetName != null)
                    encoding = charsetName;
                else
                if(page.segmentCharsets != null && page.segmentCharsets[0] != null && page.segmentCharsets[0].length() > 0)
                    encoding = page.segmentCharsets[0];
                else
                if(page.charset != null && page.charset.length() > 0)
                    encoding = page.charset;
                int read;
                int textEnd = page.segmentEnds != null ? page.segmentEnds[0] : page.bufferLength;
                try
                {
                    if(stream != null && reader != null)
                    {
                        stream.close();
                        reader.close();
                    }
                    stream = new ByteArrayInputStream(MailUtils.dataBuffer, offset, textEnd - offset);
                    reader = new InputStreamReader(stream, encoding);
                    read = reader.read(chars, 0, capacity - count);
                    // bytesRead is an absolute buffer position: offset plus the encoded length of
                    // the characters read (the reader may take more bytes from the stream).
                    page.bytesRead = offset + new String(chars, 0, Math.max(read, 0)).getBytes(encoding).length;
                }
                catch(Exception e)
                {
                    // On failure this retries with fallbackCharset, then with defaultCharset. If
                    // both fail, nothing is read. An unsupported charset leaves reader unset.
                    if(reader != null)
                        reader.close();
                    stream.close();
                    encoding = MailUtils.fallbackCharset;
                    try
                    {
                        stream = new ByteArrayInputStream(MailUtils.dataBuffer, offset, textEnd - offset);
                        reader = new InputStreamReader(stream, encoding);
                        read = reader.read(chars, 0, capacity - count);
                        page.bytesRead = offset + new String(chars, 0, Math.max(read, 0)).getBytes(encoding).length;
                    }
                    catch(Exception e1)
                    {
                        if(reader != null)
                            reader.close();
                        stream.close();
                        encoding = MailUtils.defaultCharset;
                        try
                        {
                            stream = new ByteArrayInputStream(MailUtils.dataBuffer, offset, textEnd - offset);
                            reader = new InputStreamReader(stream, encoding);
                            read = reader.read(chars, 0, capacity - count);
                            page.bytesRead = offset + new String(chars, 0, Math.max(read, 0)).getBytes(encoding).length;
                        }
                        catch(Exception e2)
                        {
                            if(reader != null)
                                reader.close();
                            read = 0;
                        }
                    }
                }
                // A reader already at its end returns -1, which adds nothing.
                if(read >= 0)
                {
                    count += read;
                    page.charPosition += read;
                }
                done = true;
                // One more character is read to check whether text remains. If none does,
                // segmentIndex becomes -1, which createTextForm treats as the end of the text.
                try
                {
                    if(reader.read(new char[1], 0, 1) <= 0)
                        page.segmentIndex = -1;
                }
                catch(IOException e)
                {
                    // If that probe fails, the end is assumed only when the cursor is already on
                    // the last segment.
                    if(page.segmentIndex == page.segmentEnds.length - 1)
                        page.segmentIndex = -1;
                }
            }
        }
        catch(Exception e)
        {
            page.segmentIndex = -1;
        }
        try
        {
            reader.close();
            stream.close();
        }
        catch(Exception e) { }
        System.gc();
        String result;
        if(count > 0)
        {
            try
            {
                int cut = count - 1;
                // Break at the last space or line break if that drops at most a quarter of the text
                if(wrap && (chars[count - 1] != ' ' || chars[count - 2] != ' ') && count >= maxChars)
                {
                    for(; cut >= 0 && chars[cut] != ' ' && chars[cut] != '\n'; cut--);
                    // With count 501, maxChars 500 and the last space at 420, 81 characters are
                    // dropped, which is 16 percent, so the text ends before that space. A last
                    // space at 300 would drop 40 percent, so nothing is cut.
                    int percent = (count - cut) * 100 / count;
                    if(cut > 0 && percent <= 25)
                    {
                        char tail[] = new char[count - cut];
                        for(int i = 0; i < tail.length; i++)
                            tail[i] = chars[cut + i];

                        int length = new String(tail).getBytes(encoding).length;
                        count = cut;
                        // bytesRead moves back by the encoded length of the dropped tail, so the
                        // next page starts at that space.
                        page.bytesRead -= length;
                    }
                }
            }
            catch(Exception e)
            {
                Alert alert = MailUtils.createErrorAlert(e.getMessage(), Alert.FOREVER);
                EMCL3.app.displayController.showAlert(alert);
            }
            result = new String(chars, 0, count);
        } else
        {
            result = "";
        }
        System.gc();
        return result;
    }

    /**
     * Segment 0's charset wins whenever any segments exist, even if that entry is null.
     */
    public final String getBodyCharset()
    {
        String name = charset;
        if(segmentCharsets != null && segmentCharsets.length > 0)
            name = segmentCharsets[0];
        return name;
    }

    /**
     * Measures the store before deleting it so removeEntry can subtract its size. A failure in
     * either step is shown as a message, and the other step still runs.
     */
    public static final void delete(RecordEntry entry, int type, boolean update)
    {
        Thread.yield();
        long size = 0L;
        try
        {
            size = getStoreSize(entry.time);
            RecordStore.deleteRecordStore(Long.toString(entry.time));
        }
        catch(Exception e)
        {
            MailUtils.showMessage(e.getMessage(), EMCL3.app.getDisplayable());
        }
        Thread.yield();
        try
        {
            RecordEntry.removeEntry(entry, type, size, update);
        }
        catch(Exception e)
        {
            MailUtils.showMessage(e.getMessage(), EMCL3.app.getDisplayable());
        }
    }

    public static final String getPlainTypeLabel(int type)
    {
        return getTypeLabel(type, false);
    }

    /**
     * Maps types 1 to 5 to their label strings; any other type gives an empty label. With
     * withCount, the count from RecordEntry.groupSize is appended as " (n)" when it is not below
     * 0.
     */
    public static final String getTypeLabel(int type, boolean withCount)
    {
        String s = "";
        switch(type)
        {
        case 1:
            s = Strings.get(64);
            break;

        case 2:
            s = Strings.get(59);
            break;

        case 3:
            s = Strings.get(69);
            break;

        case 4:
            s = Strings.get(61);
            break;

        case 5:
            s = Strings.get(65);
            break;
        }
        int size;
        if(withCount && (size = RecordEntry.groupSize(type)) > -1)
            s = new StringBuffer().append(s).append(" (").append(size).append(")").toString();
        return s;
    }

    /**
     * Same type mapping as getTypeLabel, but to title strings.
     */
    public static final String getTypeTitle(int type)
    {
        String s = "";
        switch(type)
        {
        case 1:
            s = Strings.get(54);
            break;

        case 2:
            s = Strings.get(11);
            break;

        case 3:
            s = Strings.get(187);
            break;

        case 4:
            s = Strings.get(29);
            break;

        case 5:
            s = Strings.get(162);
            break;
        }
        return s;
    }

    /**
     * Same type mapping again, to hint strings.
     */
    public static final String getTypeHint(int type)
    {
        String s = "";
        switch(type)
        {
        case 1:
            s = Strings.get(119);
            break;

        case 2:
            s = Strings.get(12);
            break;

        case 3:
            s = Strings.get(131);
            break;

        case 4:
            s = Strings.get(30);
            break;

        case 5:
            s = Strings.get(163);
            break;
        }
        return s;
    }

    /**
     * Builds a details screen showing the decoded title, the first 400 bytes of the header, the
     * optional fields, the size, the attachments and the charset.
     */
    public final Form createDetailsForm(String charsetName)
    {
        int shown = 0;
        long embeddedSize = 0L;
        long externalSize = 0L;
        String decodedTitle = MailUtils.decodeHeader(this, title.getBytes(), charsetName);
        String decodedBody = MailUtils.decodeHeaderAt(this, encodedBody, 400, charsetName);
        String formTitle = decodedTitle != null && decodedTitle.length() > 0 ? decodedTitle : "\n";
        Form form = new Form(formTitle);
        form.append(MailUtils.createStringItem(Strings.get(132), decodedBody));
        form.append(MailUtils.createStringItem(Strings.get(118), decodedTitle));
        if(subtitle != null && subtitle.length() > 0)
        {
            // The three optional lines use hidden, secured and starred as their hint flags.
            form.append(MailUtils.createHintStringItem(Strings.get(133), subtitle, hidden));
        }
        if(author != null && author.length() > 0)
        {
            form.append(MailUtils.createHintStringItem(Strings.get(107), author, secured));
        }
        if(copyright != null && copyright.length() > 0)
        {
            form.append(MailUtils.createHintStringItem(Strings.get(106), copyright, starred));
        }
        form.append(MailUtils.createStringItem(Strings.get(108), date));
        recordSize = getStoreSize(storeId);
        // Sizes are shown in kilobytes plus one: 3000 bytes gives 2 + 1 = 3.
        StringItem sizeItem = MailUtils.createStringItem(Strings.get(192), Strings.format(105, new String[] {
            String.valueOf((recordSize >> 10) + 1L)
        }));
        form.append(sizeItem);
        // Kind 127 lists both the segment URLs and the attachmentNames entries.
        String urls[] = getAttachmentUrls(127);
        if(urls != null && urls.length > 0)
        {
            for(int i = 0; i < urls.length; i++)
            {
                long partSize = -1L;
                boolean listed = false;
                // Entries in the record store take their size from segmentEnds. Other entries are
                // listed only when file connections are available and the file exists.
                if(!MailUtils.isRmsUrl(urls[i]))
                {
                    if(EMCL3.fileConnectionSupported && MailUtils.fileExists(urls[i]))
                    {
                        listed = true;
                        if((partSize = MailUtils.getFileSize(urls[i])) > -1L)
                            externalSize += partSize;
                    }
                } else
                {
                    int index = MailUtils.parseRmsIndex(urls[i]);
                    int start = index > 0 ? segmentEnds[index - 1] : 0;
                    int end = segmentEnds[index];
                    partSize = end - start;
                    listed = true;
                    embeddedSize += partSize;
                }
                if(listed)
                {
                    String sizeText = "-";
                    String name;
                    // Names longer than 10 characters become their first 9 characters followed by
                    // Strings.get(22).
                    if((name = MailUtils.decodeSpaces(MailUtils.extractFileName(urls[i]))).length() > 10)
                        name = new StringBuffer().append(name.substring(0, 9)).append(Strings.get(22)).toString();
                    if(partSize > -1L)
                        sizeText = String.valueOf((partSize >> 10) + 1L);
                    String caption = "";
                    // Only the first listed entry gets the caption.
                    if(shown++ == 0)
                        caption = Strings.get(16);
                    form.append(MailUtils.createStringItem(caption, Strings.format(104, new String[] {
                        name, sizeText
                    })));
                }
            }

        }
        // textSize plus embeddedSize equals recordSize, so the total differs from recordSize only
        // by the size of external files, and only then is the size line rewritten.
        long textSize = recordSize - embeddedSize;
        long total = textSize + embeddedSize + externalSize;
        if(total != recordSize)
            sizeItem.setText(Strings.format(105, new String[] {
                Long.toString((total >> 10) + 1L)
            }));
        String prefix = "";
        String info;
        String bodyCharset = getBodyCharset();
        // A blank body charset, or one starting with "NIL", shows Strings.get(112) with the
        // charset used in parentheses: the argument when given, else fallbackCharset.
        if(bodyCharset == null || bodyCharset.trim().length() == 0 || bodyCharset.startsWith("NIL"))
        {
            info = new StringBuffer().append(prefix).append(Strings.get(112)).toString();
            if(charsetName != null && charsetName.trim().length() != 0)
                info = new StringBuffer().append(info).append(",(").append(charsetName).append(")").toString();
            else
                info = new StringBuffer().append(info).append(",(").append(MailUtils.fallbackCharset).append(")").toString();
        } else
        {
            info = new StringBuffer().append(prefix).append(bodyCharset).toString();
            if(charsetName != null && charsetName.trim().length() != 0)
                info = new StringBuffer().append(info).append(",(").append(charsetName).append(")").toString();
        }
        form.append(MailUtils.createStringItem(Strings.get(114), info));
        return form;
    }

    /**
     * kind 1 gives the segment URLs, 2 gives attachmentNames, 127 gives both, and any other kind
     * an empty array.
     */
    public final String[] getAttachmentUrls(int kind)
    {
        String url = null;
        Vector urlList = new Vector();
        if(kind == 1 || kind == 127)
        {
            if(segmentTypes != null)
            {
                for(int i = 0; i < segmentTypes.length; i++)
                {
                    boolean media;
                    if(!(media = MailUtils.isMediaType(segmentTypes[i])))
                    {
                        url = new StringBuffer().append("midlet-rms:///;").append(i).append(";").append(segmentNames[i]).toString();
                        urlList.addElement(url);
                    } else
                    if(media && segmentNames[i] != null && segmentNames[i].length() > 0)
                    {
                        url = new StringBuffer().append("midlet-rms:///;").append(i).append(";").append(segmentNames[i]).toString();
                        urlList.addElement(url);
                    }
                }

            }
        }
        if(kind == 2 || kind == 127)
            if(attachmentNames != null)
            {
                for(int i = 0; i < attachmentNames.length; i++)
                    urlList.addElement(attachmentNames[i]);

            }
        String urls[] = new String[urlList.size()];
        for(int i = 0; i < urlList.size(); i++)
            urls[i] = (String)urlList.elementAt(i);

        return urls;
    }

    /**
     * Returns the highest index among unnamed text/plain and text/html segments, or -1 when there
     * are none.
     */
    public final int getLastTextPart()
    {
        int last = -1;
        int plainParts[] = findParts("text/plain");
        int htmlParts[] = findParts("text/html");
        if(plainParts != null)
            last = plainParts[plainParts.length - 1];
        if(htmlParts != null && htmlParts[htmlParts.length - 1] > last)
            last = htmlParts[htmlParts.length - 1];
        return last;
    }

    /**
     * Decodes with wrap on, so the text breaks at a space where it can.
     */
    public final String readText(int maxChars, String charsetName, int offset)
    {
        return decodeText(maxChars, this, charsetName, offset, true);
    }

    /**
     * Page 0 adds the subject and header lines above the text.
     */
    public final Form createTextForm(int pageIndex, String charsetName, int offset)
    {
        String formTitle = title != null && title.length() > 0 ? title : Strings.get(122);
        Form form = new Form(formTitle);
        String caption = "";
        if(pageIndex == 0)
        {
            form.append(MailUtils.createStringItem(Strings.get(118), MailUtils.decodeHeader(this, title.getBytes(), charsetName)));
            form.append(MailUtils.createStringItem(Strings.get(132), MailUtils.decodeHeaderAt(this, encodedBody, 400, charsetName)));
            caption = Strings.get(120);
        }
        form.append(MailUtils.createStringItem(caption, readText(500, charsetName, offset)));
        // This check runs after readText, which sets segmentIndex to -1 when the text ends; while
        // text remains, a bold continuation line is added.
        if(segmentIndex != -1)
        {
            StringItem stringitem = MailUtils.createStringItem("", new StringBuffer().append("\r\n").append(Strings.get(88)).toString());
            stringitem.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.getDefaultFont().getSize()));
            form.append(stringitem);
        }
        return form;
    }

    /**
     * Opening the store closes any other open store and creates an empty one for an unknown id.
     * Any exception gives a size of 0.
     */
    public static final long getStoreSize(long id)
    {
        long size = 0L;
        try
        {
            openStore(id);
            size = recordStore.getSize();
            closeStore();
        }
        catch(Exception e)
        {
            size = 0L;
        }
        return size;
    }

    /**
     * Fills the list entry's title, note and data bytes, which are used to draw it in the list.
     */
    public final void prepareLabels(RecordEntry entry)
    {
        int titleLength = 0;
        entry.title = "";
        entry.note = "";
        // data is zeroed first because fitLabel keeps a running maximum in data[4] and data[9];
        // data needs at least 12 bytes.
        for(int i = 0; i < entry.data.length; i++)
            entry.data[i] = 0;

        String heading = title;
        if(heading != null && heading.length() <= 0)
            if(subtitle.length() > 0)
                heading = subtitle;
            else
            if(author.length() > 0)
                heading = author;
            else
            if(copyright.length() > 0)
                heading = copyright;
        if(heading != null && heading.length() > 0)
        {
            fitLabel(entry, 0, heading);
            // entry.title keeps the longest prefix that fits any of the four widths.
            entry.title = heading.substring(0, entry.data[4]);
            titleLength = heading.length();
        }
        // data[10] and data[11] hold the full lengths, capped at 127 so they fit in a byte.
        entry.data[10] = (byte)Math.min(titleLength, 127);
        // A missing content is decoded from encodedBody with the page charset.
        if(content == null && encodedBody != null)
            content = MailUtils.decodeTextPart(encodedBody, 0, encodedBody.length - 1, null, charset);
        else
        if(content == null)
            content = "";
        String firstLine;
        int lineEnd;
        // The note uses only the first line of the trimmed content.
        if((lineEnd = (firstLine = content.trim()).indexOf('\n')) > -1)
            firstLine = firstLine.substring(0, lineEnd);
        int contentLength = 0;
        if(firstLine != null && firstLine.length() > 0)
        {
            fitLabel(entry, 5, firstLine);
            // If the whole line fits, data[9] is set to its length.
            if(firstLine.length() > entry.data[9])
                entry.note = firstLine.substring(0, entry.data[9]);
            else
            {
                entry.note = firstLine;
                entry.data[9] = (byte)firstLine.length();
            }
            contentLength = content.length();
        }
        entry.data[11] = (byte)Math.min(contentLength, 127);
    }

    /**
     * For each prefix of s, data[base] to data[base + 3] get the longest prefix that fits under
     * each of four limits. Two limits use small-font width plus MailUtils.smallLabelWidth, against
     * MailUtils.labelX and MailUtils.labelX2; two use bold-font width plus
     * MailUtils.boldLabelWidth, against MailUtils.valueX and MailUtils.valueX2. data[base + 4]
     * keeps the largest of them, and the loop stops once all four overflow.
     */
    public final void fitLabel(RecordEntry entry, int base, String s)
    {
        boolean firstFull = false;
        boolean secondFull = false;
        boolean thirdFull = false;
        boolean fourthFull = false;
        int length = s.length();
        for(byte i = 0; i < length && (!firstFull || !secondFull || !thirdFull || !fourthFull); i++)
        {
            byte end = (byte)(i + 1);
            int smallWidth = MailUtils.smallFont.substringWidth(s, 0, i + 1);
            int boldWidth = MailUtils.boldFont.substringWidth(s, 0, i + 1);
            // Each limit's slot keeps the last prefix that fitted under it, and its flag stops the
            // loop only once all four are set.
            if(smallWidth + MailUtils.smallLabelWidth < MailUtils.labelX)
            {
                entry.data[base] = end;
                entry.data[base + 4] = (byte)Math.max(entry.data[base + 4], end);
            } else
            {
                firstFull = true;
            }
            if(smallWidth + MailUtils.smallLabelWidth < MailUtils.labelX2)
            {
                entry.data[base + 1] = end;
                entry.data[base + 4] = (byte)Math.max(entry.data[base + 4], end);
            } else
            {
                secondFull = true;
            }
            if(boldWidth + MailUtils.boldLabelWidth < MailUtils.valueX)
            {
                entry.data[base + 2] = end;
                entry.data[base + 4] = (byte)Math.max(entry.data[base + 4], end);
            } else
            {
                thirdFull = true;
            }
            if(boldWidth + MailUtils.boldLabelWidth < MailUtils.valueX2)
            {
                entry.data[base + 3] = end;
                entry.data[base + 4] = (byte)Math.max(entry.data[base + 4], end);
            } else
            {
                fourthFull = true;
            }
        }

    }
}
