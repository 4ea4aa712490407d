/*
 * Keeps small byte records in one MIDP RecordStore, addressed by caller-chosen slot indexes
 * instead of record ids. Record 1 holds an id table of two bytes per slot that maps each slot to a
 * record id, where 0 means none yet. open creates or validates that table and must run before any
 * reads or writes. Reads and writes allocate records lazily through allocateRecord, getStore opens
 * the store handle on demand, and close releases it. A length-prefixed string encoding with two
 * bytes per char is also provided.
 */
package com.nokia.mid.appl.kqq4.qq.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsFacade {
    private static RecordStore store = null;
    private static String storeName = "RmsFacade";
    /**
     * In-memory copy of record 1; slot i holds its record id in byte 2i (high) and byte 2i+1
     * (low).
     */
    private static byte[] idTable;
    private static int recordSize;
    private static final byte[] trueFlag = new byte[] { 1 };
    private static final byte[] falseFlag = new byte[] { 0 };
    private static final byte[] emptyBytes = new byte[0];
    private static RecordErrorHandler errorHandler = null;
    private static int counter = 0;

    private RmsFacade() {
    }

    /**
     * Hands out slot numbers 0, 1, 2 and so on, wrapping from 199 back to 0; each call uses up one
     * number.
     */
    public static int nextIndex() {
        return counter++ % 200;
    }

    public synchronized static void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable e) {
            }
            store = null;
        }
    }

    /**
     * Returns false for a null or blank name and for any store error. If record 1 cannot be read,
     * or its length differs from maxRecords * 2 (for example 40 bytes for 20 slots), the whole
     * store is deleted and rebuilt with a zeroed table, which drops every saved record. The store
     * is closed at the end, and later calls reopen it through getStore.
     */
    public static boolean open(String storename, int maxRecords,
            RecordErrorHandler handler) {
        boolean ret = true;
        errorHandler = handler;
        if (storename != null && storename.trim().length() != 0) {
            // Switching to another name closes the old handle, so that getStore opens the new
            // store.
            if (!storename.equals(storeName))
                close();
            storeName = storename;
            recordSize = maxRecords;
            try {
                boolean needCreate = false;
                if (getStore().getNumRecords() != 0) {
                    try {
                        idTable = getStore().getRecord(1);
                        if (idTable.length != maxRecords * 2) {
                            close();
                            RecordStore.deleteRecordStore(storeName);
                            needCreate = true;
                        }
                    } catch (RecordStoreException e) {
                        needCreate = true;
                        close();
                        RecordStore.deleteRecordStore(storeName);
                    }
                } else
                    needCreate = true;

                if (needCreate) {
                    idTable = new byte[maxRecords * 2];
                    getStore().addRecord(idTable, 0, idTable.length);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                ret = false;
            } finally {
                close();
            }
        } else
            ret = false;

        return ret;
    }

    /**
     * True only when the first byte is positive; a missing, empty or unreadable record gives
     * false.
     */
    public static boolean isTrue(int channelIndex) {
        byte[] b;
        if ((b = getRecord2(channelIndex)) != null && b.length != 0)
            return b[0] > 0;
        else
            return false;
    }

    public static void setFlag(int channelIndex, boolean flag) {
        setRecord2(channelIndex, flag ? trueFlag : falseFlag);
    }

    /**
     * Allocates a record when the slot is unused, so even a read creates one. Empty records and
     * errors return null, and a RecordStoreException also notifies the error handler.
     */
    public static synchronized byte[] getRecord2(int index) {
        byte[] result = null;
        try {
            int recordId = allocateRecord(index);
            result = getStore().getRecord(recordId);
        } catch (RecordStoreException e) {
            if (errorHandler != null)
                errorHandler.onError();
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (result != null && result.length != 0)
            return result;
        else
            return null;
    }

    public static synchronized void setRecord2(int index, byte[] recordData) {
        try {
            int recordId = allocateRecord(index);
            if (recordData == null)
                getStore().setRecord(recordId, emptyBytes, 0, 0);
            else
                getStore().setRecord(recordId, recordData, 0, recordData.length);
        } catch (RecordStoreException e) {
            if (errorHandler != null)
                errorHandler.onError();
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the record but keeps the slot's mapping. Returns the record id, or 0 when the slot
     * was never allocated; store errors are ignored.
     */
    public static synchronized int removeRecord(int index) {
        int idIndex = (index & 0xFFFF) << 1;
        int recordId = ((idTable[idIndex] & 0xFF) << 8)
                | (idTable[idIndex + 1] & 0xFF);
        if (recordId != 0)
            try {
                getStore().setRecord(recordId, emptyBytes, 0, 0);
            } catch (Exception e) {
            }

        return recordId;
    }

    private synchronized static RecordStore getStore()
            throws RecordStoreFullException, RecordStoreNotFoundException,
            RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore(storeName, true);
            if (store != null && errorHandler != null)
                store.addRecordListener(errorHandler);
        }
        return store;
    }

    /**
     * Looks up the record id for the slot in the id table (record 1) and
     * creates an empty record for it if the slot is still unused.
     */
    private synchronized static int allocateRecord(int index)
            throws RecordStoreNotOpenException, RecordStoreFullException,
            RecordStoreNotFoundException, RecordStoreException {
        // Index 3 uses table bytes 6 and 7; if they are 0x01 and 0x2C, the record id is 300.
        int idIndex = (index & 0xFFFF) << 1;
        int recordId = ((idTable[idIndex] & 0xFF) << 8)
                | (idTable[idIndex + 1] & 0xFF);
        if (recordId == 0) {
            // The new id is stored big-endian, and the whole table is written back to record 1 so
            // the mapping survives a restart.
            recordId = getStore().addRecord(emptyBytes, 0, 0);
            idTable[idIndex] = (byte) ((recordId & 0xFF00) >> 8);
            idTable[idIndex + 1] = (byte) (recordId & 0x00FF);
            getStore().setRecord(1, idTable, 0, idTable.length);
        }
        return recordId;
    }

    /**
     * Writes a 16-bit byte count, then two big-endian bytes per char; readString reads the count
     * unsigned and decodes the same layout. For example, "ab" becomes 00 04 00 61 00 62.
     */
    public static void writeString(String s, OutputStream os)
            throws IOException {
        DataOutputStream dos = new DataOutputStream(os);
        byte[] buf = encodeString(s);
        dos.writeShort(buf.length);
        dos.write(buf);
    }

    public static String readString(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        int length = dis.readUnsignedShort();
        byte[] buf = new byte[length];
        dis.readFully(buf);
        char[] chars = decodeChars(buf, 0, buf.length);
        return new String(chars);
    }

    public static byte[] encodeString(String in) {
        char[] chars = in.toCharArray();
        byte[] den = new byte[2 * chars.length];
        for (int i = 0; i < chars.length; i++) {
            den[2 * i] = (byte) ((chars[i] >>> 8) & 0xFF);
            den[2 * i + 1] = (byte) (chars[i] & 0xFF);
        }
        return den;
    }

    public static char[] decodeChars(byte[] den, int offset, int len) {
        char[] out = new char[len / 2];

        for (int i = 0; i < out.length; i++)
            out[i] = (char) (den[offset + i * 2] << 8 | den[offset + i * 2 + 1]
                    & 0xFF);

        return out;
    }
}
