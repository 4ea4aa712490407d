package com.nokia.mid.appl.backgammon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Supports the way the game state is stored & restored.
 *
 */
class Persistence
{
    /**
     * Player level value.
     */
    private byte level;
    
    /**
     * Game seed value.
     */
    private long seed;

    /**
     * General purpose text field.
     */
    private String text;
    
    /**
     * Actual persistence engine.
     */
    private PersistenceDriver driver;
    
	/**
	 * Creates & restores the Persistence instance.
	 */
    public Persistence(PersistenceDriver driver) throws IOException
    {
        // Validate
        if (driver == null) {
            // Checked first because the retry loop below calls the driver on every pass.
            throw new NullPointerException(
                "PersistanceDriver cannot be <null>");
        }
        
        // Store to fields
        this.driver = driver;
        
        // Create or restore; on failure flush the driver and retry
        boolean ok = false;
        boolean flushed = false;
        // The loop ends after a load or a fresh create succeeds; a failed pass flushes the
        // driver and reads again once, and a failure after the flush is thrown.
        do {
            // Read data and restore 
            byte[] data = driver.loadBytes();
            // loadBytes is outside the try, so an IOException from it leaves the constructor
            // rather than causing a retry.
            try {
                // A null result means nothing is stored yet; the fresh state is saved at once so
                // later starts take the restore branch.
                if (data == null) {
                    // Create state from fallbacks
                    this.level = 0;
                    // Must not be null: persist() passes it to writeUTF, which throws on null.
                    this.text = "";
                    // The seed is drawn only here and then persisted, so it stays the same across
                    // restarts.
                    this.seed = new Random().nextLong();
                    persist();
                } else {
                    restore(data);
                }
                ok = true;
            } catch (Exception e) {
                // Catches IllegalArgumentException from restore() as well as IOException from
                // persist(). If sync() itself throws, that exception leaves the constructor.
                if (flushed) {
                    if (e instanceof IOException) {
                        throw (IOException) e;
                    }
                    throw (RuntimeException) e;
                }
                sync();
                flushed = true;
            }
        } while (!ok);
    }
    
    /**
     * Flushes the underlying driver.
     */
    public synchronized void sync() throws IOException
    {
        driver.flush();
    }
    
    /**
     * Returns the game seed value.
     */
    public long getSeed()
    {
        // Not synchronized; seed is written only during construction.
        return seed;
    }
    
    public synchronized int getInt(String key)
    {
        return driver.getInt(key);
    }
    
    public synchronized void putInt(String key, int value) throws IOException
    {
        driver.putInt(key, value);
    }
    
    public synchronized void remove(String key) throws IOException
    {
        driver.remove(key);
    }
    
    public synchronized void clear() throws IOException
    {
        driver.clear();
    }
    
    /**
     * Loads the current game record from storage.
     * 
     * @return  Game record.
     */
    public synchronized GameRecord loadRecord() throws IOException
    {
        // Load bytes
        byte[] data = driver.loadCurrent();
        
        // Restore record
        ByteArrayInputStream baStream = new ByteArrayInputStream(data);
        // No catch here, so truncated data surfaces as an IOException, unlike loadRecordByKey,
        // which turns it into IllegalArgumentException.
        DataInputStream diStream = new DataInputStream(baStream);
        // The source is written before the content, so it is read first; GameRecord takes content
        // first, source second.
        String source = diStream.readUTF();
        GameRecord record = new GameRecord(
            diStream.readUTF(), source);
        return record;
    }
    
    /**
     * Loads game record with requested key.
     * 
     * @param key   Record key, or name.
     * @return  Game record
     * 
     * @throws  IOException if record could not be loaded
     */
    public synchronized GameRecord loadRecordByKey(String key) throws IOException
    {
        // Read data
        byte[] data = driver.loadRecordByKey(key);

        // Read the data
        ByteArrayInputStream baStream = new ByteArrayInputStream(data);
        DataInputStream diStream = new DataInputStream(baStream);
        try {
            String source = diStream.readUTF();
            GameRecord record = new GameRecord(
                diStream.readUTF(), source);
            return record;
        } catch (IOException e) {
            // Malformed data becomes an unchecked exception here; an IOException from the driver
            // read above still propagates as declared.
            throw new IllegalArgumentException("Invalid input data!");
        }
    }
    
    /**
     * Saves game record under its own key.
     * 
     * @param record  Game record to be saved.
     * @throws  IOException if saving fails
     */
    public synchronized void saveRecordByKey(GameRecord record) throws IOException
    {
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        DataOutputStream doStream = new DataOutputStream(baStream);
        
        // Store record source & content
        doStream.writeUTF(record.getSource());
        // The layout must match the readers: UTF source, then UTF content. writeUTF fails for
        // strings over 65535 encoded bytes.
        doStream.writeUTF(record.toString());
        doStream.close();
        baStream.close();
        
        // Save into the allocated place
        byte[] data = baStream.toByteArray();
        // The record's author serves as the driver key.
        driver.saveRecord(record.getAuthor(), data);
    }
    
    /**
     * Saves current game record for possible later use.
     * 
     * @throws  IOException if saving fails
     */
    public synchronized void saveRecord(GameRecord record) throws IOException
    {
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        DataOutputStream doStream = new DataOutputStream(baStream);
        
        // Store record source & content
        doStream.writeUTF(record.getSource());
        doStream.writeUTF(record.toString());
        doStream.close();
        baStream.close();
        
        // Save into the allocated place
        byte[] data = baStream.toByteArray();
        // Written to the slot that loadRecord reads back.
        driver.saveCurrent(data);
    }
    
    /**
     * Sets the computer level.
     */
    public synchronized void setLevel(byte level) throws IllegalArgumentException, IOException
    {
        // Validate
        if (level != 0 && 
            level != 1 &&
            level != 2) {
            // Only 0, 1 and 2 are accepted; the stored level is untouched when this throws.
            throw new IllegalArgumentException("Illegal computer level value!");
        }
        
        // Store
        this.level = level;
        // The field is updated before saving, so if persist() throws, the new level stays in
        // memory but not in storage.
        persist();
    }
    
    public synchronized String getString(String key)
    {
        return driver.getString(key);
    }
    
    public synchronized String getStringValue(String key)
    {
        return driver.getStringValue(key);
    }
    
    /**
     * Returns current computer level.
     */
    public synchronized byte getLevel()
    {
        return level;
    }
    
    /**
     * Returns the text field content.
     */
    public synchronized String getText()
    {
        return text;
    }
    
    /**
     * Checks whether underlying system is available. 
     */
    public synchronized boolean isAvailable()
    {
        return driver.isAvailable();
    }
    
    public synchronized boolean hasEntry(byte type, String key)
    {
        return driver.hasEntry(type, key);
    }

    public synchronized boolean isEmpty() throws IOException
    {
        return driver.isEmpty();
    }
    
    public synchronized String[] listKeys() throws IOException 
    {
        return driver.listKeys();
    }
    
    public synchronized byte[] getRawData() throws IOException
    {
        return driver.getRawData();
    }

    public synchronized void storeEntry(byte type, String key, String author, String title,
            int timestamp, int level, byte[] data) throws IOException
    {
        driver.storeEntry(type, key, author, title, timestamp, level, data);
    }
    
    public synchronized Object[] readEntry(byte type, String key) throws IOException
    {
        return driver.readEntry(type, key);
    }
    
    public synchronized void deleteEntry(byte type, String key) throws IllegalArgumentException, IOException
    {
        driver.deleteEntry(type, key);
    }
    
    /**
     * Restores the entry.
     * @param data
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    private void restore(byte[] data) throws IllegalArgumentException, NullPointerException
    {
        // Validate
        if (data == null) {
            // The constructor never passes null here; it handles a null load itself.
            throw new NullPointerException();
        }
        
        // Restore from data
        ByteArrayInputStream baStream = new ByteArrayInputStream(data);
        DataInputStream diStream = new DataInputStream(baStream);
        
        try {
            // Layout written by persist(): short version, long seed, byte level, UTF text.
            short version = diStream.readShort();
            if (version != 1) {
                // Only version 1 is understood; any other value makes the constructor flush and
                // retry.
                throw new IllegalArgumentException("Incorrect data version");
            }
            this.seed = diStream.readLong();
            this.level = diStream.readByte();
            this.text = diStream.readUTF();
            
            diStream.close();
            baStream.close();
        } catch (IOException e) {
            // Simply rethrow as IllegalArgumentException
            throw new IllegalArgumentException("Invalid input data!");
        }
    }
    
    /**
     * Persists the entry.
     */
    private void persist() throws IOException
    {
        // Persist current state
        ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        DataOutputStream doStream = new DataOutputStream(baStream);
        
        // Changing this needs a matching change in restore(), which rejects anything but 1. With
        // empty text the record is 13 bytes: 2 + 8 + 1 + 2 for the UTF length prefix.
        doStream.writeShort(1); // version number
        
        doStream.writeLong(seed);
        doStream.writeByte(level);
        doStream.writeUTF(text);
        
        doStream.flush();
        doStream.close();
        
        baStream.flush();
        baStream.close();
        
        byte[] data = baStream.toByteArray();
        driver.saveBytes(data);
    }
}
