/*
 * Stand-in for the phone's com.nokia.mid.s40.codec.DataDecoder (no served package holds it): reads
 * "Conv-BEB" as DataEncoder writes it (and as the library's io/convbeb ConvBEBWriter does). Every
 * read takes the next element in order; getType and getName peek at it. At a collection's end
 * marker getType answers that collection's type. Past the data, or on a type that does not fit the
 * call, an IOException is thrown (readers' loops rely on it).
 */
package com.nokia.mid.s40.codec;

import java.io.IOException;
import java.util.Vector;

public class DataDecoder {

    private final byte[] data;

    private int pos;

    private final int end;

    /** Types of the open collections, innermost last. */
    private final Vector open = new Vector();

    public DataDecoder(String format, byte[] data, int offset, int length) throws IOException {
        if (!"Conv-BEB".equals(format)) {
            throw new IOException("Unknown format " + format);
        }
        this.data = data;
        this.pos = offset;
        this.end = offset + length;
    }

    public int getType() throws IOException {
        if (atEnd()) {
            if (open.isEmpty()) {
                throw new IOException("No more data");
            }
            return ((Integer) open.lastElement()).intValue();
        }
        return data[pos + 4] & 0xff;
    }

    public String getName() throws IOException {
        if (atEnd()) {
            throw new IOException("End of collection");
        }
        int at = pos + 5;
        StringBuffer name = new StringBuffer();
        while (at < end && data[at] != 0) {
            name.append((char) (data[at++] & 0xff));
        }
        return name.toString();
    }

    public boolean listHasMoreItems() throws IOException {
        return !atEnd();
    }

    public void getStart(int type) throws IOException {
        int length = header(type);
        if (type == 16 && length > 0) {
            pos++;
        }
        open.addElement(new Integer(type));
    }

    /** Skips what is left of the innermost collection, then its end marker. */
    public void getEnd(int type) throws IOException {
        if (open.isEmpty()) {
            throw new IOException("No open collection");
        }
        while (!atEnd()) {
            skip();
        }
        if (pos + 4 > end) {
            throw new IOException("No end marker");
        }
        pos += 4;
        open.removeElementAt(open.size() - 1);
    }

    public long getInteger(int type) throws IOException {
        int actual = getType();
        if (actual > 7) {
            throw new IOException("Not an integer: " + actual);
        }
        int length = header(actual);
        long v = 0;
        for (int i = 0; i < length; i++) {
            v = (v << 8) | (data[pos++] & 0xff);
        }
        if (actual == 4) {
            v = (short) v;
        } else if (actual == 6) {
            v = (int) v;
        }
        return v;
    }

    public double getFloat(int type) throws IOException {
        int actual = getType();
        if (actual != 8 && actual != 9) {
            throw new IOException("Not a float: " + actual);
        }
        header(actual);
        long bits = int32(pos);
        pos += 4;
        if (actual == 8) {
            return Float.intBitsToFloat((int) bits);
        }
        bits = (bits << 32) | (int32(pos) & 0xffffffffL);
        pos += 4;
        return Double.longBitsToDouble(bits);
    }

    public String getString(int type) throws IOException {
        int actual = getType();
        if (actual < 10 || actual > 13) {
            throw new IOException("Not a string: " + actual);
        }
        int length = header(actual);
        StringBuffer s = new StringBuffer();
        if (actual == 11) {
            for (int i = 0; i + 1 < length - 1; i += 2) {
                s.append((char) (((data[pos + i] & 0xff) << 8) | (data[pos + i + 1] & 0xff)));
            }
        } else {
            for (int i = 0; i < length - 1; i++) {
                s.append((char) (data[pos + i] & 0xff));
            }
        }
        pos += length;
        return s.toString();
    }

    public boolean getBoolean() throws IOException {
        header(0);
        return data[pos++] != 0;
    }

    public byte[] getByteArray() throws IOException {
        int length = header(16);
        byte[] bytes = new byte[length > 0 ? length - 1 : 0];
        if (length > 0) {
            System.arraycopy(data, pos + 1, bytes, 0, bytes.length);
            pos += length;
        }
        return bytes;
    }

    private boolean atEnd() throws IOException {
        if (pos + 4 > end) {
            throw new IOException("No more data");
        }
        return int32(pos) == 0;
    }

    /** Reads one element's header, checks its type and returns its value length. */
    private int header(int type) throws IOException {
        if (atEnd()) {
            throw new IOException("End of collection");
        }
        int length = int32(pos);
        int actual = data[pos + 4] & 0xff;
        if (actual != type) {
            throw new IOException("Type " + actual + " where " + type + " was expected");
        }
        int name = getName().length();
        int value = length - 1 - name - 1;
        if (value < 0 || pos + 4 + length > end) {
            throw new IOException("Bad element length " + length);
        }
        pos += 4 + 1 + name + 1;
        return value;
    }

    private void skip() throws IOException {
        int type = getType();
        int length = int32(pos);
        boolean collection = type == 14 || type == 15 || (type == 16 && length == getName().length() + 3);
        if (collection) {
            getStart(type);
            getEnd(type);
        } else {
            pos += 4 + length;
        }
    }

    private int int32(int at) {
        return ((data[at] & 0xff) << 24) | ((data[at + 1] & 0xff) << 16) | ((data[at + 2] & 0xff) << 8)
                | (data[at + 3] & 0xff);
    }
}
