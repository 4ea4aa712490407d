/*
 * Stores one page in its own RMS record store, named by the page's numeric id, and reads it back.
 * Record 1 holds the text bytes, record 2 the content parts and record 3 the serialized metadata.
 * All reads and writes go through the shared MimeUtil.buffer and a single static open RecordStore,
 * so opening one store closes any other. save writes the records in the order 1, 2, 3, then
 * updates the matching StoredRecord. load reads the metadata and text back and can rerun
 * MimeParser.decodeParts. Other methods build LCDUI forms for a page and fill a StoredRecord's
 * summary bytes with how many characters fit each display width.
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

public class StoredPage {

	// Bytes kept free at the start of the buffer when a large text record is loaded
	public static int reserveSize = 1024 * 7;
	/**
	 * Set by writeContent to the negation of settings.compactStorage; when true and the page is
	 * not meeting info, record 2 is taken from buffer offset 0.
	 */
	private boolean useSplit;
    /**
     * The one store currently open, or null. openStore and closeStore are the only places that set
     * it, and the read methods use whichever store it holds.
     */
    private static RecordStore recordStore;
    /**
     * Id of the store being written by save; a page without an id takes the next value of
     * StoredRecord.lastCheck.
     */
    public static long currentStoreId = -1;

	// Per-part offsets, charsets, content types and labels
	public int[] offsets;
	/**
	 * charsets, contentTypes and labels are parallel to offsets, each with entryCount slots as
	 * readMetadata allocates them. offsets[i] is the end offset of part i, so a part spans from
	 * offsets[i-1] (or 0) to offsets[i].
	 */
	public String[] charsets;
	public String[] contentTypes;
	public String[] labels;
	/**
	 * Encoded bytes of text, saved with a short length prefix in record 3; when null,
	 * writeMetadata encodes text again with encoding.
	 */
	public byte[] textBytes;

	// Buffer pointers
	public int readOffset = 0;
	/**
	 * Bytes from readOffset up to writeOffset in MimeUtil.buffer are the live text that writeText
	 * stores and whose length writeMetadata records.
	 */
	public int writeOffset = 0;
	/**
	 * Text length read from the first int of record 3; load uses it to set writeOffset.
	 */
	public int dataLength = 0;
	/**
	 * decodeText sets this to -1 once no characters remain after the decoded text; buildPageForm
	 * shows a more-text line while it is not -1.
	 */
	public int pendingRecord = -1;
	/**
	 * decodeText adds to this the number of characters it read.
	 */
	public int bytesRead = -1;
	public int scrollY = 0;
	/**
	 * Buffer position just past the bytes that decodeText turned into characters, reduced when the
	 * result is cut back to a word boundary.
	 */
	public int consumedBytes = 0;

	// Metadata strings
	public String title;
	public String author;
	public String summary;
	public String url;
	public String name;
	public String text;
	public String date;
	public String version;
	public String keywords;
	public String comment;
	public String encoding;
	public String category;
	/**
	 * When non-null, writeText encodes this string into record 1 in place of the bytes already in
	 * the buffer.
	 */
	public String pendingText;
	public String baseUrl;
	public String rawTag;

	// Flags and status
	public boolean isHeading;
	public boolean isItalic;
	public boolean isBookmarked;
	/**
	 * Saved in record 3; when true, load runs MimeParser.decodeParts on the loaded page.
	 */
	public boolean needsRefresh;
	public boolean isDirty;
	/**
	 * Set by readMetadata when any part has a non-empty label; never cleared there.
	 */
	public boolean hasLabels;

	// Storage state
	public long timestamp;
	public int lastIndex;
	/**
	 * A negative value marks a page that has no store yet; save assigns the real id after its
	 * first write.
	 */
	public long storeId;
	public int entryCount;
	/**
	 * Total size in bytes of the page's store, as last measured.
	 */
	public long recordSize = 0;
	/**
	 * Bit 1 holds isHeading, bit 2 isItalic and bit 4 isBookmarked, in the same layout
	 * readMetadata decodes.
	 */
	int flagBits = 0;

	// Linked resource URLs
	public String[] links;

	/**
	 * With init false the string fields stay null; load uses that form and fills them from record
	 * 3.
	 */
	public StoredPage(boolean init) {
		this.storeId = -1L;
		if (init) {
			this.reset();
		}
	}

	/**
	 * Leaves rawTag, needsRefresh, the part arrays, links and the buffer pointers as they are.
	 */
	public void reset() {
		this.title = "";
		this.author = "";
		this.summary = "";
		this.url = "";
		this.name = "";
		this.text = "";
		this.date = "";
		this.version = "";
		this.keywords = "";
		this.comment = "";
		this.encoding = "";
		this.category = "";
		this.pendingText = "";
		this.baseUrl = "";
		this.isHeading = false;
		this.isItalic = false;
		this.isBookmarked = false;
		this.isDirty = false;
		this.hasLabels = false;
		this.timestamp = 0L;
		this.lastIndex = -1;
		this.entryCount = 0;
	}

    /**
     * The store name is the id in decimal. It is created if absent, private to the suite and not
     * writable by other suites. Any store already open is closed first, because the class holds
     * only one.
     */
    private static void openStore(long id) throws RecordStoreException {
        if (recordStore != null) {
            closeStore();
        }
        Thread.yield();
        recordStore = RecordStore.openRecordStore(Long.toString(id), true, RecordStore.AUTHMODE_PRIVATE, false);
    }

    /**
     * Must only be called while a store is open. recordStore is cleared in finally, so even a
     * failed close leaves no store recorded as open.
     */
    public static void closeStore() throws RecordStoreException {
        try {
            recordStore.closeRecordStore();
        } finally {
            recordStore = null;
        }
    }

	/**
	 * Writes record 1 when content is kept, record 2 when writeMetadata is true, and always record
	 * 3. The writes happen inside one open store, and the sizes before and after are measured
	 * around them. For example, with storeId -1 and lastCheck 41, the page gets store 42, and
	 * preserveContent is forced true so record 1 exists. Afterwards rec.weight is set to the store
	 * id, rec is saved, and the group statistics swap the old size for the new one.
	 */
	public void save(StoredRecord rec, int index, long srcRecord, boolean preserveContent, boolean writeMetadata, 
	                 int[] contentTypeIndices, boolean isMeetingInfo) throws IOException, RecordStoreFullException, RecordStoreException, LimitException {
		boolean isNew = this.storeId < 0;
		int sizeBefore = 0;
		currentStoreId = storeId < 0 ? ++StoredRecord.lastCheck : this.storeId;
		
		if (isNew) {
		    // A new store needs record 1 written first so that later records get ids 2 and 3.
		    preserveContent = true;
		}
		
		StoredPage.openStore(currentStoreId);
		// The store is closed even when a write fails, so no later read takes it for its own.
		try {
			// The size before writing lets the statistics later take out the old size of an
			// existing page.
			sizeBefore = recordStore.getSize();
		
			if (preserveContent) {
			    writeText();
			}
		
			if (writeMetadata) {
			    writeContent(rec, index, srcRecord, currentStoreId, contentTypeIndices, isMeetingInfo);
			} else if (isNew) {
			    // An empty record 2 keeps the metadata at id 3, where readMetadata reads it.
			    recordStore.addRecord(MimeUtil.buffer, 0, 0);
			}
		
			// Runs last because it reuses MimeUtil.buffer, which still holds the record 1 and
			// record 2 data until they are stored.
			writeMetadata(index, currentStoreId);
		
			if (isNew) {
			    storeId = currentStoreId;
			}
		
			// Measured before the store is closed, since getSize needs it open.
			recordSize = recordStore.getSize();
		} finally {
		    StoredPage.closeStore();
		}
		
		if (rec != null) {
		    rec.weight = currentStoreId;
		    boolean isNewRecord = rec.index == -1;
		    rec.applyPriority(this);
		    StoredRecord.saveNew(rec, index);
		    StoredRecord.markGroupUnloaded(index);
		    
		    // The old size is only subtracted when both the page and its record existed; a new one
		    // has nothing counted yet.
		    if (!isNew && !isNewRecord) {
		        EMCL3.addStatistic(index, -sizeBefore);
		    }
		    
		    // An unchanged size is measured again through getRecordSize, which reopens the store
		    // on its own.
		    if (sizeBefore == recordSize) {
		        recordSize = getRecordSize(storeId);
		    }
		    
		    EMCL3.addStatistic(index, recordSize);
		    EMCL3.saveState(false, true, true);
		}

	}

	/**
	 * Copies record 1 into MimeUtil.buffer starting at offset. With closeAfter true it opens and
	 * closes the page's store itself; with false a store must already be open, as load arranges.
	 */
	public void readTextRecord(int offset, boolean closeAfter) throws IOException, RecordStoreException {
		if (closeAfter) {
            StoredPage.openStore(this.storeId);
		}
        recordStore.getRecord(1, MimeUtil.buffer, offset);
		if (closeAfter) {
		    StoredPage.closeStore();
		}
	}

	/**
	 * Opens srcRecord only when no store is open. Otherwise it reads record 2 of whatever store is
	 * open and ignores srcRecord, which writeContent relies on after it switches stores.
	 */
	public void readContentRecord(int offset, long srcRecord) throws IOException, RecordStoreException {
		boolean needsOpen = false;
		if (recordStore == null) {
			StoredPage.openStore(srcRecord);
			needsOpen = true;
		}
        recordStore.getRecord(2, MimeUtil.buffer, offset);
		if (needsOpen) {
		    StoredPage.closeStore();
		}
	}

	public void readRecord(int offset) throws IOException, RecordStoreException {
		this.readContentRecord(offset, this.storeId);
	}

	/**
	 * Needs an open store. Record 3 is copied into MimeUtil.buffer and dataInput is rewound before
	 * parsing. The field order here must match writeMetadata exactly: text length, text bytes, ten
	 * strings, flags, refresh flag, base URL, the parts, the links and the timestamp. Flags only
	 * ever set the booleans to true here.
	 */
	public void readMetadata(long storeId) throws IOException, RecordStoreException {
        recordStore.getRecord(3, MimeUtil.buffer, 0);
        MimeUtil.dataInput.reset();
        this.storeId = storeId;
        this.dataLength = MimeUtil.dataInput.readInt();
        
        // A stored length below 1 leaves textBytes null, so the next writeMetadata encodes text
        // again.
        int textBytesLength = MimeUtil.dataInput.readShort();
        if (textBytesLength < 1) {
            this.textBytes = null;
        } else {
            this.textBytes = new byte[textBytesLength];
            MimeUtil.dataInput.read(this.textBytes, 0, this.textBytes.length);
        }
        
        this.title = MimeUtil.dataInput.readUTF();
        this.author = MimeUtil.dataInput.readUTF();
        this.summary = MimeUtil.dataInput.readUTF();
        this.url = MimeUtil.dataInput.readUTF();
        this.name = MimeUtil.dataInput.readUTF();
        this.date = MimeUtil.dataInput.readUTF();
        this.encoding = MimeUtil.dataInput.readUTF();
        this.version = MimeUtil.dataInput.readUTF();
        this.category = MimeUtil.dataInput.readUTF();
        this.rawTag = MimeUtil.dataInput.readUTF();
        
        int flags = MimeUtil.dataInput.readInt();
        if ((flags & 1) > 0) {
            this.isHeading = true;
        }
        if ((flags & 2) > 0) {
            this.isItalic = true;
        }
        if ((flags & 4) > 0) {
            this.isBookmarked = true;
        }
        
        this.needsRefresh = MimeUtil.dataInput.readBoolean();
        this.baseUrl = MimeUtil.dataInput.readUTF();
        // recordSize is the size of the whole store, not of record 3 alone.
        this.recordSize = recordStore.getSize();
        this.entryCount = MimeUtil.dataInput.readShort();
        
        // The part arrays are only replaced when there are entries; with a count of 0 they keep
        // any earlier contents.
        if (this.entryCount > 0) {
            this.offsets = new int[this.entryCount];
            this.charsets = new String[this.entryCount];
            this.contentTypes = new String[this.entryCount];
            this.labels = new String[this.entryCount];
        }
        
        for (int i = 0; i < this.entryCount; ++i) {
            this.offsets[i] = MimeUtil.dataInput.readInt();
            this.charsets[i] = MimeUtil.dataInput.readUTF();
            this.contentTypes[i] = MimeUtil.dataInput.readUTF();
            this.labels[i] = MimeUtil.dataInput.readUTF();
            if (this.labels[i] != null && this.labels[i].length() > 0) {
                this.hasLabels = true;
            }
        }
        
        // The count is one byte, matching the byte cast in writeMetadata; links is left unchanged
        // when the count is 0.
        int linkCount = MimeUtil.dataInput.readByte();
        if (linkCount > 0) {
            this.links = new String[linkCount];
            for (int i = 0; i < linkCount; ++i) {
                this.links[i] = MimeUtil.dataInput.readUTF();
            }
        }
        this.timestamp = MimeUtil.dataInput.readLong();
	}

	/**
	 * Builds the bytes of record 1 in MimeUtil.buffer from offset 0, then stores them. With
	 * pendingText, the string is encoded 1024 characters at a time, falling back to UTF-8 if the
	 * encoding is rejected. Part 0 is then marked as text/plain ending at the text's end. Without
	 * it, the buffer is cut to the last unlabeled plain or HTML part, or the live range is moved
	 * to the front. The result must not exceed MimeUtil.totalSize.
	 */
	private void writeText() throws IOException, RecordStoreFullException, RecordStoreException {
		if (this.pendingText != null && this.pendingText.length() >= 0) {
			if (this.encoding == null) {
				this.encoding = "UTF-8";
			}
			int chunkStart = 0;
			int bytesWritten = 0;
			int totalLen = this.pendingText.length();
			int chunkSize = 1024;
			for (chunkStart = 0; chunkStart < totalLen; chunkStart += chunkSize) {
				byte[] tmpBuf = null;
				Thread.yield();
				// For 2500 characters the chunks are 0-1024, 1024-2048 and 2048-2500.
				String chunk = this.pendingText.substring(chunkStart, totalLen > chunkStart + chunkSize ? chunkStart + chunkSize : totalLen);
				try {
					tmpBuf = chunk.getBytes(this.encoding);
				}
				catch (Exception e) {
		            this.encoding = "UTF-8";
					tmpBuf = chunk.getBytes(this.encoding);
				}
				System.arraycopy(tmpBuf, 0, MimeUtil.buffer, bytesWritten, tmpBuf.length);
				bytesWritten += tmpBuf.length;
			}
			this.readOffset = 0;
			this.writeOffset = bytesWritten;
			if (this.offsets != null) {
				this.offsets[0] = this.writeOffset;
				this.charsets[0] = this.encoding;
				this.contentTypes[0] = "text/plain";
				this.labels[0] = "";
			}
		} else {
			int[] indices = this.findIndicesByType("text/plain");
			if (indices == null) {
				indices = this.findIndicesByType("text/html");
			}
			if (indices == null) {
				if (this.writeOffset - this.readOffset > 0) {
					// Moves the live range to the front; readOffset 100 and writeOffset 600 leave
					// 500 bytes at 0, with writeOffset and dataLength both 500.
					System.arraycopy(MimeUtil.buffer, this.readOffset, MimeUtil.buffer, 0, this.writeOffset - this.readOffset);
					this.writeOffset -= this.readOffset;
					this.readOffset = 0;
					this.dataLength = this.writeOffset - this.readOffset;
				} else {
					this.readOffset = 0;
					this.writeOffset = 0;
					this.dataLength = 0;
				}
			} else {
				this.readOffset = 0;
				// offsets hold end positions, so this keeps everything up to the end of the last
				// unlabeled text part.
				this.writeOffset = this.offsets[indices[indices.length - 1]];
				this.dataLength = this.writeOffset - this.readOffset;
			}
		}
		if (MimeUtil.totalSize < this.writeOffset - this.readOffset) {
			throw new RecordStoreFullException(Strings.get(158));
		}
		// Reuses record 1 when the store already has it; otherwise adding to an empty store
		// creates it as id 1.
		if (recordStore.getNumRecords() >= 1) {
            recordStore.setRecord(1, MimeUtil.buffer, 0, this.writeOffset - this.readOffset);
		} else {
            recordStore.addRecord(MimeUtil.buffer, 0, this.writeOffset - this.readOffset);
		}
	}

	/**
	 * Writes record 2 from MimeUtil.buffer. When srcRecord is given, that store's record 2 is
	 * first copied to buffer offset 0 and the new store is reopened for writing. Without split, or
	 * for meeting info, it stores from the end of the last text part to the end of the last part.
	 * With offsets [300, 800, 1500] and part 0 as text, that is start 300 and size 1200. With
	 * split, it stores 1200 bytes from offset 0.
	 */
	private void writeContent(StoredRecord rec, int index, long srcRecord, long newRecord, int[] contentTypeIndices, boolean isMeetingInfo) throws IOException, RecordStoreFullException, RecordStoreException {
		int startOffset;
        this.useSplit = EMCL3.instance.settings != null ? !EMCL3.instance.settings.compactStorage : false;
		if (srcRecord != -1L) {
            StoredPage.closeStore();
            StoredPage.openStore(srcRecord);
			this.readContentRecord(0, srcRecord);
            StoredPage.closeStore();
            StoredPage.openStore(newRecord);
		}
		// Matches any unlabeled part whose content type contains text/, both plain and HTML.
		int[] indices = this.findIndicesByType("text/");
		startOffset = 0;
		int size = 0;
		if (this.offsets != null && this.offsets.length > 0 && indices != null) {
			// Either store only the parts after the last text part, or everything from the first offset
			if (!this.useSplit || isMeetingInfo) {
				startOffset = this.offsets[indices[indices.length - 1]];
				size = this.offsets[this.offsets.length - 1] - startOffset;
				if (srcRecord != -1L) {
					// Bytes copied from srcRecord already begin at offset 0, so only the size
					// comes from the offsets.
					startOffset = 0;
				}
			} else {
				startOffset = 0;
				size = this.offsets[this.offsets.length - 1] - this.offsets[0];
			}
		}
		if (MimeUtil.totalSize < size) {
			throw new RecordStoreFullException(Strings.get(158));
		}
        if (recordStore.getNumRecords() >= 2) {
            recordStore.setRecord(2, MimeUtil.buffer, startOffset, size);
		} else {
            recordStore.addRecord(MimeUtil.buffer, startOffset, size);
		}
	}

	/**
	 * Serializes the page into MimeUtil.buffer through byteSink and dataOutput, then stores buffer
	 * bytes 0 to byteSink's length as record 3. This overwrites the buffer contents that record 1
	 * and record 2 were written from. Null strings are written as empty, and null charsets and
	 * labels are replaced in the fields themselves.
	 */
	private void writeMetadata(int index, long newRecord) throws IOException, RecordStoreFullException, RecordStoreException {
		MimeUtil.byteSink.clear();
		// Read back by readMetadata as dataLength.
		MimeUtil.dataOutput.writeInt(this.writeOffset - this.readOffset);
		
		if (this.textBytes == null) {
			if (this.text == null || this.text != null && this.text.length() == 0) {
				this.text = "";
			}
            try {
				// An encoding name longer than 30 characters is cut to its first 29; a null or
				// unsupported encoding ends in UTF-8 bytes through the catch.
				if (this.encoding.length() > 30) {
					this.encoding = this.encoding.substring(0, 29);
				}
                this.textBytes = this.text.getBytes(this.encoding);
            } catch (Throwable e) {
                this.textBytes = this.text.getBytes("UTF-8");
            }
		}
		
        // The length is written as a short, and readMetadata treats a value below 1 as no bytes.
        MimeUtil.dataOutput.writeShort(this.textBytes.length);
        MimeUtil.dataOutput.write(this.textBytes);
		
        MimeUtil.dataOutput.writeUTF(this.title == null ? "" : this.title);
        MimeUtil.dataOutput.writeUTF(this.author == null ? "" : this.author);
        MimeUtil.dataOutput.writeUTF(this.summary == null ? "" : this.summary);
        MimeUtil.dataOutput.writeUTF(this.url == null ? "" : this.url);
        MimeUtil.dataOutput.writeUTF(this.name == null ? "" : this.name);
        MimeUtil.dataOutput.writeUTF(this.date == null ? "" : this.date);
        MimeUtil.dataOutput.writeUTF(this.encoding == null ? "" : this.encoding);
        MimeUtil.dataOutput.writeUTF(this.version == null ? "" : this.version);
        MimeUtil.dataOutput.writeUTF(this.category == null ? "" : this.category);
        MimeUtil.dataOutput.writeUTF(this.rawTag == null ? "" : this.rawTag);
		
		this.flagBits = 0;
		if (this.isHeading) {
            this.flagBits = 1;
		}
		if (this.isItalic) {
            this.flagBits |= 2;
		}
		if (this.isBookmarked) {
            this.flagBits |= 4;
		}
        MimeUtil.dataOutput.writeInt(this.flagBits);
        
        MimeUtil.dataOutput.writeBoolean(this.needsRefresh);
        MimeUtil.dataOutput.writeUTF(this.baseUrl == null ? "" : this.baseUrl);
		Thread.yield();
        MimeUtil.dataOutput.writeShort(this.entryCount);
        
		int i = 0;
        while (i < this.entryCount) {
            MimeUtil.dataOutput.writeInt(this.offsets[i]);
			// A missing charset is saved as the system charset and stays in the field afterwards.
			if (this.charsets[i] == null) {
				this.charsets[i] = MimeUtil.systemCharset;
			}
            MimeUtil.dataOutput.writeUTF(this.charsets[i]);
            MimeUtil.dataOutput.writeUTF(this.contentTypes[i]);
			if (this.labels[i] == null) {
				this.labels[i] = "";
			}
            MimeUtil.dataOutput.writeUTF(this.labels[i]);
			++i;
		}
        // The count is cast to a byte, and the loop below writes as many links as that count.
        byte linkCount = (byte)(this.links != null && this.links.length > 0 ? this.links.length : 0);
        MimeUtil.dataOutput.writeByte(linkCount);
		for (i = 0; i < linkCount; ++i) {
            MimeUtil.dataOutput.writeUTF(this.links[i]);
		}
        MimeUtil.dataOutput.writeLong(this.timestamp);
		// byteSink's length must fit MimeUtil.totalSize before record 3 is written.
		if (MimeUtil.totalSize < MimeUtil.byteSink.getLength()) {
		    throw new RecordStoreFullException(Strings.get(158));
		}
        if (recordStore.getNumRecords() >= 3) {
            recordStore.setRecord(3, MimeUtil.buffer, 0, MimeUtil.byteSink.getLength());
		} else {
            recordStore.addRecord(MimeUtil.buffer, 0, MimeUtil.byteSink.getLength());
		}
	}

	/**
	 * Forwards to the instance save; the writeContent argument becomes the parameter there that
	 * decides whether record 2 is written.
	 */
	public static void save(StoredPage page, StoredRecord rec, int index, boolean flag, boolean preserveContent, long srcRecord, boolean writeContent, int[] contentTypeIndices, boolean isMeetingInfo) throws IOException, RecordStoreFullException, RecordStoreException, LimitException {
		page.save(rec, index, srcRecord, preserveContent, writeContent, contentTypeIndices, isMeetingInfo);
	}

	/**
	 * Opens the store named by rec.weight and reads record 3, then record 1 into the buffer. The
	 * store is closed before any decoding. With pageIndex 4 the text ends up reserveSize bytes
	 * into the buffer. A record too large for that is read at 0 and shifted up, which drops the
	 * buffer's last reserveSize bytes. When needsRefresh is set, the parts are decoded again; any
	 * error is shown as an alert, and MimeParser is reset either way.
	 */
	public static StoredPage load(StoredRecord rec, int pageIndex, int offset) throws IOException, RecordStoreException {
		StoredPage.openStore(rec.weight);
		StoredPage page = new StoredPage(false);
		// The store is closed even when a read fails, so no later read takes it for its own.
		try {
			page.readMetadata(rec.weight);
		
			if (pageIndex == 4) {
	            if (recordStore.getRecordSize(1) >= MimeUtil.maxBufferSize - StoredPage.reserveSize) {
					page.readTextRecord(0, false);
	                // System.arraycopy handles the overlapping copy within one array as if through
	                // a temporary copy.
	                System.arraycopy(MimeUtil.buffer, 0, MimeUtil.buffer, StoredPage.reserveSize, MimeUtil.buffer.length - StoredPage.reserveSize);
					page.readOffset = 0;
					page.writeOffset = page.dataLength;
				} else {
					page.readTextRecord(StoredPage.reserveSize, false);
					page.readOffset = 0;
					page.writeOffset = page.dataLength;
				}
			} else {
				page.readTextRecord(0, false);
			}
		} finally {
		    StoredPage.closeStore();
		}
		
		if (page.needsRefresh) {
			try {
				System.gc();
				page.readOffset = 0;
				page.pendingRecord = 0;
				page.bytesRead = -1;
				page.writeOffset = page.dataLength;
				// The pointers are reset first so decoding covers dataLength bytes from the start
				// of the buffer.
				MimeParser.decodeParts(page, rec);
			}
			catch (Exception e) {
                MimeUtil.showAlert(e.getMessage(), EMCL3.instance.getCurrentScreen(), AlertType.ERROR, -2);
			}
			finally {
				MimeParser.reset();
			}
		}
		// A freshly loaded page has no unsaved changes.
		page.isDirty = false;
		return page;
	}

	/**
	 * Returns the indices, in ascending order, of parts with a null or empty label whose content
	 * type contains type, or null when none match. Only the search term is lowercased. With types
	 * [text/plain, image/jpeg, text/html] and labels ["", "", "a.htm"], "text/" gives [0].
	 */
	private int[] findIndicesByType(String type) {
		int[] result = null;
		Vector vec = new Vector();
		if (this.entryCount > 0) {
			type = type.toLowerCase().trim();
			for (int i = 0; i < this.entryCount; ++i) {
				if (!((this.labels[i] != null && this.labels[i].length() == 0 || this.labels[i] == null) && this.contentTypes[i].indexOf(type) != -1)) continue;
				vec.addElement(new Integer(i));
			}
		}
		int size = vec.size();
		if (size > 0) {
			result = new int[size];
			for (int i = 0; i < size; ++i) {
				result[i] = (Integer)vec.elementAt(i);
			}
		}
		vec = null;
		return result;
	}

    /**
     * Decodes buffer bytes from startOffset up to the end of part 0, or up to dataLength when
     * there are no parts, into at most limit+1 characters. The charset is the encoding argument,
     * else charsets[0], else page.encoding, else the system charset. On failure it retries with
     * the system charset, then the default charset, and reads nothing if both fail. One extra
     * character is then probed to decide pendingRecord. With keepBoundary the result may be cut
     * back to the last space or newline.
     */
    public static String decodeText(int limit, StoredPage page, String encoding, int startOffset, boolean keepBoundary) {
        int offset = 0;
        Thread.yield();
        char[] outBuf = null;
        int myLimit = limit + 1;
        int totalRead = 0;
        InputStreamReader reader = null;
        ByteArrayInputStream bais = null;
        String charset = MimeUtil.systemCharset;
        
        try {
            outBuf = new char[myLimit];
            boolean done = false;
            // done is set after the first pass, so the body runs once.
            while (!done) {
                int bytesRead = 0;
                if (encoding != null) {
                    charset = encoding;
                } else if (page.charsets != null && page.charsets[0] != null && page.charsets[0].length() > 0) {
                    charset = page.charsets[0];
                } else if (page.encoding != null && page.encoding.length() > 0) {
                    charset = page.encoding;
                }
                
                // Falls back to the system charset, then to the default charset
                try {
                    if (bais != null && reader != null) {
                        bais.close();
                        reader.close();
                    }
                    if (page.offsets != null) {
                        bais = new ByteArrayInputStream(MimeUtil.buffer, startOffset, page.offsets[0] - startOffset);
                    } else {
                        bais = new ByteArrayInputStream(MimeUtil.buffer, startOffset, page.dataLength - startOffset);
                    }
                    int available = bais.available();
                    reader = new InputStreamReader(bais, charset);
                    bytesRead = reader.read(outBuf, offset, myLimit - totalRead);
                    // The bytes the reader took from the stream give the buffer position reached.
                    page.consumedBytes = startOffset + available - bais.available();
                }
                catch (Exception e1) {
                    if (reader != null) {
                        reader.close();
                    }
                    bais.close();
                    charset = MimeUtil.systemCharset;
                    try {
                        bais = new ByteArrayInputStream(MimeUtil.buffer, startOffset, (page.offsets != null ? page.offsets[0] : page.dataLength) - startOffset);
                        int available = bais.available();
                        reader = new InputStreamReader(bais, charset);
                        bytesRead = reader.read(outBuf, offset, myLimit - totalRead);
                        page.consumedBytes = startOffset + available - bais.available();
                    }
                    catch (Exception e2) {
                        if (reader != null) {
                            reader.close();
                        }
                        bais.close();
                        charset = MimeUtil.defaultCharset;
                        try {
                            bais = new ByteArrayInputStream(MimeUtil.buffer, startOffset, (page.offsets != null ? page.offsets[0] : page.dataLength) - startOffset);
                            int available = bais.available();
                            reader = new InputStreamReader(bais, charset);
                            bytesRead = reader.read(outBuf, offset, myLimit - totalRead);
                            page.consumedBytes = startOffset + available - bais.available();
                        }
                        catch (Exception e3) {
                            if (reader != null) {
                                reader.close();
                            }
                            bytesRead = 0;
                        }
                    }
                }
                if (bytesRead >= 0) {
                    totalRead += bytesRead;
                    page.bytesRead += bytesRead;
                }
                done = true;
                try {
                    // A probe read that returns no character means the text is exhausted, so no
                    // further part is pending.
                    if (reader.read(new char[1], 0, 1) <= 0) {
                        page.pendingRecord = -1;
                    }
                }
                catch (IOException ioe) {
                    // On a read error the pending marker is only cleared when it already points at
                    // the last part.
                    if (page.pendingRecord == page.offsets.length - 1) {
                        page.pendingRecord = -1;
                    }
                }
            }
        }
        catch (Exception e) {
            page.pendingRecord = -1;
        }
        try {
            reader.close();
            bais.close();
        }
        catch (Exception e) {}
        reader = null;
        bais = null;
        System.gc();
        
        String result = "";
        if (totalRead > 0) {
            try {
                int endIdx = totalRead - 1;
                // Cut back to the last space or line break unless that drops more than a quarter of the text
                if (keepBoundary && (outBuf[totalRead - 1] != ' ' || outBuf[totalRead - 2] != ' ') && totalRead >= limit) {
                    while (endIdx >= 0) {
                        if (outBuf[endIdx] == ' ' || outBuf[endIdx] == '\n') {
                            break;
                        }
                        --endIdx;
                    }
                    // For limit 500, totalRead 501 and the last space at index 450, the ratio is
                    // 51*100/501 = 10, so the text becomes 450 characters and consumedBytes drops
                    // by the encoded size of the 51 cut characters. A last space at 300 gives 40
                    // and nothing is cut.
                    int ratio = (totalRead - endIdx) * 100 / totalRead;
                    if (endIdx > 0 && ratio <= 25) {
                        char[] head = new char[totalRead - endIdx];
                        for (int i = 0; i < head.length; ++i) {
                            head[i] = outBuf[endIdx + i];
                        }
                        String tmp = new String(head);
                        byte[] bytes = tmp.getBytes(charset);
                        tmp = null;
                        totalRead = endIdx;
                        page.consumedBytes -= bytes.length;
                    }
                }
            }
            catch (Exception e) {
                Alert alert = MimeUtil.createErrorAlert(e.getMessage(), -2);
                EMCL3.instance.screenManager.show(alert);
            }
            result = new String(outBuf, 0, totalRead);
        }
        outBuf = null;
        System.gc();
        return result;
    }

	/**
	 * The first part's charset takes priority over the page encoding when parts exist.
	 */
	public String getCharset() {
		String result = this.encoding;
		if (this.charsets != null && this.charsets.length > 0) {
			result = this.charsets[0];
		}
		return result;
	}

    /**
     * Measures the store's size before deleting it, so StoredRecord.removeEntry can take that size
     * out of its totals. removeEntry still runs after a failed delete, and each failure is shown
     * as an alert.
     */
    public static void delete(StoredRecord rec, int index, boolean flag) {
        Thread.yield();
        long size = 0L;
        try {
            size = StoredPage.getRecordSize(rec.weight);
            RecordStore.deleteRecordStore(Long.toString(rec.weight));
        }
        catch (Exception e) {
            MimeUtil.showAlert(e.getMessage(), EMCL3.instance.getCurrentScreen());
        }
        Thread.yield();
        try {
            StoredRecord.removeEntry(rec, index, size, flag);
        }
        catch (Exception e) {
            MimeUtil.showAlert(e.getMessage(), EMCL3.instance.getCurrentScreen());
        }
    }

    public static String getTypeLabel(int t) {
        return StoredPage.getTypeLabelWithCount(t, false);
    }

    /**
     * Types 1 to 5 map to fixed strings and any other type gives an empty label. withCount appends
     * the group size, as in "label (3)", unless groupSize returns a negative value.
     */
    public static String getTypeLabelWithCount(int t, boolean withCount) {
        String label = "";
        int index = -1;
        switch (t) {
            case 1: { label = Strings.get(64); break; }
            case 3: { label = Strings.get(69); break; }
            case 2: { label = Strings.get(59); break; }
            case 5: { label = Strings.get(65); break; }
            case 4: { label = Strings.get(61); break; }
        }
        if (withCount) {
            int count = StoredRecord.groupSize(t);
            if (count > -1) {
                label = label + " (" + count + ")";
            }
        }
        return label;
    }

    public static String getTypeName(int t) {
        String label = "";
        int index = -1;
        switch (t) {
            case 1: { label = Strings.get(54); break; }
            case 3: { label = Strings.get(187); break; }
            case 2: { label = Strings.get(11); break; }
            case 5: { label = Strings.get(162); break; }
            case 4: { label = Strings.get(29); break; }
        }
        return label;
    }

    public static String getTypeHint(int t) {
        String label = "";
        int index = -1;
        switch (t) {
            case 1: { label = Strings.get(119); break; }
            case 3: { label = Strings.get(131); break; }
            case 2: { label = Strings.get(12); break; }
            case 5: { label = Strings.get(163); break; }
            case 4: { label = Strings.get(30); break; }
        }
        return label;
    }

	/**
	 * Builds a details form from the decoded title, up to 400 decoded text characters, the author,
	 * URL and name rows, the date and the store size. Stored parts and existing files are then
	 * listed with their sizes, followed by the charset. Sizes are shown as 1 + bytes/1024, so 2500
	 * bytes shows 3. Refreshing recordSize opens and closes the page's store, which closes any
	 * store open before.
	 */
	public Form buildForm(String encoding) {
        String decodedTitle = MimeUtil.decodeText(this, this.title.getBytes(), encoding);
		String decodedText = MimeUtil.decodeText(this, this.textBytes, 400, encoding);
		
		String formTitle = "\n";
		if (decodedTitle != null && decodedTitle.length() > 0) {
			formTitle = decodedTitle;
		}
		
		Form form = new Form(formTitle);
		
		form.append(MimeUtil.createStringItem(Strings.get(132), decodedText));
		form.append(MimeUtil.createStringItem(Strings.get(118), decodedTitle));
		
		if (this.author != null && this.author.length() > 0) {
			form.append(MimeUtil.createStringItem(Strings.get(133), this.author, this.isHeading));
		}
		if (this.url != null && this.url.length() > 0) {
			form.append(MimeUtil.createStringItem(Strings.get(107), this.url, this.isItalic));
		}
		if (this.name != null && this.name.length() > 0) {
			form.append(MimeUtil.createStringItem(Strings.get(106), this.name, this.isBookmarked));
		}
		
		form.append(MimeUtil.createStringItem(Strings.get(108), this.date));
		this.recordSize = StoredPage.getRecordSize(this.storeId);
		
        StringItem recordSizeItem = MimeUtil.createStringItem(Strings.get(192), Strings.format(105, new String[]{String.valueOf(1L + (this.recordSize >> 10))}));

		form.append(recordSizeItem);
		
		String[] resources = this.listResources(127);
		long rmsTotalSize = 0L;
		long fileTotalSize = 0L;
		boolean first = true;
		
		if (resources != null && resources.length > 0) {
			for (int i = 0; i < resources.length; ++i) {
				long size = -1L;
				boolean valid;
				// Entries that are not RMS parts count only when file access exists and the file
				// is present.
				if (!(valid = MimeUtil.isRmsUrl(resources[i]))) {
					if (EMCL3.hasFileConnection && MimeUtil.fileExists(resources[i])) {
						valid = true;
						size = MimeUtil.getFileSize(resources[i]);
						if (size > -1L) {
							fileTotalSize += size;
						}
					}
				} else {
					// The part's size runs from the previous part's end offset to its own.
					int idx = MimeUtil.parseRmsId(resources[i]);
					int start = idx > 0 ? this.offsets[idx - 1] : 0;
					size = this.offsets[idx] - start;
                    rmsTotalSize += size;
                }
                if (valid) {
                    String sizeString = "-";
                    String simpleName = MimeUtil.unescapeSpaces(MimeUtil.getFileName(resources[i]));
                    // Names over 10 characters are cut to 9 followed by Strings.get(22).
                    if (simpleName.length() > 10) {
                        simpleName = simpleName.substring(0, 9) + Strings.get(22);
                    }
                    if (size > -1L) {
                        sizeString = String.valueOf(1L + (size >> 10));
                    }
                    String label = "";
                    // Only the first listed resource row carries a label.
                    if (first) {
                        label = Strings.get(16);
                        first = false;
                    }
                    form.append(MimeUtil.createStringItem(label, Strings.format(104, new String[]{simpleName, sizeString})));
                }
            }
        }
		
        // The RMS terms cancel out, so this is recordSize plus file sizes, and the size row
        // changes only when listed files add bytes.
        long realTotal = recordSize + rmsTotalSize - rmsTotalSize + fileTotalSize;
        if (realTotal != recordSize) {
            recordSizeItem.setText(Strings.format(105, new String[]{Long.toString(1L + (realTotal >> 10))}));
        }
		
		String stringItemValue = "";
		String charset = this.getCharset();
		// A missing charset, or one starting with NIL, is shown as Strings.get(112) followed by
		// the encoding actually used.
		if (charset == null || charset.trim().length() == 0 || charset.startsWith("NIL")) {
			stringItemValue = stringItemValue + Strings.get(112);
			if (encoding != null && encoding.trim().length() != 0) {
				stringItemValue = stringItemValue + ",(" + encoding + ")";
			} else {
                stringItemValue = stringItemValue + ",(" + MimeUtil.systemCharset + ")";
			}
		} else {
			stringItemValue = stringItemValue + charset;
			if (encoding != null && encoding.trim().length() != 0) {
				stringItemValue = stringItemValue + ",(" + encoding + ")";
			}
		}
		form.append(MimeUtil.createStringItem(Strings.get(114), stringItemValue));
		return form;
	}

    public String[] listResources(int filter) {
        String[] result;
        Vector resources = new Vector();
        if ((filter == 1 || filter == 127) && this.contentTypes != null) {
            for (int r = 0; r < this.contentTypes.length; ++r) {
                boolean isImage = MimeUtil.isImageType(this.contentTypes[r]);
                if (!isImage) {
                    resources.addElement("midlet-rms:///;" + r + ";" + this.labels[r]);
                    continue;
                }
                // Only labeled image parts get this far.
                if (!isImage || this.labels[r] == null || this.labels[r].length() <= 0) continue;
                resources.addElement("midlet-rms:///;" + r + ";" + this.labels[r]);
            }
        }
        if ((filter == 2 || filter == 127) && this.links != null) {
            for (int i = 0; i < this.links.length; ++i) {
                resources.addElement(this.links[i]);
            }
        }
        String[] entries = new String[resources.size()];
        for (int i = 0; i < resources.size(); ++i) {
            entries[i] = (String)resources.elementAt(i);
        }
        resources = null;
        result = entries;
        return result;
    }

    /**
     * Returns the highest index among unlabeled text/plain and text/html parts, or -1 when neither
     * exists.
     */
    public int findLastTextIndex() {
        int[] plainIndices = this.findIndicesByType("text/plain");
        int[] htmlIndices = this.findIndicesByType("text/html");
        int latest = -1;
        if (plainIndices != null) {
            latest = plainIndices[plainIndices.length - 1];
        }
        if (htmlIndices != null && htmlIndices[htmlIndices.length - 1] > latest) {
            latest = htmlIndices[htmlIndices.length - 1];
        }
        plainIndices = null;
        htmlIndices = null;
        return latest;
    }

    public String readText(int maxChars, String encoding, int startIndex) {
        return StoredPage.decodeText(maxChars, this, encoding, startIndex, true);
    }

    /**
     * In mode 0 the title and a 400-character text preview come first, and the body row takes the
     * label Strings.get(120); in other modes the body row has no label. pollInterval is passed on
     * as the buffer offset to decode 500 characters from. A bold status line is added while
     * pendingRecord is not -1.
     */
    public Form buildPageForm(int mode, String encoding, int pollInterval) {
        String header = this.title != null && this.title.length() > 0 ? this.title : Strings.get(122);
        Form form = new Form(header);
        String label = "";
        if (mode == 0) {
            form.append(MimeUtil.createStringItem(Strings.get(118), MimeUtil.decodeText(this, this.title.getBytes(), encoding)));
            form.append(MimeUtil.createStringItem(Strings.get(132), MimeUtil.decodeText(this, this.textBytes, 400, encoding)));
            label = Strings.get(120);
        }
        String content = this.readText(500, encoding, pollInterval);
        form.append(MimeUtil.createStringItem(label, content));
        if (this.pendingRecord != -1) {
            StringItem status = MimeUtil.createStringItem("", "\r\n" + Strings.get(88));
            status.setFont(Font.getFont(Font.getDefaultFont().getFace(), 1, Font.getDefaultFont().getSize()));
            form.append(status);
        }
        return form;
    }

	/**
	 * Opening the store closes any other open store and creates this one if it is missing. Any
	 * failure gives 0.
	 */
	public static long getRecordSize(long recordId) {
		long size = 0L;
		try {
            StoredPage.openStore(recordId);
            size = recordStore.getSize();
            StoredPage.closeStore();
		}
		catch (Exception ex) {
			size = 0L;
		}
		return size;
	}

	/**
	 * For growing prefixes of text, it records in rec.data[index] to [index+3] the longest prefix
	 * that fits each of four widths. The first two are checked with the title font against
	 * position and mark, the last two with the body font against depth and state. The largest of
	 * the four goes in rec.data[index+4]. The four locals only flag that a width has been
	 * exceeded, and the loop stops when all four are exceeded or the text ends.
	 */
	public void measureText(StoredRecord rec, int index, String text) {
		int maxBodyWidth = 0;
		int maxTitleWidth = 0;
		int maxSummaryWidth = 0;
		int maxBodyWidth2 = 0;
		int len = text.length();
		int charIndex = 0;
		// Records how many leading characters fit each of the four display widths
		while (charIndex < len && (maxTitleWidth == 0 || maxSummaryWidth == 0 || maxBodyWidth == 0 || maxBodyWidth2 == 0)) {
			++charIndex;
			int titleCharWidth = MimeUtil.titleFont.substringWidth(text, 0, charIndex);
			int bodyCharWidth = MimeUtil.bodyFont.substringWidth(text, 0, charIndex);
			if (titleCharWidth + MimeUtil.padding < MimeUtil.position) {
				rec.data[index] = (byte)charIndex;
				rec.data[index + 4] = (byte)Math.max(rec.data[index + 4], charIndex);
			} else {
				maxTitleWidth = 1;
			}
			if (titleCharWidth + MimeUtil.padding < MimeUtil.mark) {
				rec.data[index + 1] = (byte)charIndex;
				rec.data[index + 4] = (byte)Math.max(rec.data[index + 4], charIndex);
			} else {
				maxSummaryWidth = 1;
			}
			if (bodyCharWidth + MimeUtil.errorCode < MimeUtil.depth) {
				rec.data[index + 2] = (byte)charIndex;
				rec.data[index + 4] = (byte)Math.max(rec.data[index + 4], charIndex);
			} else {
				maxBodyWidth = 1;
			}
			if (bodyCharWidth + MimeUtil.errorCode < MimeUtil.state) {
				rec.data[index + 3] = (byte)charIndex;
				rec.data[index + 4] = (byte)Math.max(rec.data[index + 4], charIndex);
				continue;
			}
			maxBodyWidth2 = 1;
		}
	}

    /**
     * Clears rec.data, then fills slots 0 to 4 and the label from the title, or from the first
     * non-empty author, URL or name when the title is empty. Slots 5 to 9 and the description come
     * from the first line of the trimmed text. Slots 10 and 11 hold the label and full text
     * lengths, capped at 127.
     */
    public void fillSummary(StoredRecord rec) {
        String source;
        rec.label = "";
        rec.description = "";
        int labelLen = 0;
        int descLen = 0;
        int i = 0;
        while (i < rec.data.length) {
            rec.data[i] = 0;
            ++i;
        }
        String activeField = null;
        activeField = this.title;
        // A null title leaves no field chosen, so the label stays empty.
        if (activeField != null && activeField.length() <= 0) {
            if (this.author.length() > 0) {
                activeField = this.author;
            } else if (this.url.length() > 0) {
                activeField = this.url;
            } else if (this.name.length() > 0) {
                activeField = this.name;
            }
        }
        if (activeField != null && activeField.length() > 0) {
            this.measureText(rec, 0, activeField);
            // The label is the longest prefix that fits any of the four widths.
            rec.label = activeField.substring(0, rec.data[4]);
            labelLen = activeField.length();
        }
        rec.data[10] = (byte)Math.min(labelLen, 127);
        source = this.text;
        // The text is decoded from textBytes when only the bytes are known, and becomes empty when
        // neither exists.
        if (this.text == null && this.textBytes != null) {
            this.text = MimeUtil.decodeWords(this.textBytes, 0, this.textBytes.length - 1, null, this.encoding);
        } else if (this.text == null) {
            this.text = "";
        }
        String normalized = this.text.trim();
        // Character 10 is the newline, so only the first line is measured.
        int newline = normalized.indexOf(10);
        if (newline > -1) {
            normalized = normalized.substring(0, newline);
        }
        if (normalized != null && normalized.length() > 0) {
            this.measureText(rec, 5, normalized);
            // When the whole line fits, slot 9 is set to its full length so it matches the
            // description.
            if (normalized.length() > rec.data[9]) {
                rec.description = normalized.substring(0, rec.data[9]);
            } else {
                rec.description = normalized;
                rec.data[9] = (byte)normalized.length();
            }
            descLen = this.text.length();
        }
        rec.data[11] = (byte)Math.min(descLen, 127);
    }
}
