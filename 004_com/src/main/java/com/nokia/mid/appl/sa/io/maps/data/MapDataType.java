/*
 * Base for map data types that serialise themselves through the codec, with read and write left to
 * subclasses. isExisted tests whether the next element has the expected type and name, for
 * optional fields, and readStringArray gathers consecutive strings into an array.
 */
package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public abstract class MapDataType {

	abstract public void write(final DataEncoder encoder) throws IOException,
			NullPointerException;

	abstract public void read(final DataDecoder decoder) throws IOException;

	/**
	 * Util method for reading message content checking both tag and name
	 */
	protected boolean isExisted(final int expectedTag,
			final String expectedName, final DataDecoder decoder)
			throws IOException {
		final int tagBuff = decoder.getType();

		// A type mismatch counts as an absent field: it is logged and false is returned, so the
		// caller skips it.
		if (expectedTag != tagBuff) {
			Log.note("[MapDataType.isExisted] expected type="
					+ expectedTag + ", got type=" + tagBuff);
			return false;
		}

		try {
			final String nameBuff = decoder.getName();
			if ((nameBuff == null) || !nameBuff.equalsIgnoreCase(expectedName)) {
				throw new IOException("Message structure is invalid, "
						+ "expected name=" + expectedName + ", "
						+ "got name=" + nameBuff);
			}
		} catch (final IOException e) {
			// Any failure reading the name, or a name mismatch, is rethrown as one IOException
			// that names only the expected attribute.
			throw new IOException("Message structure is invalid 1, "
					+ "no attribute name " + expectedName + " found.");
		}
		return true;
	}

	/**
	 * Utility method for reading elements of a sequence of string
	 */
	public String[] readStringArray(final DataDecoder decoder)
			throws IOException {
		String entry = null;
		Vector array = null;
		array = new Vector();
		int current = decoder.getType();

		// Strings are read until the decoder reports type 16; if that type comes first, an empty
		// array is returned.
		while (current != 16) {
			entry = decoder.getString(10);
			array.addElement(entry);
			current = decoder.getType();
		}

		String[] arrayPointer = null;
		arrayPointer = new String[array.size()];
		array.copyInto(arrayPointer);
		array = null;

		return arrayPointer;
	}

}
