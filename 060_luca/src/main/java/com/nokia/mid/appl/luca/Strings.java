package com.nokia.mid.appl.luca;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads strings and formatted text from resources. It will get the
 * right language file based on the locale. If there is no file for
 * the phone's locale the default language file is used.<br>
 * <br>
 * Strings can be static but they can also be formatted depending
 * on external or user input. Such strings are replaced with their
 * arguments in each call to {@link #getString(int, String[])}
 * <br>
 * The length and order of the string indices must correspond in
 * all locales.
 */
public class Strings {

	/** The singleton instance of the language interface */
	private static Strings instance = null;

	/** The stream to language resources */
	private static DataInputStream dis = null;

	/** The phone's current locale */
	public final static String locale =
		System.getProperty("microedition.locale");

	/** Private constructor */
	private Strings() {}

	/**
	 * Replace all given substrings in a string with other substrings
	 * @param text The original string
	 * @param original What to replace
	 * @param replace What to replace with
	 * @return The replaced string
	 */
	public static String replaceAll(String text, String original, String replace) {
		int index;
		int from = 0;

		do {
			index = text.indexOf(original, from);
			if (index >= 0) {
				text =
					text.substring(0, index) +
					replace +
					text.substring(index + original.length());
				from = index + replace.length();
			}
		} while (index >= 0);
		return text;
	}

	/**
	 * Fetch a string from the string resource without any parameters
	 * @param index The string index
	 * @return The string
	 */
	public static synchronized String getString(int index) {
		return getString(index, null);
	}

	/**
	 * Fetch a formatted string from the string resource.
	 * @param index The string index
	 * @param args Optional arguments in the string are replaced with these
	 * @return The string
	 */
	public static synchronized String getString(int index, String[] args) {
		// The stream position is shared static state, so lookups are synchronized and each one
		// rewinds to the file start.
		try {
			// Create instance or not
			if (instance == null) {
				instance = new Strings();
			}

			// If stream is not open then open it
			if (dis == null) {
				// Load string file resource
				InputStream is = instance.getClass().getResourceAsStream(
					"/lang." + locale
				);

				// If not available use the default language file
				if (is == null) {
					is = instance.getClass().getResourceAsStream(
						"/lang.xx"
					);
				}

				// If this is not possible then show a local error message
				if (is == null) {
					// With no language file at all every lookup returns "X", and the open is
					// retried on the next call.
					return "X";
				}

				// Open data input stream and
				// mark start-of-file position
				dis = new DataInputStream(is);
				// Marks the file start so reset can rewind for the next lookup. If more than 512
				// bytes were read since the mark, reset may fail and the stream is reopened
				// instead.
				dis.mark(512);
			}

			// Jump to requested position
			dis.skipBytes(2 * index);
			// The file starts with a table of 2-byte offsets, one per index. Example: index 5
			// skips 10 bytes and reads the offset at bytes 10–11.
			short start = dis.readShort();
			// The stream is now 2 * index + 2 bytes in, so this skips to the absolute offset. The
			// string there is in readUTF form: a 2-byte length, then the bytes.
			dis.skipBytes(start - 2 * index - 2);
			String str = dis.readUTF();

			// If the stream does not support marks then close it
			if (!dis.markSupported()) {
				// Close the stream and disable the object
				dis.close();
				// Without marks the stream is reopened from the resource on the next call.
				dis = null;
			}
			else {
				try {
					// Return to the start of the file for the next lookup
					dis.reset();
				}
				catch (IOException e) {
					// Close the stream and disable the object
					dis.close();
					dis = null;
				}
			}

			// Replace arguments in string?
			if (args != null) {
				// Accept only one argument, assume %U
				if (args.length == 1) {
					// A single argument replaces only "%U". With two or more, argument i replaces
					// "%iU", so a one-argument string must not use %0U.
					str = replaceAll(str, "%U", args[0]);
				}
				else {
					for (int i = 0; i < args.length; i++) {
						str = replaceAll(str, "%" + i + "U", args[i]);
					}
				}
			}
			return str;
		}
		catch (IOException e) {
			// Closed and cleared so the next call reopens the file, and the caller receives "E".
			if (dis != null) {
				try {
					dis.close();
				}
				catch (IOException ignored) {
				}
			}
			dis = null;
			return "E";
		}
	}
}
