package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents an entry in a cache with name, data, and category.
 * Provides serialization and deserialization capabilities.
 */
public final class CacheEntry {
    /** The name of this cache entry */
    private final String name;

    /** The data associated with this entry */
    private byte[] data;

    /** The category of this entry, can be null */
    private String category;

    /**
     * Creates a new cache entry with the given name.
     *
     * @param name the name for this entry
     */
    public CacheEntry(String name) {
        // Serialized layout, which read, readName and write must keep in the same order: category
        // (UTF), name (UTF), data length (int), then the data bytes.
        this.name = name;
        // Data null, use setData
        // Category null, use setCategory
    }

    /**
     * Returns the name of this cache entry.
     *
     * @return the name
     */
    public synchronized String getName() {
        return this.name;
    }

    /**
     * Returns the data associated with this entry.
     *
     * @return the data byte array
     */
    public synchronized byte[] getData() {
        return data;
    }

    /**
     * Sets the data for this cache entry.
     *
     * @param data the data to set
     */
    public synchronized void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Sets the category for this entry.
     *
     * @param category the category to set
     */
    public synchronized void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the category of this entry.
     *
     * @return the category, or null if not set
     */
    public synchronized String getCategory() {
        return this.category;
    }

    /**
     * Deserializes a cache entry from a byte array.
     *
     * @param data the byte array to deserialize from
     * @return the deserialized cache entry, or null if data is null or empty
     * @throws IOException if an I/O error occurs
     */
    static CacheEntry deserialize(byte[] data) throws IOException {
        CacheEntry result = null;

        // Null or empty input returns null without reading anything.
        if (data != null && data.length > 0) {
            result = read(new ByteArrayInputStream(data));
        }
        return result;
    }

    /**
     * Reads a cache entry from an input stream.
     *
     * @param data the input stream to read from
     * @return the read cache entry, or null if data is null
     * @throws IOException if an I/O error occurs
     */
    static CacheEntry read(InputStream data) throws IOException {
        CacheEntry entry = null;

        if (data != null) {
            DataInputStream input = new DataInputStream(data);
            String category = input.readUTF();
            // An empty category means null, mirroring write. A category set to "" therefore comes
            // back as null after a round trip.
            if ("".equals(category)) {
                category = null;
            }
            
            String name = input.readUTF();
            int length = input.readInt();
            
            // The array is sized from the stored length. A negative length throws
            // NegativeArraySizeException.
            byte[] bytes = new byte[length];
            input.read(bytes, 0, bytes.length);
            // Closing the DataInputStream also closes the stream passed in.
            input.close();

            entry = new CacheEntry(name);
            entry.setData(bytes);
            entry.setCategory(category);
        }
        return entry;
    }

    /**
     * Reads only the name from a serialized cache entry.
     *
     * @param data the byte array to read from
     * @return the name of the cache entry
     * @throws IOException if an I/O error occurs
     */
    static String readName(byte[] data) throws IOException {
        // A null array throws NullPointerException from ByteArrayInputStream. Only the stream
        // overload returns null.
        return readName(new ByteArrayInputStream(data));
    }

    /**
     * Reads only the name from an input stream containing a serialized cache entry.
     *
     * @param data the input stream to read from
     * @return the name of the cache entry, or null if data is null
     * @throws IOException if an I/O error occurs
     */
    static String readName(InputStream data) throws IOException {
        String name = null;

        if (data != null) {
            DataInputStream input = new DataInputStream(data);
            // The category is read and discarded only to reach the name that follows it.
            input.readUTF();           
            name = input.readUTF();           
            input.close();
        }
        return name;
    }

    /**
     * Serializes a cache entry to a byte array.
     *
     * @param item the cache entry to serialize
     * @return the serialized byte array
     * @throws IOException if an I/O error occurs
     */
    static byte[] toBytes(CacheEntry item) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Data must be non-null, because write reads its length.
        write(item, output);
        byte[] result = output.toByteArray();
        output.flush();
        output.close();
        return result;
    }

    /**
     * Writes a cache entry to an output stream.
     *
     * @param entry the cache entry to write
     * @param data the output stream to write to
     * @throws IOException if an I/O error occurs
     */
    static void write(CacheEntry entry, OutputStream data) throws IOException {
        DataOutputStream output = new DataOutputStream(data);
        
        // writeUTF cannot take null, so a null category is written as "". Each string must encode
        // to at most 65535 bytes.
        if (entry.getCategory() == null) {
            output.writeUTF("");
        } else {
            output.writeUTF(entry.getCategory());
        }
     
        output.writeUTF(entry.getName());
        byte[] entryData = entry.getData();
        // The length prefix is what lets read size its array.
        output.writeInt(entryData.length); 
        output.write(entryData, 0, entryData.length);
    }
}
