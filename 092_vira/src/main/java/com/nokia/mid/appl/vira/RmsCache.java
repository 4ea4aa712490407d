/*
 * Keeps serialized StoredRecord objects in separate numbered RMS record stores and tracks them in
 * an LruCache from cache key to RmsRecordStore, bounded by maxStoreCount. This object is the
 * cache's Filter: process deletes a removed entry's store, and an optional outer listener can veto
 * eviction. The constructor reads limits from application properties and starts a background scan
 * of existing stores; openStore with create blocks until that scan sets storesLoaded. put replaces
 * any existing entry, checks size limits, evicts a quarter of the stores when space is short, and
 * on CacheFullException evicts the oldest and retries.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsCache implements Filter {
    private final int maxStoreCount;
    
    /**
     * Byte limit for all RMS storage that hasRoom compares against; the default is 262144.
     */
    private final int totalSize;

    /**
     * A serialized record must be shorter than this to be stored; the default is 30720 bytes, so a
     * record of exactly 30720 is refused.
     */
    private final int storeSize;
    
    private final long slackBytes, blockSize;
   
    /**
     * This empty array serves only as the monitor for cache, lastStoreId and storesLoaded.
     */
    private final int[] lock = new int[0];

    private boolean storesLoaded = false;

    private final LruCache cache;

    /**
     * Separate store holding used-space figures as longs; readUsedSpace consumes it and
     * clearUsedSpace appends to it.
     */
    private RecordStoreCache usedSpace;
    
    private Filter listener; 
    
    private int lastStoreId = 0;

    public RmsCache( VRMIDlet midlet ) {
        this.maxStoreCount = midlet.getIntProperty( "storage_rms_store_count", 50 );
        this.totalSize = midlet.getIntProperty( "storage_rms_total_size", 256*1024 );
        this.storeSize = midlet.getIntProperty( "storage_rms_store_size", 30*1024 );
        this.slackBytes = midlet.getIntProperty( "storage_rms_slack", 638 );
        this.blockSize = midlet.getIntProperty( "storage_rms_block_size", 512 );
        this.usedSpace = new RecordStoreCache("usedspace");
        synchronized (this.lock) {
            // The initial Vector capacity is a tenth of maxStoreCount: 50 gives 5, and any value
            // below 10 gives 0, which LruCache raises to 1.
            this.cache = new LruCache((int)(this.maxStoreCount/10.0f), this.maxStoreCount, this);
		}
        this.startPreparation();
    }
    
    public final void setListener(Filter listener) {
    	this.listener = listener;
    }

    public final int getMaxStoreCount() {
        return this.maxStoreCount;
    }

    /**
     * Only moves the entry to the front: ContentLoader calls this on a hit, beside its own touch of
     * the image cache, and its ImageItem still reads the record afterwards.
     */
    public final void removeStore(String name) {
        synchronized (this.lock) {
            this.cache.take( name );
        }
    }
    
    /**
     * A single evictOldest may remove nothing when the listener refuses every entry, so fewer than
     * cnt stores can go.
     */
    private void evictStores(int cnt) {
    	for (int i =0; i < cnt; ++i) {
    		this.evictOldest();
    	}
    }
    
    private void startPreparation() {
        Runnable r = new Runnable() {
        	private final RmsCache owner;{this.owner = RmsCache.this;}
        	public final void run() {RmsCache.loadStores(this.owner);}
        };
        ThreadPool.execute(r, "CachePreparation");
    }
    
	public final boolean accepts( Object key, Object value ) {
		boolean retValue = true;
		if (this.listener != null) {
			retValue = this.listener.accepts(key, value);
		}
		return retValue;
	}

    /**
     * LruCache calls this for every removed entry, evicted or forced out.
     */
    public final void process(Object obj) {
        ( ( RmsRecordStore ) obj ).deleteStore();
    }

    /**
     * Uses the stored used-space figure when one was read, otherwise getLastStoreSize, which is -1
     * for an empty cache. Because readUsedSpace deletes its store, a second call without a new
     * clearUsedSpace takes the fallback.
     */
    public final long getUsedSize() {
        long used = this.readUsedSpace();
        long available = this.getAvailableSpace();
        long retValue = used >=0 ? used : this.getLastStoreSize();
        return retValue + available;
    }

    protected final long getLastStoreSize() {
    	long retValue = -1;
        synchronized (this.lock) {
            if (this.cache != null) {
                Object lastKey = this.cache.getOldestValue();
                if (lastKey != null) {
                    retValue = RmsRecordStore
                            .getTotalBytes();
                }
            }
		}
        return retValue;
    }


    /**
     * Reads each record as one long, and the last record's value wins. No records, or any
     * IOException, give -1. The store is deleted on every path, so each figure is read at most
     * once.
     */
    protected final long readUsedSpace() {
    	ContentSource[] records = this.usedSpace.getRecords();
		final class UsedSpace implements ContentSource {
			long value;
			int length;
			public byte[] getData() throws IOException {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos;
				dos = new DataOutputStream( baos );
				dos.writeLong( this.value );
				dos.close();
				return baos.toByteArray();
			}

			public void load( int recordLength, byte[] data ) throws IOException {
				this.length = recordLength;
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream( bais );
				this.value = dis.readLong();
				dis.close();
			}

			public int getLength() {
				return this.length;
			}
			
		}
		UsedSpace newRecord = new UsedSpace();
		long retValue = -1;
		boolean readAny = false;
		try {
			for (int i=0;i<records.length;i++) {
				ContentSource type = records[i];
				newRecord.load(type.getLength(), type.getData());
				retValue = newRecord.value;
				readAny = true;
			}
		} catch (IOException io) {
			readAny = false;
		} finally {
			if (!readAny) {
				retValue = -1;
			}
			this.usedSpace.delete();
		}
		return retValue;
    }

    protected long getAvailableSpace() {
        long retValue = 0;
        RecordStore rs = null;
        try {
            // A 2-byte record is written so the temporary store holds data before its free space
            // is read. 8192 bytes are held back, so the result can be negative. Any
            // RecordStoreException gives 0, and the store is closed and deleted on every path.
            rs = RecordStore.openRecordStore( "temp", true );
            rs.addRecord("foobar".getBytes(), 0, 2);
            retValue = rs.getSizeAvailable() - 8192;
        } catch( RecordStoreException e ) {
            retValue = 0;
        } finally {
        	try {
        		if (rs != null)
            		rs.closeRecordStore();
			} catch (RecordStoreException e) {}
			try {
				RecordStore.deleteRecordStore("temp");
			} catch (RecordStoreException e) {}
        }
        return retValue;
    }
    
    /**
     * Names that are not integers are skipped and counted in nanos, so i - nanos counts the
     * numeric names before this one. Only the first maxStoreCount numeric stores are kept: with
     * 50, the 51st is deleted. A kept store must yield a key from readText or it is deleted, and
     * so is any store that fails with another exception.
     */
    private void loadExistingStores() {
        String[] stores = RecordStore.listRecordStores();
        int nanos = 0;
        if (stores != null) {
            synchronized (this.lock) {
                for ( int i = 0; i < stores.length; i++ ) {
                    try {
                        int id = Integer.parseInt(stores[i]);
                        if (i - nanos < this.maxStoreCount ) {
                            RmsRecordStore store = 
                            	new RmsRecordStore(id, true, this.slackBytes, this.blockSize);
                            String keyValue;
                            if ((keyValue = store.readText()) != null) {
                                this.cache.put(keyValue, store);
                                if (id > this.lastStoreId) {
                                    this.lastStoreId = id;
								}
                            } else {
								deleteStoreRecord(stores[i]);
							}
                        } else {
                        	deleteStoreRecord( stores[i] );
                        }
                    } catch (NumberFormatException nfe) {
                        ++nanos;
                    } catch (Exception e) {
                        deleteStoreRecord( stores[i] );
                    }
                }
            }
        }
        // lastStoreId is raised here and again in openStore, so highest id 7 becomes 8 here and
        // the first new store gets 9. notifyAll releases callers waiting in openStore.
        synchronized (this.lock) {
            ++this.lastStoreId;
            this.storesLoaded = true;
            this.lock.notifyAll();
        }
    }
    
    public final int getStoreCount() {
    	int retValue = 0;
    	synchronized (this.lock) {
            retValue = this.cache.size();
		}
    	return retValue;
    }

    /**
     * Only known keys are read. A null read result forces the key out with destroy set, so process
     * deletes its store.
     */
    public final StoredRecord takeStore(String cacheKey) {
        StoredRecord retValue = null;
        synchronized (this.lock) {
            if (cacheKey != null 
            		&& this.cache.containsKey(cacheKey)) {
                RmsRecordStore rstore;
                rstore = this.openStore(cacheKey, false);
                if (( retValue = readStore( rstore, cacheKey ) ) == null) {
                    this.cache.removeKey(cacheKey, true);
                    rstore = this.openStore(cacheKey, false);
                    if (rstore != null) {
                        rstore.deleteStore();
                    }
                }
            }
        }
        return retValue;
    }
  
    public final boolean containsStore(String key) {
    	synchronized (this.lock) {
            return this.cache.containsKey(key);
		}
    }

    /**
     * An existing entry with the same name is forced out and its store deleted, so the record
     * always goes into a freshly numbered store.
     */
    public final boolean put( StoredRecord record ) {
        boolean retValue = false;
        try {
            if (this.containsStore(record.getName())) {
                this.discardStore(record.getName(), true);
            }
            RmsRecordStore store;
            if (( store = this.openStore(record.getName(), true) ) != null) {
                byte[] data = StoredRecord.serialize(record);
                if (this.fitsSize(data.length)) {
                    // Short room evicts a quarter of the registered stores, rounded down: 20
                    // stores evict 5, and fewer than 4 evict none. The write goes ahead either
                    // way.
                    if (!this.hasRoom(data.length, store)) {
                        this.evictStores(this.getStoreCount()/4);
                    }
                    store.writeRecord(record, data);
                    retValue = true;
                }
            }
        } catch (IOException io) {
        	retValue = false;
        } catch ( CacheFullException cfe ) {
            // On a full store the oldest entry is evicted and the whole put repeats. With no
            // entries left it returns false.
            if (this.getOldestKey() != null) {
                this.evictOldest();
                retValue = this.put(record);
            }
        } catch ( CacheCorruptedException cce ) {
            this.discardStore(record.getName(), true);
        }
        return retValue;
    }
    
    private boolean fitsSize(int recLen) {
    	boolean retValue = true;
    	if (recLen < this.storeSize) {
    	} else {
    		retValue = false;
    	}
    	return retValue;
    }

    /**
     * The store's own available size must exceed the raw length, and totalSize must exceed the RMS
     * total plus the length rounded by roundToBlocks. Example: totalSize 262144, a total of 261000
     * and a rounded length of 1024 give 262024, so there is room.
     */
    protected final boolean hasRoom(int recLen, RmsRecordStore store) {
        boolean retValue = false;
        long recTotalBytes = store.getAvailableSize();
        long rmsTotalBytes = RmsRecordStore.getTotalBytes();
        long recLenActual = RmsRecordStore.roundToBlocks( recLen );
        
        if (recTotalBytes > recLen) {
        	if (this.totalSize > rmsTotalBytes + recLenActual ) {
        		retValue = true;
        	}
        }
        return retValue;
    }

    /**
     * With destroy true the entry is removed outright. With false it goes only if the listener
     * accepts it; otherwise it becomes the most recent.
     */
    public final void discardStore(String name, boolean destroy) {
    	synchronized (this.lock) {
            this.cache.removeKey( name, destroy );
		}
    }
    
    private static void deleteStoreRecord( String name ) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch( Exception e ) {}
    }

    /**
     * Appends a record whose ContentSource writes its value field as one long, the format
     * readUsedSpace reads back.
     */
    public final void clearUsedSpace() {
        ContentSource newRecord = null;
        newRecord = new ContentSource() {
			long value;
			int length;
			public byte[] getData() throws IOException {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos;
				dos = new DataOutputStream( baos );
				dos.writeLong( this.value );
				dos.close();
				return baos.toByteArray();
			}

			public void load( int recordLength, byte[] data ) throws IOException {
				this.length = recordLength;
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream( bais );
				this.value = dis.readLong();
				dis.close();
			}


			public int getLength() {
				return this.length;
			}
			
		};
        this.usedSpace.addRecord(newRecord);
    }
    
    protected final String getOldestKey() {
    	String retValue = null;
    	synchronized (this.lock) {
            retValue = ( String ) this.cache.getOldestValue();
		}
        return retValue;
    }

    /**
     * A null store gives null. A store found corrupted or full while reading is forced out of the
     * cache and deleted, and null is returned.
     */
    private StoredRecord readStore(RmsRecordStore store, String cacheKey) {
        StoredRecord rec = null;
        boolean delete = false;
        if (store != null) {
            try {
                rec = store.readRecord();
            } catch (CacheCorruptedException cce) {
                delete = true;
            } catch( CacheFullException cfe ) {
                delete = true;
            } finally {
                if (delete) {
                    this.discardStore(cacheKey, true);
                    rec = null;
                }
            }
        }
        return rec;
    }
    
    /**
     * Only creating lookups wait for the startup scan, so a non-creating lookup before the scan
     * ends can miss stores still on disk. An interrupt does not end the wait. A found entry moves
     * to the front; a new one gets the next id and is registered, which may evict the oldest entry
     * when the cache is full.
     */
    private RmsRecordStore openStore(String cacheKey, boolean create) {
        RmsRecordStore retValue = null;
        synchronized (this.lock) {
            if (create) {
                while (!this.storesLoaded) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {}
                }
            }
            if (this.cache.containsKey( cacheKey )) {
                retValue = (RmsRecordStore) this.cache.take(cacheKey);
            } else {
                if (create) {
                    retValue = new RmsRecordStore(++this.lastStoreId, false, this.slackBytes, this.blockSize);
                    this.cache.put(cacheKey, retValue);
                }
            }
		}
        return retValue;
    }
    
    public final void evictOldest() {
    	synchronized (this.lock) {
            this.cache.evictLeastRecent();
		}
    }

    static void loadStores(RmsCache rmsCache) {
        rmsCache.loadExistingStores();
    }
}
