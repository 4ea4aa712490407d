/*
 * Stores one byte blob per numbered RMS record store and keeps a static running estimate, rounded
 * to whole blocks, of the bytes used by all instances. Each operation takes the shared static
 * lock, opens the store whose name is the decimal store id, does its work and closes the store
 * again. writeRecord appends a record, readBytes returns the last record the enumeration yields,
 * and deleteStore removes the store and takes this instance's counted size off the total. RMS
 * errors become CacheFullException when the store is full and CacheCorruptedException otherwise.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class RmsRecordStore {
   
    
    public RmsRecordStore(int id, 
                            boolean hasData,
                            long headerSize,
                            long fragSize) throws IllegalArgumentException {
        
        // Only the first instance sets the static overhead and block size, since they start at -1;
        // values passed to later constructors are ignored.
        if (RmsRecordStore.overhead<0) {
            RmsRecordStore.overhead  = headerSize;
        }
        
        if (RmsRecordStore.blockSize < 0) { 
            RmsRecordStore.blockSize = fragSize;
        }
        
        this.storeId = id;
        
        this.hasData = hasData;
    }
    
    
    /**
     * The store name is the id in decimal, so id 7 opens "7". A full store is reported as
     * CacheFullException and every other failure as CacheCorruptedException, and ownerClass is
     * loaded on the first failure and then reused.
     */
    private void openStore(boolean create) throws CacheCorruptedException, CacheFullException{
        try {
            
            this.store = 
                RecordStore.openRecordStore(Integer.toString(this.storeId), create);
            
            //set flag - obviously there's some persistant data
            this.hasData = true;
            
        } catch(RecordStoreFullException ex) {
            
            throw new CacheFullException(this.storeId, ex,
                    "open(): caught rsFull while opening db",
                    ownerClass!=null ? ownerClass : (ownerClass=loadClass("com.nokia.mid.appl.vira.dq")));
            
        } catch (Exception ex) {
            
           throw new CacheCorruptedException (this.storeId, ex, "open(): while opening",
                   ownerClass!=null ? ownerClass : (ownerClass=loadClass("com.nokia.mid.appl.vira.dq")));
        }
    }
    
    public final void writeRecord(StoredRecord entry, byte[] data) 
                                    throws CacheCorruptedException, CacheFullException { 
        
        // The lock is static, so calls on different store ids also run one at a time.
        synchronized (RmsRecordStore.lock) {
            
            try {               
                
                this.openStore(true);
                 
                // Callers may pass bytes that are already serialized; otherwise the entry is
                // serialized here.
                data = (data==null) ? StoredRecord.serialize(entry) : data;
                
                //add record
                this.store.addRecord(data, 0, data.length);
                
                this.lastSize = data.length;
                
                // The new record's size is added after it is rounded to whole blocks.
                RmsRecordStore.totalBytes += roundToBlocks(lastSize);
                
                //set flag - obviously there's some persistant data
                this.hasData = true;
                
            } catch(RecordStoreFullException ex) {
                
                throw new CacheFullException(this.storeId, ex,
                        "write(" + entry.getName() + ")",
                        ownerClass !=null ? ownerClass : (ownerClass=loadClass("com.nokia.mid.appl.vira.dq")));
            } catch (CacheFullException ex) {
                // Rethrown as it is, so the generic catch below does not report a full store from
                // openStore as corruption.
                throw ex;
            } catch (Exception ex) {
                
                throw new CacheCorruptedException (this.storeId, ex,
                        "write(" + entry.getName() + ")",
                        ownerClass !=null ? ownerClass : (ownerClass=loadClass("com.nokia.mid.appl.vira.dq")));
                
            } finally {
                
                // The finally block closes the store after success and after failure alike.
                this.closeStore();
            }
        }
    }
    
   
    
    
    /**
     * Gives null when there are no bytes or when readLabel throws IOException.
     */
    final String readText() throws CacheCorruptedException, CacheFullException{
        
        String result = null;
        byte[] data;
        
        if ( ( data = this.readBytes() ) != null) {
           try {
                result = StoredRecord.readLabel(data);
            } catch (IOException ex) {}
        }
        
        return result;
    }
    
    private byte[] readBytes()  throws CacheCorruptedException, CacheFullException{
       
        byte[] data = null;
        
        synchronized (RmsRecordStore.lock) {
            // With no data flag set, no store is opened and null is returned.
            if (this.hasData) {
                try { 
                    
                    // Opening with create false means a missing store fails, and that failure is
                    // reported as CacheCorruptedException.
                    this.openStore(false); 
                    
                    // enumerate records
                    int id;
                    RecordEnumeration renum = this.store.enumerateRecords(null, null, false);
                    
                    // iterate through, keeping the last record
                    while ( renum.hasNextElement() ) {
                        id = renum.nextRecordId();

                       // Each pass overwrites data, so only the last record enumerated is
                       // returned.
                       data = this.store.getRecord(id);
                    }
                    
                    //clean up
                    renum.destroy();
                    
                    // A lastSize of -1 means nothing is counted for this store; otherwise the old
                    // share is taken off before the new one is added, so repeated reads do not
                    // grow the total.
                    if ( this.lastSize != -1)  {
                        RmsRecordStore.totalBytes -= roundToBlocks(this.lastSize);
                    }
                    
                    // An empty store still counts the overhead: with overhead 16 and block size
                    // 64, roundToBlocks(0) is (0+16+63)/64 = 1 block, which is 64.
                    this.lastSize =  (data!=null) ? data.length : 0;
                    
                    RmsRecordStore.totalBytes += roundToBlocks(this.lastSize);
                    
                } catch(RecordStoreFullException ex) {
                    
                    throw new CacheFullException(this.storeId, ex,
                            "getRecord(): rs with id=" + this.storeId + " is full",
                            ownerClass != null ? ownerClass : (ownerClass=loadClass("com.nokia.mid.appl.vira.dq")));
                } catch (Exception ex) {
                    
                    throw new CacheCorruptedException(this.storeId, ex, 
                            "read(): rs with id=" + this.storeId + " is corrupted",
                            ownerClass != null ?ownerClass : (ownerClass=loadClass("com.nokia.mid.appl.vira.dq")));
                } finally {
                    this.closeStore();
                } 
            } 
        } 
       return data;
    }
    
    public final StoredRecord readRecord() throws CacheCorruptedException, CacheFullException{
        StoredRecord result = null;

        byte[] data = this.readBytes();

        try {
             // An IOException while parsing leaves the result null.
             result = StoredRecord.deserialize(data);
        } catch (IOException ex) {}
       
        return result; 
    }
    
    public final boolean deleteStore(){
        
        boolean res = true;
        
        try {
            // delete a record store
            synchronized (RmsRecordStore.lock) {
                
                // Clearing the flag first makes later reads return null without opening the store.
                this.hasData = false;
                
                this.closeStore();
                
                if ( this.lastSize != -1)  {
                    RmsRecordStore.totalBytes -= roundToBlocks(this.lastSize);
                }
                
                this.lastSize = -1;
                
                // A store that does not exist counts as deleted and still gives true; any other
                // failure gives false.
                RecordStore.deleteRecordStore(Integer.toString(this.storeId));
            }
        } catch (RecordStoreNotFoundException ex) {
            
        } catch (Exception ex) {
            
            res = false;
        }
       
        return res;
    }
    
    private void closeStore(){
         try {
            synchronized (RmsRecordStore.lock) {
                if (this.store!=null) {
                    // close until the store reports it is no longer open
                    for (;;){
                        this.store.closeRecordStore();
                    }
                }
            }
        } catch (RecordStoreNotOpenException ex) {
            
        } catch (Exception ex) {}
    }
    
    
    
    public static long getTotalBytes(){
        return (long)RmsRecordStore.totalBytes;
    }
    
    final long getAvailableSize(){
        
        long res = 0L;
        
        synchronized (RmsRecordStore.lock) {
        try {
            // Opening with create true makes the store if it is absent. Any failure here leaves
            // the result at 0.
            this.openStore(true);
            res = this.store.getSizeAvailable();
            this.closeStore();
        } catch (RecordStoreNotOpenException ex) {
            res = 0L;
        } catch  (CacheCorruptedException  ex){
        
        } catch (CacheFullException ex) {}
        }
        
        return res;
    }
    
  /**
   * This rounds up to whole blocks. For example, overhead 16, blockSize 64 and x 100 give
   * (116+63)/64 = 2, so the result is 128. A blockSize of 0 throws ArithmeticException.
   */
  public static long roundToBlocks(int x) {
      
      long available = (x + RmsRecordStore.overhead + RmsRecordStore.blockSize - 1) / RmsRecordStore.blockSize;
      
       return (available * RmsRecordStore.blockSize);
  }
   
      
    /**
     * A class that is not found becomes NoClassDefFoundError.
     */
    private static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    private RecordStore store;
    private final int storeId;
    
    /**
     * This zero-length array serves only as the shared monitor.
     */
    private static final int[] lock = new int[0];
    
    private boolean hasData = false;
    
    /**
     * The total is shared by all instances and changed only while the lock is held.
     */
    private static int totalBytes = 0;
    
    /**
     * The bytes last counted into the total for this store, with -1 after a delete.
     */
    private int lastSize = 0;
    
    /**
     * -1 means not yet set; the first constructor call fills it in.
     */
    private static long blockSize = -1L;
    private static long overhead = -1L;
    
    
    /**
     * The cached owner class passed to the cache exceptions.
     */
    static Class ownerClass;
    
    
    
    

}
