/*
 * Stores each page in its own RMS record store, named by the page id: record 1 holds the encoded
 * text, record 2 the part data and record 3 a header of fields, flags, the part table and links.
 * save updates the list entry, then writes the text, part data and header records in that order.
 * open reads the header and text back into MailUtil.buffer. Every read and write goes through the
 * single static store field and the shared MailUtil.buffer, dataIn and dataOut, so bytes left in
 * the buffer by one call are the input of the next. readText decodes the loaded text with encoding
 * fallbacks, toForm and toDetailForm build display forms, and fillPreview fills the entry's
 * preview strings and fit counts.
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
import javax.microedition.rms.RecordStoreNotOpenException;

public class PageRecord {
  /**
   * Bytes kept free at the front of MailUtil.buffer when open runs in mode 4; the text is placed
   * after them, at offset 7168.
   */
  public static int reservedSize = 7 * 1024;

  // Record 1 holds the text, record 2 the part data, record 3 the header.
  private static RecordStore store;

  public String title;

  public String author;

  public String summary;

  public String keywords;

  public String description;

  public boolean isFavorite;

  public boolean isPinned;

  public boolean isHidden;

  public String bodyText;

  public byte[] bodyBytes;

  public String contact;

  public String category;

  public String label;

  public String note;

  public String charset;

  public String source;

  /**
   * loadHeader sets this to the whole store size in bytes, and toForm shows it as (recordSize >>
   * 10) + 1 kilobytes.
   */
  public int recordSize = 0;

  public boolean compressed;

  public String revision;

  public int partCount;

  /**
   * Cumulative end offsets in the part data: part i spans partEnds[i - 1] up to partEnds[i], and
   * part 0 starts at 0, as toForm computes part sizes.
   */
  public int[] partEnds;

  public String[] partCharsets;

  public String[] partTypes;

  public String[] partNames;

  public int parentId;

  public long recordId;

  /**
   * When non-empty, saveText encodes this string as the new text record instead of reusing bytes
   * already in the buffer.
   */
  public String pendingText;

  /**
   * textStart and textEnd bound the text bytes in MailUtil.buffer; saveText writes textEnd -
   * textStart bytes, and saveHeader stores that length.
   */
  public int textStart = 0;

  public int textEnd = 0;

  /**
   * Text byte length read back from the header; readText uses it as the end of the text when there
   * is no part table.
   */
  public int storedLength = 0;

  /**
   * readText sets this to -1 once no text remains after what it read; toDetailForm shows a
   * continuation note while it is not -1.
   */
  public int currentIndex = -1;

  /**
   * Characters already consumed by readText; each read skips this many before reading on.
   */
  public int readOffset = -1;

  public int pendingFlags = 0;

  public String mimeType;

  public boolean dirty;

  public boolean hasNamedParts;

  public String[] extraLinks;

  public long timestamp;

  /**
   * Id of the store used by the last save; save reads it as the store to open and to measure.
   */
  public static long lastRecordId = -1L;

  private boolean useLinear;

  /**
   * A recordId of -1 marks an unsaved page, which save treats as new; open passes false because
   * loadHeader fills the fields.
   */
  public PageRecord(boolean initialize) {
    recordId = -1L;
    if (initialize) {
      reset();
    }
  }

  /**
   * Sets the string fields to empty so saveHeader and fillPreview, which call length() on some of
   * them, find no nulls; bodyBytes and the part arrays are left unchanged.
   */
  public void reset() {
    title = "";
    author = "";
    summary = "";
    keywords = "";
    description = "";
    bodyText = "";
    contact = "";
    category = "";
    label = "";
    note = "";
    charset = "";
    source = "";
    pendingText = "";
    revision = "";
    isFavorite = false;
    isPinned = false;
    isHidden = false;
    dirty = false;
    hasNamedParts = false;
    timestamp = 0L;
    parentId = -1;
    partCount = 0;
  }

  /**
   * Opens the store named by the id in decimal, creating it if it is missing, and replaces
   * whatever the static store field held.
   */
  private static void openStore(long id) throws RecordStoreException {
    Thread.yield();
    store = RecordStore.openRecordStore(Long.toString(id), true);
  }

  /**
   * A store that is not open is ignored, and the field is nulled in every case, so loadPartData's
   * null check later opens a store afresh.
   */
  public static void closeStore() throws RecordStoreException {
    try {
      store.closeRecordStore();
    } catch (RecordStoreNotOpenException ignored) {
    } finally {
      store = null;
    }
  }

  public void save(StoredEntry entry, int folder, long sourceId, boolean writeText, boolean writeParts,
      int[] parts)
      throws IOException, RecordStoreFullException, RecordStoreException,
      AppException {
    // A negative recordId means no store exists yet, so all three records must be added rather
    // than set.
    boolean isNew = recordId < 0L;
    boolean wasUnindexed = false;
    // A new page takes the next lastSaveTime as its id, e.g. lastSaveTime 1000 gives id 1001 and
    // store name "1001"; an existing page keeps its id.
    lastRecordId = recordId < 0L ? ++StoredEntry.lastSaveTime : recordId;
    if (entry != null) {
      // The entry's dateTime is the store id, which open and delete later use to find this store.
      entry.dateTime = lastRecordId;
      // Read before saveEntry runs, so it tells whether the old store size was counted in the
      // folder's storage.
      wasUnindexed = entry.index == -1;
      Thread.yield();
      entry.applyPriority(this);
      StoredEntry.saveEntry(entry, folder);
      StoredEntry.markPageUnloaded(folder);
    }
    if (isNew) {
      writeText = true;
    }
    // Records are added in the order text, part data, header, so on a new store they get ids 1, 2
    // and 3. That is why isNew forces writeText, and an empty part data record when no parts are
    // written, and why these calls keep this order.
    openStore(lastRecordId);
    int oldSize;
    try {
      // Size before writing, so the folder's storage can be lowered by the old size and raised by
      // the new one.
      oldSize = store.getSize();
      if (writeText) {
        saveText();
      }
      if (writeParts) {
        savePartData(folder, sourceId, lastRecordId, parts);
      } else if (isNew) {
        store.addRecord(MailUtil.buffer, 0, 0);
      }
      saveHeader(folder, lastRecordId);
      if (isNew) {
        recordId = lastRecordId;
      }
    } finally {
      // savePartData may close and reopen stores, so the store is closed only when the field still
      // holds one.
      if (store != null) {
        closeStore();
      }
    }
    if (entry != null) {
      // Only a page whose old size was counted has it subtracted; a new or unindexed one would
      // otherwise be taken off twice.
      if (!isNew && !wasUnindexed) {
        EMCL3.adjustStorage(folder, -oldSize);
      }
      // getStoreSize reopens the store after the close above to measure its size once written.
      EMCL3.updateStorage(folder, getStoreSize(recordId));
      EMCL3.refreshDisplay(false, true, true);
    }
    System.gc();
  }

  /**
   * Reads record 1 into MailUtil.buffer at the offset; with standalone false the caller must
   * already have the store open.
   */
  public void loadPart(int offset, boolean standalone)
      throws IOException, RecordStoreException {
    if (standalone) {
      openStore(recordId);
    }
    store.getRecord(1, MailUtil.buffer, offset);
    if (standalone) {
      closeStore();
    }
  }

  /**
   * Reads record 2 into MailUtil.buffer at the offset, opening the store for id only when none is
   * open and closing only a store it opened itself.
   */
  public void loadPartData(int offset, long id)
      throws IOException, RecordStoreException {
    boolean opened = false;
    if (store == null) {
      openStore(id);
      opened = true;
    }
    store.getRecord(2, MailUtil.buffer, offset);
    if (opened) {
      closeStore();
    }
  }

  /**
   * Delegates to loadPartData with this record's id, so it reads record 2.
   */
  public void loadText(int offset) throws IOException, RecordStoreException {
    loadPartData(offset, recordId);
  }

  /**
   * Needs the store open; fields are read in exactly the order saveHeader writes them, so a change
   * to one must be made in both.
   */
  public void loadHeader(long id) throws IOException, RecordStoreException {
    store.getRecord(3, MailUtil.buffer, 0);
    MailUtil.dataIn.reset();
    recordId = id;
    storedLength = MailUtil.dataIn.readInt();
    short bodyLength = MailUtil.dataIn.readShort();
    // A stored length below 1 leaves bodyBytes null, which makes saveHeader encode bodyText on the
    // next save.
    if (bodyLength < 1) {
      bodyBytes = null;
    } else {
      bodyBytes = new byte[bodyLength];
      MailUtil.dataIn.read(bodyBytes, 0, bodyLength);
    }
    title = MailUtil.dataIn.readUTF();
    author = MailUtil.dataIn.readUTF();
    summary = MailUtil.dataIn.readUTF();
    keywords = MailUtil.dataIn.readUTF();
    description = MailUtil.dataIn.readUTF();
    contact = MailUtil.dataIn.readUTF();
    charset = MailUtil.dataIn.readUTF();
    category = MailUtil.dataIn.readUTF();
    source = MailUtil.dataIn.readUTF();
    mimeType = MailUtil.dataIn.readUTF();
    // Bits 1, 2 and 4 only switch flags on; a record made by open starts with all three false.
    int markFlags = MailUtil.dataIn.readInt();
    if ((markFlags & 1) > 0) {
      isFavorite = true;
    }
    if ((markFlags & 2) > 0) {
      isPinned = true;
    }
    if ((markFlags & 4) > 0) {
      isHidden = true;
    }
    compressed = MailUtil.dataIn.readBoolean();
    revision = MailUtil.dataIn.readUTF();
    // Taken from the store itself, not the stream, and placed between the revision and the part
    // table.
    recordSize = store.getSize();
    partCount = MailUtil.dataIn.readShort();
    // With no parts the arrays are not allocated and keep their previous value, null on a fresh
    // record.
    if (partCount > 0) {
      partEnds = new int[partCount];
      partCharsets = new String[partCount];
      partTypes = new String[partCount];
      partNames = new String[partCount];
    }
    for (int part = 0; part < partCount; part++) {
      partEnds[part] = MailUtil.dataIn.readInt();
      partCharsets[part] = MailUtil.dataIn.readUTF();
      partTypes[part] = MailUtil.dataIn.readUTF();
      partNames[part] = MailUtil.dataIn.readUTF();
      // Any part with a non-empty name sets hasNamedParts, which open uses for flag 64 of the
      // entry.
      if (!hasNamedParts && !partNames[part].equals("")) {
        hasNamedParts = true;
      }
    }
    // The link count is a single byte; extraLinks stays null when it is 0.
    byte linkCount = MailUtil.dataIn.readByte();
    if (linkCount > 0) {
      extraLinks = new String[linkCount];
      for (int link = 0; link < linkCount; link++) {
        extraLinks[link] = MailUtil.dataIn.readUTF();
      }
    }
    timestamp = MailUtil.dataIn.readLong();
  }

  /**
   * Builds the text in MailUtil.buffer from offset 0 and writes it as record 1, either by encoding
   * pendingText or by moving already loaded text bytes to the front.
   */
  private void saveText()
      throws IOException, RecordStoreFullException, RecordStoreException {
    if (pendingText != null && pendingText.length() > 0) {
      if (charset == null) {
        charset = "UTF-8";
      }
      // Encodes 1024 characters at a time; e.g. 2500 characters go as ranges 0-1024, 1024-2048 and
      // 2048-2500, each appended after the bytes of the last.
      int chunkSize = 1024;
      int offset = 0;
      int length = pendingText.length();
      for (int pos = 0; pos < length; pos += chunkSize) {
        byte[] chunkBytes = null;
        Thread.yield();
        String chunk = pendingText.substring(pos, length > pos + chunkSize
            ? pos + chunkSize
            : length);
        try {
          chunkBytes = chunk.getBytes(charset);
        } catch (Exception encodingError) {
          // An unsupported charset is replaced by UTF-8 for this chunk and every later one, and
          // the header then stores UTF-8.
          charset = "UTF-8";
          chunkBytes = chunk.getBytes(charset);
        }
        System.arraycopy(chunkBytes, 0, MailUtil.buffer, offset, chunkBytes.length);
        offset += chunkBytes.length;
      }
      textStart = 0;
      textEnd = offset;
      // Part 0 becomes the newly encoded plain text, ending where the text ends.
      if (partEnds != null) {
        partEnds[0] = textEnd;
        partCharsets[0] = charset;
        partTypes[0] = "text/plain";
        partNames[0] = "";
      }
    } else {
      // Without new text, the text is taken to be the unnamed text/plain parts, or the unnamed
      // text/html parts if there are none.
      int textParts[] = findPartsByType("text/plain");
      if (textParts == null) {
        textParts = findPartsByType("text/html");
      }
      if (textParts == null) {
        // With no text parts, the loaded range is moved to the front; e.g. textStart 7168 and
        // textEnd 9168 move 2000 bytes to 0 and leave textEnd 2000.
        if (textEnd - textStart > 0) {
          System.arraycopy(MailUtil.buffer, textStart, MailUtil.buffer, 0,
              textEnd - textStart);
          textEnd -= textStart;
          textStart = 0;
        } else {
          textStart = 0;
          textEnd = 0;
        }
      } else {
        // With text parts, the text runs from 0 to the end of the last of them.
        textStart = 0;
        textEnd = partEnds[textParts[textParts.length - 1]];
      }
    }
    if (store.getNumRecords() >= 1) {
      store.setRecord(1, MailUtil.buffer, 0, textEnd - textStart);
    } else {
      store.addRecord(MailUtil.buffer, 0, textEnd - textStart);
    }
  }

  private void savePartData(int folder, long sourceId, long targetId, int parts[])
      throws IOException, RecordStoreFullException, RecordStoreException {
    // In linear mode the data after part 0 is taken from the end of part 0. In compact mode it
    // starts after the last unnamed text part. In both, data just copied from another store
    // already sits at 0. With no parts or no text parts, an empty record 2 is written.
    useLinear = !EMCL3.notifier.settings.compactMode;
    // When copying from another store, the current store is closed, the source's record 2 is
    // loaded into MailUtil.buffer at 0, and the target store is reopened for writing.
    if (sourceId != -1L) {
      closeStore();
      openStore(sourceId);
      loadPartData(0, sourceId);
      closeStore();
      openStore(targetId);
    }
    int textParts[] = findPartsByType("text/");
    int start = 0;
    int length = 0;
    if (partEnds != null && partEnds.length > 0 && textParts != null) {
      if (!useLinear) {
        // E.g. partEnds {100, 300, 800} with text parts 0 and 1: compact mode gives start 300 and
        // length 500, linear mode start 100 and length 700.
        start = partEnds[textParts[textParts.length - 1]];
        length = partEnds[partEnds.length - 1] - start;
        if (sourceId != -1L) {
          start = 0;
        }
      } else {
        start = (sourceId != -1L) ? 0 : partEnds[0];
        length = partEnds[partEnds.length - 1] - partEnds[0];
      }
    }
    // Record 2 already exists on an old store and is replaced; on a new one it is added after
    // record 1.
    if (store.getNumRecords() >= 2) {
      store.setRecord(2, MailUtil.buffer, start, length);
    } else {
      store.addRecord(MailUtil.buffer, start, length);
    }
  }

  /**
   * Serialises the header through MailUtil.dataOut and stores the bytes from MailUtil.buffer at 0,
   * so it overwrites buffered text, which is why save calls it last.
   */
  private void saveHeader(int folder, long id)
      throws IOException, RecordStoreFullException, RecordStoreException {
    MailUtil.bufferStream.reset();
    // The text length comes first; loadHeader reads it back as storedLength.
    MailUtil.dataOut.writeInt(textEnd - textStart);
    // bodyBytes is encoded from bodyText only when no bytes are held yet, with UTF-8 if the
    // charset fails.
    if (bodyBytes == null) {
      if (bodyText == null || bodyText != null && bodyText.length() == 0) {
        bodyText = "";
      }
      try {
        // A charset longer than 30 characters is cut to its first 29.
        if (charset.length() > 30) {
          charset = charset.substring(0, 29);
        }
        bodyBytes = bodyText.getBytes(charset);
      } catch (Throwable encodingError) {
        bodyBytes = bodyText.getBytes("UTF-8");
      }
    }
    // The length is written as a short, followed by the raw bytes.
    MailUtil.dataOut.writeShort(bodyBytes.length);
    MailUtil.dataOut.write(bodyBytes);
    // writeUTF cannot take null, so each null field is written as an empty string.
    MailUtil.dataOut.writeUTF(title == null
        ? ""
        : title);
    MailUtil.dataOut.writeUTF(author == null
        ? ""
        : author);
    MailUtil.dataOut.writeUTF(summary == null
        ? ""
        : summary);
    MailUtil.dataOut.writeUTF(keywords == null
        ? ""
        : keywords);
    MailUtil.dataOut.writeUTF(description == null
        ? ""
        : description);
    MailUtil.dataOut.writeUTF(contact == null
        ? ""
        : contact);
    MailUtil.dataOut.writeUTF(charset == null
        ? ""
        : charset);
    MailUtil.dataOut.writeUTF(category == null
        ? ""
        : category);
    MailUtil.dataOut.writeUTF(source == null
        ? ""
        : source);
    MailUtil.dataOut.writeUTF(mimeType == null
        ? ""
        : mimeType);
    // The flag mask is 1 for favorite, 2 for pinned and 4 for hidden, e.g. favorite and hidden
    // give 5, and loadHeader decodes the same bits.
    recordSize = 0;
    if (isFavorite) {
      recordSize = 1;
    }
    if (isPinned) {
      recordSize |= 2;
    }
    if (isHidden) {
      recordSize |= 4;
    }
    MailUtil.dataOut.writeInt(recordSize);
    MailUtil.dataOut.writeBoolean(compressed);
    MailUtil.dataOut.writeUTF(revision == null
        ? ""
        : revision);
    Thread.yield();
    // One entry per part: end offset, charset, type and name.
    MailUtil.dataOut.writeShort(partCount);
    for (int part = 0; part < partCount; part++) {
      MailUtil.dataOut.writeInt(partEnds[part]);
      // A missing charset or name is replaced in the array as well as in the output.
      if (partCharsets[part] == null) {
        partCharsets[part] = MailUtil.defaultEncoding;
      }
      MailUtil.dataOut.writeUTF(partCharsets[part]);
      MailUtil.dataOut.writeUTF(partTypes[part]);
      if (partNames[part] == null) {
        partNames[part] = "";
      }
      MailUtil.dataOut.writeUTF(partNames[part]);
    }
    // The link count is stored in a byte, matching loadHeader.
    byte linkCount = 0;
    if (extraLinks != null && extraLinks.length > 0) {
      linkCount = (byte) extraLinks.length;
    }
    MailUtil.dataOut.writeByte(linkCount);
    for (int link = 0; link < linkCount; link++) {
      MailUtil.dataOut.writeUTF(extraLinks[link]);
    }
    MailUtil.dataOut.writeLong(timestamp);
    if (store.getNumRecords() >= 3) {
      store.setRecord(3, MailUtil.buffer, 0, MailUtil.bufferStream.size());
    } else {
      store.addRecord(MailUtil.buffer, 0, MailUtil.bufferStream.size());
    }
  }

  /**
   * Forwards to record.save with the arguments reordered.
   */
  public static void saveTo(PageRecord record, StoredEntry entry, int folder,
      boolean option, boolean writeText, long sourceId, boolean writeParts,
      int[] parts)
      throws IOException, RecordStoreFullException, RecordStoreException,
      AppException {
    record.save(entry, folder, sourceId, writeText, writeParts, parts);
  }

  /**
   * Opens the store named by the entry's dateTime, reads the header and the text record into
   * MailUtil.buffer, and always closes the store, even when reading fails.
   */
  public static PageRecord open(StoredEntry entry, int mode, int folder)
      throws IOException, RecordStoreException {
    long id = entry.dateTime;
    openStore(id);
    PageRecord record = new PageRecord(false);
    try {
      record.loadHeader(id);
      if (mode == 4) {
        // The limit is 56320 - 7168 = 49152 bytes: a larger text is read at 0 and shifted up by
        // reservedSize, dropping what no longer fits, and a smaller one is read straight to offset
        // 7168.
        if (store.getRecordSize(1) >= 56320 - reservedSize) {
          record.loadPart(0, false);
          System.arraycopy(MailUtil.buffer, 0, MailUtil.buffer, reservedSize,
              MailUtil.buffer.length - reservedSize);
          record.textStart = 0;
          record.textEnd = record.storedLength;
        } else {
          record.loadPart(reservedSize, false);
          record.textStart = 0;
          record.textEnd = record.storedLength;
        }
      } else {
        // Other modes read the text to the start of the buffer.
        record.loadPart(0, false);
      }
    } finally {
      closeStore();
    }
    // Mode 2 runs after the store is closed: it sets up readText from the start of the text and
    // passes the record to BodyWriter.
    if (mode == 2) {
      try {
        System.gc();
        record.textStart = 0;
        record.currentIndex = 0;
        record.readOffset = -1;
        record.textEnd = record.storedLength;
        BodyWriter.write(record, entry);
        // Flag 64 is cleared and then set only when a part has a name, so it follows the current
        // part table.
        StoredEntry.removeFlags(entry, 64);
        if (record.hasNamedParts) {
          StoredEntry.addFlags(entry, 64);
        }
        try {
          StoredEntry.saveEntry(entry, folder);
        } catch (Exception exception) {
          throw exception;
        }
      } catch (Exception exception1) {
        // Any failure while writing or saving the entry is shown as an error alert instead of
        // being thrown, and BodyWriter is closed in every case.
        MailUtil.showAlert(exception1.getMessage(), EMCL3.notifier.currentTask(),
            AlertType.ERROR, -2);
      } finally {
        BodyWriter.close();
      }
    }
    record.dirty = false;
    return record;
  }

  /**
   * Returns the indices of unnamed parts whose type contains the given text, lower-cased and
   * trimmed, e.g. "text/" matches both text/plain and text/html; returns null rather than an empty
   * array when none match, and callers test for null.
   */
  private int[] findPartsByType(String type) {
    int[] result = null;
    Vector vector = new Vector();
    if (partCount > 0) {
      type = type.toLowerCase().trim();
      for (int part = 0; part < partCount; part++) {
        if ((partNames[part] != null && partNames[part].length() == 0 || partNames[part] == null)
            && partTypes[part].indexOf(type) != -1) {
          vector.addElement(new Integer(part));
        }
      }
    }
    int count = vector.size();
    if (count > 0) {
      result = new int[count];
      for (int pos = 0; pos < count; pos++) {
        result[pos] = ((Integer) vector.elementAt(pos)).intValue();
      }
    }
    vector = null;
    return result;
  }

  /**
   * Decodes the text at the start of MailUtil.buffer, up to partEnds[0] or storedLength, after
   * skipping record.readOffset characters. A positive maxChars does one read of up to that many
   * characters; a negative one reads 1024-character chunks into a StringBuffer until the text
   * ends.
   */
  public static String readText(int maxChars, PageRecord record, String encodingOverride) {
    Thread.yield();
    char chars[] = null;
    StringBuffer buffer = null;
    int capacity = maxChars;
    int read = 0;
    ByteArrayInputStream stream = null;
    InputStreamReader reader = null;
    try {
      if (capacity > 0) {
        chars = new char[capacity];
      } else {
        buffer = new StringBuffer();
        capacity = 1024;
        chars = new char[capacity];
      }
      int currentChar = 0;
      boolean isDone = false;
      while (!isDone) {
        int bytesReadChunked = 0;
        // The encoding is the override if given, else part 0's charset, else the record's charset,
        // else the default encoding.
        String encoding = MailUtil.defaultEncoding;
        if (encodingOverride != null) {
          encoding = encodingOverride;
        } else if (record.partCharsets != null && record.partCharsets[0] != null
            && record.partCharsets[0].length() > 0) {
          encoding = record.partCharsets[0];
        } else if (record.charset != null && record.charset.length() > 0) {
          encoding = record.charset;
        }
        // Falls back to the default encoding, then the default charset.
        try {
            // Each pass builds a new stream and reader, so the skip by readOffset is what moves it
            // past text already read.
            if (stream != null && reader != null) {
              stream.close();
              reader.close();
            }
            if (record.partEnds != null) {
              stream = new ByteArrayInputStream(MailUtil.buffer,
                  0, record.partEnds[0]);
            } else {
              stream = new ByteArrayInputStream(MailUtil.buffer,
                  0, record.storedLength);
            }
            reader = new InputStreamReader(stream,
              encoding);
            MailUtil.skipFully(reader, record.readOffset);
            bytesReadChunked = reader.read(chars, currentChar, capacity - read);
        } catch (Exception exception) {
            if (reader != null) {
              reader.close();
            }
            stream.close();
            // On failure the read is retried with the default encoding, then with the default
            // charset, and a third failure counts as 0 characters read.
            encoding = MailUtil.defaultEncoding;
            try {
                stream = new ByteArrayInputStream(MailUtil.buffer,
                        0, record.partEnds != null ? record.partEnds[0] : record.storedLength);
                reader = new InputStreamReader(stream,
                        encoding);
                MailUtil.skipFully(reader, record.readOffset);
                bytesReadChunked = reader.read(chars, currentChar, capacity - read);
            } catch (Exception retryError) {
                if (reader != null) {
                  reader.close();
                }
                stream.close();
                encoding = MailUtil.defaultCharset;
                try {
                    stream = new ByteArrayInputStream(MailUtil.buffer,
                            0, record.partEnds != null ? record.partEnds[0] : record.storedLength);
                    reader = new InputStreamReader(stream,
                            encoding);
                    MailUtil.skipFully(reader, record.readOffset);
                    bytesReadChunked = reader.read(chars, currentChar, capacity - read);
                } catch (Exception fallbackError) {
                  reader.close();
                  bytesReadChunked = 0;
                }
            }
        }
        // readOffset grows by the characters read, e.g. 0 becomes 500 after reading 500, so the
        // next call continues from there.
        if (bytesReadChunked >= 0) {
          read += bytesReadChunked;
          record.readOffset += bytesReadChunked;
        }
        isDone = true;
        try {
          // Probes one more character: if none is left, currentIndex becomes -1, which
          // toDetailForm reads as no more text.
          if (reader.read(new char[1], 0, 1) <= 0) {
            record.currentIndex = -1;
          }
        } catch (IOException ioError) {
          // A read error on the probe ends the text only when currentIndex is the last part index.
          if (record.currentIndex == record.partEnds.length - 1) {
            record.currentIndex = -1;
          }
        }
        // In chunk mode each chunk is appended, and reading goes on while currentIndex is not -1,
        // with currentChar and read reset so the next chunk reuses the array.
        if (maxChars < 0 && isDone) {
          if (bytesReadChunked > 0) {
            buffer.append(new String(chars, 0, bytesReadChunked));
          }
          if (record.currentIndex != -1) {
            isDone = false;
            currentChar = 0;
            read = 0;
          }
        }
      }
    } catch (Exception exception) {
      // Any other failure marks the text as finished.
      record.currentIndex = -1;
    }
    try {
      reader.close();
      stream.close();
    } catch (Exception ignored) {
    }
    stream = null;
    reader = null;
    System.gc();
    String result = "";
    // Chunk mode returns the collected text; otherwise the first read characters are returned, or
    // "" if none were read.
    if (maxChars < 0 && buffer.length() > 0) {
      result = buffer.toString();
    } else if (read > 0) {
      result = new String(chars, 0, read);
    } else {
      result = "";
    }
    chars = null;
    buffer = null;
    System.gc();
    return result;
  }

  /**
   * Part 0's charset takes precedence whenever a part table exists, even if that entry is null.
   */
  public String getCharset() {
    String result = charset;
    if (partCharsets != null && partCharsets.length > 0) {
      result = partCharsets[0];
    }
    return result;
  }

  /**
   * The store size is measured before deletion and passed on to removeEntry; each step shows its
   * own alert on failure, and the entry is removed even if deleting the store failed.
   */
  public static void delete(StoredEntry entry, int folder) {
    Thread.yield();
    long size = 0L;
    try {
      size = getStoreSize(entry.dateTime);
      RecordStore.deleteRecordStore(Long.toString(entry.dateTime));
    } catch (Exception exception) {
      MailUtil.showAlert(exception.getMessage(), EMCL3.notifier.currentTask());
    }
    Thread.yield();
    try {
      StoredEntry.removeEntry(entry, folder, size);
    } catch (Exception exception1) {
      MailUtil.showAlert(exception1.getMessage(), EMCL3.notifier.currentTask());
    }
  }

  public static String describeTypeName(int type) {
    return describeTypeWithCount(type, false);
  }

  /**
   * Maps types 1 to 5 to message strings and any other value to ""; with withCount it appends the
   * page count in brackets, e.g. " (3)", when pageCount is not negative.
   */
  public static String describeTypeWithCount(int type, boolean withCount) {
    String s = "";
    int selected = -1;
    switch (type) {
      case 1:
        s = Messages.getString(56);
        break;

      case 2:
        s = Messages.getString(51);
        break;

      case 3:
        s = Messages.getString(61);
        break;

      case 4:
        s = Messages.getString(53);
        break;

      case 5:
        s = Messages.getString(57);
        break;
    }
    if (withCount) {
      int count = StoredEntry.pageCount(type);
      if (count > -1) {
        s = (new StringBuffer()).append(s).append(" (").append(count).append(")").toString();
      }
    }
    return s;
  }

  /**
   * Maps values 1 to 5 to message strings and any other value to "".
   */
  public static String describeStatus(int value) {
    String s = "";
    int selected = -1;
    switch (value) {
      case 1:
        s = Messages.getString(46);
        break;

      case 2:
        s = Messages.getString(5);
        break;

      case 3:
        s = Messages.getString(178);
        break;

      case 4:
        s = Messages.getString(22);
        break;

      case 5:
        s = Messages.getString(153);
        break;
    }
    return s;
  }

  /**
   * Maps values 1 to 5 to message strings and any other value to "".
   */
  public static String describeLevel(int value) {
    String s = "";
    int selected = -1;
    switch (value) {
      case 1:
        s = Messages.getString(110);
        break;

      case 2:
        s = Messages.getString(6);
        break;

      case 3:
        s = Messages.getString(122);
        break;

      case 4:
        s = Messages.getString(23);
        break;

      case 5:
        s = Messages.getString(154);
          break;
    }
    return s;
  }

  /**
   * Builds an information form: decoded title and up to 400 characters of body preview, the
   * non-empty text fields, the contact, the size, a line for each listed part or link, and the
   * charset.
   */
  public Form toForm(String encoding) {
    String decodedTitle = MailUtil.decodeBytes(this, title.getBytes(), encoding);
    String decodedBody = MailUtil.decodeBytes(this, bodyBytes, 400, encoding);
    String formTitle = decodedTitle != null && decodedTitle.length() > 0
        ? decodedTitle
        : "\n";
    Form form = new Form(formTitle);
    form.append(MailUtil.createStringItem(Messages.getString(123), decodedBody));
    form.append(MailUtil.createStringItem(Messages.getString(109), decodedTitle));
    if (author != null && author.length() > 0) {
      form.append(MailUtil.createStringItem(Messages.getString(124), author,
          isFavorite));
    }
    if (keywords != null && keywords.length() > 0) {
      form.append(MailUtil.createStringItem(Messages.getString(98), keywords,
          isPinned));
    }
    if (description != null && description.length() > 0) {
      form.append(MailUtil.createStringItem(Messages.getString(97), description,
          isHidden));
    }
    form.append(MailUtil.createStringItem(Messages.getString(99), contact));
    StringItem stringitem = MailUtil.createStringItem(Messages.getString(183),
        Messages.getString(96, new String[] {Integer.toString((recordSize >> 10) + 1)}));
    form.append(stringitem);
    String[] urls = getPartUrls(127);
    long rmsBytes = 0L;
    long fileBytes = 0L;
    if (urls != null && urls.length > 0) {
      int num = 0;
      for (int u = 0; u < urls.length; u++) {
        long currentFileSize = -1L;
        boolean isRelevant = false;
        // Links outside the record store count only when the size check is on and the file exists;
        // a file whose size cannot be read is listed with "-".
        if (!FileItem.isRmsUrl(urls[u])) {
          if (EMCL3.hasSizeCheck && MailUtil.fileExists(urls[u])) {
            isRelevant = true;
            currentFileSize = MailUtil.getFileSize(urls[u]);
            if (currentFileSize > -1L) {
              fileBytes += currentFileSize;
            }
          }
        } else {
          // A stored part's size is the difference of its end offsets, e.g. partEnds {100, 300,
          // 800} and part 2 give 500 bytes.
          int partIndex = FileItem.parseRmsIndex(urls[u]);
          int partStart = partIndex > 0
              ? partEnds[partIndex - 1]
              : 0;
          currentFileSize = partEnds[partIndex] - partStart;
          isRelevant = true;
          rmsBytes += currentFileSize;
        }
        if (isRelevant) {
          String sizeText = "-";
          String fileName = MailUtil.unescapeSpaces(FileItem.extractFileName(urls[u]));
          // Names longer than 10 characters are cut to 9 and followed by message 15.
          if (fileName.length() > 10) {
            fileName = (new StringBuffer()).append(fileName.substring(0, 9)).append(Messages.getString(15)).toString();
          }
          if (currentFileSize > -1L) {
            sizeText = String.valueOf((currentFileSize >> 10) + 1L);
          }
          String label = "";
          // Only the first listed part gets the section label.
          if (num++ == 0) {
            label = Messages.getString(9);
          }
          form.append(MailUtil.createStringItem(label,
              Messages.getString(95, new String[] {fileName, sizeText})));
        }
      }
    }
    // rmsBytes cancels out, so the total is recordSize plus the linked file sizes, and the size
    // item changes only when linked files add bytes.
    long totalSize = (long) recordSize - rmsBytes + rmsBytes + fileBytes;
    if (totalSize != (long) recordSize) {
      stringitem.setText(
          Messages.getString(96, new String[] {Long.toString((totalSize >> 10) + 1L)}));
    }
    String prefix = null;
    prefix = "";
    String charsetText = getCharset();
    // A missing, blank or "NIL" charset is shown as message 103, followed by the given encoding or
    // the default encoding in ",(...)".
    if (charsetText == null || charsetText.trim().length() == 0 || charsetText.startsWith("NIL")) {
      charsetText = (new StringBuffer()).append(prefix).append(Messages.getString(103)).toString();
      if (encoding != null && encoding.trim().length() != 0) {
        charsetText = (new StringBuffer()).append(charsetText).append(",(").append(encoding).append(")").toString();
      } else {
        charsetText = (new StringBuffer()).append(charsetText).append(",(").append(MailUtil.defaultEncoding).append(")").toString();
      }
    } else {
      charsetText = (new StringBuffer()).append(prefix).append(charsetText).toString();
      if (encoding != null && encoding.trim().length() != 0) {
        charsetText = (new StringBuffer()).append(charsetText).append(",(").append(encoding).append(")").toString();
      }
    }
    form.append(MailUtil.createStringItem(Messages.getString(105), charsetText));
    return form;
  }

  public String[] getPartUrls(int kind) {
    String urls[] = null;
    Vector vector = new Vector();
    if (kind == 127) {
      if (partTypes != null && extraLinks == null) {
        for (int part = 0; part < partTypes.length; part++) {
          boolean special = FileItem.isSpecialType(partTypes[part]);
          if (!special) {
            vector.addElement((new StringBuffer()).append("midlet-rms:///;").append(part).append(";").append(partNames[part]).toString());
          } else if (special && partNames[part] != null && partNames[part].length() > 0) {
            vector.addElement((new StringBuffer()).append("midlet-rms:///;").append(part).append(";").append(partNames[part]).toString());
          }
        }

      }
      if (extraLinks != null) {
        for (int link = 0; link < extraLinks.length; link++) {
          vector.addElement(extraLinks[link]);
        }

      }
    } else if (kind == 1 && partTypes != null) {
      for (int part = 0; part < partTypes.length; part++) {
        boolean special = FileItem.isSpecialType(partTypes[part]);
        if (!special) {
          vector.addElement((new StringBuffer()).append("midlet-rms:///;").append(part).append(";").append(partNames[part]).toString());
        } else if (special && partNames[part] != null && partNames[part].length() > 0) {
          vector.addElement((new StringBuffer()).append("midlet-rms:///;").append(part).append(";").append(partNames[part]).toString());
        }
      }

    }
    urls = new String[vector.size()];
    for (int pos = 0; pos < vector.size(); pos++) {
      urls[pos] = (String) vector.elementAt(pos);
    }

    vector = null;
    return urls;
  }

  /**
   * Returns the highest index among the unnamed text/plain and text/html parts, or -1 if there are
   * none.
   */
  public int findLastTextIndex() {
    int plainParts[] = null;
    int htmlParts[] = null;
    int last = -1;
    plainParts = findPartsByType("text/plain");
    htmlParts = findPartsByType("text/html");
    if (plainParts != null) {
      last = plainParts[plainParts.length - 1];
    }
    if (htmlParts != null && htmlParts[htmlParts.length - 1] > last) {
      last = htmlParts[htmlParts.length - 1];
    }
    plainParts = null;
    htmlParts = null;
    return last;
  }

  public String readTextAt(int maxChars, String encoding) {
    return readText(maxChars, this, encoding);
  }

  /**
   * Mode 0 adds the decoded title and body preview before the text; the text shows at most 500
   * characters, and a bold note follows while readText reports more text.
   */
  public Form toDetailForm(int mode, String encoding) {
    String formTitle = title != null && title.length() > 0
        ? title
        : Messages.getString(113);
    Form form = new Form(formTitle);
    String bodyLabel = "";
    if (mode == 0) {
      form.append(MailUtil.createStringItem(Messages.getString(109),
          MailUtil.decodeBytes(this, title.getBytes(), encoding)));
      form.append(MailUtil.createStringItem(Messages.getString(123),
          MailUtil.decodeBytes(this, bodyBytes, 400, encoding)));
      bodyLabel = Messages.getString(111);
    }
    form.append(MailUtil.createStringItem(bodyLabel, readTextAt(500, encoding)));
    if (currentIndex != -1) {
      StringItem stringitem = MailUtil.createStringItem("",
          (new StringBuffer()).append("\r\n").append(Messages.getString(79)).toString());
      stringitem.setFont(Font.getFont(Font.getDefaultFont().getFace(), 1,
          Font.getDefaultFont().getSize()));
      form.append(stringitem);
    }
    return form;
  }

  /**
   * Opens the store by id, which creates an empty one if none exists, and closes it again; any
   * error gives 0. It replaces the static store, so callers run it while no other store is in use.
   */
  public static long getStoreSize(long id) {
    long size = 0L;
    try {
      openStore(id);
      size = store.getSize();
      closeStore();
    } catch (Exception ignored) {
      size = 0L;
    }
    return size;
  }

  // Records how many leading characters fit in each of four widths; slot + 4 keeps the longest fit.
  public void computeWidths(StoredEntry entry, int slot, String text) {
    // Slots slot to slot + 3 get the longest prefix that fits each of four widths, two measured in
    // the header font and two in the body font; the loop stops once the text ends or every width
    // has been exceeded.
    boolean fullFirst = false;
    boolean fullSecond = false;
    boolean fullThird = false;
    boolean fullFourth = false;
    int length = text.length();
    for (byte pos = 0; pos < length && (!fullFirst || !fullSecond || !fullThird || !fullFourth); pos++) {
      byte fit = (byte) (pos + 1);
      int headerWidth = MailUtil.headerFont.substringWidth(text, 0, pos + 1);
      int bodyWidth = MailUtil.bodyFont.substringWidth(text, 0, pos + 1);
      if (headerWidth + MailUtil.limit < MailUtil.retryCount) {
        entry.slotPages[slot] = fit;
        entry.slotPages[slot + 4] = (byte) Math.max(entry.slotPages[slot + 4], fit);
      } else {
        fullFirst = true;
      }
      if (headerWidth + MailUtil.limit < MailUtil.counter) {
        entry.slotPages[slot + 1] = fit;
        entry.slotPages[slot + 4] = (byte) Math.max(entry.slotPages[slot + 4], fit);
      } else {
        fullSecond = true;
      }
      if (bodyWidth + MailUtil.flags < MailUtil.sizeLimit) {
        entry.slotPages[slot + 2] = fit;
        entry.slotPages[slot + 4] = (byte) Math.max(entry.slotPages[slot + 4], fit);
      } else {
        fullThird = true;
      }
      if (bodyWidth + MailUtil.flags < MailUtil.readTimeout) {
        entry.slotPages[slot + 3] = fit;
        entry.slotPages[slot + 4] = (byte) Math.max(entry.slotPages[slot + 4], fit);
      } else {
        fullFourth = true;
      }
    }

  }

  /**
   * Clears all fit counts, then fills the entry's signature from the heading's slot-4 fit and its
   * label from the body's slot-9 fit; slots 10 and 11 hold the heading and body lengths, capped at
   * 127.
   */
  public void fillPreview(StoredEntry entry) {
    entry.signature = "";
    entry.label = "";
    int headingLength = 0;
    for (int pos = 0; pos < entry.slotPages.length; pos++) {
      entry.slotPages[pos] = 0;
    }

    String heading = title;
    // An empty title falls back to author, keywords or description, in that order; a null title
    // leaves heading null, so no heading preview is made.
    if (heading != null && heading.length() <= 0) {
      if (author.length() > 0) {
        heading = author;
      } else if (keywords.length() > 0) {
        heading = keywords;
      } else if (description.length() > 0) {
        heading = description;
      }
    }
    if (heading != null && heading.length() > 0) {
      computeWidths(entry, 0, heading);
      entry.signature = heading.substring(0, entry.slotPages[4]);
      headingLength = heading.length();
    }
    // Capped at 127 so the length fits in the byte slot.
    entry.slotPages[10] = (byte) Math.min(headingLength, 127);
    // The body is captured after bodyText is decoded, so a body decoded from bodyBytes in this
    // call gives the body preview.
    if (bodyText == null && bodyBytes != null) {
      bodyText = MailUtil.decodeText(bodyBytes, 0, bodyBytes.length - 1, null, charset);
    } else if (bodyText == null) {
      bodyText = "";
    }
    String text = bodyText;
    int textLength = 0;
    if (text != null && text.length() > 0) {
      computeWidths(entry, 5, text);
      entry.label = text.substring(0, entry.slotPages[9]);
      textLength = text.length();
    }
    entry.slotPages[11] = (byte) Math.min(textLength, 127);
  }
}
