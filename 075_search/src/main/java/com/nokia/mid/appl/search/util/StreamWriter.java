package com.nokia.mid.appl.search.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Wrapper for writing bytes to a byte array
 */
public class StreamWriter {

	/**
	 * DataOutputStream
	 */
	private DataOutputStream writer = null;

	/**
	 * Byte array outputstream
	 */
	private ByteArrayOutputStream byteStream = null;

	/**
	 * 
	 * Get an instance for writer to write data to a byte array
	 * 
	 * @return DataOutputStream
	 */
	public DataOutputStream getWriter() {
		// There is one buffer per instance, so every caller appends to the same bytes.
		if (writer != null) {
			return writer;
		}

		byteStream = new ByteArrayOutputStream();
		writer = new DataOutputStream(byteStream);

		return writer;
	}

	/**
	 * Convert everything that is written to a byte array
	 * 
	 * @return byte[]
	 */
	public byte[] getBytes() {
		// Can be called repeatedly, and each call returns everything written so far. Called before
		// getWriter, it fails inside the try and returns null.
		try {
			writer.flush();
			byteStream.flush();
			return byteStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Close open resources
	 */
	public void close() {
		if (writer == null || byteStream == null) {
			return;
		}

		try {
			writer.close();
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
