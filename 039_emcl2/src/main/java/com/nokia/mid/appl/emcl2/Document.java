/*
 * Stores and reloads message-like documents through MIDP record stores. Each document gets its own
 * store, named by the decimal form of its numeric id, with record 1 holding the body bytes and
 * record 2 a header of lengths, text, address and type strings, flags and a segment table. save
 * and load both encode through the shared MailUtil buffer and data streams, and they keep one
 * static store open between openStore and closeStore, so their calls must not overlap. A settings
 * store named "S" persists the last issued id so that new documents get increasing ids. decodeText
 * turns the body that load left in MailUtil.buffer into characters, segment by segment, resuming
 * from cursor fields kept on the document.
 */
package com.nokia.mid.appl.emcl2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class Document {
   
   //basic info
   public String from;
   public String to;
   public String replyTo;
   public String cc;   public String bcc;
   public boolean readOnly;
   public boolean hidden;
   public boolean locked;
   
   //storage info
   public String text;
   public byte[] textBytes;
   public String date;
   public String contentType;
   public String priority;
   public String importance;
   public String encoding;
   public String transferEncoding;
   /**
    * Bit set written with the header: 1 for read-only, 2 for hidden and 4 for locked. After load
    * it holds the record store size instead.
    */
   public int flags = 0;
   public boolean useCompression;
   public String extra;
   public String name;
   public int segmentCount;
   /**
    * decodeText uses each entry as an end offset into MailUtil.buffer: segment i spans from the
    * previous entry (or from segmentOffset 0) to segmentLengths[i], and segmentEncodings[i] names
    * its charset.
    */
   public int[] segmentLengths;
   public String[] segmentEncodings;
   /**
    * Id of the document's own record store; it is -1 until the first save assigns one.
    */
   public long recordId;
   
   public String content;
   /**
    * Start and end of the body bytes inside MailUtil.buffer that save writes; the header stores
    * their difference as the body length.
    */
   public int writeStart = 0;
   public int contentLength = 0;
   /**
    * Body length read back from the header by load.
    */
   public int storedLength = 0;
   
   /**
    * Decoding cursor for decodeText: the current segment (-1 once all segments are consumed), the
    * characters already read inside it, and the byte offset where that segment starts in
    * MailUtil.buffer.
    */
   public int segmentIndex = -1;
   public int charOffset = -1;
   public int segmentOffset = 0;
   public byte typeCode = 0;
   public String note;
   
   /**
    * Highest id handed out so far. It stays 0 until loadSettings reads the persisted value, and
    * each save of a new document increments it before opening the store.
    */
   static private long lastRecordId = 0;
   /**
    * Byte offset in MailUtil.buffer at which load places the body when index is 4.
    */
   static public int recordOffset = 7168;
   
   static public RecordStore settingsStore;
   /**
    * The one document store currently open; openStore replaces the reference and closeStore
    * releases it.
    */
   static private RecordStore dataStore;
   
   /**
    * A negative recordId marks a document that was never saved. Without reset the string fields
    * stay null, which save writes out as empty strings.
    */
   public Document(boolean reset) {
      recordId = -1;
      if(reset) {
         reset();
      }
   }
   
   /**
    * Clears the header and body strings to empty and drops the three flags; note, textBytes,
    * typeCode, the segment data and recordId are left as they are.
    */
   public void reset() {
      from = "";
      to = "";
      replyTo = "";
      cc = "";
      bcc = "";
      text = "";
      date = "";
      contentType = "";
      priority = "";
      
      importance = "";
      encoding = "";
      transferEncoding = "";
      content = "";
      extra = "";
      name = "";
      readOnly = false;
      hidden = false;
      locked = false;
   }

   // open (or create) the record store of a document
   //
   static public void openStore(long recordId) throws RecordStoreException {
      // The second argument creates the store when it does not exist, so a fresh id yields an
      // empty store.
      dataStore = RecordStore.openRecordStore(Long.toString(recordId),true);
   }
   
   /**
    * Errors on close are swallowed so that this can run from finally blocks.
    */
   static public void closeStore() {
      try {
         if(dataStore != null) {
            dataStore.closeRecordStore();
            dataStore = null;
         }
      } catch(Exception ex) { }
   }

   // store document 
   //
   static public void save(Document document, IndexEntry entry, int storeIndex, boolean writeData, boolean baseNotes) throws IOException, RecordStoreFullException, RecordStoreException, AppException {
      // Writes the index entry first, then optionally converts content to bytes, then writes the
      // body and header records. For an unsaved document the entry's timestamp is set to
      // lastRecordId + 1, which matches the id used for the store below: with lastRecordId 5 the
      // entry gets 6, the store is named "6", and recordId becomes 6 once the header is added.
      Thread.yield();
      
      MailUtil.bufferStream.reset();
            
      /* update index entry */
      if(document.recordId < 0) {
         entry.timestamp = lastRecordId + 1;         
         if(document.priority != null) {
            // A priority of exactly "1" marks the entry selected; any other value, or null, leaves
            // it unselected.
            entry.selected = (document.priority.equals("1"));
         }
         else {
            entry.selected = false;
         }
      }         
      Thread.yield();
      IndexEntry.writeEntry(entry,storeIndex);
      
      /* store body if needed */
      if(!writeData) {
         // Without new data the encoding is blanked, so the header records an empty charset and a
         // body length taken from the current writeStart and contentLength.
         document.encoding = "";
      }
      else if(baseNotes) {
         // convert to bytes using given encoding
         if(document.encoding == null) {
            document.encoding = "UTF-8";
         }
           
         
         int currentStart = 0;
         int currentEnd = 0;
         // Content is converted in slices of 1024 characters to keep each temporary byte array
         // small; 2500 characters give the slices 0-1024, 1024-2048 and 2048-2500.
         int bufferSize = 1024;
         byte[] b = null;
         int bufferLength = 0;
         int contentSize = document.content.length();
         
         while(currentEnd < contentSize) {
            Thread.yield();
            /* split into smaller parts to save application memory */
            if((contentSize > currentEnd + bufferSize)) {
               currentEnd += bufferSize;
            }
            else {
               currentEnd = contentSize;
            }
            String line = document.content.substring(currentStart,currentEnd);
            try {
               // An unsupported encoding switches the document to UTF-8 for this slice and every
               // later one, and UTF-8 is then the charset the header records.
               b = line.getBytes(document.encoding);
            } catch(Exception ex) {
               // fallback to UTF-8
                  document.encoding = "UTF-8";
               b = line.getBytes(document.encoding);
            }
            // Slice bytes are appended to MailUtil.buffer at bufferLength, so the byte count can
            // exceed the character count for multibyte charsets.
            for(int i = 0; i < b.length; i++) {
               MailUtil.buffer[i + bufferLength] = b[i];
            }
            bufferLength += b.length;
            b = null;
            currentStart = currentEnd;
            b = null;
            line = null;
            System.gc();
         }

         // The whole body becomes one segment spanning bytes 0 to contentLength in the chosen
         // encoding.
         document.writeStart = 0;
         document.contentLength = bufferLength;
         document.segmentLengths = new int[1];
         document.segmentLengths[0] = document.contentLength;
         document.segmentEncodings = new String[1];
         document.segmentEncodings[0] = document.encoding;
         document.segmentCount = 1;
      } // write message body

      /* body stream */
      Thread.yield();
      // An existing document reopens its own store; a new one takes the next id.
      if(document.recordId > -1) {
            openStore(document.recordId);
      }
      else {
         openStore(++lastRecordId);
      }
      try {

      /* Write body */
      if(baseNotes) {
         // Body bytes between writeStart and contentLength go through dataOut. An empty range
         // resets both to 0, so the header records a length of 0.
         if(document.contentLength - document.writeStart > 0) {
            MailUtil.dataOut.write(MailUtil.buffer,document.writeStart,document.contentLength - document.writeStart);
         }
         else {
            document.writeStart = 0;
            document.contentLength = 0;
         }
         
         // Record 1 is the body: it is overwritten for a saved document and otherwise appended as
         // the store's first record.
         if(document.recordId > -1) {
            dataStore.setRecord(1,MailUtil.buffer,0,MailUtil.bufferStream.getCount());
         }
         else {
            dataStore.addRecord(MailUtil.buffer,0,MailUtil.bufferStream.getCount());
         }

      } // write body stream

      /* Write data (header) stream into buffer again */
      MailUtil.bufferStream.reset();
      
      // data header
      MailUtil.dataOut.writeShort(document.contentLength - document.writeStart);
      // textBytes acts as a cache. If it is already set it is written as is; otherwise text (empty
      // when null) is encoded with the document encoding, falling back to UTF-8, and written with
      // its length as a short.
      if(document.textBytes == null) {
         if(document.text == null) {
            document.text = "";
         }
         try {
            document.textBytes = document.text.getBytes(document.encoding);
         } catch(Exception ex) {
            // fallback to UTF-8
            document.textBytes = document.text.getBytes("UTF-8");
         }
      }
      MailUtil.dataOut.writeShort(document.textBytes.length);
      MailUtil.dataOut.write(document.textBytes);
      
      // Header strings are written in a fixed order that load reads back field by field; nulls
      // become empty strings so that writeUTF never receives null.
      MailUtil.dataOut.writeUTF(document.from == null ? "" : document.from);
      MailUtil.dataOut.writeUTF(document.to == null ? "" : document.to);
      MailUtil.dataOut.writeUTF(document.replyTo == null ? "" : document.replyTo);
      MailUtil.dataOut.writeUTF(document.cc == null ? "" : document.cc);
      MailUtil.dataOut.writeUTF(document.bcc == null ? "" : document.bcc);
      MailUtil.dataOut.writeUTF(document.date == null ? "" : document.date);
      MailUtil.dataOut.writeUTF(document.encoding == null ? "" : document.encoding);
      MailUtil.dataOut.writeUTF(document.contentType == null ? "" : document.contentType);
      MailUtil.dataOut.writeUTF(document.transferEncoding == null ? "" : document.transferEncoding);
      MailUtil.dataOut.writeUTF(document.note == null ? "" : document.note);
      MailUtil.dataOut.writeByte(document.typeCode);

      // flags
      document.flags = 0;
      // Flags are rebuilt from the booleans on each save, so read-only plus locked gives 1 | 4 =
      // 5.
      if(document.readOnly) { document.flags = 1; }
      if(document.hidden) { document.flags |= 2; }
      if(document.locked) { document.flags |= 4; }
      MailUtil.dataOut.writeInt(document.flags);
      
      // compressed flag
      MailUtil.dataOut.writeBoolean(document.useCompression);
      
      MailUtil.dataOut.writeUTF(document.extra == null ? "" : document.extra);
      MailUtil.dataOut.writeUTF(document.name == null ? "" : document.name);
      
      /* write parts */
      Thread.yield();
      // Segment table: a count, then for each segment its length as a short and its charset name,
      // with a null charset replaced by MailUtil.fallbackCharset.
      MailUtil.dataOut.writeShort(document.segmentCount);
      
      for(int i = 0; i < document.segmentCount; i++){
         MailUtil.dataOut.writeShort(document.segmentLengths[i]);
         if(document.segmentEncodings[i] == null){
            document.segmentEncodings[i] = MailUtil.fallbackCharset;
         }
         MailUtil.dataOut.writeUTF(document.segmentEncodings[i]);
      }
      
      // existing document: overwrite the header; otherwise add it and remember the new id
      if(document.recordId > -1) {
         dataStore.setRecord(2,MailUtil.buffer,0,MailUtil.bufferStream.getCount());
      }
      else {
         dataStore.addRecord(MailUtil.buffer,0,MailUtil.bufferStream.getCount());
         // The id just used by openStore becomes both the document's id and the entry's timestamp,
         // and the counter is persisted so it survives restarts.
         document.recordId = lastRecordId;
         entry.timestamp = document.recordId;
         saveSettings(false, true);
      }

      Thread.yield();
      MailUtil.bufferStream.reset();
      } finally {
         // The store is closed even when a write fails.
         closeStore();
      }
      System.gc();
   }
   
   // load document (metadata)
   //
   static public Document load(long recordId, int index, int filterOffset) throws IOException, RecordStoreException {
      // Reads header record 2 into a new Document, then copies body record 1 into MailUtil.buffer.
      // The index argument decides where the body lands and whether it is decoded now. Header
      // fields are read in exactly the order save writes them.
      openStore(recordId);
      try {
      dataStore.getRecord(2,MailUtil.buffer,0);
      MailUtil.dataIn.reset();
      
      Document document = new Document(false);
      document.recordId = recordId;
      document.storedLength = MailUtil.dataIn.readShort();
      short textLength = MailUtil.dataIn.readShort();
      // A text length below 1 leaves textBytes null, so a later save re-encodes text.
      if(textLength < 1) {
         document.textBytes = null;
      }
      else {
         document.textBytes = new byte[textLength];
         MailUtil.dataIn.read(document.textBytes,0,textLength);
      }

      document.from= MailUtil.dataIn.readUTF();
      document.to= MailUtil.dataIn.readUTF();
      document.replyTo= MailUtil.dataIn.readUTF();
      document.cc= MailUtil.dataIn.readUTF();
      document.bcc= MailUtil.dataIn.readUTF();
      document.date= MailUtil.dataIn.readUTF();
      document.encoding= MailUtil.dataIn.readUTF();
      document.contentType= MailUtil.dataIn.readUTF();
      document.transferEncoding= MailUtil.dataIn.readUTF();
      document.note= MailUtil.dataIn.readUTF();
      document.typeCode = MailUtil.dataIn.readByte();
      int flags= MailUtil.dataIn.readInt();
      // Each set flag bit turns on its boolean; clear bits leave the false defaults of the new
      // object.
      if((flags & 1) > 0) {
         document.readOnly = true;
      } 
      if((flags & 2) > 0) {
         document.hidden = true;
      } 
      if((flags & 4) > 0) {
         document.locked = true;
      } 
      document.useCompression = MailUtil.dataIn.readBoolean();
      document.extra = MailUtil.dataIn.readUTF();
      document.name = MailUtil.dataIn.readUTF();
      document.flags = dataStore.getSize(); // use flags temp to store record store size
      document.segmentCount = MailUtil.dataIn.readShort();
      // With zero segments the arrays stay null and the loop below does nothing.
      if(document.segmentCount > 0){
         document.segmentLengths = new int[document.segmentCount];
         document.segmentEncodings = new String[document.segmentCount];
      }
      for(int i = 0; i < document.segmentCount; i++){
         document.segmentLengths[i] = MailUtil.dataIn.readShort();
         document.segmentEncodings[i] = MailUtil.dataIn.readUTF();
      }
      
      /* read actual data */
      if(index == 4) {
         // body is placed at recordOffset, or moved there if it is too large
         if(dataStore.getRecordSize(1) >= 27000 - Document.recordOffset) {
            dataStore.getRecord(1,MailUtil.buffer,0);
            System.arraycopy(MailUtil.buffer,0,MailUtil.buffer,Document.recordOffset,MailUtil.buffer.length - Document.recordOffset);
         }
         else {
            dataStore.getRecord(1,MailUtil.buffer,Document.recordOffset);
         }
      }
      else {
         // Other modes read the body to the start of MailUtil.buffer, where a segmentOffset of 0
         // points.
         dataStore.getRecord(1,MailUtil.buffer,0);
      }
            
      /* decode the body */
      if(index == 2) {
         try {
            System.gc();
            // The cursor is set to the first segment and to the stored body length before
            // MimeParser.decodeMessage consumes the document.
            document.writeStart = 0; // parse from start
            document.segmentIndex = 0; // read first segment
            document.charOffset = -1;
            document.contentLength = document.storedLength; // content length

            // A non-empty name replaces the parser's file-name buffer with a fresh one holding
            // only that name.
            if(document.name != null && !document.name.equals("")) { // replace
               MimeParser.fileNames = null; // de-allocate
               System.gc();
               MimeParser.fileNames = new StringBuffer();
               MimeParser.fileNames.append(document.name);
            }
            
            /* decode */
            MimeParser.decodeMessage(document);
         } catch(Exception ex) {
            // A decoding error is shown as an alert and does not stop the metadata from being
            // returned; MimeParser.reset runs in every case.
            MailUtil.showAlert(ex.getMessage(),EMCL2.mainList,AlertType.ERROR,Alert.FOREVER);;
         } finally {
            MimeParser.reset();
         }
      }
      
      return document;
      } finally {
         closeStore();
      }
   }
   
   // decode segment
   //
   static public String decodeText(int limit, Document document, String encoding) {
      // Decodes up to limit characters from the current segment cursor. A positive limit fills a
      // buffer of that size, possibly across segments. A negative limit loops in 1024-character
      // chunks until segmentIndex becomes -1 and returns everything, and a limit of 0 returns at
      // most 1024 characters. The cursor fields on the document are advanced so the next call
      // continues where this one stopped.
      Thread.yield();
      char[] charbuffer = null;
      StringBuffer stringbuffer = null;
      int charlen = limit;
      int charoffset = 0;
      String tmpstr = "";
      
      ByteArrayInputStream bais = null;
      InputStreamReader isr = null;
      
      try {
         
         if(charlen > 0){ 
            charbuffer = new char[charlen];
         }
         else{
            stringbuffer = new StringBuffer();
            charlen = 1024;
            charbuffer = new char[charlen];
         }
         int startoffset = 0;
         boolean charlenreached = false;
         
         while(!charlenreached){
            String charencoding = "";
            
            // An explicit encoding overrides the segment's own; a null, empty or NIL-prefixed
            // charset falls back to MailUtil.fallbackCharset.
            if(encoding != null){
               charencoding = encoding;
            }
            else {
               charencoding = document.segmentEncodings[document.segmentIndex];
            }
            
            if((charencoding == null) || (charencoding.startsWith("NIL")) || (charencoding.length() == 0)){
               charencoding = MailUtil.fallbackCharset;
            }
            int charsread = 0;
            
            try {  
               /* reset reader and input stream */
               if(bais != null && isr != null) {
                  bais.close();
                  isr.close();
               }

               // The stream spans from segmentOffset to segmentLengths[segmentIndex]; the
               // charOffset characters already consumed are skipped after decoding.
               bais = new ByteArrayInputStream(MailUtil.buffer,document.segmentOffset,document.segmentLengths[document.segmentIndex] - document.segmentOffset);
               isr = new InputStreamReader(bais,charencoding);
               
               // now skip to correct offset within segment (might be start)
               MailUtil.skipFully(isr,document.charOffset);
               charsread = isr.read(charbuffer, startoffset, charlen - charoffset);
            } catch(Exception ex) {
               if(isr != null) {
                  isr.close();
               }
               bais.close();
               
               /* retry with the fallback charset */   
               charencoding = MailUtil.fallbackCharset;
               // Charset fallback chain: the chosen charset, then fallbackCharset, then
               // defaultCharset. If all three fail, the pass reads 0 characters.
               try {
                  bais = new ByteArrayInputStream(MailUtil.buffer,document.segmentOffset,document.segmentLengths[document.segmentIndex] - document.segmentOffset);
                  isr = new InputStreamReader(bais,charencoding);

                  // now skip to correct offset within segment (might be start)
                  MailUtil.skipFully(isr,document.charOffset);
                  charsread = isr.read(charbuffer, startoffset, charlen - charoffset);
               } catch(Exception ex3) {
                  isr.close();
                  bais.close();
                  
                  /* try again with the default charset */   
                  charencoding = MailUtil.defaultCharset;
                  try {
                     bais = new ByteArrayInputStream(MailUtil.buffer,document.segmentOffset,document.segmentLengths[document.segmentIndex] - document.segmentOffset);
                     isr = new InputStreamReader(bais,charencoding);
                     // now skip to correct offset within segment (might be start)
                     MailUtil.skipFully(isr,document.charOffset);
                     charsread = isr.read(charbuffer,startoffset,charlen-charoffset);
                  } catch(Exception ex2) {
                     isr.close();
                     charsread = 0;
                  }
               }
            }
            // read returns -1 at end of stream, and that value must not be added to the counters.
            if(charsread >= 0) {
               charoffset += charsread;
               document.charOffset += charsread;
            }
            // Example with limit 100: if segment 0 yields 60 characters, the cursor moves to
            // segment 1 starting at byte segmentLengths[0], and the next pass reads 40 more into
            // positions 60 onward. On the last segment the cursor is set to -1 instead.
            if(charoffset < charlen){
               // still more characters to read, try to go to next segment
               if(document.segmentIndex < document.segmentCount - 1){

                  document.segmentOffset = document.segmentLengths[document.segmentIndex];
                  ++document.segmentIndex;
                  startoffset = charoffset;
                  // next segment is read from its start
                  document.charOffset = 0;
               }
               else{
                  // no more segments to read
                  document.segmentIndex = -1;
                  charlenreached = true;
               }
            }
            else{
               // buffer full
               charlenreached = true;
               // A filled buffer probes for one more character. If none is left in the last
               // segment, the cursor is marked finished so callers see -1.
               try {
                  /* see if there are more chars available */
                  int more = isr.read(new char[1],0,1);
                  
                  // if we've got all segments and nothing to read
                  if((more <= 0) && document.segmentIndex == document.segmentLengths.length - 1){
                     document.segmentIndex = -1;
                  }
               } catch(IOException ex) {
                  if(document.segmentIndex == document.segmentLengths.length - 1) {
                     document.segmentIndex = -1;                     
                  }
               }
            }
            
            // if whole note was requested
            if((limit < 0) && charlenreached){
               // For whole-text requests each full chunk is appended, and the loop restarts with
               // an empty buffer while segments remain.
               if(charoffset > 0){
                  stringbuffer.append(new String(charbuffer,0,charoffset));
               }
               if(document.segmentIndex != -1){
                  charlenreached = false;
                  charoffset = 0;
                  startoffset = 0;
               }
            }
         }
      } catch(Exception ex4) {
         // Any unexpected failure ends decoding by marking that no segment is left.
         document.segmentIndex = -1;
      }
      
      // Closing may throw when the streams were never opened; that is ignored.
      try {
         isr.close();
         bais.close();
      } catch(Exception ex) { }
      
      tmpstr = null;
      bais = null;
      isr = null;
      System.gc();
            
      // The result is the accumulated text for a negative limit, otherwise the filled part of the
      // buffer, or an empty string when nothing was read.
      if(limit < 0 && stringbuffer.length() > 0){
          tmpstr = stringbuffer.toString();
      }
      else if(charoffset > 0){
          tmpstr = new String(charbuffer, 0, charoffset); 
      }
      else{
          tmpstr = "";
      }
      stringbuffer = null;
      charbuffer = null; // clear as much memory as possible before doing conversions
      System.gc();
      return tmpstr;
   } // decodetext
   
   // deletes every entry of the vector together with its document store, reporting progress
   //
   static public void saveAll(java.util.Vector indexVector, int index, SyncForm syncForm) {
      // Progress is first given the total count and then each completed item. SyncForm.cancelled
      // is checked before each item, so cancelling stops after the item in hand.
      int indexItem = 0;
      int indexCount = indexVector.size();
      if(indexCount > 0) {
         syncForm.updateProgress(indexCount,-1,null,null);
         while(!SyncForm.cancelled && indexItem < indexCount) {
            Thread.yield();
            IndexEntry entry = (IndexEntry)indexVector.elementAt(indexItem);
            Thread.yield();
            deleteEntry(entry,index);
            Thread.yield();
            syncForm.updateProgress(-1,++indexItem,null,null);
            Thread.yield();
         }
      }
   }
   
   /**
    * Removes the document store named by the entry's timestamp and then its index record. Each
    * step ignores its own errors, so a missing store still lets the index record be deleted.
    */
   public static void deleteEntry(IndexEntry entry, int index) {
      Thread.yield();
      
      try{
         RecordStore.deleteRecordStore(Long.toString(entry.timestamp));
      }
      catch(Exception e){}

      Thread.yield();
      try {
         IndexEntry.deleteEntry(entry,index);
      } catch(Exception ex3) {}
   }
    
   /**
    * Maps type codes 1 to 5 to localized string ids; any other value gives an empty string.
    */
   public static String typeName(int type) {
      String typeName = "";
      switch(type) {
         case 5:
            typeName = LangStrings.getString(41);
            break;
         case 4:
            typeName = LangStrings.getString(37);
            break;
         case 3:
            typeName = LangStrings.getString(30);
            break;
         case 2:
            typeName = LangStrings.getString(33);
            break;
         case 1:
            typeName = LangStrings.getString(36);
            break;
         default:
                                  
      }
      return typeName;
   }

   /**
    * Reads lastRecordId from record 1 of the settings store, or creates that record with the
    * current value when the store is empty. saveSettings is called without reopening because the
    * store is already open here.
    */
   public static void loadSettings() throws IOException, RecordStoreException {
      /* this is used to keep track of indexed objects */
      Document.openSettings();
      if(Document.settingsStore.getNumRecords() > 0) {
         Document.settingsStore.getRecord(1,MailUtil.buffer,0);
         MailUtil.dataIn.reset();
         Document.lastRecordId = MailUtil.dataIn.readLong();
      }
      else {
         Document.saveSettings(true,false);
      }
      Document.closeSettings();
   }


   /**
    * isNew adds the first record, otherwise record 1 is overwritten. manipulateStore tells whether
    * this call opens and closes the settings store itself or uses one its caller holds open.
    */
   public static void saveSettings(boolean isNew, boolean manipulateStore) throws IOException, RecordStoreException {
      if(manipulateStore) {
         Document.openSettings();
      }
      MailUtil.bufferStream.reset();
      MailUtil.dataOut.writeLong(Document.lastRecordId);
      if(isNew) {
         Document.settingsStore.addRecord(MailUtil.buffer,0,MailUtil.bufferStream.getCount());
      }
      else {
         Document.settingsStore.setRecord(1,MailUtil.buffer,0,MailUtil.bufferStream.getCount());
      }
      if(manipulateStore) {
         Document.closeSettings();
      }
   }
   
   static public void openSettings() {
      try {
         Document.settingsStore = RecordStore.openRecordStore("S",true);
      } catch(Exception ex) {
         // this methods is sometimes used without knowledge of whether it
         // exists
      }
   }
   
   static public void closeSettings() {
      try {
         if(Document.settingsStore != null) {
            Document.settingsStore.closeRecordStore();
         }
      } catch(Exception ex) { }
   }



}
