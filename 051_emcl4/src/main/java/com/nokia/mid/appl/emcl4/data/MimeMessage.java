/*
 * Represents one mail message on the device: header values indexed by HEADER_NAMES, a few extra
 * strings, a list of stored parts (bytes in the message's record store or external files) and
 * eight-field MIME part records. Raw message bytes arrive through feed in chunks; it parses the
 * message headers, follows multipart boundaries, decodes each part's transfer encoding, can strip
 * HTML from the text part, collects links and appends the result to the record store named after
 * recordId. finishParts then closes the last part. saveToStore (or commit) finishes that data
 * store and writes an index record under the same id with an "_idx" suffix, which loadIndex reads
 * back. readText pages through the stored text part for the forms built by buildActionForm, and
 * saveAttachment copies a stored part out to a file. Most parser state lives in fields, so one
 * object follows one message stream from its first chunk to its last.
 */
package com.nokia.mid.appl.emcl4.data;

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.gui.ImageButtonItem;
import com.nokia.mid.appl.emcl4.gui.RecordItem;
import com.nokia.mid.appl.emcl4.gui.SpaceCheckItem;
import com.nokia.mid.appl.emcl4.protocol.SaslDigestMd5;
import com.nokia.mid.appl.emcl4.storage.RecordStore;
import com.nokia.mid.appl.emcl4.storage.RecordStores;
import com.nokia.mid.appl.emcl4.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class MimeMessage
{
  /**
   * Tag for a part whose bytes sit in this message's own record store at the stored offset.
   * saveAttachment, buildInfoForm and saveToStore compare tags with ==, so a part must carry this
   * very object; addInlinePart stores it.
   */
  public static final Integer STORAGE_RMS = new Integer(0);

  /**
   * Tag for a part kept as an external file: the name slot holds the file URL opened with
   * Connector.open, and the offset slot holds -1 because the file is read from its beginning.
   */
  public static final Integer STORAGE_FILE = new Integer(1);

  /**
   * Lowercase header names including the colon; the position of each entry is the index used by
   * headerValues, boundaryHeaders and every numeric getHeader or setHeader call (1 from, 2 sender,
   * 3 date, 4 to, 5 cc, 6 bcc, 10 subject, 12 content-type, 13 content-transfer-encoding, 24
   * content-disposition). saveIndex writes the values in this order and loadIndex reads them back
   * by position, so reordering entries scrambles stored messages.
   */
  protected static String[] HEADER_NAMES = {
    "reply-to:", 
    "from:", 
    "sender:", 
    "date:", 
    "to:", 
    "cc:", 
    "bcc:", 
    "message-id:", 
    "in-reply-to:", 
    "references:", 
    "subject:", 
    "mime-version:", 
    "content-type:", 
    "content-transfer-encoding:", 
    "priority:", 
    "importance:", 
    "x-priority:", 
    "x-spam-flag:", 
    "x-spam-status:", 
    "x-spam-level:", 
    "x-spam:", 
    "x-bogosity:", 
    "x-spambayes-classification:", 
    "x-spampal:", 
    "content-disposition:" };

  /**
   * One value per HEADER_NAMES entry. resetHeaders fills every slot with "" so callers can call
   * length, trim or toLowerCase without a null check.
   */
  private String[] headerValues = null;

  /**
   * Four extra strings. buildActionForm reads slot 3 as the display encoding, saveToStore encodes
   * the slot 2 text with the slot 1 charset, loadIndex sets slot 1 from the text part's charset,
   * and saveIndex persists only slots 0 and 1.
   */
  private String[] extraValues = null;

  // four entries per part: storage type, name, offset, size
  private Vector parts = null;

  /**
   * Number of four-entry groups in parts; addAttachment and addInlinePart raise it and clearParts
   * zeroes it, so parts.size() equals partCount * 4 when only these methods change them.
   */
  public int partCount = 0;

  /**
   * Position returned by parseHeaders for the message headers (the CR that starts the blank line),
   * -1 until found; saveIndex stores it.
   */
  private long headerEnd;

  private int consumed = 0;

  /**
   * Offset where the current header line starts; parseHeaders resets it to 0 on each call and
   * moves it after each handled CR, LF or colon.
   */
  private int lineStart = 0;

  /**
   * Name of the header just seen, up to and including its colon; kept with pendingHeaderValue
   * until the line end commits both into the values array.
   */
  private String pendingHeaderName = null;

  /**
   * Value text of pendingHeaderName, possibly spanning folded lines; null when no header is
   * pending.
   */
  private String pendingHeaderValue = null;

  /**
   * Name suffix used once by saveAttachment, which sets it back to null after reading it.
   */
  public String fileNameSuffix = null;

  public int recordId = -1;

  public long accountId;

  /**
   * Read first from the index; saveIndex sets it to getEncodedLength, addAttachment adds file
   * sizes to it, and buildInfoForm starts its size total from it.
   */
  public long totalPartBytes;

  /**
   * Shown as the size of the UI item built by toUiItem.
   */
  public long encodedSize;

  /**
   * Set by saveIndex to the byte size of the index record; added to headerLength by
   * getEncodedLength.
   */
  private long bodyLength;

  /**
   * Set by saveToStore to the bytes written to the data store.
   */
  private long headerLength;

  private long createdTime;

  private long sentTime;

  /**
   * Data store open while feeding or saving; openStore opens it lazily, saveToStore and
   * saveAttachment release it and set it back to null.
   */
  private RecordStore store;

  /**
   * Output stream of store; writeChunk, copyPartData and saveToStore write through it, and
   * saveToStore closes it.
   */
  private DataOutputStream storeOut;

  /**
   * -1 means getEncodedSize has not computed a value yet; after the first call the cached sum is
   * returned.
   */
  private int encodedSizeCache = 0;

  /**
   * Record id of the message this one was copied from, -1 for none; saveToStore copies the
   * in-store part bytes from that store into this message's store.
   */
  private int indexStoreId = 0;

  /**
   * Links gathered from the text part, without duplicates; created lazily by writeChunk and
   * finishParts, or from the index by loadIndex.
   */
  private Vector links = null;

  /**
   * Index of the part record used as text (first nameless text/plain, else text/html); -1 until
   * addPartRecord finds one.
   */
  private int textPartIndex;

  /**
   * Byte offsets into the text part where each page starts; entry n is the start of page n, and
   * readText appends the start of the next page.
   */
  private Vector partOffsets = null;

  /**
   * Whether links were collected; persisted in the index.
   */
  private boolean hasLinks = false;

  public int hasSpamFlag;

  public int unusedCount;

  /**
   * Page of the text currently shown by buildActionForm; page 0 also shows the sender, subject and
   * attachments.
   */
  private int formDepth = 0;

  /**
   * Set by readText when the page it returned reaches the end of the text part, or when there is
   * no text to read.
   */
  private boolean textComplete = false;

  /**
   * Cached result of findTextPartIndex: -2 means not looked up yet, -1 means no text part.
   */
  private int textPartCache = -2;

  /**
   * Whether the last scanned line held the closing delimiter "--boundary--".
   */
  private boolean boundaryEnded;

  /**
   * Whether the last scanned line held "--boundary"; a closing delimiter also sets it because it
   * contains the same prefix.
   */
  private boolean boundaryFound;

  /**
   * Checked by the copy loop of saveAttachment; when set, copying stops and the partly written
   * file is deleted.
   */
  public boolean cancelled;

  /**
   * URL of the file written by the last saveAttachment call, or null; used to delete a partial
   * file after cancelling.
   */
  private String fileUrl;

  /**
   * State of the feed parser, described at its switch; starts at 0.
   */
  private int parseState;

  /**
   * Fallback file name for saveAttachment when the composed path cannot be opened;
   * setDefaultFileName keeps only the first value given.
   */
  public String defaultFileName;

  public String saveDirectory;

  public String savedFilePath;

  /**
   * Store of the source message (indexStoreId) open while saveToStore copies its parts.
   */
  private RecordStore indexRecord = null;

  /**
   * Input stream of indexRecord; copyPartData skips and reads from it.
   */
  private InputStream indexInput = null;

  /**
   * Link text cut off at the end of a chunk; extractLinks puts it in front of the rest found at
   * the start of the next chunk, and finishParts stores it if the data ends first.
   */
  private String pendingLink = "";

  /**
   * State of stripHtml, kept across chunks: 2 before the body, 3 inside a style block, 1 inside a
   * tag, 0 in text.
   */
  private byte htmlState = 2;

  /**
   * Lowercase name of the last tag seen by stripHtml; decides whether following text bytes are
   * kept.
   */
  private String currentTag;

  /**
   * Charset of the HTML text part, taken from the part record or from a charset= found in the
   * data.
   */
  private String charset;

  /**
   * Output position of the last '&' still waiting for its ';', or -1.
   */
  private int entityStart = -1;

  /**
   * Holds pairs pushed as a boundary string and then an Integer part index, so the top element is
   * the index and the one below is the boundary; created by the first scanBoundaryStart call.
   */
  private Stack boundaryStack;

  /**
   * Line assembled from pendingText and the current chunk while scanning for boundaries.
   */
  private String currentLine;

  /**
   * Start of a line whose end was not yet in the chunk; put in front of the line on the next scan.
   */
  private String pendingText;

  /**
   * Part record index whose data is being written; scanBoundaryStart raises it at each opening
   * delimiter.
   */
  private int partIndex = 0;

  /**
   * Header values of the MIME part being parsed, indexed like HEADER_NAMES; null between parts so
   * a fresh array is made for each part.
   */
  private String[] boundaryHeaders;

  // eight entries per MIME part: id, type, charset, name, transfer encoding, boundary, start, length
  private Vector partRecords;

  /**
   * Bytes written to the data store so far; part start offsets and lengths in partRecords are
   * measured in it.
   */
  public long dataOffset;

  /**
   * Bytes from a CR near the end of a chunk, kept so parseHeaders can find a blank line split
   * across two chunks.
   */
  private byte[] headerRemainder = null;

  /**
   * Takes a fresh id from SettingsStore.nextId and binds the message to the account's record id.
   */
  public MimeMessage(MailAccount account)
  {
    this(SettingsStore.nextId(), account);
  }

  /**
   * Builds a new message from another under a fresh id: headers 0 to 16 (reply-to through
   * x-priority) and all four extras are copied, part records and stored parts are copied element
   * by element, and the spam headers and content-disposition start empty.
   */
  public MimeMessage(MimeMessage source)
  {
    this(SettingsStore.nextId(), (int)source.accountId);
    for (int i = 0; i <= 16; i++) {
      setHeader(i, source.getHeader(i));
    }
    for (int i = 0; i < 4; i++) {
      setExtra(i, source.getExtra(i));
    }
    if (source.partRecords != null) {
      this.partRecords = new Vector();
      int size = source.partRecords.size();
      for (int i = 0; i < size; i++) {
        // The new vector holds the same element objects as the source; the strings and Longs are
        // immutable, so sharing them is harmless.
        this.partRecords.addElement(source.partRecords.elementAt(i));
      }
    }
    if (source.parts != null) {
      this.parts = new Vector();
      int count = source.partCount;
      int copied = 0;
      for (int i = 0; i < count; i++) {
        // Copies each four-entry group: type tag, name, offset and size; the type keeps its
        // identity so == checks against STORAGE_RMS still match.
        Integer type = (Integer)source.parts.elementAt(i * 4);
        this.parts.addElement(type);
        this.parts.addElement(source.parts.elementAt(i * 4 + 
          1));
        this.parts.addElement(source.parts.elementAt(i * 4 + 
          2));
        this.parts.addElement(source.parts.elementAt(i * 4 + 
          3));
        copied++;
      }
      // Remembers the source record id so saveToStore copies the in-store part bytes from it,
      // rewriting their offsets for this message.
      this.indexStoreId = source.recordId;
      this.partCount = copied;
    }
    this.cancelled = false;
  }

  public MimeMessage(int id, MailAccount account)
  {
    this(id, account.recordId);
  }

  /**
   * Sets every counter and length to zero, the created time to now, headerEnd, encodedSizeCache
   * and indexStoreId to -1, and no store open.
   */
  public MimeMessage(int id, int account)
  {
    this.recordId = id;
    this.createdTime = System.currentTimeMillis();
    resetHeaders();
    resetParts();

    this.totalPartBytes = 0L;
    this.bodyLength = 0L;
    this.headerLength = 0L;
    this.encodedSize = 0L;
    this.headerEnd = -1L;
    this.consumed = 0;
    this.accountId = account;
    this.encodedSizeCache = -1;
    this.indexStoreId = -1;
    this.store = null;
    this.storeOut = null;
    this.cancelled = false;
  }

  /**
   * Replaces both value arrays instead of clearing them, so arrays handed out earlier are not
   * changed.
   */
  public final void resetHeaders() {
    this.headerValues = new String[HEADER_NAMES.length];
    for (int i = 0; i < this.headerValues.length; i++) {
      this.headerValues[i] = "";
    }
    this.extraValues = new String[4];
    for (int i = 0; i < 4; i++)
      this.extraValues[i] = "";
  }

  /**
   * Drops stored parts, part records, links and the text part index; a later addPartRecord finds
   * the text part again.
   */
  public final void resetParts()
  {
    this.parts = new Vector();
    this.partCount = 0;
    this.partRecords = null;
    this.textPartIndex = -1;
    this.links = null;
  }

  /**
   * Reads the number in front of the first underscore, e.g. "42_abc" gives 42; without an
   * underscore, or when AppUtils.parseIntOrDefault cannot parse the prefix, -1 is returned.
   */
  public static final int parseIdPrefix(String name)
  {
    int id = -1;
    int separator;
    if ((separator = name.indexOf("_")) > -1) {
      String prefix = name.substring(0, separator);
      id = AppUtils.parseIntOrDefault(prefix, -1);
    }
    return id;
  }

  /**
   * Falls back to the created time when sentTime is -1, which saveIndex sets when the date header
   * cannot be parsed.
   */
  public final long getDate()
  {
    if (this.sentTime == -1L) {
      return this.createdTime;
    }
    return this.sentTime;
  }

  public final byte getPriority()
  {
    return (byte)getPriorityLevel();
  }

  public final void setAccountId(MailAccount account)
  {
    this.accountId = account.recordId;
  }

  /**
   * Joins the to, cc and bcc values; a result made only of whitespace counts as no recipient.
   */
  public final boolean hasRecipients()
  {
    String recipients = new StringBuffer().append(getHeader(4)).append(getHeader(5)).append(getHeader(6))
      .toString();

    if (recipients.trim().length() > 0) {
      return true;
    }
    return false;
  }

  public final long getEncodedLength() {
    return this.bodyLength + this.headerLength;
  }

  public final void clearParts()
  {
    this.partCount = 0;
    this.parts.removeAllElements();
  }

  /**
   * Parts are stored flat with four entries each, so part i uses elements i*4 to i*4+3; part 2
   * uses elements 8 to 11, and its type is element 8.
   */
  public final Integer getPartType(int index)
  {
    return (Integer)this.parts.elementAt(index * 4);
  }

  public final long getPartSize(int index)
  {
    return ((Long)this.parts.elementAt(index * 4 + 3))
      .longValue();
  }

  public final long getPartOffset(int index)
  {
    return ((Long)this.parts.elementAt(index * 4 + 2))
      .longValue();
  }

  /**
   * Replaces slot 2 of the part's group with the new offset; removing and inserting at the same
   * position keeps the other entries in place.
   */
  private void setPartOffset(long offset, int index)
  {
    int position;
    this.parts.removeElementAt(
      position = index * 4 + 2);
    this.parts.insertElementAt(new Long(offset), position);
  }

  public final String getPartName(int index)
  {
    return (String)this.parts.elementAt(index * 4 + 1);
  }

  public final int getLinkCount() {
    if (this.links != null) {
      return this.links.size();
    }
    return 0;
  }

  public final String getLink(int index)
  {
    return (String)this.links.elementAt(index);
  }

  /**
   * Offset -1 marks the file as read from its start; unlike addInlinePart the size is also added
   * to totalPartBytes.
   */
  public final void addAttachment(String path, long size)
  {
    this.parts.addElement(STORAGE_FILE);
    this.parts.addElement(path);
    this.parts.addElement(new Long(-1L));
    this.parts.addElement(new Long(size));
    this.partCount += 1;
    this.totalPartBytes += size;
  }

  /**
   * Records a part whose bytes lie in this message's record store from offset for size bytes.
   */
  public final void addInlinePart(String name, long offset, long size)
  {
    this.parts.addElement(STORAGE_RMS);
    this.parts.addElement(name);
    this.parts.addElement(new Long(offset));
    this.parts.addElement(new Long(size));
    this.partCount += 1;
  }

  /**
   * Returns 0 for high, 1 for normal and 2 for low. The importance header decides first by the
   * words "high" or "low"; only when it leaves the level at normal are the priority and x-priority
   * values joined and searched for digits: any '1' or '2' gives 0, else any '4' or '5' gives 2.
   * Example: importance empty and x-priority "2 (High)" gives 0.
   */
  public final int getPriorityLevel() {
    int level = 1;
    if (this.headerValues[15] != null) {
      if (this.headerValues[15].toLowerCase().indexOf("high") != -1) {
        level = 0;
      }
      else if (this.headerValues[15].toLowerCase().indexOf("low") != -1) {
        level = 2;
      }
    }
    String priorities = new StringBuffer().append(this.headerValues[14]).append(" ").append(this.headerValues[16])
      .toString();

    if ((level == 1) && 
      (priorities != null)) {
      if ((priorities.indexOf("1") != -1) || 
        (priorities.indexOf("2") != -1)) {
        level = 0;
      }
      else if ((priorities.indexOf("4") != -1) || 
        (priorities.indexOf("5") != -1)) {
        level = 2;
      }
    }

    return level;
  }

  /**
   * Makes the same decision as getPriorityLevel but returns 512 for high, 256 for normal and 128
   * for low; toUiItem ORs this code into the item flags.
   */
  private int getPriorityCode() {
    int code = 256;
    if (this.headerValues[15] != null) {
      if (this.headerValues[15].toLowerCase().indexOf("high") != -1) {
        code = 512;
      }
      else if (this.headerValues[15].toLowerCase().indexOf("low") != -1) {
        code = 128;
      }
    }
    String priorities = new StringBuffer().append(this.headerValues[14]).append(" ").append(this.headerValues[16])
      .toString();

    if ((code == 256) && 
      (priorities != null)) {
      if ((priorities.indexOf("1") != -1) || 
        (priorities.indexOf("2") != -1)) {
        code = 512;
      }
      else if ((priorities.indexOf("4") != -1) || 
        (priorities.indexOf("5") != -1)) {
        code = 128;
      }
    }

    return code;
  }
  /**
   * Adds the UTF-8 byte lengths of the plain text page and of its HTML form to the sizes of all
   * stored parts, then doubles the sum when a bcc value exists. The text comes from readText, so
   * the first call also sets up partOffsets and textComplete.
   */
  public final int getEncodedSize() {
    if (this.encodedSizeCache == -1) {
      this.encodedSizeCache = getPlainText("UTF-8", null).getBytes().length;
      this.encodedSizeCache += toHtml("UTF-8", null).getBytes().length;
      if (this.partCount > 0) {
        for (int i = 0; i < this.partCount; i++) {
          this.encodedSizeCache = 
            ((int)(this.encodedSizeCache + getPartSize(i)));
        }
      }
      if (getHeader(6).length() > 0) {
        this.encodedSizeCache += this.encodedSizeCache;
      }
    }
    return this.encodedSizeCache;
  }

  /**
   * Returns one page of the text part, decoded from the data store. The page's start byte comes
   * from partOffsets, up to twice the character capacity in bytes is read, the bytes are decoded
   * into an array prefilled with a sentinel so the filled count can be found, and the start of the
   * next page is stored. Pages must be read in order from 0 because partOffsets only grows by one
   * entry per new page.
   */
  public final String readText(int page, int maxChars, String encoding, boolean useEncoding, boolean wrapWords)
  {
    String text = "";
    this.textComplete = false;
    if (this.textPartCache < -1) {
      this.textPartCache = findTextPartIndex();
    }
    int part = this.textPartCache;
    // With word wrapping one extra character is read, so a word running past the page can be seen;
    // maxChars 500 gives capacity 501.
    int capacity = wrapWords ? maxChars + 1 : maxChars;
    if (part != -1) {
      // Slot 6 of the part record is the part's start offset in the data store, slot 7 its length
      // and slot 2 its charset.
      int start = (int)((Long)this.partRecords.elementAt(part * 8 + 6)).longValue();
      int length = (int)((Long)this.partRecords.elementAt(part * 8 + 7)).longValue();
      String partCharset = (String)this.partRecords.elementAt(part * 8 + 2);
      int offset;
      // On the first call page 0 starts at offset 0; later calls look up the start of the
      // requested page, which must already be in partOffsets.
      if (this.partOffsets == null) {
        this.partOffsets = new Vector();
        offset = 0;
        this.partOffsets.addElement(new Integer(0));
      }
      else {
        offset = ((Integer)this.partOffsets.elementAt(page)).intValue();
      }
      RecordStore dataStore = null;
      InputStream input = null;
      ByteArrayInputStream buffered = null;
      InputStreamReader reader = null;
      boolean loaded = false;
      if (length > 0) {
        try
        {
          dataStore = RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId)
            .toString());

          input = dataStore.openInputStream(start + offset);
          // Reads no further than the part's end and at most two bytes per character of capacity.
          int toRead = Math.min(length - offset, capacity * 2);
          byte[] bytes = new byte[toRead];
          int read = input.read(bytes, 0, toRead);
          buffered = new ByteArrayInputStream(bytes, 0, read);
          loaded = true;
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        finally {
          try {
            input.close();
          } catch (Exception e) {
          }
          RecordStores.release(dataStore);
        }
      }
      if (loaded) {
        // An explicit encoding overrides the part charset and forces decoding with it.
        if (encoding != null) {
          useEncoding = true;
          partCharset = encoding;
        }
        char[] chars = new char[capacity];
        for (int i = 0; i < capacity; i++) {
          // 65535 marks unfilled slots, so after decoding the last slot that differs from it gives
          // the number of characters read.
          chars[i] = 65535;
        }
        int available = buffered.available();
        // The mark lets each fallback attempt rewind to the first byte before decoding again.
        buffered.mark(buffered.available());
        int consumedBytes;

        // fall back to the default encoding and then to US-ASCII when decoding fails
        try {
          // Decoding tries the chosen charset (or the platform default when useEncoding is false),
          // then SettingsStore.getFallbackEncoding, then US-ASCII; each failure closes the reader
          // and rewinds the buffer.
          reader = useEncoding ? new InputStreamReader(
            buffered, partCharset) : 
            new InputStreamReader(buffered);

          reader.read(chars);
        }
        catch (Exception e)
        {
          try {
            reader.close();
            reader = null;
          }
          catch (Exception e2) {
            reader = null;
          }
          buffered.reset();

          partCharset = SettingsStore.getFallbackEncoding();
          try
          {
            reader = new InputStreamReader(
              buffered, partCharset);

            reader.read(chars);
          }
          catch (Exception e2) {
            try {
              reader.close();
              reader = null;
            }
            catch (Exception e3) {
              reader = null;
            }
            buffered.reset();
            partCharset = "US-ASCII";
            try {
              reader = new InputStreamReader(
                buffered, partCharset);

              reader.read(chars);
            }
            catch (Exception e3)
            {
            }
          }
        }
        finally
        {
          // The number of bytes the reader took from the buffer is used as the byte length of this
          // page.
          consumedBytes = available - buffered.available();
          try {
            buffered.close();
          }
          catch (Exception e) {
          }
          try {
            reader.close();
          }
          catch (Exception e) {
          }
          System.gc();
        }

        int nextOffset = offset + consumedBytes;

        int end;
        // Walks back from the last slot past sentinel values; end becomes the count of filled
        // characters, e.g. 7 when 7 of 10 slots were decoded.
        for (end = chars.length - 1; chars[end] == 65535; end--);
        end++;
        int lastIndex = end - 1;
        int filled = end;

        // cut a partly shown last word when it is short enough
        if ((wrapWords) && (end > 0) && (filled == capacity)) {
          // Finds the last space, LF or CR on the page; the cut below starts there.
          int wordStart;
          for (wordStart = end - 1; (wordStart >= 0) && 
            (chars[wordStart] != ' ') && (chars[wordStart] != '\n') && 
            (chars[wordStart] != '\r'); wordStart--);
          // Share of the page taken by the last word, in percent. Example: end 501 and the last
          // space at 480 give (501 - 480) * 100 / 501 = 4, so the 21 characters from the space on
          // are dropped from this page and their byte length, in the part charset, is taken back
          // from nextOffset so the next page starts at that space.
          int cutPercent = (end - wordStart) * 100 / end;
          if ((lastIndex > 0) && (cutPercent <= 25)) {
            try
            {
              int cutBytes = new String(chars, wordStart, end - wordStart)
                .getBytes(partCharset).length;

              end = wordStart;
              nextOffset -= cutBytes;
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }
          }
        }
        // The page is the last one when it reaches the part length in bytes or when fewer
        // characters than the capacity were decoded.
        if ((nextOffset == length) || (filled < capacity)) {
          this.textComplete = true;
        }

        // Only reading the newest known page adds the next start; rereading an earlier page leaves
        // the list unchanged, e.g. with offsets [0, 800] reading page 0 adds nothing.
        if (this.partOffsets.size() - 1 == page) {
          this.partOffsets.addElement(new Integer(nextOffset));
        }
        text = new String(chars, 0, end);
      }
      else {
        this.textComplete = true;
      }
    } else {
      this.textComplete = true;
    }
    return text;
  }

  /**
   * A nameless text/plain part is preferred; a nameless text/html part is the fallback, and -1
   * means neither exists.
   */
  private int findTextPartIndex()
  {
    int index;
    if ((index = findPartIndex("text/plain")) == -1) {
      index = findPartIndex("text/html");
    }
    return index;
  }

  /**
   * Returns the first page of up to 5000 characters without word cutting, using the given
   * encoding; a non-empty signature follows after a blank line.
   */
  public final String getPlainText(String encoding, String signature) {
    String text = readText(0, 5000, encoding, true, false);
    if ((signature != null) && (signature.length() > 0)) {
      text = new StringBuffer().append(text).append("\n\n").append(signature).toString();
    }
    return text;
  }

  public final void cancel()
  {
    this.cancelled = true;
  }

  /**
   * Copies stored part index into a new file in directory. The name comes from fileNameSuffix;
   * when Connector.open rejects that path, defaultFileName is tried, then a copy of it with
   * characters such as quotes, slashes, colons and stray percent signs replaced by '_'. An
   * existing file gets a " (n)" suffix, and the bytes are copied in 512-byte blocks until the part
   * size is reached or cancelled is set.
   */
  public final void saveAttachment(String directory, int index)
    throws Exception
  {
    long offset = getPartOffset(index);
    long size = getPartSize(index);
    // The suffix is used once; clearing it makes the next save start without it.
    String suffix = toFileName(this.fileNameSuffix);
    this.fileNameSuffix = null;
    String path = new StringBuffer().append(directory).append(suffix).toString();
    Integer type = getPartType(index);

    FileConnection source = null;
    this.pendingLink = null;
    // In-store parts are read from this message's data store at the part offset; file parts from
    // the file URL kept as the part name.
    if (type == STORAGE_RMS) {
      this.store = RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId)
        .toString());

    }
    else if (type == STORAGE_FILE) {
      try {
        source = 
          (FileConnection)Connector.open(getPartName(index));
      }
      catch (Exception e)
      {
      }
    }
    InputStream input = null;
    OutputStream output = null;
    FileConnection target = null;
    byte[] buffer = new byte[512];
    int copied = 0;
    String safeName = null;
    try
    {
      if (type == STORAGE_RMS) {
        input = this.store.openInputStream((int)offset);
      }
      else if (type == STORAGE_FILE) {
        input = source.openInputStream();
      }

      AppUtils.removeExtension(path);
      String extension = AppUtils.getExtension(path);
      String baseName;
      try
      {
        try
        {
          // An IllegalArgumentException from Connector.open means the composed URL was rejected,
          // which starts the fallback names.
          target = 
            (FileConnection)Connector.open(path);
        }
        catch (IllegalArgumentException e) {
          path = new StringBuffer().append(directory).append(toFileName(this.defaultFileName))
            .append(extension).toString();

          try
          {
            target = 
              (FileConnection)Connector.open(path);
          }
          catch (IllegalArgumentException e2)
          {
            safeName = this.defaultFileName;
            safeName = safeName.replace('"', '_');
            safeName = safeName.replace('/', '_');
            safeName = safeName.replace('\\', '_');
            safeName = safeName.replace('<', '_');
            safeName = safeName.replace('>', '_');
            safeName = safeName.replace('*', '_');
            safeName = safeName.replace(':', '_');
            safeName = safeName.replace('|', '_');
            safeName = safeName.replace('?', '_');
            safeName = safeName.replace(',', '_');
            safeName = safeName.replace(';', '_');
            int k = 0;
            // A '%' not followed by a hex digit is replaced by '_', so "50%off" becomes "50_off"
            // while "a%41" keeps its escape.
            while ((k = safeName.indexOf(37, k)) > -1) {
              k++;
              if ((k >= safeName.length()) || ("0123456789ABCDEFabcdef".indexOf(safeName.charAt(k)) == -1))
              {
                safeName = 
                  new StringBuffer().append(safeName.substring(0, k - 1)).append("_")
                  .append(safeName.substring(k))
                  .toString();
              }
            }

            path = new StringBuffer().append(directory).append(safeName).append(extension)
              .toString();
          }
        }
      }
      finally
      {
        // The base name without extension is taken from whatever path was chosen, to build the
        // numbered names below.
        baseName = AppUtils.removeExtension(path);
      }

      // pick a free name by appending " (n)"
      if ((target != null) && (target.exists())) {
        // Closes each existing candidate and opens the next, so "a.txt" becomes "a (1).txt", then
        // "a (2).txt", until a name is free.
        int n = 1;
        while (target.exists()) {
          try {
            target.close();
            target = null;
          } catch (Exception e) {
            target = null;
          }
          target = 
            (FileConnection)Connector.open(new StringBuffer().append(baseName).append(" (").append(n)
            .append(")").append(extension).toString());
          n++;
        }
      }

      try
      {
        // When creating the file fails with an IOException, the cleaned default name in the same
        // directory is tried, with the same " (n)" numbering, and that create is not caught here.
        target.create();
      } catch (IOException e) {
        if (safeName == null) {
          safeName = toFileName(this.defaultFileName);
        }
        String retryPath = new StringBuffer().append(directory).append(safeName).append(extension)
          .toString();
        String retryBase = AppUtils.removeExtension(retryPath);

        if (((target = 
          (FileConnection)Connector.open(retryPath)) != null) && 
          (target.exists())) {
          int n = 1;
          while (target.exists()) {
            try {
              target.close();
              target = null;
            } catch (Exception e2) {
              target = null;
            }
            target = 
              (FileConnection)Connector.open(
              new StringBuffer().append(retryBase).append(" (")
              .append(n).append(")").append(
              extension).toString());

            n++;
          }
        }
        target.create();
      }
      output = target.openOutputStream();

      // Copies at most the remaining size per read, so no more than size bytes are written;
      // setting cancelled stops the loop between blocks.
      while ((copied < size) && (!this.cancelled)) {
        int read = input.read(buffer, 0, 
          Math.min(buffer.length, (int)size - copied));

        output.write(buffer, 0, read);
        copied += read;
      }
    }
    finally {
      // Every stream and connection is closed in its own try so one failure does not stop the
      // rest, and the data store is released and cleared for later calls.
      try {
        output.close();
      } catch (Exception e) {
      }
      try {
        input.close();
      } catch (Exception e) {
      }
      try {
        source.close();
      } catch (Exception e) {
      }
      RecordStores.release(this.store);
      this.store = null;
      // The target URL is taken before the connection is closed, because deleting a cancelled file
      // needs it.
      this.fileUrl = (target != null) ? target.getURL() : null;
      try
      {
        target.close();
      }
      catch (Exception e) {
      }
      // remove the partly written file of a cancelled save
      if (this.cancelled) {
        FileConnection partial = null;
        try {
          partial = 
            (FileConnection)Connector.open(this.fileUrl);

          partial.delete();
        } catch (Exception e) {
        } finally {
          try {
            partial.close();
          } catch (Exception e) {
          }
        }
      }
    }
  }

  /**
   * Replaces '/' and '\' and their percent escapes %2F and %5C (any letter case) with '_', so
   * "a%2fb/c" becomes "a_b_c"; null gives null.
   */
  private static String toFileName(String name)
  {
    if (name == null) {
      return null;
    }
    StringBuffer result = new StringBuffer();
    int length = name.length();
    for (int i = 0; i < length; i++) {
      char c = name.charAt(i);
      if ((c == '/') || (c == '\\')) {
        result.append('_');
      }
      else if ((c == '%') && (i + 2 < length) && 
        ("2F".equalsIgnoreCase(name.substring(i + 1, i + 3)) || 
        "5C".equalsIgnoreCase(name.substring(i + 1, i + 3)))) {
        result.append('_');
        i += 2;
      }
      else {
        result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * Copies one in-store part from the source stream into storeOut and returns written plus the
   * bytes copied, e.g. 100 and a 50-byte part give 150. The skip is relative to where the stream
   * stands, so saveToStore marks the stream before and resets it after each part.
   */
  private int copyPartData(int written, int index) throws StorageException, IOException
  {
    int start = written;
    int offset = (int)getPartOffset(index);
    int size = (int)getPartSize(index);

    this.indexInput.skip(offset);
    byte[] buffer = new byte[513];
    int copied = 0;
    while (copied < size) {
      int toRead = Math.min(buffer.length, size - copied);
      int read = this.indexInput.read(buffer, 0, toRead);
      this.storeOut.write(buffer, 0, read);
      copied += read;
    }
    return start + copied;
  }

  /**
   * Finds http, https, rtsp and rtsps links in the chunk and adds each new one to found. A link
   * ends at the first space, double quote, newline, '>' or apostrophe and is cut to 256
   * characters. When a link has no end inside the chunk its text goes into pendingLink, and the
   * next call starts by completing it from the chunk start.
   */
  private void extractLinks(byte[] bytes, int start, int length, Vector found) {
    int pos = start;
    int end = Math.min(bytes.length, start + length);
    boolean pending;
    if (this.pendingLink.length() > 0) {
      pending = true;
    } else {
      pending = false;
    }
    do {
      if (!pending)
      {
        int https = AppUtils.indexOfIgnoreCase(bytes, "https://", pos, end);
        int http = AppUtils.indexOfIgnoreCase(bytes, "http://", pos, end);

        int rtsp = AppUtils.indexOfIgnoreCase(bytes, "rtsp://", pos, end);

        int rtsps = AppUtils.indexOfIgnoreCase(bytes, "rtsps://", pos, end);

        // Schemes that are missing count as the chunk end, so the smallest value is the earliest
        // link; with no link at all pos becomes end, no terminator is found and pendingLink
        // becomes an empty string, which ends the loop.
        https = https == -1 ? end : https;
        http = http == -1 ? end : http;
        rtsp = rtsp == -1 ? end : rtsp;
        rtsps = rtsps == -1 ? end : rtsps;

        pos = Math.min(Math.min(Math.min(https, http), rtsp), rtsps);
      }

      if (pos != -1)
      {
        int space = AppUtils.indexOfChar(bytes, ' ', pos, end);
        int quote = AppUtils.indexOfChar(bytes, '"', pos, end);

        int newline = AppUtils.indexOfChar(bytes, '\n', pos, end);

        int bracket = AppUtils.indexOfChar(bytes, '>', pos, end);

        int apostrophe = AppUtils.indexOfChar(bytes, '\'', pos, end);

        if ((space == -1) && (quote == -1) && (newline == -1) && (bracket == -1) && 
          (apostrophe == -1))
        {
          // the link continues in the next chunk
          this.pendingLink = new String(bytes, pos, end - pos);
          pos = end;
        } else {
          space = space == -1 ? end : space;
          apostrophe = apostrophe == -1 ? end : apostrophe;
          quote = quote == -1 ? end : quote;
          newline = newline == -1 ? end : newline;
          bracket = bracket == -1 ? end : bracket;
          int linkEnd = Math.min(Math.min(Math.min(
            Math.min(space, quote), newline), bracket), apostrophe);

          String link = AppUtils.truncate(
            new StringBuffer().append(this.pendingLink).append(new String(bytes, 
            pos, linkEnd - pos)).toString(), 256, false);

          // A finished link clears pendingLink so the next search starts fresh from the link end.
          this.pendingLink = "";
          pending = false;
          if (!found.contains(link))
            found.addElement(link);
          pos += linkEnd - pos;
        }
      }
    }while (pos < end);
  }

  /**
   * Removes HTML markup from the chunk in place and returns the new end. Kept bytes are written at
   * out, which never passes pos, so the array serves as both input and output. The state in
   * htmlState carries across calls: it skips to the body or past a style block, collects tag
   * names, turns br, tr and /p into newlines and td or th into tabs, keeps text only inside
   * suitable tags, collapses repeated spaces and newlines, and decodes a few entities.
   */
  private int stripHtml(byte[] bytes, int start, int length, String encoding)
  {
    int out = start;
    int tagStart = start;
    int tagEnd = start;
    int pos = start;
    int end = start + length;
    boolean done = false;
    this.entityStart = -1;
    for (; (pos < end) && (!done); pos++) {
      switch (this.htmlState) {
      default:
        break;
      // Before the body: jumps to "<body" if present, else past a "<style" block, else treats the
      // next bytes as a tag; the loop step then moves one byte further.
      case 2: {
        int found = AppUtils.indexOfBytes(bytes, "<body".getBytes(), pos, end, true);
        if (found != -1) {
          pos = found;
          this.htmlState = 1;
        } else {
          found = AppUtils.indexOfBytes(bytes, "<style".getBytes(), pos, end, true);
          if (found != -1) {
            pos = found;
            this.htmlState = 3;
          } else {
            this.htmlState = 1;
          }
        }
        break;
      }
      // Inside a style block: jumps to "/style>" and goes back to searching for the body, or skips
      // the rest of the chunk.
      case 3: {
        int found = AppUtils.indexOfBytes(bytes, "/style>".getBytes(), pos, end, true);
        if (found != -1) {
          pos = found;
          this.htmlState = 2;
        } else {
          pos = end;
        }
        break;
      }
      case 0:
        // 60 is '<', which opens a tag: its name starts at the next byte and will be taken once a
        // space or '>' is seen.
        if (bytes[pos] == 60) {
          this.htmlState = 1;
          tagStart = pos + 1;
          tagEnd = -1;
          this.currentTag = null;
        } else if ((this.currentTag != null) && 
          (!this.currentTag.startsWith("table")) && 
          (!this.currentTag.startsWith("tr")) && (
          (!this.currentTag.startsWith("/")) || 
          (this.currentTag.equals("/a"))) && 
          (((bytes[pos] != 32) && (bytes[pos] != 10)) || 
          ((out > 0) && 
          (bytes[(out - 1)] != 
          bytes[pos])))) {
          // Text is kept after a known tag that is not table, tr or a closing tag other than "/a";
          // a space or newline equal to the previous kept byte is dropped, so "a  b" becomes "a
          // b".
          bytes[(out++)] = bytes[pos];
          if (bytes[pos] == 32) {
            this.entityStart = -1;
          }
          // 38 is '&'; its output position is remembered so the entity can be rewritten when the
          // ';' (59) arrives, while a space in between cancels it.
          if (bytes[pos] == 38) {
            this.entityStart = (out - 1);
          }

          if ((this.entityStart > -1) && (bytes[pos] == 59) && 
            (this.entityStart > start))
          {
            int decodedEnd;
            if ((decodedEnd = decodeEntity(bytes, 
              new String(bytes, this.entityStart, 
              out - this.entityStart), 
              this.entityStart, encoding)) > -1)
            {
              // decodeEntity writes the shorter replacement over the entity, so output continues
              // right after it.
              out = decodedEnd;
            }
            this.entityStart = -1;
          }
        }

        break;
      case 1:
        // 62 is '>': it ends the tag name unless a space already did, and text state resumes.
        if (bytes[pos] == 62) {
          if (tagEnd == -1) {
            tagEnd = pos;
            this.currentTag = null;
          }
          this.htmlState = 0;
        } else if ((tagEnd == -1) && (bytes[pos] == 32)) {
          tagEnd = pos;
          this.currentTag = null;
        }
        if ((tagEnd != -1) && (this.currentTag == null) && 
          (tagStart > start) && (tagStart < tagEnd) && (tagEnd < end)) {
          // The tag name runs from after '<' to the first space or '>'; it is lowercased and
          // trimmed before the checks below.
          this.currentTag = new String(bytes, tagStart, tagEnd - tagStart);
          if (this.currentTag != null) {
            this.currentTag = 
              this.currentTag.toLowerCase().trim();
            if ((this.currentTag.startsWith("br")) || 
              (this.currentTag.startsWith("tr")) || 
              (this.currentTag.startsWith("/p")))
            {
              bytes[(out++)] = 10;
            }
            else if ((this.currentTag.startsWith("td")) || (this.currentTag.startsWith("th")))
            {
              bytes[(out++)] = 9;
            }
            else if (this.currentTag.startsWith("/body")) {
              done = true;
            }

            // A self-closing name such as "br/" is replaced by "", which passes the text checks in
            // state 0.
            if (this.currentTag.endsWith("/"))
              this.currentTag = "";
          }
        }
        break;
      }
    }
    return out;
  }

  /**
   * Only nbsp, gt, lt, amp and quot are known, in any letter case. The replacement bytes are
   * written at offset and the new end is returned. Example: "&amp;" at offset 10 writes '&' and
   * returns 11. Unknown entities return -1 and stay as they are.
   */
  private static int decodeEntity(byte[] bytes, String entity, int offset, String encoding) {
    String name = entity.toLowerCase();

    String replacement = "";
    if (name.compareTo("&nbsp;") == 0) {
      replacement = new StringBuffer().append(replacement).append(" ").toString();
    }
    else if (name.compareTo("&gt;") == 0) {
      replacement = new StringBuffer().append(replacement).append('>').toString();
    }
    else if (name.compareTo("&lt;") == 0) {
      replacement = new StringBuffer().append(replacement).append('<').toString();
    }
    else if (name.compareTo("&amp;") == 0) {
      replacement = new StringBuffer().append(replacement).append('&').toString();
    }
    else if (name.compareTo("&quot;") == 0) {
      replacement = new StringBuffer().append(replacement).append('"').toString();
    }
    // The replacement is encoded in the part's charset; if that encoding fails, count stays 0 and
    // -1 is returned so the entity bytes stay as written.
    if (replacement.length() > 0) {
      int count = 0;
      try {
        byte[] encoded = replacement.getBytes(encoding);
        count = encoded.length;
        for (int i = 0; i < count; i++)
          bytes[(offset + i)] = encoded[i];
      }
      catch (Exception e)
      {
      } finally {
        System.gc();
      }
      if (count > 0) {
        return offset + count;
      }
      return -1;
    }
    return -1;
  }
  /**
   * Wraps the first page of plain text in a minimal HTML page declaring the given charset, turning
   * each newline into "<br>"; a non-empty signature follows two line breaks in gray teletype text.
   */
  public final String toHtml(String encoding, String signature) {
    String text = getPlainText(encoding, null);

    StringBuffer html = new StringBuffer();
    html.append("<html>\n");
    html.append("<head>\n");
    html.append(new StringBuffer().append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=")
      .append(encoding).append("\">\n")
      .toString());

    html.append("</head>\n");
    html.append("<body>\n");
    for (int i = 0; i < text.length(); i++) {
      char c;
      if ((c = text.charAt(i)) == '\n') {
        html.append("<br>\n");
      }
      else {
        html.append(c);
      }
    }
    if ((signature != null) && (signature.length() > 0)) {
      html.append("<br>\n");
      html.append("<br>\n");
      html.append("<tt>\n");
      html.append("<font color=\"#808080\">\n");
      for (int i = 0; i < signature.length(); i++) {
        char c;
        if ((c = signature.charAt(i)) == '\n') {
          html.append("<br>\n");
        }
        else {
          html.append(c);
        }
      }
      html.append("</tt>\n");
      html.append("</font>\n");
    }
    html.append("</body>\n");
    html.append("</html>\n");

    return html.toString();
  }

  /**
   * Builds the list item for this message. The flag bits come from getPriorityCode plus fixed
   * bits; with part records bit 0x2 is set and 0x2000 cleared, and stored parts add 0x4. The shown
   * sender is the first non-empty of the two values AppUtils.parseNameAndUrl returns for the from
   * header, then the same for the sender header, else "".
   */
  public final RecordItem toUiItem() {
    int flags = 
      (getPriorityCode() | 0x8 | 0x400);

    long length = getEncodedLength();

    long size = this.encodedSize;

    String sender = "";

    String[] address = AppUtils.parseNameAndUrl(this.headerValues[1]);

    int itemFlags = (flags | 0x2000) | 0x1;
    if ((this.partRecords != null) && (this.partRecords.size() > 0))
      itemFlags = (itemFlags | 0x2) & 0xFFFFDFFF;
    if (this.partCount > 0) {
      itemFlags |= 4;
    }

    if ((address[0] != null) && (address[0].length() > 0))
    {
      sender = address[0];
    }
    else if ((address[1] != null) && (address[1].length() > 0))
    {
      sender = address[1];
    } else {
      address = AppUtils.parseNameAndUrl(this.headerValues[2]);

      if ((address[0] != null) && (address[0].length() > 0))
      {
        sender = address[0];
      }
      else if ((address[1] != null) && (address[1].length() > 0))
      {
        sender = address[1];
      }
    }
    RecordItem item;
    (item = new RecordItem(itemFlags, sender, this.headerValues[10], 0L, length, size, 
      this.accountId))
      .type = this.recordId;

    return item;
  }

  /**
   * Lowercases the text AppUtils.extractNames returns for the from header and compares it for
   * exact equality with each list entry lowercased; when that finds nothing, the sender header is
   * tried the same way. A null or empty list never matches.
   */
  private boolean matchesFilter(Vector senders) {
    boolean matched = false;
    if ((senders != null) && (senders.size() > 0)) {
      int count = senders.size();
      String from;
      if ((from = AppUtils.extractNames(
        this.headerValues[1].toLowerCase(), true))
        .length() > 0) {
        int k = 0;
        while ((k < count) && (!matched)) {
          matched = from.compareTo(((String)senders
            .elementAt(k)).toLowerCase()) == 0;

          k++;
        }
      }
      String sender = AppUtils.extractNames(this.headerValues[2]
        .toLowerCase(), true);

      if ((!matched) && (sender.length() > 0))
      {
        int k = 0;
        while ((k < count) && (!matched)) {
          matched = sender.compareTo(((String)senders
            .elementAt(k)).toLowerCase()) == 0;

          k++;
        }
      }
    }
    return matched;
  }

  /**
   * Walks the eight-entry records and returns the ordinal of the first one whose type equals the
   * given type, ignoring case, and whose name slot is empty. Example: records "text/plain" named
   * "a.txt" and then "text/plain" nameless give 1.
   */
  private int findPartIndex(String type)
  {
    int index = -1;
    if (this.partRecords != null) {
      int size = this.partRecords.size();
      int k = 0;
      int m = 0;
      while ((k < size) && (index == -1)) {
        String value = (String)this.partRecords
          .elementAt(k + 1);

        if ((value.toLowerCase().equals(type.toLowerCase())) && (
          (((value = (String)this.partRecords
          .elementAt(k + 3)) == null) || (
          (value != null) && 
          (value
          .length() == 0)))))
        {
          index = m;
        }
        k += 8;
        m++;
      }
    }
    return index;
  }

  /**
   * Returns false at once for senders on the allowed list. With checkHeaders, the spam headers are
   * tested in turn: x-spam-flag or x-spam containing "yes", x-spam-status starting with "yes",
   * x-bogosity, x-spambayes-classification or x-spampal starting with "spam", or an x-spam-level
   * longer than one character whose score passes the threshold. Finally the blocked list is
   * checked.
   */
  public final boolean isSpam(boolean checkHeaders, int threshold, Vector blocked, Vector allowed) {
    boolean spam = false;
    if (!matchesFilter(allowed)) {
      if (checkHeaders)
      {
        if (this.headerValues[17]
          .toLowerCase().indexOf("yes") > -1) {
          spam = true;
        }

        if ((!spam) && 
          (this.headerValues[18]
          .toLowerCase().startsWith("yes"))) {
          spam = true;
        }

        if ((!spam) && (this.headerValues[19]
          .length() > 1))
        {
          int level = this.headerValues[19].length();

          // The level's character count is scaled to a percentage of 40, e.g. "*****" gives 5 *
          // 100 / 40 = 12, which counts as spam only when threshold is below 12.
          int score = level * 100 / 40;
          if (score > threshold) {
            spam = true;
          }
        }
        if ((!spam) && 
          (this.headerValues[21]
          .toLowerCase().startsWith("spam"))) {
          spam = true;
        }

        if ((!spam) && 
          (this.headerValues[20]
          .toLowerCase().indexOf("yes") > -1))
        {
          spam = true;
        }
        if ((!spam) && 
          (this.headerValues[22]
          .toLowerCase().startsWith("spam"))) {
          spam = true;
        }

        if ((!spam) && 
          (this.headerValues[23]
          .toLowerCase().startsWith("spam"))) {
          spam = true;
        }
      }

      if (!spam)
        spam = matchesFilter(blocked);
    }
    return spam;
  }

  public final String getExtra(int index)
  {
    return this.extraValues[index];
  }

  public final void setExtra(int index, String value) {
    this.extraValues[index] = value;
  }

  /**
   * index is a position in HEADER_NAMES; values are stored as given, so null would break callers
   * that call length or trim.
   */
  public final void setHeader(int index, String value) {
    this.headerValues[index] = value;
  }

  public final String getHeader(int index) {
    return this.headerValues[index];
  }

  /**
   * Builds the details form: subject, from (or sender), the names in to, cc and bcc, the date, a
   * total size, one line per stored part, and the account with an optional chosen encoding.
   * Sections with empty values are left out.
   */
  public final Form buildInfoForm(CommandListener listener, Command command)
  {
    Form form = new Form(Messages.getMessage(206));
    if (this.headerValues[10].length() > 0) {
      form.append(new StringItem(Messages.getMessage(338), this.headerValues[10]));
    }
    if (this.headerValues[1].length() > 0) {
      form.append(new StringItem(Messages.getMessage(316), this.headerValues[1]));
    }
    else if (this.headerValues[2].length() > 0) {
      form.append(new StringItem(Messages.getMessage(316), 
        this.headerValues[2]));
    }
    if (this.headerValues[4].trim().length() > 0) {
      form.append(new StringItem(Messages.getMessage(319), 
        AppUtils.extractNames(this.headerValues[4], true)));
    }

    if (this.headerValues[5].trim().length() > 0) {
      form.append(new StringItem(Messages.getMessage(313), 
        AppUtils.extractNames(this.headerValues[5], true)));
    }

    if (this.headerValues[6].trim().length() > 0) {
      form.append(new StringItem(Messages.getMessage(312), 
        AppUtils.extractNames(this.headerValues[6], true)));
    }

    if (this.headerValues[3].trim().length() > 0) {
      form.append(new StringItem(Messages.getMessage(314), this.headerValues[3]));
    }
    long total = this.totalPartBytes;
    if (this.partCount > 0) {
      for (int i = 0; i < this.partCount; i++) {
        if (getPartType(i) == STORAGE_FILE) {
          total += getPartSize(i);
        }
      }
    }
    // Totals of 1024 bytes or more are shown in whole kilobytes by shifting right 10 bits, e.g.
    // 3000 bytes gives 2; smaller totals are shown in bytes.
    long kilobytes = total >> 10;
    StringItem sizeItem;
    (sizeItem = kilobytes > 0L
      ? new StringItem(Messages.getMessage(317), Messages.getMessage(326, 
        new String[] { String.valueOf(kilobytes) }))
      : new StringItem(Messages.getMessage(317), 
        Messages.getMessage(327, new String[] { 
        String.valueOf(total) }))).setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
    form.append(sizeItem);

    if (this.partCount > 0) {
      for (int i = 0; i < this.partCount; i++) {
        // Each part shows at least 1 kilobyte, so a 200-byte part reads as 1; its decoded name is
        // cut to 15 characters.
        long partKilobytes = 
          Math.max(getPartSize(i) >> 10, 1L);
        String name = AppUtils.truncate(AppUtils.removeExtension(
          AppUtils.getDecodedFileName(getPartName(i))), 15, true);

        String text = Messages.getMessage(302, new String[] { name, String.valueOf(partKilobytes) });

        String label = null;
        // Only the first part line carries the label, so the list reads as one block.
        if (i == 0) {
          label = Messages.getMessage(311);
        }

        StringItem item;
        (item = new StringItem(label, text)).setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);
      }
    }

    String account = getExtra(1);
    String selected = getExtra(3);
    String shown = account;
    if (account.length() == 0) {
      shown = Messages.getMessage(308);
    }
    if (selected.length() == 0) {
      form.append(new StringItem(Messages.getMessage(315), shown));
    }
    else {
      form.append(new StringItem(Messages.getMessage(315), 
        Messages.getMessage(307, new String[] { shown, selected })));
    }

    form.addCommand(command);
    form.setCommandListener(listener);
    return form;
  }

  /**
   * Moves to the next page only while text remains, then rebuilds the form.
   */
  public final Form buildMessageForm(int folder, AppController controller, Command command)
  {
    if (!this.textComplete) {
      this.formDepth += 1;
    }
    return buildActionForm(folder, controller, command);
  }

  /**
   * Moves back one page, stopping at page 0, then rebuilds the form.
   */
  public final Form buildMessageFormBack(int folder, AppController controller, Command command)
  {
    if (this.formDepth > 0) {
      this.formDepth -= 1;
    }
    return buildActionForm(folder, controller, command);
  }

  /**
   * Builds the message reading form and the commands on the shared CommandHandler.
   * CommandHandler.makeCommand receives the existing command, so the handler fields are filled in
   * for later use. Page 0 shows sender, subject and the attachment items; later pages show a
   * button item instead. A second button item follows the text when more pages remain. For folder
   * SPECIAL_BASE + 2 the confirm command is added first in place of the retry command.
   */
  public final Form buildActionForm(int folder, AppController controller, Command command)
  {
    CommandHandler handler = controller.commands;
    if (folder != FolderList.SPECIAL_BASE + 2) {
      handler.retryCommand = 
        CommandHandler.makeCommand(
        handler.retryCommand, 
        Messages.getMessage(176), 
        Command.OK, 
        0);
    }

    handler.skipCommand = 
      CommandHandler.makeCommand(
      handler.skipCommand, 
      Messages.getMessage(177), 
      Command.OK, 
      1);
    if (folder == FolderList.SPECIAL_BASE + 2) {
      handler.confirmCommand = 
        CommandHandler.makeCommand(
        handler.confirmCommand, 
        Messages.getMessage(158), 
        Command.OK, 
        0);
    }
    else {
      handler.confirmCommand = 
        CommandHandler.makeCommand(
        handler.confirmCommand, 
        Messages.getMessage(159), 
        Command.OK, 
        2);
    }

    handler.toggleCommand = 
      CommandHandler.makeCommand(
      handler.toggleCommand, 
      Messages.getMessage(189), 
      Command.OK, 
      3);

    if (SettingsStore.isPrintAllowed()) {
      handler.doneCommand = 
        CommandHandler.makeCommand(
        handler.doneCommand, 
        Messages.getMessage(172), 
        Command.OK, 
        4);
    }

    // The down and up commands are only made for folders below SPECIAL_BASE, equal to SPECIAL_BASE
    // + 3 or above SPECIAL_BASE + 4; the same test later decides whether either is added.
    if ((folder < FolderList.SPECIAL_BASE) || 
      (folder == FolderList.SPECIAL_BASE + 3) || 
      (folder >
      FolderList.SPECIAL_BASE + 1 + 3))
    {
      handler.downCommand = 
        CommandHandler.makeCommand(
        handler.downCommand, 
        Messages.getMessage(151), 
        Command.OK, 
        5);

      handler.upCommand = 
        CommandHandler.makeCommand(
        handler.upCommand, 
        Messages.getMessage(192), 
        Command.OK, 
        6);
    }

    handler.pickCommand = 
      CommandHandler.makeCommand(
      handler.pickCommand, 
      Messages.getMessage(168), 
      Command.OK, 
      7);

    handler.showCommand = 
      CommandHandler.makeCommand(
      handler.showCommand, 
      Messages.getMessage(167), 
      Command.OK, 
      8);
    Form form = new Form(Messages.getMessage(205));
    if (this.formDepth == 0) {
      form.append(new StringItem(Messages.getMessage(316), getHeader(1)));

      form.append(new StringItem(Messages.getMessage(338), getHeader(10)));
    }
    else {
      form.append(new ImageButtonItem(controller, 
        controller.screenManager, form, 3, 0));
    }

    String selected = getExtra(3);
    String encoding;
    // An encoding chosen in extra slot 3 overrides the part charset; otherwise readText uses the
    // charset stored with the text part.
    if ((selected != null) && (selected.length() > 0)) {
      encoding = selected;
    }
    else {
      encoding = null;
    }
    String text = 
      readText(
      this.formDepth, 
      SettingsStore.getMaxCharactersPerPage(), 
      encoding, 
      true, 
      true);

    form.append(new StringItem(Messages.getMessage(329), text));
    if (!this.textComplete) {
      form.append(new ImageButtonItem(controller, 
        controller.screenManager, form, 4, 
        0));
    }

    if ((this.formDepth == 0) && (this.partCount > 0))
      for (int i = 0; i < this.partCount; i++) {
        long size = getPartSize(i);
        // Attachment sizes of 1024 bytes or more are shown in kilobytes, e.g. 5000 bytes shows 4;
        // smaller ones in bytes.
        long kilobytes = size >> 10;
        String path;
        String name = AppUtils.removeExtension(
          AppUtils.getDecodedFileName(path = getPartName(i)));

        Image icon = 
          AppUtils.getImage(AppUtils.getFileIconId(path), -1);

        String sizeText;
        if (kilobytes > 0L) {
          sizeText = Messages.getMessage(109, new String[] { 
            String.valueOf(kilobytes) });
        }
        else {
          sizeText = Messages.getMessage(110, new String[] { 
            String.valueOf(size) });
        }

        if (i == 0)
          form.append(new SpaceCheckItem(Messages.getMessage(311), controller, 
            icon, form, i, name, 
            sizeText));
        else
          form.append(new SpaceCheckItem(
            null, 
            controller, 
            icon, 
            form, 
            i, 
            name, 
            sizeText));
      }
    if (folder != FolderList.SPECIAL_BASE + 2) {
      form.addCommand(handler.retryCommand);
    } else {
      form.addCommand(handler.confirmCommand);
    }
    form.addCommand(handler.skipCommand);

    if (folder != FolderList.SPECIAL_BASE + 2)
    {
      form.addCommand(handler.confirmCommand);
    }

    if (getLinkCount() > 0) {
      form.addCommand(handler.toggleCommand);
    }
    if (SettingsStore.isPrintAllowed()) {
      form.addCommand(handler.doneCommand);
    }
    if ((folder < FolderList.SPECIAL_BASE) || 
      (folder == FolderList.SPECIAL_BASE + 3) || 
      (folder > FolderList.SPECIAL_BASE + 1 + 3))
    {
      // Folder SPECIAL_BASE + 3 gets the up command and the other matching folders get the down
      // command.
      if (folder == FolderList.SPECIAL_BASE + 3) {
        form.addCommand(handler.upCommand);
      } else {
        form.addCommand(handler.downCommand);
      }
    }

    form.addCommand(handler.pickCommand);
    form.addCommand(handler.showCommand);
    form.addCommand(command);
    form.setCommandListener(handler);
    return form;
  }

  /**
   * Lists each collected link on one unwrapped line; links must already exist, as after loadIndex
   * or feeding.
   */
  public final List buildLinkList(CommandHandler handler, Command command) { List list;
    (list = new List(Messages.getMessage(271), List.IMPLICIT))
      .setFitPolicy(List.TEXT_WRAP_OFF);
    for (int i = 0; i < this.links.size(); i++) {
      list.append((String)this.links
        .elementAt(i), null);
    }

    list.addCommand(command);
    list.setCommandListener(handler);
    return list;
  }

  /**
   * Parses one chunk of raw message bytes, keeping its place in fields so the next chunk continues
   * where this one stopped. withHeaders lets state 0 parse the message headers, and withBody lets
   * states 1 and 3 handle the body; without it those states skip the chunk. Decoded part data is
   * written to the data store, and finishParts sets the length of the last part afterwards.
   */
  public final void feed(byte[] bytes, int start, int length, boolean withHeaders, boolean withBody)
    throws IOException, StorageException
  {
    int pos = start;
    int end = start + length;

    // 0: message headers, 1: looking for a boundary, 2: part data, 3: part headers
    while (pos < end)
      switch (this.parseState) {
      case 0:
        // The data store is opened on the first chunk, even when headers are not parsed.
        openStore();
        if (withHeaders) {
          this.headerEnd = parseHeaders(bytes, pos, end - pos, this.headerValues);

          if (this.headerEnd != -1L)
          {
            // Parsing continues at the CR that starts the blank line after the headers.
            pos = (int)this.headerEnd;
            this.parseState = 1;
          } else {
            pos = end;
          }
        }
        else this.parseState = 1;
        break;
      case 1:
        if (withBody) {
          this.boundaryEnded = false;
          this.boundaryFound = false;
          int next;
          // The first scan also turns the message headers into part record 0 and pushes its
          // boundary, if any.
          if ((next = scanBoundaryStart(bytes, pos, end - pos)) != -1)
            pos = next;
          // Goes on to part headers when a boundary pair is on the stack, or when the stack is
          // empty and there is exactly one part record (a single-part message); otherwise the rest
          // of the chunk is skipped.
          if ((this.boundaryStack.size() <= 1) && (
            (this.boundaryStack.size() != 0) || 
            (this.partRecords.size() / 8 != 
            1))) {
            pos = end;
          } else {
            // Resets the base64 and quoted-printable state in SaslDigestMd5 so the next part's
            // decoding does not continue the last one's.
            SaslDigestMd5.resetBase64State();
            SaslDigestMd5.resetQuotedPrintableState();
            this.parseState = 3;
            this.boundaryHeaders = null;
          }
        } else {
          pos += end - pos;
        }
        break;
      case 2: {
        this.boundaryEnded = false;
        this.boundaryFound = false;
        // Data up to the start of the boundary line belongs to the current part; the boundary line
        // itself is handed to state 1.
        int boundaryAt = scanBoundaryEnd(bytes, pos, end - pos);
        int chunkStart = pos;
        if (boundaryAt != -1) {
          writeChunk(bytes, chunkStart, boundaryAt, this.partIndex);

          // The part length is brought up to date after every chunk, so it is correct even if the
          // data stops without a boundary.
          setPartLength(this.partIndex, this.dataOffset);
          pos = boundaryAt;
          this.parseState = 1;
        } else {
          writeChunk(bytes, chunkStart, end, this.partIndex);
          setPartLength(this.partIndex, this.dataOffset);
          pos = end;
        }
        break;
      }
      case 3:
        if (withBody) {
          // A single-part message has no part headers: its data starts right away, described by
          // record 0 built from the message headers.
          if ((this.boundaryStack.size() == 0) && (
            (this.partRecords.size() / 8 == 
            1))) {
            this.parseState = 2;
          }
          else {
            if (this.boundaryHeaders == null) {
              this.boundaryHeaders = new String[HEADER_NAMES.length];
              for (int m = 0; m < this.boundaryHeaders.length; m++)
                this.boundaryHeaders[m] = "";
            }
            int bodyStart;
            if ((bodyStart = 
              parseHeaders(bytes, pos, end - pos - 1, 
              this.boundaryHeaders)) != -1) {
              // Adds a part record starting at the current dataOffset and pushes any boundary the
              // part declares, for nested multiparts.
              parsePartHeaders(this.boundaryHeaders, this.dataOffset);

              parseBoundary(this.boundaryHeaders, this.partIndex - 1);
              pos = bodyStart;
              this.parseState = 2;
            } else {
              pos = end;
            }
          }
        } else pos += end - pos;
        break;
      default:
        break;
      }
  }

  /**
   * Opens the data store and its output stream only when none is open, and only then resets
   * dataOffset to 0.
   */
  private void openStore()
    throws StorageException
  {
    if (this.store == null) {
      this.store = RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId).toString());

      this.storeOut = new DataOutputStream(this.store.openOutputStream());
      this.dataOffset = 0L;
    }
  }

  /**
   * Decodes the transfer encoding of the bytes start to end in place, strips HTML when the part is
   * the text part, is text/html and SettingsStore allows stripping, writes the result, advances
   * dataOffset and collects links from the text part. Returns the end of the processed bytes.
   */
  public final int writeChunk(byte[] bytes, int start, int end, int part)
    throws IOException, StorageException
  {
    openStore();

    int decodedEnd = decodeTransferEncoding(bytes, start, end - start, 
      getCharset(part));

    if (SettingsStore.isHtmlStrippingAllowed()) {
      String type = getMimeType(part);
      if ((this.textPartIndex != -1) && 
        (this.textPartIndex == part) && 
        (type.toLowerCase().equals("text/html"))) {
        String partCharset = getContentType(part);
        // Once a charset is known, a "charset=" in the chunk replaces it: the value runs up to the
        // next '/' byte (47), loses surrounding double quotes (34), is uppercased and stored in
        // the part record.
        if (this.charset != null) {
          int charsetAt;
          int valueEnd;
          if (((charsetAt = AppUtils.indexOfBytes(bytes, "charset=".getBytes(), start, decodedEnd, true)) > 
            -1) && 
            ((valueEnd = AppUtils.indexOfBytes(bytes, new byte[] { 47 }, 
            charsetAt + 8, decodedEnd, false)) > -1))
          {
            int valueStart = charsetAt + 8;
            if (bytes[valueStart] == 34) {
              valueStart++;
            }
            if (bytes[(valueEnd - 1)] == 34) {
              valueEnd--;
            }
            this.charset = new String(bytes, valueStart, valueEnd - valueStart).toUpperCase();

            setContentType(this.charset, part);
          }
        } else {
          this.charset = partCharset;
        }
        try {
          decodedEnd = stripHtml(bytes, start, decodedEnd - start, this.charset);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // dataOffset advances by the decoded length, which is the unit of every part start and length.
    this.storeOut.write(bytes, start, decodedEnd - start);
    this.dataOffset += (decodedEnd - start);

    // Links are collected only from the part being written when it is the text part.
    if ((this.textPartIndex != -1) && (this.textPartIndex == this.partIndex)) {
      if (this.links == null) {
        this.links = new Vector();
      }
      this.hasLinks = true;
      extractLinks(bytes, start, decodedEnd - start, this.links);
    }

    return decodedEnd;
  }

  /**
   * Writes the index record: three sizes, created and sent time, header count and values, two
   * extras, stored parts, headerEnd, account id, part records, the link flag and the links.
   * loadIndex reads the fields in exactly this order, so any change must be made in both. The
   * first three longs are written with the old values and patched once the record size is known.
   */
  private void saveIndex() throws IOException, StorageException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    DataOutputStream output = new DataOutputStream(buffer);

    output.writeLong(getEncodedLength());
    output.writeLong(this.bodyLength);
    output.writeLong(this.headerLength);
    output.writeLong(this.createdTime);
    if (this.headerValues[3] != null) {
      try {
        // The date header sets sentTime; a parse failure stores -1, which makes getDate fall back
        // to the created time.
        this.sentTime = AppUtils.parseHttpDate(this.headerValues[3]);
      }
      catch (Exception e)
      {
        this.sentTime = -1L;
      }
    }
    output.writeLong(this.sentTime);
    output.writeInt(this.headerValues.length);
    for (int i = 0; i < this.headerValues.length; i++) {
      // Headers are stored after MIME encoded-word decoding, and the decoded text also replaces
      // the value in memory.
      this.headerValues[i] = decodeMimeWord(this.headerValues[i], i);
      output.writeUTF(this.headerValues[i]);
    }
    // Only extra slots 0 and 1 are saved.
    output.writeInt(2);
    for (int i = 0; i < 2; i++) {
      output.writeUTF(this.extraValues[i]);
    }
    output.writeInt(this.partCount);
    for (int i = 0; i < this.partCount; i++) {
      output.writeInt(getPartType(i).intValue());
      output.writeUTF(getPartName(i));
      output.writeLong(getPartOffset(i));
      output.writeLong(getPartSize(i));
    }
    output.writeLong(this.headerEnd);
    output.writeLong(this.accountId);
    if (this.partRecords != null) {
      int count = this.partRecords.size() / 8;
      output.writeInt(count);
      for (int i = 0; i < count; i++) {
        int k = i * 8;
        output.writeUTF((String)this.partRecords.elementAt(k));

        output.writeUTF((String)this.partRecords.elementAt(k + 1));

        output.writeUTF((String)this.partRecords.elementAt(k + 2));

        output.writeUTF((String)this.partRecords.elementAt(k + 3));

        output.writeUTF((String)this.partRecords.elementAt(k + 4));

        output.writeUTF((String)this.partRecords.elementAt(k + 5));

        output.writeLong(
          ((Long)this.partRecords.elementAt(k + 6))
          .longValue());

        output.writeLong(
          ((Long)this.partRecords.elementAt(k + 7))
          .longValue());

      }

    }
    else
    {
      output.writeInt(0);
    }
    output.writeBoolean(this.hasLinks);
    if (this.links != null) {
      output.writeInt(this.links.size());
      for (int i = 0; i < this.links.size(); i++) {
        output.writeUTF((String)this.links
          .elementAt(i));
      }
    }
    else
    {
      output.writeInt(0);
    }

    byte[] bytes = buffer.toByteArray();
    // bodyLength becomes the size of the index record itself, so getEncodedLength now covers data
    // plus index.
    this.bodyLength = buffer.size();
    this.totalPartBytes = getEncodedLength();
    try
    {
      output.close();
    }
    catch (Exception e)
    {
    }
    try {
      buffer.close();
    } catch (Exception e) {
    }

    // rewrite the three leading sizes now that the index size is known
    long value = getEncodedLength();
    // The same big-endian layout as writeLong: eight bytes from the high one down, e.g. 515 gives
    // bytes 4 to 7 as 00 00 02 03 after four zero bytes.
    bytes[0] = (byte)(int)((value >>> 32 & ~0xffffffL) >> 24 & 0xffL);
    bytes[1] = (byte)(int)((value >>> 32 & 0xff0000L) >> 16 & 0xffL);
    bytes[2] = (byte)(int)((value >>> 32 & 0xff00L) >> 8 & 0xffL);
    bytes[3] = (byte)(int)(value >>> 32 & 0xffL);

    bytes[4] = (byte)(int)((value & ~0xffffffL) >> 24 & 0xffL);
    bytes[5] = (byte)(int)((value & 0xff0000L) >> 16 & 0xffL);
    bytes[6] = (byte)(int)((value & 0xff00L) >> 8 & 0xffL);
    bytes[7] = (byte)(int)(value & 0xffL);

    value = this.bodyLength;
    bytes[8] = (byte)(int)((value >>> 32 & ~0xffffffL) >> 24 & 0xffL);
    bytes[9] = (byte)(int)((value >>> 32 & 0xff0000L) >> 16 & 0xffL);
    bytes[10] = (byte)(int)((value >>> 32 & 0xff00L) >> 8 & 0xffL);
    bytes[11] = (byte)(int)(value >>> 32 & 0xffL);

    bytes[12] = (byte)(int)((value & ~0xffffffL) >> 24 & 0xffL);
    bytes[13] = (byte)(int)((value & 0xff0000L) >> 16 & 0xffL);
    bytes[14] = (byte)(int)((value & 0xff00L) >> 8 & 0xffL);
    bytes[15] = (byte)(int)(value & 0xffL);

    value = this.headerLength;
    bytes[16] = (byte)(int)((value >>> 32 & ~0xffffffL) >> 24 & 0xffL);
    bytes[17] = (byte)(int)((value >>> 32 & 0xff0000L) >> 16 & 0xffL);
    bytes[18] = (byte)(int)((value >>> 32 & 0xff00L) >> 8 & 0xffL);
    bytes[19] = (byte)(int)(value >>> 32 & 0xffL);

    bytes[20] = (byte)(int)((value & ~0xffffffL) >> 24 & 0xffL);
    bytes[21] = (byte)(int)((value & 0xff0000L) >> 16 & 0xffL);
    bytes[22] = (byte)(int)((value & 0xff00L) >> 8 & 0xffL);
    bytes[23] = (byte)(int)(value & 0xffL);

    RecordStore indexStore;
    // The index goes to its own store, "<recordId>_idx", apart from the message data.
    OutputStream indexOut = (indexStore = 
      RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId).append("_idx").toString()))
      .openOutputStream();

    indexOut.write(bytes);
    indexOut.close();
    RecordStores.release(indexStore);
  }

  /**
   * Reads the index written by saveIndex, field by field in the same order, then works out the
   * text part and its charset. Parts are appended to the current list, which is empty on a freshly
   * built object.
   */
  public final void loadIndex() throws IOException, StorageException {
    RecordStore indexStore = RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId).append("_idx")
      .toString());

    DataInputStream input = null;
    try {
    input = new DataInputStream(indexStore
      .openInputStream());

    this.totalPartBytes = input.readLong();
    this.bodyLength = input.readLong();
    this.headerLength = input.readLong();
    this.createdTime = input.readLong();
    this.sentTime = input.readLong();
    int headerCount = input.readInt();
    for (int i = 0; i < headerCount; i++) {
      this.headerValues[i] = input.readUTF();
    }
    int extraCount = input.readInt();
    for (int i = 0; i < extraCount; i++) {
      this.extraValues[i] = input.readUTF();
    }
    int count;
    // kept starts at the stored count and drops by one for each attachment whose file is gone or
    // empty; partCount is set to it afterwards.
    int kept = count = input.readInt();
    for (int i = 0; i < count; i++) {
      int typeCode = input.readInt();
      Integer type = new Integer(typeCode);
      String name = input.readUTF();
      long offset = input.readLong();
      long size = input.readLong();
      if (type.equals(STORAGE_RMS)) {
        addInlinePart(name, offset, size);
      }
      else if (type.equals(STORAGE_FILE)) {
        // attachments whose file is gone are dropped
        if (AppUtils.getFileSize(name) > 0L) {
          // addAttachment also adds each kept file size onto the totalPartBytes just read.
          addAttachment(name, size);
        }
        else {
          kept--;
        }
      }
      else {
        count--;
      }
    }
    this.partCount = kept;
    this.headerEnd = input.readLong();
    this.accountId = input.readLong();
    this.partRecords = new Vector();
    int recordCount = input.readInt();
    for (int i = 0; i < recordCount; i++) {
      this.partRecords.addElement(input.readUTF());

      this.partRecords.addElement(input.readUTF());

      this.partRecords.addElement(input.readUTF());

      this.partRecords.addElement(input.readUTF());

      this.partRecords.addElement(input.readUTF());

      this.partRecords.addElement(input.readUTF());

      this.partRecords
        .addElement(new Long(input
        .readLong()));

      this.partRecords
        .addElement(new Long(input
        .readLong()));

    }

    this.hasLinks = input.readBoolean();
    this.links = new Vector();
    int linkCount = input.readInt();
    for (int i = 0; i < linkCount; i++) {
      this.links.addElement(input.readUTF());
    }

    } finally {
      try {
        input.close();
      } catch (Exception e) {
      }
      RecordStores.release(indexStore);
    }
    // Runs after the store is released so temporary objects from reading can be collected.
    System.gc();

    String partCharset = null;
    // With no part records the charset parameter of the content-type header is used; otherwise the
    // charset slot of the text part's record.
    if (this.partRecords.size() == 0) {
      partCharset = AppUtils.getParameterValue("charset", this.headerValues[12]);
    }
    else {
      this.textPartCache = findTextPartIndex();
      if (this.textPartCache > -1) {
        partCharset = getContentType(this.textPartCache);
      }
    }
    if (partCharset != null)
      setExtra(1, partCharset);
  }

  public final void commit()
  {
    saveToStore(true);
  }

  /**
   * Finishes the data store and then writes the index. When flushData is set and no store is open,
   * the message is one being composed: the text in extra slot 2 is encoded with the charset in
   * extra slot 1 and written as the only text part, the content headers are set to text/plain and
   * 8bit, and in-store parts of the source message are copied after it. An error during the flush
   * returns before the index is written.
   */
  public final void saveToStore(boolean flushData) {
    if (flushData) {
      try
      {
        if ((this.storeOut == null) && (this.store == null)) {
          String encoding = getExtra(1);
          if (this.partRecords != null) {
            // Old part records are dropped because the composed body is described again by a
            // single new record.
            this.partRecords.removeAllElements();
          }
          int written = 0;
          if (getExtra(2).length() > 0) {
            byte[] body = getExtra(2).getBytes(encoding);

            this.store = RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId)
              .toString());

            this.storeOut = new DataOutputStream(this.store.openOutputStream());

            this.storeOut.write(body);
            written = body.length;
            // The body is written unencoded, so its headers say 8bit text/plain with the charset
            // the bytes were encoded in.
            setHeader(
              13, 
              "8bit");

            setHeader(
              12, 
              new StringBuffer().append("text/plain;\r\n\tcharset=\"").append(encoding).append("\"").toString());

            addPartRecord(
              "0", 
              "text/plain", 
              encoding, 
              "", 
              "8bit", 
              "", 
              0L, 
              body.length);
          }
          else
          {
            setHeader(
              13, 
              "8bit");

            setHeader(
              12, 
              new StringBuffer().append("text/plain;\r\n\tcharset=\"").append(encoding).append("\"").toString());

            addPartRecord(
              "0", 
              "text/plain", 
              encoding, 
              "", 
              "8bit", 
              "", 
              0L, 0L);
          }

          // copy the stored parts of the source message
          if (this.indexStoreId > -1)
            try {
              if (this.store == null) {
                this.store = RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId).toString());

                this.storeOut = new DataOutputStream(
                  this.store.openOutputStream());
              }

              this.indexRecord = RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.indexStoreId)
                .toString());

              this.indexInput = this.indexRecord.openInputStream();
              for (int i = 0; i < this.partCount; i++) {
                // Each copy starts at the marked stream start, so copyPartData's skip by the part
                // offset lands on that part.
                this.indexInput.mark(0);
                if (getPartType(i) == STORAGE_RMS) {
                  // The part's new offset is where its copy begins in this store: with a 120-byte
                  // body and a 300-byte first part, that part moves to 120 and the next starts at
                  // 420.
                  long previous = written;
                  written = copyPartData(written, i);
                  setPartOffset(previous, i);
                }
                this.indexInput.reset();
              }
            }
            catch (Exception e) {
              e.printStackTrace();
            } finally {
              try {
                this.indexInput.close();
              }
              catch (Exception e) {
              }
              finally {
                this.indexInput = null;
              }
              RecordStores.release(this.indexRecord);
              this.indexRecord = null;
              System.gc();
            }
        }
        if (this.storeOut != null) {
          this.storeOut.close();
          // The byte count written to the data store becomes headerLength, the first half of
          // getEncodedLength.
          this.headerLength = this.store.getBytesWritten();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        return;
      }
      finally {
        // The stream and store are cleared even after an error, so the next call sees no open
        // store.
        this.storeOut = null;
        RecordStores.release(this.store);
        this.store = null;
      }
    }
    try {
      saveIndex();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes the data store and then the index store; a StorageException from either is ignored so
   * the other is still tried, and each store is released.
   */
  public final void deleteStore() throws IOException {
    RecordStore dataStore = null;
    try {
      dataStore = 
        RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId).toString());

      dataStore.delete();
    }
    catch (StorageException e) {
    }
    finally {
      RecordStores.release(dataStore);
    }
    RecordStore indexStore = null;
    try {
      indexStore = 
        RecordStores.open(new StringBuffer().append("midlet-rms://").append(this.recordId).append("_idx")
        .toString());

      indexStore.delete(); } catch (StorageException e) {
    }
    finally {
      RecordStores.release(indexStore);
    }
  }
  /**
   * Returns the header value from start up to the newline that is not followed by a space or tab,
   * so folded lines are kept together, and trims it. Example: " a\r\n b\r\nTo:" gives "a\r\n b".
   * When no such newline is found before end, the rest of the range is returned untrimmed.
   */
  private static String extractHeaderValue(byte[] bytes, int start, int end) {
    int pos = start - 1;
    String value;
    int last = bytes.length - 1;
    // folded lines (starting with space or tab) belong to the same value
    do
    {
      pos++;
    }while (((pos = AppUtils.indexOfChar(bytes, '\n', pos, end)) != -1) && (pos < end) && (pos < last) && (
      (bytes[(pos + 1)] == 32) || (bytes[(pos + 1)] == 9)));

    if ((pos != -1) && (pos < end) && (start < pos)) {
      value = new String(bytes, start, pos - start).trim();
    }
    else {
      value = new String(bytes, start, end - start);
    }
    return value;
  }

  /**
   * True for indexes 4, 5 and 6 (to, cc and bcc); parseHeaders joins repeated values of these
   * headers with ';' instead of dropping them.
   */
  private static boolean isFailureStatus(int index) {
    if ((index != 6) && (index != 5) && (index != 4)) {
      return false;
    }
    return true;
  }

  /**
   * Matches the trimmed, lowercased line against each HEADER_NAMES entry by prefix and returns the
   * first hit, or -1 for headers not tracked.
   */
  private static int findHeaderIndex(String name) {
    int index = -1;

    String lower = name.toLowerCase().trim();

    for (int i = 0; (i < 25) && (index == -1); i++) {
      if (lower.startsWith(HEADER_NAMES[i])) {
        index = i;
      }
    }
    return index;
  }

  /**
   * Decodes each encoded word of the form =?charset?method?data?= and keeps the text between them.
   * Method Q turns '_' into spaces and decodes quoted-printable, method B decodes base64, and
   * other methods keep the raw bytes. Example: "=?UTF-8?Q?a_b?= c" gives "a b c". A word whose
   * charset fails to decode is left out. Text with no encoded word is returned unchanged.
   */
  private static String decodeMimeWord(String text, int headerIndex) {
    int start;
    int pos = 0;

    StringBuffer decoded = new StringBuffer();
    SaslDigestMd5.resetQuotedPrintableState();
    SaslDigestMd5.resetBase64State();

    while ((start = text.indexOf("=?", pos)) != -1) {
      if (start != pos) {
        String plain = text.substring(pos, start);
        if (headerIndex == 10) {
          plain.trim();
        }

        decoded.append(plain);
      }
      int charsetEnd = text.indexOf("?", start + 2);
      // Without a second '?' the rest cannot be an encoded word, so parsing stops and the
      // remainder from "=?" is copied as it is.
      if ((charsetEnd == -1) || (charsetEnd + 2 > text.length())) {
        pos = start;
        break;
      }
      String wordCharset = text.substring(start + 2, charsetEnd);

      String method = text.substring(charsetEnd + 1, charsetEnd + 2).toLowerCase();

      int dataStart = charsetEnd + 3;
      int dataEnd;
      if ((dataEnd = text.indexOf("?=", dataStart)) > -1) {
        byte[] data;
        int dataLength;
        if (method.indexOf("q") > -1) {
          dataLength = SaslDigestMd5.decodeQuotedPrintable((data = text.substring(dataStart, dataEnd).replace('_', ' ').getBytes()), 0, data.length);
        }
        else
        {
          data = text.substring(dataStart, dataEnd).getBytes();
          if (method.indexOf("b") > -1) {
            dataLength = SaslDigestMd5.decodeBase64(data, 0, 
              data.length);
          }
          else
            dataLength = data.length;
        }
        try
        {
          decoded.append(new String(data, 0, dataLength, wordCharset));

        }
        catch (Throwable e)
        {
          e.printStackTrace();
        }
        // Continues after the closing "?="; without one, the search continues after the method
        // letter.
        pos = dataEnd + 2;
      }
      else {
        pos = dataStart;
      }
    }

    if ((decoded.length() > 0) && (pos <= text.length())) {
      decoded.append(text.substring(pos, text.length()));

      text = decoded.toString();
    }
    return text;
  }

  /**
   * Called after the last chunk: stores a link cut off at the end, sets the last part's length
   * from dataOffset, and adds every part record that has a name as an in-store part, using the
   * decoded name and the record's start and length.
   */
  public final void finishParts() {
    if ((this.pendingLink != null) && (this.pendingLink.length() > 0)) {
      this.hasLinks = true;
      if (this.links == null) {
        this.links = new Vector();
      }
      this.links.addElement(this.pendingLink);
    }

    if (this.partRecords != null) {
      setPartLength(this.partRecords.size() / 8 - 1, this.dataOffset);
      for (int i = 0; (this.partRecords != null) && (i < this.partRecords.size()); i += 8)
      {
        String name;
        if (((name = (String)this.partRecords.elementAt(i + 3)) == 
          null) || 
          (name.length() <= 
          0))
          continue;
        addInlinePart(
          decodeMimeWord(name, 12), 
          ((Long)this.partRecords.elementAt(i + 6))
          .longValue(), 
          ((Long)this.partRecords.elementAt(i + 7))
          .longValue());
      }
    }
  }

  /**
   * Pushes the boundary parameter of the content-type value and then the part index it belongs to;
   * returns whether a non-empty boundary was found.
   */
  private boolean parseBoundary(String[] values, int part)
  {
    boolean found = false;
    String boundary;
    if (((boundary = AppUtils.getParameterValue("boundary=", 
      values[12]
      .trim())) != null) && 
      (boundary.length() > 0)) {
      found = true;
      this.boundaryStack.push(boundary);
      this.boundaryStack.push(new Integer(part));
    }
    return found;
  }

  /**
   * Replaces the part index stored right above the given boundary; boundaries are found by string
   * equality, so the lowest equal entry is changed.
   */
  private void updateBoundaryIndex(String boundary, int part) {
    int position;
    if ((position = this.boundaryStack.indexOf(boundary)) > -1) {
      this.boundaryStack.removeElementAt(position + 1);
      this.boundaryStack.insertElementAt(new Integer(part), position + 1);
    }
  }

  /**
   * Scans part data line by line for "--boundary" of the innermost multipart and returns the start
   * of that line, or -1. A line cut off at the chunk end is kept in pendingText and finished on
   * the next call. A closing "--boundary--" also pops that boundary pair and sets the length of
   * the part it recorded.
   */
  private int scanBoundaryEnd(byte[] bytes, int start, int length) {
    String boundary = "";
    boolean active = false;
    if (this.boundaryStack.size() > 1) {
      boundary = (String)this.boundaryStack.elementAt(this.boundaryStack.size() - 2);

      active = true;
    }
    if (active) {
      int pos = start;
      int end = start + length;
      while (pos < end) {
        int lineEnd = AppUtils.skipToLineEnd(bytes, pos);
        this.currentLine = "";
        if (lineEnd != -1) {
          this.currentLine = 
            new StringBuffer().append(this.pendingText).append(new String(bytes, pos, lineEnd - pos)).toString();

          this.pendingText = "";
        }
        else {
          this.pendingText = 
            new StringBuffer().append(this.pendingText).append(new String(bytes, pos, bytes.length - pos)).toString();
        }

        this.boundaryFound = (this.currentLine.indexOf(new StringBuffer().append("--").append(boundary).toString()) > -1);

        this.boundaryEnded = (this.currentLine.indexOf(new StringBuffer().append("--").append(boundary).append("--").toString()) > -1);

        if ((!this.boundaryEnded) && (!this.boundaryFound)) {
          pos = lineEnd + 1;
          continue;
        }
        if ((this.boundaryEnded) && (this.boundaryStack.size() > 0)) {
          int part = ((Integer)this.boundaryStack
            .pop()).intValue();

          this.boundaryStack.pop();
          setPartLength(part, this.dataOffset);
        }
        return pos;
      }
      return -1;
    }
    return -1;
  }

  /**
   * Scans for the next opening delimiter of the innermost multipart. The first call creates the
   * boundary stack, turns the message headers into part record 0 and pushes its boundary. A
   * closing delimiter pops the pair, sets the recorded part's length and clears boundaryHeaders.
   * An opening delimiter raises partIndex, records it for the boundary and returns the start of
   * that line. Returns -1 when no boundary is active.
   */
  private int scanBoundaryStart(byte[] bytes, int start, int length) {
    boolean active = false;
    String boundary = "";
    if (this.boundaryStack == null) {
      this.boundaryStack = new Stack();
      this.partIndex = 0;

      parsePartHeaders(this.headerValues, this.dataOffset);
      active = parseBoundary(this.headerValues, this.partIndex);
      if (active) {
        boundary = (String)this.boundaryStack.elementAt(this.boundaryStack.size() - 2);
      }
    }
    else if (this.boundaryStack.size() > 1) {
      active = true;
      boundary = (String)this.boundaryStack.elementAt(this.boundaryStack.size() - 2);
    }

    if (active) {
      int pos = start;
      int end = start + length;
      int lineEnd;
      for (; (pos < end) && (!this.boundaryFound) && (!this.boundaryEnded); pos = lineEnd + 1) {
        lineEnd = AppUtils.skipToLineEnd(bytes, pos);
        this.currentLine = "";
        if (lineEnd != -1) {
          this.currentLine = 
            new StringBuffer().append(this.pendingText).append(new String(bytes, pos, lineEnd - pos)).toString();

          this.pendingText = "";
        }
        else {
          this.pendingText = 
            new StringBuffer().append(this.pendingText).append(new String(bytes, pos, bytes.length - pos)).toString();
        }

        this.boundaryFound = (this.currentLine.indexOf(new StringBuffer().append("--").append(boundary).toString()) > -1);

        this.boundaryEnded = (this.currentLine.indexOf(new StringBuffer().append("--").append(boundary).append("--").toString()) > -1);

        if (this.boundaryEnded) {
          if (this.boundaryStack.size() > 0) {
            int part = ((Integer)this.boundaryStack
              .pop()).intValue();

            this.boundaryStack.pop();
            setPartLength(part, this.dataOffset);
          }
          this.boundaryHeaders = null;
        }
        else if (this.boundaryFound) {
          this.partIndex += 1;

          updateBoundaryIndex(boundary, this.partIndex);
          return pos;
        }
      }
      // Without an opening delimiter this is the position after the last scanned line.
      return pos;
    }
    return -1;
  }

  /**
   * Decodes base64 or quoted-printable in place through SaslDigestMd5 and returns the new end; any
   * other encoding, or a quoted-printable failure, leaves the bytes and returns start plus length.
   */
  private static int decodeTransferEncoding(byte[] bytes, int start, int length, String encoding)
  {
    int end;
    if (encoding.trim().toLowerCase().indexOf("base64") > -1) {
      end = SaslDigestMd5.decodeBase64(bytes, start, 
        start + length);
    }
    else if (encoding.trim().toLowerCase().indexOf("quoted-printable") > -1)
      try {
        end = SaslDigestMd5.decodeQuotedPrintable(bytes, start, 
          start + length);
      }
      catch (Exception e) {
        end = start + length;
        e.printStackTrace();
      }
    else {
      end = start + length;
    }
    return end;
  }

  /**
   * Returns slot 4 of the part record, the content-transfer-encoding stored by parsePartHeaders,
   * or "" for an index past the last record.
   */
  private String getCharset(int part)
  {
    if (part < this.partRecords.size() / 8) {
      return (String)this.partRecords.elementAt(part * 8 + 4);
    }
    return "";
  }

  /**
   * Returns slot 1 of the part record, the MIME type, or "" past the last record.
   */
  private String getMimeType(int part)
  {
    if (part < this.partRecords.size() / 8) {
      return (String)this.partRecords.elementAt(part * 8 + 1);
    }
    return "";
  }

  /**
   * Returns slot 2 of the part record, the charset, or "" past the last record.
   */
  private String getContentType(int part)
  {
    if (part < this.partRecords.size() / 8) {
      return (String)this.partRecords.elementAt(part * 8 + 2);
    }
    return "";
  }

  /**
   * Replaces the charset slot only with a non-empty value and only when the record exists.
   */
  private void setContentType(String value, int part) {
    int position;
    if (((position = part * 8 + 2) < this.partRecords.size()) && (
      (value != null) && (value.length() > 0))) {
      this.partRecords.removeElementAt(position);
      this.partRecords.insertElementAt(value, position);
    }
  }

  /**
   * Stores the length from the part's start to end in slot 7, e.g. start 1000 and end 1500 give
   * 500.
   */
  public final void setPartLength(int part, long end)
  {
    int count = this.partRecords.size() / 8;
    if ((part >= 0) && (part <= count)) {
      int base = part * 8;
      long partStart = ((Long)this.partRecords.elementAt(base + 6))
        .longValue();

      this.partRecords.removeElementAt(base + 7);
      end -= partStart;

      this.partRecords.insertElementAt(new Long(end), base + 7);
    }
  }

  /**
   * Appends one eight-entry record with nulls turned into "", resets SaslDigestMd5's decoding
   * state for the new part and looks up the text part once one exists.
   */
  public final void addPartRecord(String id, String type, String partCharset, String name, String encoding, String boundary, long start, long length)
  {
    if (this.partRecords == null) {
      this.partRecords = new Vector();
    }

    SaslDigestMd5.resetBase64State();
    SaslDigestMd5.resetQuotedPrintableState();
    this.partRecords.addElement(id == null ? "" : id);

    this.partRecords.addElement(type == null ? "" : type);

    this.partRecords.addElement(partCharset == null ? "" : partCharset);

    this.partRecords.addElement(name == null ? "" : name);

    this.partRecords.addElement(encoding == null ? "" : encoding);

    this.partRecords.addElement(boundary == null ? "" : boundary);

    this.partRecords.addElement(new Long(start));
    this.partRecords.addElement(new Long(length));
    if (this.textPartIndex <= -1)
      this.textPartIndex = findTextPartIndex();
  }

  /**
   * Builds a part record from a set of header values: the MIME type before any ';' (text/plain
   * when empty), the charset and name from content-type or else content-disposition, the boundary,
   * the lowercased transfer encoding and the given start; the length is -1 until set. A name is
   * decoded from encoded words and given an extension from its MIME type when it has none.
   */
  private void parsePartHeaders(String[] values, long offset)
  {
    String type = values[12];
    int semicolon;
    if ((semicolon = type.indexOf(59)) != -1) {
      type = type.substring(0, semicolon);
    }
    if ((type == null) || (
      (type != null) && 
      (type.length() == 0))) {
      type = "text/plain";
    }
    String partCharset;
    if (((partCharset = AppUtils.getParameterValue("charset", 
      values[12]
      .trim())) == null) || 
      (
      (partCharset != null) && 
      (partCharset
      .length() == 0))) {
      partCharset = AppUtils.getParameterValue("charset", 
        values[24]
        .trim());
    }
    String name;
    if (((name = AppUtils.getParameterValue("name=", 
      values[12]
      .trim())) == null) || 
      (
      (name != null) && 
      (name
      .length() == 0))) {
      name = AppUtils.getParameterValue("name=", 
        values[24]
        .trim());
    }
    String boundary = AppUtils.getParameterValue(
      "boundary=", values[12]);

    String extension;
    if ((name != null) && (name.length() > 0) && (
      ((extension = AppUtils.getExtension(name = 
      decodeMimeWord(name, 10))) == null) || (
      (extension != null) && 
      (extension
      .length() == 0))))
      name = new StringBuffer().append(name).append(AppUtils.getExtensionForMimeType(type)).toString();
    addPartRecord("0", type, partCharset, name, 
      values[13]
      .trim().toLowerCase(), boundary, offset, -1L);
  }

  /**
   * Parses headers from the byte range into values and returns the position of the CR that starts
   * the blank line ending them, or -1 when the chunk ends first. Throws when the range runs past
   * the buffer. Each header is committed into values when its line ends, and a CR near the buffer
   * end is kept in headerRemainder for the next call.
   */
  private int parseHeaders(byte[] bytes, int start, int length, String[] values)
    throws IllegalArgumentException
  {
    boolean scanning = true;
    int result = -1;
    int end;
    if ((end = start + length) > bytes.length) {
      throw new IllegalArgumentException("Buffer length exceded");
    }
    // check whether the bytes kept from the last chunk complete the blank line
    if (this.headerRemainder != null) {
      // The kept tail is topped up with bytes from the new chunk to four bytes; if these hold CRLF
      // CRLF or CRLF LF, the headers ended across the chunks. Example: a kept "\r\n" and a chunk
      // starting "\r\nBody" return start + 2.
      byte[] probe = new byte[4];
      for (int i = 0; i < this.headerRemainder.length; i++) {
        probe[i] = this.headerRemainder[i];
      }
      int taken = 0;
      int filled = this.headerRemainder.length;
      int src = start;
      while (filled < probe.length) {
        probe[filled] = bytes[src];
        filled++;
        src++;
        taken++;
      }
      this.headerRemainder = null;
      if ((AppUtils.indexOfBytes(probe, "\r\n\r\n".getBytes(), 0, 
        probe.length, true) > -1) || 
        (AppUtils.indexOfBytes(probe, "\r\n\n".getBytes(), 0, 
        probe.length, true) > -1))
      {
        return start + taken;
      }
    }
    this.lineStart = 0;
    int pos;
    for (pos = start; (scanning) && (pos < end); pos++) {
      switch (bytes[pos]) {
      // At a line feed the pending header is committed: to, cc and bcc values are joined with ';'
      // unless the new value starts with ';', and other headers get the new value appended only
      // when it is not already contained.
      case 10:
        if ((pos + 1 < end) && 
          ((bytes[(pos + 1)] != 13) || 
          (bytes[(pos + 1)] != 10) || 
          (bytes[(pos + 1)] != 32) || 
          (bytes[(pos + 1)] != 9)))
        {
          if (this.pendingHeaderName != null)
          {
            int index = findHeaderIndex(this.pendingHeaderName);

            boolean isList = isFailureStatus(index);
            if ((this.pendingHeaderValue != null) && (this.lineStart == 0)) {
              this.pendingHeaderValue = new StringBuffer().append(this.pendingHeaderValue).append(
                new String(bytes, start, pos - 
                start)).toString();
            }
            if ((index > -1) && (this.pendingHeaderValue != null) && 
              (this.pendingHeaderValue.length() > 0))
            {
              if (isList) {
                if ((values[index].length() > 0) && 
                  (this.pendingHeaderValue.charAt(0) != ';'))
                {
                  values[index] = 
                    new StringBuffer().append(values[index]).append(";")
                    .append(
                    this.pendingHeaderValue.trim())
                    .toString();
                }
                else
                {
                  values[index] = 
                    new StringBuffer().append(values[index])
                    .append(
                    this.pendingHeaderValue.trim())
                    .toString();
                }

              }
              else if (values[index].indexOf(this.pendingHeaderValue.trim()) == -1)
              {
                values[index] = 
                  new StringBuffer().append(values[index])
                  .append(
                  this.pendingHeaderValue.trim())
                  .toString();
              }
            }

          }

          this.pendingHeaderValue = null;
          this.pendingHeaderName = null;
          break;
        }
        continue;
      case 13:
        // CRLF CRLF or CRLF LF marks the blank line, so the pending header is committed and the CR
        // position is returned.
        if (((pos + 3 < bytes.length) && 
          (bytes[(pos + 1)] == 10) && 
          (bytes[(pos + 2)] == 13) && 
          (bytes[(pos + 3)] == 10)) || (
          (pos + 2 < bytes.length) && 
          (bytes[(pos + 1)] == 10) && 
          (bytes[(pos + 2)] == 10)))
        {
          result = pos;
          scanning = false;
          if (this.pendingHeaderName != null) {
            int index = findHeaderIndex(this.pendingHeaderName);

            boolean isList = isFailureStatus(index);
            if ((this.pendingHeaderValue != null) && (this.lineStart < pos)) {
              this.pendingHeaderValue = new StringBuffer().append(this.pendingHeaderValue).append(
                new String(bytes, this.lineStart, pos - this.lineStart - 
                1)).toString();
            }
            if ((index > -1) && (this.pendingHeaderValue != null) && 
              (this.pendingHeaderValue.length() > 0)) {
              if (isList) {
                if ((values[index].length() > 0) && 
                  (this.pendingHeaderValue.charAt(0) != ';'))
                {
                  values[index] = 
                    new StringBuffer().append(values[index]).append(";")
                    .append(
                    this.pendingHeaderValue.trim())
                    .toString();
                }
                else
                {
                  values[index] = 
                    new StringBuffer().append(values[index])
                    .append(
                    this.pendingHeaderValue.trim())
                    .toString();
                }

              }
              else if (values[index].indexOf(this.pendingHeaderValue.trim()) == -1)
              {
                values[index] = 
                  new StringBuffer().append(values[index])
                  .append(
                  this.pendingHeaderValue.trim())
                  .toString();
              }
            }

          }

          this.pendingHeaderValue = null;
          this.pendingHeaderName = null;
          break;
        }
        // A CR with three more bytes after it is only a line end; closer to the buffer end the
        // tail is kept, since the blank line may finish in the next chunk.
        if ((pos + 3 < bytes.length) && (pos + 2 < bytes.length)) {
          continue;
        }
        // keep the tail, the blank line may be split across chunks
        {
          this.headerRemainder = new byte[bytes.length - pos];

          int src = pos;
          int dst = 0;
          while (src < bytes.length) {
            this.headerRemainder[dst] = bytes[src];
            src++;
            dst++;
          }

          scanning = false;
        }
        continue;
      case 58:
        // The name runs from the line start through the colon, matching the HEADER_NAMES form; the
        // value, with folded lines, is read at once and the scan jumps past it.
        this.pendingHeaderName = new String(bytes, 
          this.lineStart, pos + 1 - this.lineStart);

        this.pendingHeaderValue = extractHeaderValue(bytes, pos + 1, end);

        pos += this.pendingHeaderValue.length() + 1;
        break;
      default:
        continue;
      }
      // After a handled byte the next line starts here.
      this.lineStart = pos;
    }
    this.consumed += pos;

    return result;
  }

  /**
   * Keeps the first name given; later calls leave it unchanged.
   */
  public final void setDefaultFileName(String name)
  {
    if (this.defaultFileName == null)
      this.defaultFileName = name;
  }
}
