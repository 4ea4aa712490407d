package com.nokia.mid.appl.search.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Wrapper for reading bytes from data
 */
public class StreamReader {

	/**
	 * DataInputStream
	 */
	private DataInputStream reader = null;
	/**
	 * Byte array inputstream
	 */
	private ByteArrayInputStream byteStream = null;

	/**
	 * 
	 * Get an instance for reader
	 * 
	 * @param bytes data to read from
	 */
	public DataInputStream getReader(byte[] bytes) {
		// The first array given is used. Later calls return the same reader and ignore their
		// argument, even after close.
		if (reader != null) {
			return reader;
		}

		byteStream = new ByteArrayInputStream(bytes);
		reader = new DataInputStream(byteStream);

		return reader;
	}

	/**
	 * Close open resources
	 */
	public void close() {
		// close leaves both fields set, so the reader is not rebuilt afterwards.
		if (reader == null || byteStream == null) {
			return;
		}

		try {
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			byteStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
