/*
 * Keeps a small saved profile (a unique id, a level of 0, 1 or 2, and an owner string) and passes
 * keyed values, named records and typed entries through to a BackgroundStore. The constructor
 * loads the profile from the store's save data, or creates and saves a default one. Every profile
 * change is written straight back through save. The record helpers encode a RecordData as two UTF
 * strings, source first and then its toString text. Every public method except getUniqueId is
 * synchronized on this instance, so store calls made through it run one at a time.
 */
package com.nokia.mid.appl.background;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

final class GameStateStore {
    /**
     * The single backing store; every method other than the profile getters forwards to it.
     */
    private BackgroundStore driver;
    /**
     * Drawn at random only when no save data exists, then persisted and reloaded on later starts.
     */
    private long uniqueId;
    /**
     * setLevel only accepts 0, 1 or 2, but a loaded value is taken as read without that check.
     */
    private byte level;
    private String owner;


    public GameStateStore(BackgroundStore store) throws IOException {
        if(store == null) {
            throw new NullPointerException("PersistanceDriver cannot be <null>");
        } else {
            this.driver = store;
            boolean loaded = false;

            // Retry until the saved state is read or a fresh one is written; a broken store is reset first.
            do {
                byte[] saveData = store.getSaveData();

                try {
                    // Null save data means nothing was stored yet, so defaults are written at once
                    // and the next start takes the load branch.
                    if(saveData == null) {
                        this.level = 0;
                        this.owner = "";
                        this.uniqueId = (new Random()).nextLong();
                        this.save();
                    } else {
                        this.load(saveData);
                    }

                    loaded = true;
                } catch(Exception e) {
                    this.reset();
                }
            } while(!loaded);

        }
    }

    private synchronized void reset() throws IOException {
        this.driver.resetStore();
    }

    public final long getUniqueId() {
        return this.uniqueId;
    }

    public final synchronized int getCount(String key) {
        return this.driver.getIntValue(key);
    }

    public final synchronized void putInt(String key, int value) throws IOException {
        this.driver.setIntValue(key, value);
    }

    public final synchronized void removeRecord(String name) throws IOException {
        this.driver.deletePendingMove(name);
    }

    public final synchronized void clearAll() throws IOException {
        this.driver.deleteDisturbance();
    }

    /**
     * The first UTF string is the source, so it becomes RecordData's second argument. Unlike
     * readRecord, a decoding failure here surfaces as IOException.
     */
    public final synchronized RecordData readNextRecord() throws IOException {
        byte[] data = this.driver.getDisturbance();
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteInput);
        String source = input.readUTF();
        return new RecordData(input.readUTF(), source);
    }

    /**
     * Uses the same two-string layout as readNextRecord, but decoding errors are rethrown as
     * IllegalArgumentException.
     */
    public final synchronized RecordData readRecord(String name) throws IOException {
        byte[] data = this.driver.getRecordByName(name);
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteInput);

        try {
            String source = input.readUTF();
            return new RecordData(input.readUTF(), source);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid input data!");
        }
    }

    /**
     * Writes the source first and then the toString text, which is the order readRecord decodes,
     * and stores the result under the record's label.
     */
    public final synchronized void writeRecord(RecordData record) throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        output.writeUTF(record.getSource());
        output.writeUTF(record.toString());
        output.close();
        byteOutput.close();
        this.driver.saveRecord(record.getLabel(), byteOutput.toByteArray());
    }

    /**
     * Uses the same encoding as writeRecord but hands the bytes to addDisturbance; readNextRecord
     * decodes this layout.
     */
    public final synchronized void writeDefault(RecordData record) throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        output.writeUTF(record.getSource());
        output.writeUTF(record.toString());
        output.close();
        byteOutput.close();
        this.driver.addDisturbance(byteOutput.toByteArray());
    }

    /**
     * The check runs before any state changes, so setLevel((byte)3) throws and leaves the level
     * and the saved profile untouched, while setLevel((byte)2) stores the value and persists it at
     * once.
     */
    public final synchronized void setLevel(byte newLevel) throws IllegalArgumentException, IOException {
        if(newLevel != 0 && newLevel != 1 && newLevel != 2) {
            throw new IllegalArgumentException("Illegal computer level value!");
        } else {
            this.level = newLevel;
            this.save();
        }
    }

    public final synchronized String getText(String key) {
        return this.driver.getDescription(key);
    }

    public final synchronized String getValue(String key) {
        return this.driver.getLabel(key);
    }

    public final synchronized byte getLevel() {
        return this.level;
    }

    public final synchronized String getOwner() {
        return this.owner;
    }

    public final synchronized boolean hasRecords() {
        return this.driver.hasDisturbance();
    }

    public final synchronized boolean containsRecord(byte type, String name) {
        return this.driver.isRegistered(type, name);
    }

    /**
     * Only returns the store's hasData answer; nothing is written here.
     */
    public final synchronized boolean commit() throws IOException {
        return this.driver.hasData();
    }

    public final synchronized String[] listKeys() throws IOException {
        return this.driver.getNames();
    }

    public final synchronized byte[] readAll() throws IOException {
        return this.driver.getEntryTypes();
    }

    public final synchronized void storeRecord(byte type, String name, String first, String second, int firstValue, int secondValue, byte[] data) throws IOException {
        this.driver.putEntry(type, name, first, second, firstValue, secondValue, data);
    }

    public final synchronized Object[] loadRecords(byte type, String name) throws IOException {
        return this.driver.getEntryDetails(type, name);
    }

    public final synchronized void deleteRecord(byte type, String name) throws IllegalArgumentException, IOException {
        this.driver.removeEntry(type, name);
    }

    /**
     * Expects exactly the layout save writes: a 2-byte version that must be 1, an 8-byte id, a
     * 1-byte level, then a length-prefixed UTF owner, so a profile with an empty owner is 13
     * bytes. A different version or a short read becomes IllegalArgumentException, which the
     * constructor catches.
     */
    private void load(byte[] data) throws IllegalArgumentException, NullPointerException {
        if(data == null) {
            throw new NullPointerException();
        } else {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteInput);

            try {
                short version;
                if((version = input.readShort()) != 1) {
                    throw new IllegalArgumentException("Incorrect data version");
                }

                this.uniqueId = input.readLong();
                this.level = input.readByte();
                this.owner = input.readUTF();
                input.close();
                byteInput.close();
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid input data!");
            }
        }
    }

    /**
     * Rewrites the whole profile each time, so callers update the fields first, as setLevel and
     * the constructor do.
     */
    private void save() throws IOException {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        output.writeShort(1);
        output.writeLong(this.uniqueId);
        output.writeByte(this.level);
        output.writeUTF(this.owner);
        output.flush();
        output.close();
        byteOutput.flush();
        byteOutput.close();
        byte[] data = byteOutput.toByteArray();
        this.driver.saveData(data);
    }
}
