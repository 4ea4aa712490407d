/*
 * Keeps game data and small settings in one MIDP RecordStore named "BGData". Record 1 holds a
 * serialized SaveData index, and every operation looks up record IDs through that index. Each
 * index entry, a PlayerRecord, points to a main data record through getScore and a secondary
 * record through getFlags, which is -1 or not positive when there is none. The index's getValues
 * list is a queue of "current" record IDs used by saveCurrent, loadCurrent, clear and isAvailable.
 * getVersion holds one more record ID, used by loadBytes and saveBytes. A change to the index
 * reaches storage only when saveIndex writes record 1 again.
 */
package com.nokia.mid.appl.backgammon;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class RecordGameStore implements PersistenceDriver {
	private RecordStore recordStore;
	/**
	 * This is the in-memory copy of record 1. findRecord returns null when nothing matches, which
	 * hasEntry, deleteEntry and storeEntry check for.
	 */
	private SaveData index;
	
	/**
	 * Opens the store, creating it if absent, then loads the index or creates and stores an empty
	 * one.
	 */
	public RecordGameStore() throws IOException {
		try {
			recordStore= RecordStore.openRecordStore("BGData",true);
			
			loadIndex();
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
	
	/**
	 * Integer settings are stored in the level of the type-1 entry whose key matches.
	 */
	public int getInt(String key) {
		return index.findRecord((byte) 1,key).getLevel();
	}
	
	public void putInt(String key,int value) throws IOException {
		index.findRecord((byte) 1,key).setLevel(value);
		
		saveIndex();
	}
	
	/**
	 * Acts only when the entry has a positive secondary record ID. It deletes that record first,
	 * then marks the entry with -1 and saves the index.
	 */
	public void remove(String key) throws IOException {
		PlayerRecord record= index.findRecord((byte) 1,key);
		int recindex= record.getFlags();
		
		try {
			if(recindex > 0) {
				recordStore.deleteRecord(recindex);
				
				record.setFlags(-1);
				
				saveIndex();
			}
		}
		catch (RecordStoreException rse) {
			throw new IOException("Could not delete pending move!");
		}
	}
	
	/**
	 * Takes the oldest queued ID, drops it from the queue and saves the index before deleting the
	 * record. If the delete then fails, the index already no longer refers to that record.
	 */
	public void clear() throws IOException {
		int[] values= index.getValues();
		
		int index= values[0];
		
		this.index.removeFirstValue();
		
		saveIndex();
		
		try {
			recordStore.deleteRecord(index);
		}
		catch (RecordStoreException rse) {
			throw new IOException("Could not delete disturbance!");
		}
	}
	
	/**
	 * Scans every entry without stopping early, so the last type-1 entry with a matching title
	 * decides the result. Returns null if no entry matches or its secondary ID is not positive.
	 */
	public byte[] loadRecordByKey(String key) throws IOException {
		byte[] bytes= null;
		PlayerRecord[] rec= index.getRecords();
		PlayerRecord record= null;
		
		for(int i= 0;i < rec.length;i++) {
			record= rec[i];
			
			if(record.getType() == 1 && key.equals(record.getTitle())) {
				int rindex= record.getFlags();
				
				if(rindex > 0) {
					try {
						bytes= recordStore.getRecord(rindex);
					}
					catch (RecordStoreException rse) {
						throw new IOException("Could not read disturbance record!");
					}
				}
				else {
					bytes= null;
				}
			}
		}
		
		return bytes;
	}
	
	/**
	 * Reads the record at the front of the queue, or returns null if the queue is empty.
	 */
	public byte[] loadCurrent() throws IOException {
		int[] values= index.getValues();
		
		byte[] bytes;
		
		if(values.length > 0) {
			try {
				bytes= recordStore.getRecord(values[0]);
			}
			catch (RecordStoreException rse) {
				throw new IOException("Could not read disturbance record!");
			}
		}
		else {
			bytes= null;
		}
		
		return bytes;
	}
	
	/**
	 * Appends the bytes as a new record, queues its ID and saves the index.
	 */
	public void saveCurrent(byte[] bytes) throws IOException {
		try {
			int index= recordStore.addRecord(bytes,0,bytes.length);
			
			this.index.addValue(index);
			
			saveIndex();
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
	
	/**
	 * The new record is written and linked into the saved index before the old one is deleted. A
	 * failure at any step therefore never leaves the index pointing at a deleted record.
	 */
	public void saveRecord(String key,byte[] bytes) throws IOException {
		PlayerRecord record= index.findRecord((byte) 1,key);
		int old= record.getFlags();
		
		try {
			int index= recordStore.addRecord(bytes,0,bytes.length);
			
			record.setFlags(index);
			
			saveIndex();
			
			if(old > 0) recordStore.deleteRecord(old);
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
	
	/**
	 * Closes and deletes the whole store, then reopens it empty. loadIndex then recreates record 1
	 * with an empty index.
	 */
	public void flush() throws IOException {
		try {
			if(recordStore != null) recordStore.closeRecordStore();
			
			RecordStore.deleteRecordStore("BGData");
			
			recordStore= RecordStore.openRecordStore("BGData",true);
			
			loadIndex();
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
	
	public byte[] loadBytes() throws IOException {
		int rec= index.getVersion();
		
		try {
			byte[] bytes= (rec != -1) ? recordStore.getRecord(rec) : null;
			
			return bytes;
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
	
	/**
	 * On first use the record is added and its ID saved in the index. After that it is overwritten
	 * in place, and the index is not rewritten because it is unchanged.
	 */
	public void saveBytes(byte[] bytes) throws IOException {
		try {
			int rec= index.getVersion();
			
			if(rec == -1) {
				int recindex= recordStore.addRecord(bytes,0,bytes.length);
				
				index.setVersion(recindex);
				saveIndex();
			}
			else {
				recordStore.setRecord(rec,bytes,0,bytes.length);
			}
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
	
	public boolean isAvailable() {
		int[] values= index.getValues();
		
		return values.length > 0;
	}
	
	/**
	 * True only when the entry exists and its secondary ID is not -1.
	 */
	public boolean hasEntry(byte type,String key) {
		boolean found= false;
		
		PlayerRecord record= index.findRecord(type,key);
		
		if(record != null && record.getFlags() != -1) found= true;
		
		return found;
	}
	
	public boolean isEmpty() {
		return index.hasRecords();
	}
	
	/**
	 * Returns one byte per index entry, holding that entry's type, in the order of getRecords.
	 */
	public byte[] getRawData() {
		PlayerRecord[] recs= index.getRecords();
		byte[] data= new byte[recs.length];
		
		for(int i= 0;i < recs.length;i++) {
			data[i]= recs[i].getType();
		}
		
		return data;
	}
	
	/**
	 * Matches on title only, whatever the type, and returns the first entry's note or null.
	 * getStringValue below does the same but returns the name.
	 */
	public String getString(String key) {
		String desc= null;
		PlayerRecord[] recs= index.getRecords();
		PlayerRecord rec= null;
		
		for(int i= 0;i < recs.length;i++) {
			rec= recs[i];
			
			if(key.equals(rec.getTitle())) {
				desc= rec.getNote();
				break;
			}
		}
		
		return desc;
	}
	
	public String getStringValue(String key) {
		String desc= null;
		PlayerRecord[] recs= index.getRecords();
		PlayerRecord rec= null;
		
		for(int i= 0;i < recs.length;i++) {
			rec= recs[i];
			
			if(key.equals(rec.getTitle())) {
				desc= rec.getName();
				break;
			}
		}
		
		return desc;
	}
	
	/**
	 * The array has one slot per entry, and an empty title becomes null.
	 */
	public String[] listKeys() {
		PlayerRecord[] recs= index.getRecords();
		String[] entries= new String[recs.length];
		
		for(int i= 0;i < recs.length;i++) {
			entries[i]= recs[i].getTitle();
			
			if("".equals(entries[i])) entries[i]= null;
		}
		
		return entries;
	}
	
	/**
	 * The entry leaves the in-memory index before the record deletes. saveIndex runs only after
	 * both succeed, so a failed delete leaves that change unsaved.
	 */
	public void deleteEntry(byte type,String key) throws IllegalArgumentException,IOException {
		PlayerRecord record= index.findRecord(type,key);
		
		if(record == null) throw new IllegalArgumentException("Game not found!");
		
		int rec= record.getScore();
		int sec= record.getFlags();
		
		try {
			index.removeRecord(type,key);
			
			recordStore.deleteRecord(rec);
			
			if(sec > -1) recordStore.deleteRecord(sec);
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
		
		saveIndex();
	}
	
	/**
	 * Returns a two-element array: [0] is the main record's bytes, or null when its ID is -1. [1]
	 * is {type, name, title, note, level, rank}, with the numbers boxed.
	 */
	public Object[] readEntry(byte type,String key) throws IOException {
		PlayerRecord record= index.findRecord(type,key);
		int rec= record.getScore();
		
		try {
			byte[] bytes= (rec != -1) ? recordStore.getRecord(rec) : null;
			
			Object[] fields= new Object[] {
				new Byte(record.getType()),
				record.getName(),
				record.getTitle(),
				record.getNote(),
				new Integer(record.getLevel()),
				new Integer(record.getRank())
			};
			
			return new Object[] { bytes,fields };
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
	
	/**
	 * Entries are looked up by tag, not key. A new entry gets its data record added first so the
	 * record's ID can go into the entry; -1 is passed as its last argument. An existing entry has
	 * its level and rank updated, then its main data record is overwritten in place.
	 */
	public void storeEntry(byte type,String key,String tag,String title,int desc,int recs,byte[] bytes) throws IOException {
		PlayerRecord record= index.findRecord(type,tag);
		
		try {
			if(record == null) {
				int recindex= recordStore.addRecord(bytes,0,bytes.length);
				
				record= new PlayerRecord(type,key,tag,title,desc,recs,recindex,-1);
				
				index.addRecord(record);
				
				saveIndex();
			}
			else {
				record.setLevel(desc);
				record.setRank(recs);
				
				saveIndex();
				
				int rec= record.getScore();
				
				recordStore.setRecord(rec,bytes,0,bytes.length);
			}
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
	
	// The index is kept in record 1 of the store
	private boolean hasIndexRecord() throws IOException {
		boolean has;
		
		try {
			recordStore.getRecord(1);
			
			has= true;
		}
		catch (InvalidRecordIDException irie) {
			has= false;
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
		
		return has;
	}
	
	/**
	 * In a fresh store, saveIndex adds the empty index as the first record, which MIDP numbers 1.
	 * That is where hasIndexRecord and getRecord(1) look afterwards.
	 */
	private void loadIndex() throws IOException {
		if(hasIndexRecord()) {
			byte[] bytes;
			
			try {
				bytes= recordStore.getRecord(1);
			}
			catch (RecordStoreException e) {
				throw new IOException(e.getMessage());
			}
			
			index= new SaveData(bytes);
		}
		else {
			index= new SaveData();
			
			saveIndex();
		}
	}
	
	/**
	 * Rewrites record 1 if it exists, otherwise adds the index as a new record.
	 */
	private void saveIndex() throws IOException {
		byte[] bytes= index.toBytes();
		
		try {
			if(hasIndexRecord()) {
				recordStore.setRecord(1,bytes,0,bytes.length);
			}
			else {
				recordStore.addRecord(bytes,0,bytes.length);
			}
		}
		catch (RecordStoreException rse) {
			throw new IOException(rse.getMessage());
		}
	}
}
