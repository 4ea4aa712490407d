/*
 * Keeps small per-mode index stores, named "I" followed by the mode number, whose records each
 * describe one document: its timestamp id, a name, a type code and two flag bits. Only one index
 * store is open at a time through currentStore. Each index operation except readEntry opens the
 * store it needs, which closes any other, and closes it again afterwards. writeEntry encodes into
 * its own private buffer rather than MailUtil's. A second family of stores, prefixed "A", holds
 * named string lists, and pruneOldEntries trims those to the most recently modified.
 */
package com.nokia.mid.appl.emcl2;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/*
 * Entry of a record store index
 */

public class IndexEntry {

   /**
    * The index store currently open and the mode it belongs to; openedIndex is -1 when none is
    * open.
    */
   private static RecordStore currentStore;
   private static java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
   private static java.io.DataOutputStream dataOut = new java.io.DataOutputStream(buffer);
   private static int openedIndex = -1;
   
   public int recordId = -1; // record ID within the index store
   public long timestamp = -1; // identifier
   public String name = "";
   public byte typeCode = 1;
   public boolean selected = false;
   public boolean flagged = false;
   
   public static RecordStore indexStore;
   static String namePrefix = "A";

   /**
    * Opens or creates the index store for mode after closing any open one; a full record store
    * surfaces as an AppException with a localized message.
    */
   public static void openIndex(int mode) throws RecordStoreNotFoundException, RecordStoreException, AppException {
      try {
         Thread.yield();
         if(IndexEntry.currentStore != null) {
            IndexEntry.currentStore.closeRecordStore();
            IndexEntry.currentStore = null;
         }
         IndexEntry.currentStore = RecordStore.openRecordStore(new StringBuffer().append("I").append(Integer.toString(mode)).toString(),true);
         IndexEntry.openedIndex = mode;
      } catch(RecordStoreFullException ex) {
         throw new AppException(LangStrings.getString(98));
      } 
   }
   
   public static void closeIndex() {
      Thread.yield();
      try {
         if(IndexEntry.currentStore != null) {
            IndexEntry.currentStore.closeRecordStore();
            IndexEntry.currentStore = null;
            IndexEntry.openedIndex = -1;
         }
      } catch(Exception ex) {
         // do nothing
      }
   }

   /* index management */
   public static int countEntries(int mode) {
      // Any failure, including an index that cannot be opened, yields 0.
      int recordCount = 0;
      try {
         IndexEntry.openIndex(mode);
         recordCount = IndexEntry.currentStore.getNumRecords();
         IndexEntry.closeIndex();
      } catch(Exception ex) {
         // if index fails to open there are no entries present
         // return count = 0
      }
      return recordCount;
   }
   
   /**
    * Decodes one record of the index store that is already open, so the caller must have opened
    * it. A record that cannot be read yields an entry whose remaining fields keep their defaults;
    * recordId stays -1 if getRecord itself fails.
    */
   public static IndexEntry readEntry(int index) {
      IndexEntry entry = new IndexEntry();
      try {
         /* read record to global buffer */
         IndexEntry.currentStore.getRecord(index,MailUtil.buffer,0);
         MailUtil.dataIn.reset();
         entry.recordId = index;
         entry.timestamp = MailUtil.dataIn.readLong();
         entry.name = MailUtil.dataIn.readUTF();
         entry.typeCode = MailUtil.dataIn.readByte();
         byte flags = MailUtil.dataIn.readByte();
         if((flags & 1) > 0) {
            entry.selected = true;
         }
         if((flags & 2) > 0) {
            entry.flagged = true;
         }
      } catch(Exception ex) {
         // faulty record
      }
      return entry;
   }
   
   /*
    * Serializes the entry and adds or updates it in the index store.
    * Fails when less than 20000 bytes are available or when a new entry
    * would exceed 50 records.
    */
   public static void writeEntry(IndexEntry entry, int mode) throws IOException, RecordStoreFullException, RecordStoreException, AppException {
      Thread.yield();
      IndexEntry.buffer.reset();
      // Record layout: a long timestamp, a UTF name, a type byte, and a flag byte with 1 for
      // selected and 2 for flagged.
      IndexEntry.dataOut.writeLong(entry.timestamp);
      IndexEntry.dataOut.writeUTF(entry.name == null ? "" : entry.name);
      IndexEntry.dataOut.writeByte(entry.typeCode);
      byte flags = 0;
      if(entry.selected) flags = 1;
      if(entry.flagged) flags |= 2;
      IndexEntry.dataOut.writeByte(flags);

      byte[] b;
      try {
         IndexEntry.openIndex(mode);
         if(IndexEntry.currentStore.getSizeAvailable() < 20000) {
            throw new AppException(LangStrings.getString(98));
         }
         else if(entry.recordId == -1 && IndexEntry.currentStore.getNumRecords() >= 50) {
            // The error names the type of the index that is open, through Document.typeName.
            String[] argument = { Document.typeName(IndexEntry.openedIndex) };
            throw new AppException(LangStrings.getFormattedString(76,argument));
         }
         else {
            b = IndexEntry.buffer.toByteArray();
            // An existing entry is overwritten in place; a new one takes the id that addRecord
            // returns.
            if(entry.recordId > -1) {
               IndexEntry.currentStore.setRecord(entry.recordId,b,0,IndexEntry.buffer.size());
            }
            else {
               entry.recordId = IndexEntry.currentStore.addRecord(b,0,IndexEntry.buffer.size());
            }
         }
         b = null;
      } finally {
         b = null;
         Thread.yield();
         // The index is closed whether or not the write succeeded.
         IndexEntry.closeIndex();
         System.gc();
      }
   }
   
   /**
    * Returns all entries of one index store in the order the enumeration yields them, which RMS
    * does not define when no comparator is given.
    */
   public static java.util.Vector listEntries(int mode) throws RecordStoreException, AppException {
      IndexEntry.openIndex(mode);
      RecordEnumeration re = IndexEntry.currentStore.enumerateRecords(null,null,false);
      int recordCount = re.numRecords();
      java.util.Vector indexEntries = new java.util.Vector(recordCount);
      int i = 0;
      IndexEntry entry;
      while(i < recordCount) {
         entry = IndexEntry.readEntry(re.nextRecordId());
         indexEntries.addElement(entry);
         ++i;
      }
      re.destroy(); re = null;
      IndexEntry.closeIndex();
      return indexEntries;
   }

   /**
    * Moves an entry: it is written as a new record into the deleteMode index, then its old record
    * is deleted from the openMode index. If the write throws an AppException, the original
    * recordId is restored so the entry still points at its old record.
    */
   public static void removeEntry(int openMode, int deleteMode, IndexEntry entry) throws IOException, RecordStoreException, AppException {
      int entryId = entry.recordId;
      try {
         Thread.yield();
         entry.recordId = -1;
         IndexEntry.writeEntry(entry,deleteMode);
         IndexEntry.openIndex(openMode);
         Thread.yield();
         IndexEntry.currentStore.deleteRecord(entryId);
         IndexEntry.closeIndex();
      } catch(AppException ex) {
         entry.recordId = entryId;
         throw ex;
      }
   }

   /**
    * Deletes only the index record; the document store is left to the caller.
    */
   public static void deleteEntry(IndexEntry entry, int index) throws RecordStoreException, AppException{
      Thread.yield();
      IndexEntry.openIndex(index);
      Thread.yield();
      IndexEntry.currentStore.deleteRecord(entry.recordId);
      Thread.yield();
      IndexEntry.closeIndex();
   }
   
   public static void openNamed(String name) throws RecordStoreException {
      // Named stores use the prefix "A" and are created on first use.
      indexStore = RecordStore.openRecordStore(new StringBuffer().append(namePrefix).append(name).toString(),true);
   }
   
   public static void closeNamed() {
      try {
         if(indexStore != null) {
            indexStore.closeRecordStore();
            indexStore = null;
         }
      } catch(Exception ex) { }
   }
   
   /**
    * Writes one record: a short count followed by the selected list items and then every extra
    * item, as UTF strings. selection must be at least as long as list.
    */
   public static void saveNames(String name, String[] list, boolean[] selection, String[] extraItems) throws IOException, RecordStoreException {
      int listLength = 0;
      if(list != null) {
         listLength = list.length;
      }
      MailUtil.bufferStream.reset();
      MailUtil.dataOut.writeShort(listLength);
      
      short saved = 0;
      for(int i = 0; i < listLength; i++) {
         if(selection[i]) {
            MailUtil.dataOut.writeUTF(list[i]);
            ++saved;
         }
      }
      if(extraItems != null) {
         listLength = extraItems.length;
         for(int i = 0; i < listLength; i++) {
            MailUtil.dataOut.writeUTF(extraItems[i]);
            ++saved;
         }
      }
      
      // overwrite the leading count with the number of names actually written
      int byteLength = MailUtil.bufferStream.getCount();
      MailUtil.bufferStream.reset();
      MailUtil.dataOut.writeShort(saved);

      openNamed(name);
      try {
         if(indexStore.getNumRecords() > 0) {
            // Record 1 is replaced when present, otherwise it is created.
            indexStore.setRecord(1,MailUtil.buffer,0,byteLength);
         }
         else {
            indexStore.addRecord(MailUtil.buffer,0,byteLength);
         }
      } finally {
         closeNamed();
      }
   }
   
   /**
    * Returns the stored names, or null when the store is empty, holds a count of 0 or cannot be
    * read.
    */
   public static String[] loadNames(String name) {
      String[] list = null;
      try {
         openNamed(name);
         if(indexStore.getNumRecords() > 0) {
            MailUtil.dataIn.reset();
            indexStore.getRecord(1,MailUtil.buffer,0);
            short listLength = MailUtil.dataIn.readShort();
            if(listLength > 0) {
               list = new String[listLength];
               for(int i = 0; i < listLength; i++) {
                  list[i] = MailUtil.dataIn.readUTF();
               }
            }
         }
      } catch(Exception ex) {
         list = null;
      } finally {
         closeNamed();
      }
      return list;
   }
   
   // when more than 15 named stores exist, only the most recently modified are kept
   public static void pruneOldEntries() {
      try {
         int maxCount = 15;
         Vector names = new Vector();
         String[] stores = RecordStore.listRecordStores();
         if(stores == null) return;
         int len = stores.length;
         
         for(int i = 0; i < len; i++) {
            if(stores[i].startsWith(namePrefix)) {
               // substring(1) drops the one-character prefix to get the name that openNamed
               // expects.
               names.addElement(stores[i].substring(1,stores[i].length()));
            }
         }
         /* check if there are more recordstores than maxCount,
            if so -> delete oldest */
         if(names.size() > maxCount) {
            int size = names.size();
            long[] dates = new long[size];
            
            // Reading each store's last-modified time requires opening it.
            for(int i = 0; i < size; i++) {
               openNamed((String)names.elementAt(i));
               dates[i] = indexStore.getLastModified();
               closeNamed();
            }
            // This selection-style sort orders the dates descending and swaps the names alongside,
            // so the oldest stores end up at the tail.
            for(int c = 0; c < size; c++) {
               for(int i = size - 1; i > c; i--) {
                  if(dates[c] < dates[i]) {
                     long tempTime = dates[i];
                     dates[i] = dates[c];
                     dates[c] = tempTime;
                     String tempName = (String)names.elementAt(i);
                     names.setElementAt(names.elementAt(c),i);
                     names.setElementAt(tempName,c);
                  }
               }
            }
            // Deletion begins at position maxCount - 1 of the sorted list; with 20 stores,
            // positions 14 to 19 are removed.
            for(int i = maxCount - 1; i < size; i++) {
               RecordStore.deleteRecordStore(namePrefix + (String)names.elementAt(i));
            }
         }
      } catch(Exception ex) {
         // database read error
      }
   }
}
