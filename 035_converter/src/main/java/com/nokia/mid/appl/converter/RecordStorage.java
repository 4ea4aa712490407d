package com.nokia.mid.appl.converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A manager for interfacing with the persistent RecordStore system.
 * Implements a singleton. This class provides functionality to save and load all category entries and the
 * most recently selected active record. 
 */
public class RecordStorage {
  private static RecordStorage instance = null;
  
  /**
   * Category stores are named categoryPrefix plus the code, for example "category28".
   */
  public static String activeStoreName = "active";
  public static String categoryPrefix = "category";
  
  /**
   * Create an instance of the storage object if none exists.
   */
  public static synchronized RecordStorage getInstance() {
    // synchronized, so simultaneous first calls still create a single instance.
    if(instance == null) {
      instance = new RecordStorage();
    }
    return instance;
  }
  
  /**
   * Load the last active record from persistent storage. If no active record is stored,
   * the first entry of the default category is returned.
   */
  public ConversionRecord getActive() {
    // This Vector is empty when the active store is missing, unreadable or has no record.
    Vector v = readRecords(activeStoreName);
    if(v.isEmpty()) {
      v = loadCategory((short) 103);
    } 
    return (ConversionRecord) v.firstElement();
  }
  
  /**
   * Delete the named record store, ignoring errors.
   */
  public void deleteStore(String storeName) {
    try {
      // A missing store raises RecordStoreNotFoundException, a subclass of RecordStoreException,
      // so it is ignored here too.
      RecordStore.deleteRecordStore(storeName);
	} catch(RecordStoreException rse) {
	  // no operation
	}
  }

  /**
   * Close the given record store if it is open, ignoring errors.
   */
  private void closeStore(RecordStore rs) {
    if(rs != null) {
      try {
        rs.closeRecordStore();
      } catch(RecordStoreException rse) {
        // no operation
      }
    }
  }
  
  /**
   * Read the entries from the first record of the named RecordStore into a Vector.
   * An empty Vector is returned if the store cannot be opened.
   */
  public Vector readRecords(String storeName) {
    Vector v = new Vector();
    try {
      // open requested store without creating a new one
      RecordStore rs = RecordStore.openRecordStore(storeName, false);
      // All entries are kept in record 1; saveCategory and saveActive recreate the store, so its
      // only record gets id 1.
      if(rs.getNumRecords() > 0) {
    	
        // read entries until the data runs out
	    byte[] data = rs.getRecord(1);
	  	ByteArrayInputStream b = new ByteArrayInputStream(data); 
	  	DataInputStream d = new DataInputStream(b);
	  	try {
	  	  // Each ConversionRecord reads one entry from the stream; EOFException marks the end of
	  	  // the data, and any other IOException keeps the entries read so far.
	  	  while(true) {
	  	    v.addElement(new ConversionRecord(d));
	  	  }	
	  	} catch(EOFException e) {
	  	  // no operation: end of data
	  	} catch(IOException e) {
	   	  // no operation
	  	}
	  }
      rs.closeRecordStore();
    } catch(RecordStoreException rse) {
	  // no operation: returned collection is empty
	}
    return v;
  }
  
  /**
   * Used to find out if an operation can be performed without running out of storage.
   * No reserve is required for the settings view, otherwise 1000 bytes. If the category store does not
   * exist yet, a temporary store is created to measure the space and twice the serialized size of the
   * category plus 1000 bytes is required.
   * @param code the category code of the selected list entry
   * @param command the command selecting the operation
   */
  public boolean hasSpace(short code, Command command) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The settings view needs no reserve; the other modes need more than 1000 bytes free.
    int space = command == ConverterScreen.settingsCommand ? 0 : 1000;
    boolean create = false;
    String storeName = categoryPrefix + String.valueOf(code);
    Vector v = loadCategory(code);

    // The first attempt opens without creating. If the store is missing, the category is
    // serialized and the open is retried with create set. Any other store error reports no
    // space.
    while(true) {
      int sizeAvailable;
      try {
        RecordStore rs = RecordStore.openRecordStore(storeName, create);
        sizeAvailable = rs.getSizeAvailable();
        rs.closeRecordStore();
      } catch(RecordStoreNotFoundException rsnfe) {
        // retry with a newly created store, reserving space for the serialized category
        create = true;
        Enumeration e = v.elements();
        while(e.hasMoreElements()) {
		  ConversionRecord r = (ConversionRecord) e.nextElement();
		  // Only r.size() bytes of serialize() are written, so serialize must return at least that
		  // many.
		  b.write(r.serialize(), 0, r.size());
        }
        // Example: a category of 300 serialized bytes needs more than 2 * (300 + 1000) = 2600
        // bytes free.
        space = 2 * (b.size() + 1000);
        continue;
      } catch(RecordStoreException rse) {
        return false;
      }

      // remove the temporary store again
      if(create) {
        // Without this delete an empty store would remain, and loadCategory would then read an
        // empty category instead of returning the defaults.
        deleteStore(storeName);
      }
      // Strictly greater: exactly the required amount counts as no space.
      if(sizeAvailable > space) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * Write a category (collection of entries in a Vector) to a newly created record store,
   * then save the active record and return from the entry editor.
   * @param code the category code of the selected list entry
   * @param v a vector of entries to be persisted
   */
  public void saveCategory(short code, Vector v) {  
	ByteArrayOutputStream b = new ByteArrayOutputStream();

    // remove the store where data is to be saved
	String storeName = categoryPrefix + String.valueOf(code);
    // The old store is deleted so the new one holds only this single record, read back as record
    // 1.
    deleteStore(storeName);
   
	// serialize all entries into one data block
	Enumeration e = v.elements();
	while(e.hasMoreElements()) {
	  ConversionRecord r = (ConversionRecord) e.nextElement();
	  b.write(r.serialize(), 0, r.size());
	}
    
	RecordStore rs = null;
	try {
	  rs = RecordStore.openRecordStore(storeName, true);
	  // An empty category leaves an existing store with no record, which loads as an empty Vector,
	  // not the defaults.
	  if(b.size() > 0) {
	    rs.addRecord(b.toByteArray(), 0, b.size());
	  }
	  rs.closeRecordStore();
	  b.close();
	} catch(RecordStoreException rse) {
	  closeStore(rs);
	  // show the problem message in the entry editor
	  EntryEditor ed = EntryEditor.getInstance();
      // On failure the editor shows the problem message, and the active record is not saved.
      ed.resetForm();
      Lifecycle.display.setCurrent(ed);
	  return;
	} catch(IOException ioe) {
	  // no operation
	}
  
	// after saving category, store active record and leave the editor
	saveActive();
	// Leaves through the editor's Back handling, which shows any pending alert and then rebuilds
	// the entry list.
	EntryEditor.getInstance().commandAction(ConverterScreen.backCommand, EntryEditor.getInstance());
  }
  
  /** 
   * Store the active record of the converter screen to its record store.
   */
  public void saveActive() {
   
	// remove the store where data is to be saved: refreshed every time
    deleteStore(activeStoreName);

    ByteArrayOutputStream b = new ByteArrayOutputStream();
	DataOutputStream d = new DataOutputStream(b);
	RecordStore rs = null;
	try {
	  // The active store holds only the current active record, in the same format as a category.
	  b.write(ConverterScreen.getInstance().activeRecord.serialize(), 0, ConverterScreen.getInstance().activeRecord.size());
	  rs = RecordStore.openRecordStore(activeStoreName, true);
	  rs.addRecord(b.toByteArray(), 0, b.size());
	  rs.closeRecordStore();
	} catch(RecordStoreException rse) {
	  closeStore(rs);
	  System.out.println("rse " + rse.getMessage());
	}; 
  }

  /**
   * Load a category (collection of entries in a Vector) from its record store if one exists.
   * If the record store cannot be opened, the default entries of the category are returned.
   * @param code the category code of the selected list entry
   * @return a Vector: entry collection retrieved from persistent store, or a newly defined set of default values
   */
  public Vector loadCategory(short code) {
    String storeName = categoryPrefix + String.valueOf(code);
    
	// open category store, does not create if doesn't exist
	try {
      // The store is opened only to test whether it exists; readRecords reopens it to read the
      // contents.
      RecordStore rs = RecordStore.openRecordStore(storeName, false);
      rs.closeRecordStore();
	}  catch(RecordStoreNotFoundException rse) {
      return defaultEntries(code);
	} catch(RecordStoreException rse) {
      return defaultEntries(code);
    }
	
	return readRecords(storeName);  
  }
  
  /** 
   * Create the list of default entries of a category. 
   */
  public Vector defaultEntries(short code) {
    Vector v = new Vector();
    
    // Codes with no case here, such as 99 from the category menu, get an empty Vector.
    switch(code) {
	  case 103:
		v.addElement(new ConversionRecord(code, (short) 37, (short) 12, (short) 40, 5555L, -177778L));
		v.addElement(new ConversionRecord(code, (short) 71, (short) 40, (short) 69, 18000L, -4596700L));
		v.addElement(new ConversionRecord(code, (short) 70, (short) 12, (short) 69, 10000L, -2731500L));
		
		break;
	case 28: 
		v.addElement(new ConversionRecord(code, (short) 110, (short) 35, (short) 109, 11432L, 0L));
		v.addElement(new ConversionRecord(code, (short) 50, (short) 109, (short) 48, 14202L, 0L));
		v.addElement(new ConversionRecord(code, (short) 17, (short) 109, (short) 14, 5935L, 0L));
		v.addElement(new ConversionRecord(code, (short) 68, (short) 109, (short) 64, 77L, 0L));
		v.addElement(new ConversionRecord(code, (short) 15, (short) 35, (short) 14, 6785L, 0L));
		v.addElement(new ConversionRecord(code, (short) 16, (short) 48, (short) 14, 4175L, 0L));
		v.addElement(new ConversionRecord(code, (short) 49, (short) 35, (short) 48, 16254L, 0L));
		v.addElement(new ConversionRecord(code, (short) 66, (short) 35, (short) 64, 88L, 0L));
		v.addElement(new ConversionRecord(code, (short) 67, (short) 48, (short) 64, 54L, 0L));
		
		break;
	case 76:
		v.addElement(new ConversionRecord(code, (short) 85, (short) 73, (short) 82, 16093L, 0L));
		v.addElement(new ConversionRecord(code, (short) 60, (short) 86, (short) 54, 254000L, 0L));
		v.addElement(new ConversionRecord(code, (short) 59, (short) 20, (short) 54, 25400L, 0L));
		v.addElement(new ConversionRecord(code, (short) 46, (short) 20, (short) 41, 304800L, 0L));
		v.addElement(new ConversionRecord(code, (short) 47, (short) 79, (short) 41, 3048L, 0L));
		v.addElement(new ConversionRecord(code, (short) 118, (short) 79, (short) 113, 9144L, 0L));
		v.addElement(new ConversionRecord(code, (short) 97, (short) 73, (short) 96, 18520L, 0L));
		
		break;
	case 111:
		v.addElement(new ConversionRecord(code, (short) 58, (short) 22, (short) 57, 163871L, 0L));
		v.addElement(new ConversionRecord(code, (short) 45, (short) 81, (short) 44, 283L, 0L));
		v.addElement(new ConversionRecord(code, (short) 117, (short) 81, (short) 116, 7646L, 0L));
		
		break;
	case 112:
		v.addElement(new ConversionRecord(code, (short) 93, (short) 72, (short) 92, 4536L, 0L));
		v.addElement(new ConversionRecord(code, (short) 10, (short) 51, (short) 9, 2000L, 0L));
		v.addElement(new ConversionRecord(code, (short) 90, (short) 51, (short) 89, 283495L, 0L));
		v.addElement(new ConversionRecord(code, (short) 108, (short) 51, (short) 107, 311035L, 0L));
		v.addElement(new ConversionRecord(code, (short) 101, (short) 72, (short) 100, 63503L, 0L));
		
		break;
	case 7:
		v.addElement(new ConversionRecord(code, (short) 43, (short) 80, (short) 42, 929L, 0L));
		v.addElement(new ConversionRecord(code, (short) 115, (short) 80, (short) 114, 8361L, 0L));
		v.addElement(new ConversionRecord(code, (short) 84, (short) 74, (short) 83, 25900L, 0L));
		v.addElement(new ConversionRecord(code, (short) 56, (short) 21, (short) 55, 64516L, 0L));
		v.addElement(new ConversionRecord(code, (short) 53, (short) 83, (short) 52, 39L, 0L));
		v.addElement(new ConversionRecord(code, (short) 4, (short) 52, (short) 3, 4047L, 0L));
		v.addElement(new ConversionRecord(code, (short) 5, (short) 74, (short) 3, 40L, 0L));
	}
  
    return v;
  } 
  
}
