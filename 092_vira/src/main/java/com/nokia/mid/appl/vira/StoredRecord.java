/*
 * Holds a named byte payload with an optional label and converts it to and from a byte array. The
 * format, written with DataOutputStream, is the label in modified UTF-8 (empty for none), then the
 * name the same way, then a 4-byte length, then the payload. Reading turns an empty label back
 * into null. The accessors are synchronized on the record.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StoredRecord {

    private final String name;
    private byte[] data;
    private String label;

    public StoredRecord(String name) {
        this.name = name;
    }

    public final synchronized String getName() {
        return name;
    }

    public final synchronized byte[] getData() {
        return data;
    }

    public final synchronized void setData(byte[] data) {
        this.data = data;
    }

    public final synchronized void setLabel(String label) {
        this.label = label;
    }

    public final synchronized String getLabel() {
        return this.label;
    }

    /**
     * Returns null for null or empty input instead of throwing.
     */
    static StoredRecord deserialize(byte[] source) throws IOException {
        StoredRecord serviceIdString = null;
        if (source != null && source.length > 0) {
            serviceIdString = readRecord(new ByteArrayInputStream(source));
        }
        return serviceIdString;
    }

    private static StoredRecord readRecord(InputStream ois) throws IOException {
        StoredRecord result = null;
        if (ois != null) {
            DataInputStream stream = new DataInputStream(ois);

            String label = stream.readUTF();
            if ("".equals(label)) {
                label = null;
            }

            String name = stream.readUTF();
            // The length comes from the stream, and a negative value makes the array allocation
            // throw NegativeArraySizeException.
            byte[] receivedData = new byte[stream.readInt()];

            stream.read(receivedData, 0, receivedData.length);
            stream.close();

            result = new StoredRecord(name);
            result.setData(receivedData);
            result.setLabel(label);
        }

        return result;
    }

    /**
     * Skips the first string, the label, and returns the second, which writeRecord fills with the
     * name.
     */
    static String readLabel(byte[] source) throws IOException {
        return readLabelFrom(new ByteArrayInputStream(source));
    }

    private static String readLabelFrom(InputStream ois) throws IOException {
        String result = null;
        if (ois != null) {
            DataInputStream stream = new DataInputStream(ois);

            stream.readUTF();
            result = stream.readUTF();

            stream.close();
        }
        return result;
    }

    /**
     * The record's name and data must be non-null, because writeUTF and the length read fail on
     * null.
     */
    static byte[] serialize(StoredRecord source) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeRecord(source, bos);
        byte[] result = bos.toByteArray();
        bos.flush();
        bos.close();

        return result;
    }

    private static void writeRecord(StoredRecord source, OutputStream os) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);

        // A null label is written as an empty string and read back as null, so a label set to an
        // empty string also reads back as null. writeUTF throws UTFDataFormatException for strings
        // longer than 65535 encoded bytes.
        dos.writeUTF(source.getLabel() == null ? "" : source.getLabel());
        dos.writeUTF(source.getName());

        byte[] sourceData = source.getData();
        dos.writeInt(sourceData.length);
        dos.write(sourceData, 0, sourceData.length);
    }
}
