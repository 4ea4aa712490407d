/*
 * Collects bytes in the shared MimeUtil.buffer and, on flush, sends them to target in chunks of at
 * most 1460 bytes when autoFlush is set. A write failure clears MimeUtil.connecting before
 * rethrowing.
 */
package com.nokia.mid.appl.emcl3.stream;

import com.nokia.mid.appl.emcl3.MimeUtil;

import java.io.IOException;
import java.io.OutputStream;

public class SegmentOutputStream extends OutputStream {
	/**
	 * Number of bytes held at the front of MimeUtil.buffer; each write appends at this index.
	 */
	private int count = 0;
	private final int segmentSize = 1460;
	public boolean autoFlush;
	public OutputStream target;
	
	public SegmentOutputStream(){
		
	}
	/* Sends the first len buffered bytes (if autoFlush) and shifts the rest to the front */
	public void drainBytes(int len) throws IOException{
		try {
			if (autoFlush) {
				target.write(MimeUtil.buffer, 0, len);
				target.flush();
			}
			// Shifts the unsent tail down to index 0; with autoFlush off the drained bytes are
			// dropped.
			System.arraycopy(MimeUtil.buffer, len, MimeUtil.buffer, 0, count
					- len);
			count -= len;
		} catch (IOException e) {
			MimeUtil.connecting = false;
			throw new IOException(e.getMessage());
		}
	}
	public void flush() throws IOException {
		if (count > 0) {
			// For example, count 3000 drains 1460, then 1460, then the last 80.
			while (count > segmentSize)
				drainBytes(segmentSize);
			/* Remainder */
			drainBytes(count);
		}
	}
	
	/* Write */
	public void write(byte[] b) {
		System.arraycopy(b, 0, MimeUtil.buffer, count, b.length);
		count += b.length;
	}
	public void write(byte b[], int off, int len) {
		System.arraycopy(b, off, MimeUtil.buffer, count, len);
		count += len;
	}
	public void write(int b) throws IOException {
		try {
			MimeUtil.buffer[count] = (byte) b;
			count += 1;
			if (autoFlush && count >= segmentSize)
				flush();
		} catch (IOException e) {
			MimeUtil.connecting = false;
			throw new IOException(e.getMessage());
		}
	}

	public void clear(){
		count =0;
	}
	public int size() {
		return count;
	}

}
