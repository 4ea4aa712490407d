/*
 * Stand-in for the phone's com.nokia.mid.s40.codec.DataEncoder (no served package holds it): writes
 * "Conv-BEB", the wire format of the library's own io/convbeb ConvBEBWriter. Each element is
 * int32 length (1 + name + 1 + value), type byte, ASCII name ending \0, value, big-endian; a struct
 * (14) or list (15) is a header with no value, its children and an int32 0; a collection array (16)
 * carries one item-type byte (the type of its first item) before its children and the int32 0; a
 * byte array is type 16 with item type 2 and its raw bytes.
 */
package com.nokia.mid.s40.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class DataEncoder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Positions of the item-type byte of each open collection array (-1 for a struct or list). */
    private final Vector open = new Vector();

    public DataEncoder(String format) {
        if (!"Conv-BEB".equals(format)) {
            throw new IllegalArgumentException(format);
        }
    }

    public void putStart(int type, String name) throws IOException {
        item(type);
        header(type, name, type == 16 ? 1 : 0);
        if (type == 16) {
            open.addElement(new Integer(out.size()));
            out.write(14);
        } else {
            open.addElement(new Integer(-1));
        }
    }

    public void putEnd(int type, String name) throws IOException {
        if (open.isEmpty()) {
            throw new IOException("No open collection " + name);
        }
        open.removeElementAt(open.size() - 1);
        int32(0);
    }

    public void put(int type, String name, boolean value) throws IOException {
        put(type, name, value ? 1L : 0L);
    }

    public void put(int type, String name, long value) throws IOException {
        item(type);
        switch (type) {
            case 0: case 1: case 2:
                header(type, name, 1);
                out.write((int) value);
                break;
            case 3: case 4: case 5:
                header(type, name, 2);
                out.write((int) (value >> 8));
                out.write((int) value);
                break;
            case 6: case 7:
                header(type, name, 4);
                int32((int) value);
                break;
            case 8: case 9:
                put(type, name, (double) value);
                break;
            default:
                throw new IOException("Not an integer type " + type);
        }
    }

    public void put(int type, String name, double value) throws IOException {
        if (type != 8 && type != 9) {
            put(type, name, (long) value);
            return;
        }
        item(type);
        if (type == 8) {
            header(type, name, 4);
            int32(Float.floatToIntBits((float) value));
        } else {
            header(type, name, 8);
            long bits = Double.doubleToLongBits(value);
            int32((int) (bits >> 32));
            int32((int) bits);
        }
    }

    public void put(int type, String name, String value) throws IOException {
        if (value == null) {
            value = "";
        }
        item(type);
        if (type == 11) {
            header(type, name, 2 * value.length() + 2);
            for (int i = 0; i < value.length(); i++) {
                out.write(value.charAt(i) >> 8);
                out.write(value.charAt(i));
            }
            out.write(0);
            out.write(0);
        } else if (type >= 10 && type <= 13) {
            header(type, name, value.length() + 1);
            ascii(value);
        } else {
            throw new IOException("Not a string type " + type);
        }
    }

    /** A byte array: type 16 with item type 2 and len raw bytes (as many as data holds). */
    public void put(String name, byte[] data, int len) throws IOException {
        item(16);
        len = data == null ? 0 : Math.min(len, data.length);
        if (len == 0) {
            header(16, name, 0);
        } else {
            header(16, name, len + 1);
            out.write(2);
            out.write(data, 0, len);
        }
    }

    public byte[] getData() {
        return out.toByteArray();
    }

    /** The first item of a collection array gives its item type. */
    private void item(int type) {
        if (!open.isEmpty()) {
            int at = ((Integer) open.lastElement()).intValue();
            if (at >= 0) {
                byte[] done = out.toByteArray();
                done[at] = (byte) type;
                out.reset();
                out.write(done, 0, done.length);
                open.setElementAt(new Integer(-1), open.size() - 1);
            }
        }
    }

    private void header(int type, String name, int valueLength) throws IOException {
        int32(1 + name.length() + 1 + valueLength);
        out.write(type);
        ascii(name);
    }

    private void ascii(String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
        out.write(0);
    }

    private void int32(int v) {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }
}
