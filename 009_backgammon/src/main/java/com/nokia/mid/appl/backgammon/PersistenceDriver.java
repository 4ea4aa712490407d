package com.nokia.mid.appl.backgammon;

import java.io.IOException;

/**
 * Façade for the system persistency driver.
 *
 */
interface PersistenceDriver
{
    
	// BYTES ---------------------------------
	
	/**
	 * Flushes the data.
	 * @throws IOException
	 */
	void flush() throws IOException;
	
	/**
	 * Returns persisted byte array.
	 * @throws IOException
	 */
	byte[] loadBytes() throws IOException;
	
	/**
	 * Stores the state written by Persistence.persist(); loadBytes must return these bytes, or
	 * null when nothing has been saved.
	 */
	void saveBytes(byte[] data) throws IOException;
	
	// RMS ----------------------------------
	
	boolean isEmpty() throws IOException;
	
	byte[] getRawData();
	
	// PROPERTIES ----------------------------
	
	/**
	 * 
	 * @param key
	 * 			  Key to the database
	 */
	String getString(String key);
	
	/**
	 * 
	 * @param key
	 * 			  Key of the property
	 * @return
	 * 			  The property value as a string.
	 */
	String getStringValue(String key);
	
	// RECORD STORE ----------------------------------
	
	String[] listKeys();
	
	// OPERATIONS ------------------------------------
	
	void deleteEntry(byte type, String key) throws IllegalArgumentException, IOException;
	
	Object[] readEntry(byte type, String key) throws IOException;
	
	void storeEntry(byte type, String key, String author, String title, int timestamp, int level, byte[] data) throws IOException;
	
	boolean isAvailable();
	
	boolean hasEntry(byte type, String key);
	
	// RECORDS ---------------------------------------------------------
	
	void saveCurrent(byte[] data) throws IOException;
	
	/**
	 * Persistence passes the record's author as key; the data holds two UTF strings, source then
	 * content.
	 */
	void saveRecord(String key, byte[] data) throws IOException;
	
	/**
	 * Persistence parses this as a UTF source followed by UTF content, the layout saveCurrent
	 * receives.
	 */
	byte[] loadCurrent() throws IOException;
	
	byte[] loadRecordByKey(String key) throws IOException;
	
	// NUMERIC PROPERTIES -----------------------------------------------
	
	/**
	 * 
	 * @param key
	 * 			  Key to the database
	 * @return
	 * 			  The property value as a number.
	 */
	int getInt(String key);
	
	/**
	 * 
	 * @param key
	 * 			  Key used to identify the property
	 * @param value
	 * 			  Value of the property
	 * @throws IOException
	 */
	void putInt(String key, int value) throws IOException;
	
	void remove(String key) throws IOException;
	
	void clear() throws IOException;
}
