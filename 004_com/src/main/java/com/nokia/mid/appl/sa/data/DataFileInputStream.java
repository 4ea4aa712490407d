/*
 * Wraps the file's DataInputStream and counts every byte read or skipped in currPosition, which
 * lets seek jump to an absolute offset such as a DataFile handle. Forward seeks skip ahead.
 * Backward seeks rewind to offset 0, either by reset to the mark set at construction or by
 * reopening the stream, and then skip forward. mark and reset reuse seek on this logical position,
 * so they work whatever the wrapped stream supports.
 */
package com.nokia.mid.appl.sa.data;

import com.nokia.mid.appl.sa.data.base.FileAccess;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataFileInputStream extends InputStream implements DataInput {

	/**
	 * Mark limit large enough that the start-of-file mark stays valid for reads of any length.
	 */
	private final int READ_LIMIT = Integer.MAX_VALUE;

	private final FileAccess fileAccess;
	private DataInputStream dis;
	public static int openDataFiles = 0;

	private int currPosition = 0;
	private int markPosition = 0;

	public DataFileInputStream(FileAccess fileAccess) {
	    this.fileAccess = fileAccess;

	    try {
	        dis = fileAccess.openDataInputStream();
	        if (dis.markSupported()) {
	            dis.mark(READ_LIMIT);
	        }
	    } catch (IOException e) {
	    	Log.error("[DataFileInputStream.constructor] opening DataInputStream FAILED!");
	    }
	}

	public final int getCurrentPosition() {
	    return currPosition;
	}

	public void close() throws  IOException {
	    dis.close();
	    dis = null;
	}

	public void seek(int position) throws IOException {
	    if (position == currPosition) {
	        return;
	    }

	    if (position > currPosition) {
	        skipBytes(position - currPosition);
	    } else if (position < 0) {
	    	Log.error("[DataFileInputStream.seek] position param is negative!");
	        throw new IllegalArgumentException("negative position");
	    } else {
	        if (dis.markSupported()) {
	            dis.reset();
	        } else {
	            dis.close();
	            dis = fileAccess.openDataInputStream();
	        }

	        // After the rewind the position is 0, so at position 100 a call to seek(40) rewinds
	        // and then skips 40 bytes.
	        currPosition = 0;
	        skipBytes(position);
	    }
	}

	public boolean readBoolean() throws IOException {
	    boolean value = dis.readBoolean();
	    currPosition += 1;
	    return value;
	}

	public byte readByte() throws IOException {
	    byte value = dis.readByte();
	    currPosition += 1;
	    return value;
	}

	public char readChar() throws IOException {
	    char value = dis.readChar();
	    currPosition += 2;
	    return value;
	}

	public double readDouble() throws IOException {
	    double value = dis.readDouble();
	    currPosition += 8;
	    return value;
	}

	public float readFloat() throws IOException {
	    float value = dis.readFloat();
	    currPosition += 4;
	    return value;
	}

	public void readFully(byte[] aBuffer) throws IOException {
	    dis.readFully(aBuffer);
	    currPosition += aBuffer.length;
	}

	public void readFully(byte[] aBuffer, int offset, int length)
	                                                throws IOException {
	    dis.readFully(aBuffer, offset, length);
	    currPosition += length;
	}

	public int readInt() throws IOException {
	    int value = dis.readInt();
	    currPosition += 4;
	    return value;
	}

	public String readLine() {
	    return null;
	}

	public long readLong() throws IOException {
	    long value = dis.readLong();
	    currPosition += 8;
	    return value;
	}

	public short readShort() throws IOException {
	    short value = dis.readShort();
	    currPosition += 2;
	    return value;
	}

	public int readUnsignedByte() throws IOException {
	    int value = dis.readUnsignedByte();
	    currPosition += 1;
	    return value;
	}

	public int readUnsignedShort() throws IOException {
	    int value = dis.readUnsignedShort();
	    currPosition += 2;
	    return value;
	}

	public String readUTF() throws IOException {
	    String value = dis.readUTF();
	    // Adds the 2-byte length prefix to the encoded body, so "aé" counts 2 + 1 + 2 = 5 bytes.
	    currPosition += 2 + modifiedUtf8Length(value);
	    return value;
	}

	/**
	 * Counts modified UTF-8 bytes: 1 for 0x0001-0x007F, 2 for 0 and for 0x0080-0x07FF, and 3 above
	 * 0x07FF.
	 */
	private static int modifiedUtf8Length(String value) {
	    int length = 0;
	    for (int i = 0; i < value.length(); i++) {
	        char c = value.charAt(i);
	        if (c >= 0x0001 && c <= 0x007F) {
	            length += 1;
	        } else if (c > 0x07FF) {
	            length += 3;
	        } else {
	            length += 2;
	        }
	    }
	    return length;
	}

	/**
	 * Returns the bytes actually skipped, which is fewer than n if skip stops making progress, for
	 * example at end of stream; currPosition moves only by what was skipped.
	 */
	public int skipBytes(int n) throws IOException {
	    int oldN = n;

	    while (n > 0) {
	        int skipped = (int)dis.skip(n);
	        // nothing more to skip, e.g. end of stream reached
	        if (skipped <= 0) {
	            break;
	        }
	        currPosition += skipped;
	        n -= skipped;
	    }

	    return oldN - n;
	}

	public final int available() throws IOException {
	    return dis.available();
	}

	/**
	 * readlimit is ignored; only the logical position is recorded, and reset seeks back to it.
	 */
	public void mark(int readlimit) {
	    markPosition = currPosition;
	}

	public boolean markSupported() {
	    return true;
	}

	public int read() throws IOException {
	    int value = dis.read();
	    if (value >= 0) {
	        currPosition += 1;
	    }
	    return value;
	}

	public int read(byte[] b) throws IOException {
	    return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
	    // With nothing available, this falls back to a one-byte read, so end of stream returns -1
	    // instead of 0 bytes.
	    if (len > 0 && dis.available() <= 0) {
	        int value = read();
	        if (value < 0) {
	            return -1;
	        }
	        b[off] = (byte)value;
	        return 1;
	    }
	    // Otherwise it reads at most what is available, so fewer than len bytes may be returned.
	    if (len > dis.available()) {
	        len = dis.available();
	    }
	    readFully(b, off, len);
	    return len;
	}

	public void reset() throws IOException {
	    seek(markPosition);
	}

	public long skip(long n) throws IOException {
	    return skipBytes((int)n);
	}
}
