package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;

import com.nokia.mid.appl.emcl3.stream.SegmentedOutputStream;

/**
 * Static helpers for text, address, MIME and date handling. The methods without an array parameter
 * read and write the shared dataBuffer.
 */
public final class MailUtils {

	// Attached image for alerts
	private static Image alertImage = null;

	// Default and fallback character sets
	public static String defaultCharset = "US-ASCII", fallbackCharset, baseUrl;

	// Shared byte buffer and the streams working on it
	public static byte[] dataBuffer = new byte[56321];
	public static SocketConnection socketConnection;
	/**
	 * These streams hold the array given here. If dataBuffer is later replaced, they keep reading
	 * the old array.
	 */
	public static ByteArrayInputStream bufferInput = new ByteArrayInputStream(dataBuffer);
	public static DataInputStream dataInput = new DataInputStream(bufferInput);
	public static SegmentedOutputStream responseStream = new SegmentedOutputStream();
	public static DataOutputStream dataOutput = new DataOutputStream(responseStream);
	public static int labelX = 0, labelX2 = 0, valueX = 0, valueX2 = 0, smallLabelWidth = 0, boldLabelWidth = 0;
	public static DataOutputStream outputStream;
	public static DataInputStream inputStream;

	public static boolean connecting = false, cancelled = false;
	public static boolean allowAuthFailure = false;

	public static Vector pendingItems;

	public static Font smallFont;
	public static Font boldFont;

	public static long startTime = 0, elapsedTime = 0, availableSpace = 0;

	// Selectable entries, up to 8 plus two extra slots
	private static int maxEntries = 8;
	static String entryNames[] = new String[maxEntries+2];
	static short[] entryIds = new short[maxEntries+2];
	/**
	 * -1 marks that no entries have been loaded yet. Valid entries occupy indexes 0 to entryCount
	 * - 1.
	 */
	static int entryCount = -1;

	// File extensions and their MIME types
	protected static final String[] mimeTypes = {
		".wmlc", "application/vnd.wap.wmlc",
		".wmlsc", "application/vnd.wap.wmlscriptc",
		".prov", "application/vnd.wap.connectivity-wbxml",
		".cer.der", "application/x-x509-ca-cert",
		".crt", "application/x-x509-user-cert",
		".ngd", "application/x-nokiagamedata",
		".nth", "application/vnd.nok-s40theme",
		".nrt", "application/vnd.nokia.ringing-tone",
		".mxmf", "audio/vnd.nokia.mobile-xmf",
		".nwp", "image/vnd.nok-wallpaper",
		".sis", "***Symbian Game Download",
		".jar", "application/java-archive",
		".zip", "application/x-compressed",
		".mp4.mpg.mpeg", "video/mpeg",
		".3gp", "video/3gpp",
		".3gp", "audio/3gpp",
		".asf", "video/x-ms-asf",
		".ott", "audio/vnd.nok-ringingtone",
		".mp3", "audio/mpeg3",
		".wav", "audio/wav",
		".amr", "audio/amr",
		".aac", "audio/mp4 ",
		".midi", "audio/midi",
		".rmi", "audio/mid",
		".kar", "audio/x-midi",
		".awb", "audio/amr-wb",
		".spmid.smf.xmf", "audio/sp-midi",
		".rmf", "audio/rmf",
		".au", "audio/basic",
		".m3", "audio/m3u",
		".fif.jpeg.jpg", "image/jpeg",
		".png", "image/png",
		".tiff", "image/tiff",
		".wbmp", "image/vnd.wap.wbmp",
		".obmp.otb.ota", "image/vnd.nokia.ota-bitmap",
		".gif", "image/gif",
		".c3d", "image/vnd.nok-3Dscreensaver",
		".oplc", "image/vnd.nok-oplogo",
		".bmp", "image/bmp",
		".sdp", "Application/sdp",
		".ptt", "application/vnd.nok.ptt.group-wbxml",
		".doc.dot", "application/msword",
		".xls.xla", "application/vnd.ms-excel",
		".pps.ppt.ppz.pot", "application/vnd.ms-powerpoint",
		".pdf", "application/pdf",
		".ai.eps.ps", "application/postscript",
		".txt.list.log.lst.pl.text", "text/plain",
		".smil", "application/smil",
		".html", "text/html",
		".xml", "text/xml",
		".xhtml", "application/vnd.wap.xhtml+xml",
		".rtf", "text/richtext",
		".jad", "text/vnd.sun.j2me.app-descriptor",
		".vcs", "text/x-vcalendar",
		".vcf", "text/x-vcard",
		".wml", "text/vnd.wap.wml",
		".wmls", "text/vnd.wap.wmlscript",
		".mrv", "application/x-mrv.xml",
		".mm", "application/x-mrm-txt",
		".cvg", "***CVG (Binary SVG)",
		".css", "text/css",
		".cod", "text/x-co-desc",
		".eml.bin.exe.com.dll.class", "application/octet-stream"
	};

	/**
	 * Only static members are used, so no instances are created.
	 */
	private MailUtils() {
	}

	/**
	 * Cleans up all open connections and memory allocations.
	 */
	public static final void closeAll() {
		alertImage = null;
		try {
			inputStream.close();
		} catch (Exception e) {
		} finally {
			inputStream = null;
		}
		try {
			outputStream.close();
		} catch (Exception e) {
		} finally {
			outputStream = null;
		}
		try {
			socketConnection.close();
		} catch (Exception e) {
		} finally {
			socketConnection = null;
		}
		try {
			bufferInput.close();
		} catch (Exception e) {
		} finally {
			bufferInput = null;
		}
		try {
			dataInput.close();
		} catch (Exception e) {
		} finally {
			dataInput = null;
		}
		try {
			responseStream.close();
		} catch (Exception e) {
		} finally {
			responseStream = null;
		}
		try {
			dataOutput.close();
		} catch (Exception e) {
		} finally {
			dataOutput = null;
		}
		// After this, every dataBuffer helper fails with NullPointerException until dataBuffer is
		// assigned again.
		dataBuffer = null;
		System.gc();
	}

	/**
	 * Replaces coded spaces ("%20") with the space character (' ') in the
	 * specified text string and returns it.
	 *
	 * @param text  The text string
	 * @return The text string with the coded spaces replaced
	 */
	public static final String decodeSpaces(String text) {
		int spaceIndex = 0;
		String head = null;
		// The search resumes at the replaced position because the replacement is one character
		// shorter. Decoding is single-pass, so "%%2020" becomes "% 20".
		while((spaceIndex = text.indexOf("%20", spaceIndex)) > -1) {
			head = text.substring(0, spaceIndex);

			// Substitute the coded space with a white space
			text = head + " " + text.substring(spaceIndex + 3, text.length());
		}
		return text;
	}

	/**
	 * Returns the specified token string excluding the specified delimiter (if
	 * the selected delimiter is inside the given string).
	 *
	 * @param text  The original text string
	 * @param delimiter  The delimiter string to be excluded, beginning from the
	 * 		delimiter to the end of the string
	 * @return A sub-string of the given string that ends before the delimiter
	 */
	public static final String cutAt(String text, String delimiter) {
		String inputString = text;

		// Get the first occurance of the delimiter
		int delimiterIndex = text.indexOf(delimiter);

		if(delimiterIndex > -1) {

			// Cut out the remaining part of the string
			inputString = inputString.substring(0, delimiterIndex);
		}
		return inputString;
	}

	/**
	 * Closes the socket connection.
	 *
	 * @param wait  True if the operation is to wait to ensure that the
	 *				connection has been closed
	 */
	public static final void closeSocket(boolean wait) {
		try {
			if(socketConnection != null) {
				socketConnection.close();
			}
		} catch (Exception e) {
			// The error stays until dismissed.
			Alert alert = createErrorAlert(e.getMessage(), Alert.FOREVER);
			EMCL3.app.displayController.showAlert(alert);
		} finally {
			// The field is cleared and connecting is reset even if close threw, so a new
			// connection can be attempted.
			socketConnection = null;
			System.gc();
			connecting = false;
		}
		// The 1500 ms pause runs after cleanup whether or not the close succeeded.
		if(wait) {
				sleepMillis(1500);
		}
	}

	/**
	 * Makes sure the returned command object matches the passed parameters, or
	 * creates a new one if needed.  This helps to minimize the number of 
	 * objects required to be created.
	 * 
	 * @param command The command object to be set up as needed
	 * @param label The command title
	 * @param type The command action
	 * @param priority The command priority level
	 * @return The resulting command object
	 */
	public static final Command ensureCommand(Command command, String label, int type, int priority) {
		// A command is reused only when its type, label and priority all match. Otherwise a new
		// one is built.
		if(command == null || command.getCommandType() != type || !command.getLabel().equals(label) || command.getPriority() != priority) {
			command = new Command(label, type, priority);
		}
		return command;
	}

	/**
	 * Gets the system property for the specified key.
	 *
	 * @param key  The system property key
	 * @return The system property data, or empty string if it cannot be read
	 */
	public static final String getSystemProperty(String key) {
		String propertyData = null;
		try {
			// Returns null, not "", when the key simply has no value. The empty string is returned
			// only if the lookup throws.
			propertyData = System.getProperty(key);
		} catch (Exception e) {
			propertyData = "";
		}
		return propertyData;
	}

	/**
	 * Locates the specified byte pattern beginning from the selected start 
	 * point index to the specified end point index.
	 * The search returns the new index of the first matching occurrence of the 
	 * specified pattern. This method can be used for both case-insensitive and
	 * case-sensitive searches.
	 *
	 * @param data  The bytes array to be searched
	 * @param pattern  The byte pattern to be found
	 * @param start  The index to begin searching from (inclusive)
	 * @param end  The index to stop searching at (inclusive)
	 * @param ignoreCase  True for a case-insensitive search, false for a
	 *			case-sensitive search
	 * @return The new index of the first matching occurrence of the pattern; if
	 *		   the pattern is not found, then the return value is -1
	 *		   
	 */
	public static final int indexOfBytes(final byte[] data, final byte[] pattern, int start, 
		final int end, final boolean ignoreCase) {
		int result = -1;
		int patternLength = pattern.length;

		for(int index = start; index <= end && result == -1; index++) {
			result = index;
			for(int patternIndex = 0; patternIndex < patternLength && result != -1; patternIndex++) {
				final byte chunk1 = data[index + patternIndex];
				final byte chunk2 = pattern[patternIndex];
				if(!ignoreCase) {
					if(chunk1 == chunk2) {
						result = index;
					} else {

						// Reset the index
						result = -1;
					}
				} else {
					if(Character.toLowerCase((char) chunk1) == 
						Character.toLowerCase((char) chunk2)) {
						result = index;
					} else {

						// Reset the index
						result = -1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks whether or not the specified file exists on the device.
	 *
	 * @param url  The file connection URL
	 * @return True if file exists, or false if the file does not exists or
	 * 			file connections are not supported.
	 */
	public static final boolean fileExists(final String url) {
		// Returns false both when file connections are unsupported and when opening or checking
		// fails. The connection is always closed.
		boolean result = false;
		FileConnection file = null;
		if(EMCL3.fileConnectionSupported) {
			try {
				file = (FileConnection) Connector.open(url);

				// Check if file exists
				result = file.exists();

			} catch (Exception e) {
				result = false;
			} finally {
				try {
					if(file != null) {
						file.close();
					}
				} catch(Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Returns the size of the file at the given URL in bytes.
	 * 
	 * @param url The file connection URL
	 * @return The size of the file in bytes, or -1 if the file cannot be read
	 */
	public static final long getFileSize(final String url) {
		FileConnection file = null;
		// When file connections are unsupported, 0 is returned, not -1. The value -1 is returned
		// only when opening or reading the size fails.
		long fileSize = 0;
		if(EMCL3.fileConnectionSupported) {
			try {
				file = (FileConnection) Connector.open(url);
				fileSize = file.fileSize();
			} catch (Exception e) {
				fileSize = -1L;
			} finally {
				try {
					if(file != null) {
						file.close();
					}
				} catch(Exception e) {
				}
			}
		}
		return fileSize;
	}

	/**
	 * Locates the first occurrence of the specified string from the specified
	 * start point index to the specified end point index of the given buffer.
	 * This method only performs search operations that are case-sensitive.
	 *
	 * @param buffer  The bytes array to be searched
	 * @param toFind  The string to be found
	 * @param start  The index to begin searching from (inclusive)
	 * @param end  The index to stop searching at
	 * @return The index of the first matching occurrence of the string; 
	 *		   if the string is not found, then the return value is -1
	 */
	public static final int indexOfString(byte[] buffer, final String toFind, int start, int end) {
		// The first character is located with indexOfChar, and only then are the remaining
		// characters compared. A match may extend up to the end index, inclusive.
		int length = toFind.length();

		// Check the first character only
		char endChar = toFind.charAt(0);

		// Check each character
		for(int counter = start; counter < end; counter++) {

			// Check if the character is present
			counter = indexOfChar(buffer, endChar, counter, end);
			if(counter <= -1) {
				return -1;
			}

			// Check the rest of the characters
			int counter2;
			for(counter2 = 1; counter2 < length; counter2++) {
				if(counter + counter2 > end) {

					// Abort
					return -1;
				}
				if(toFind.charAt(counter2) != buffer[counter + counter2]) {

					// Start the scan one byte beyond this point
					counter += counter2 - 1;

					// Abort the match
					break;
				}
			}

			// Check if the whole string was found
			if(counter2 == length) {
				return counter;
			}
		}
		return -1;
	}

	/**
	 * Locates the specified character from the given start index to the end
	 * point index.
	 * The search returns the new index of the first matching occurrence of the 
	 * specified character. This method only performs search operations that 
	 * are case-sensitive.
	 *
	 * @param buffer  The bytes array to be searched
	 * @param toFind  The character to be found
	 * @param start  The index to begin searching from (inclusive)
	 * @param end  The index to stop searching at (exclusive)
	 * @return The new index of the first matching occurrence of the character; 
	 *		   if the character is not found, then the return value is -1
	 */
	public static final int indexOfChar(byte[] buffer, final char toFind, int start, int end) {
		int setLimit = start;
		// The end index is exclusive. A character found exactly at end still returns -1. For
		// example, finding 'c' in "abc" with start 0 and end 2 gives -1.
		while(toFind != buffer[setLimit] && setLimit < end) {
			setLimit++;
		}
		if(setLimit >= end) {

			// Return the error index
			return -1;
		}
		return setLimit;
	}

	/**
	 * Locates the last occurance of the specified character in the data
	 * buffer, searching backwards from the specified index.
	 * This method only performs search operations that are case-sensitive.
	 *
	 * @param toFind  The character to be found
	 * @param index  The index to begin searching backwards from (inclusive)
	 * @return The index of the found character
	 */
	public static final int lastIndexOfChar(final char toFind, int index) {
		int setLimit = index;
		while(setLimit > -1 && toFind != dataBuffer[setLimit]) {
			setLimit--;
		}
		return setLimit;
	}

	/**
	 * Returns the first address of the specified address list, which may be
	 * separated by commas or semicolons.
	 * 
	 * @param address  The address list
	 * @return The first address of the list
	 */
	public static final String stripAngleBracketsOf(String address) {

		// Substitute any other delimiters that may exist
		address = address.replace(';', ',');

		if(address.indexOf(',') > -1) {
			address = address.substring(0, address.indexOf(','));
		}
		return address;
	}

	/**
	 * Returns the number of addresses found in the specified address string
	 * value.
	 * 
	 * @param addressesData
	 * @return The number of address strings found
	 */
	public static final int countAddresses(String addressesData) {

		// Substitute the semi-colon with comma
		addressesData = addressesData.replace(';', ',');
		char currentChar = 0;

		// Count the number of separators
		int counter = 0;
		for(int c=0; c<addressesData.length(); c++) {
			currentChar = addressesData.charAt(c);
			if(currentChar == ',') {
				counter++;
			}
		}

		// Add 1 to the number of separators
		if(addressesData.length() > 0) {
			counter++;
		}

		// Total elements as indexed on arrays
		return counter;
	}

	/**
	 * Splits the specified address list at its commas and semicolons.
	 * 
	 * @param addressesData  A string containing the address data
	 * @return An array containing the address strings, or null if the list
	 *		   is empty
	 */
	public static final String[] splitAddresses(String addressesData) {

		// Substitute the semi-colon with comma
		addressesData = addressesData.replace(';', ',');
		String[] resultArray = null;

		// Create the result array
		int elements = countAddresses(addressesData);

		// Check if the array is now empty
		if(elements > 0) {

			// Create the result array
			resultArray = new String[elements];

			// Add the first element
			int addressStringStart = 0, addressStringEnd = 0, arrayIndex = 0;
			// Parts are neither trimmed nor skipped when empty. For example, "a,,b" yields "a", ""
			// and "b".
			for(int c = 0; c < elements; c++) {
				addressStringEnd = addressesData.indexOf(',', addressStringStart);
				if(addressStringEnd > -1) {
					arrayIndex = addressStringEnd;
				} else {
					arrayIndex = addressesData.length();
				}

				// Acquire the address data
				resultArray[c] = addressesData.substring(addressStringStart, arrayIndex);
				addressStringStart = arrayIndex + 1;
			}
		}
		return resultArray;
	}

	/**
	 * Returns the index of the first occurrence of the specified token
	 * in the current data buffer.
	 * The search returns the new index of the first matching occurrence of the 
	 * specified token string in the buffer.
	 * <p>
	 * This method only performs search operations that 
	 * are case-insensitive.
	 *
	 * @param start  The index to begin searching from (inclusive)
	 * @param end  The index to stop searching at (exclusive)
	 * @return The new index of the first matching occurrence of the string;
	 *		   if the string is not found, then the return value is -1
	 */
	public static final int indexOfIgnoreCase(String toFind, int start, int end) {
		int result = start, count;
		toFind = toFind.toLowerCase();

		// Check for minimum values
		if(start < 0 || end < 0)
		{
			return -1;
		}
		// A match may start as late as end - 1 and then reads toFind.length() - 1 bytes beyond
		// end, so the buffer must hold them.
		while(result < end) {
			for(count = 0; count < toFind.length(); count++) {
				final byte current = dataBuffer[result+count];
				final char expected = toFind.charAt(count);
				// Only ASCII 'A' to 'Z' are folded, by adding 32. toFind was lower-cased, so other
				// bytes must match exactly.
				if(current >= (byte)'A' && current <= (byte)'Z') {
					if(expected != (current + 32)) {
						break;
					}
				} else {
					if(expected != current) {
						break;
					}
				}
			}
			if(count == toFind.length()) {
				return result;
			}
			result++;
		}

		// Error
		return -1;
	}

	/**
	 * Returns true if the specified character value was found in the current 
	 * data array at the specified index, otherwise returns false.
	 * This method only performs search operations that are case-sensitive.
	 *
	 * @param index  The index where the character search will be performed
	 * @return True if the character is at the specified index
	 */
	public static final boolean charMatchesAt(char toFind, int index) {
		if(toFind == dataBuffer[index]) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the specified character string was found in the current 
	 * data array at the specified index, otherwise returns false.
	 * This method only performs search operations that are case-sensitive.
	 *
	 * @param index  The index where the character search will be performed
	 * @return True if the string is at the specified index
	 */
	public static final boolean matchesAt(String toFind, int index) {
		int strLength = toFind.length();
		for(int counter = 0; counter < strLength; counter++) {
			if(toFind.charAt(counter) != dataBuffer[counter + index]) {
			  return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the specified character string was found in the current 
	 * data array at the specified index, otherwise returns false.
	 * This method only performs search operations that are case-insensitive.
	 *
	 * @param index  The index where the character search will be performed
	 * @return True if the string is at the specified index
	 */
	public static final boolean matchesAtIgnoreCase(String toFind, int index) {
		int strLength = toFind.length();
		// The length is taken before lower-casing. Both values are equal for the ASCII text this
		// compares.
		toFind = toFind.toLowerCase();
		byte current;
		for(int counter = 0; counter < strLength; counter++) {
			current = dataBuffer[counter + index];
			if(current >= (byte)'A' && current <= (byte)'Z') {
				current = (byte)(current + 32);
			}
			if(toFind.charAt(counter) != current) {
			  return false;
			}
		}
		return true;
	}

	/**
	 * Parses the sub-buffer array to determine a number value.
	 * 
	 * @param startIndex  The first index of the number (inclusive)
	 * @param endIndex  The last index of the number (inclusive)
	 * @return The parsed number
	 */
	public static final int parseBufferInt(int startIndex, int endIndex) {
		
		boolean minus = false;
		int total = 0;
		// Digits accumulate left to right. For example, bytes "42" give 4 * 10 + 2. A '-' anywhere
		// in the range makes the result negative, and other bytes add nothing.
		for(int c = startIndex; c <= endIndex; c++) {
			if(dataBuffer[c] >= (byte)'0' && dataBuffer[c] <= (byte)'9') {
				total = total * 10;
				total += dataBuffer[c];
				total -= 48;

			} else if(dataBuffer[c] == (byte)'-') {
				minus = true;

			} else {
				new ProtocolException("");

			}
		}
		if(minus) {
		   total = -total;
		}
		return total;
	}

	/**
	 * Writes the specified string to the dataBuffer byte array.
	 * 
	 * @param value  The string to write
	 * @param writeIndex  The buffer index to start writing at
	 * @param end  True to end the string with a line break
	 * @return The buffer index following the written string data
	 */
	public static final int writeString(String value, int writeIndex, boolean end) {
		// A null value writes nothing, not even the line break, and returns writeIndex unchanged.
		if(value != null) {
			for(int counter = 0; counter < value.length(); counter++) {
				// Each char is cut to its low 8 bits. The caller must make sure that writeIndex
				// plus the length, plus 2 for the line break, fits in dataBuffer.
				dataBuffer[writeIndex++] = (byte) value.charAt(counter);
			}
			if(end) {
				dataBuffer[writeIndex++] = (byte) '\r';
				dataBuffer[writeIndex++] = (byte) '\n';
			}
		}
		return writeIndex;
	}

	/**
	 * Displays an alert dialog with the specified contents. 
	 * For error-messages, use the showAlert method instead.
	 * 
	 * @param message
	 * @param origin
	 */
	public static final void showMessage(String message, Displayable origin) {
		showAlert(message, origin, AlertType.INFO);
	}

	public static final String decodeHeader(final StoredPage page, final byte[] data, final String headerCharset) {
		// -1 means no length limit.
		return decodeHeaderAt(page, data, -1, headerCharset);
	}

	public static final String decodeHeaderAt(final StoredPage page, final byte[] data, final int bytesLengthLimit, final String headerCharset) {
		String result = null;
		try {
			// An explicit header charset overrides the page charset. Any failure while decoding
			// yields an empty string.
			if(headerCharset != null) {
				result = decodeText(data, 0, data.length-1, headerCharset.trim(), null, bytesLengthLimit, false);
			} else {
				if(page.charset != null && !page.charset.equals("")) {
					result = decodeText(data, 0, data.length-1, null, page.charset.trim(), bytesLengthLimit, false);
				} else {
					result = decodeText(data, 0, data.length-1, null, null, bytesLengthLimit, false);
				}
			}
		} catch(Exception e) {
			result = "";
		}
		return result;
	}

	public static final StringItem createStringItem(String name, final String content) {
		return createHintStringItem(name, content, false);
	}

	public static final StringItem createHintStringItem(String name, final String content, final boolean showHint) {
		StringItem hintItem = null;
		if(showHint) {
			// The suffix is the same string that decodeText appends to truncated text.
			hintItem = new StringItem(name, content + Strings.get(22));
		} else {
			hintItem = new StringItem(name, content);
		}
		int layout = hintItem.LAYOUT_2 | hintItem.LAYOUT_LEFT | hintItem.LAYOUT_TOP | hintItem.LAYOUT_NEWLINE_AFTER | hintItem.LAYOUT_EXPAND | hintItem.LAYOUT_VEXPAND;
		hintItem.setLayout(layout);
		return hintItem;
	}

	public static final TextField createTextField(String title, String content, int length, int inputConstraints) {
		// TextField rejects content longer than its maximum size, so the content is cut to length
		// first.
		if(content != null && content.length() > length) {
			content = content.substring(0, length);
		}
		final TextField text = new TextField(title, content, length, inputConstraints);
		int layout = text.LAYOUT_2 | text.LAYOUT_LEFT | text.LAYOUT_TOP | text.LAYOUT_NEWLINE_AFTER | text.LAYOUT_EXPAND | text.LAYOUT_VEXPAND;
		text.setLayout(layout);
		return text;
	}

	public static final EditableTextItem createFormField(String label, String contents, RecordEditor parent, int constraints) {
		final EditableTextItem field = new EditableTextItem(label, contents, (byte) 2, parent, constraints, -1, 1, null);
		int layout = field.LAYOUT_2 | field.LAYOUT_LEFT | field.LAYOUT_TOP | field.LAYOUT_NEWLINE_AFTER | field.LAYOUT_EXPAND | field.LAYOUT_VEXPAND;
		field.setLayout(layout);
		return field;
	}

	public static final EditableTextItem createSelectableField(String label, String contents, RecordEditor parent, int constraints, int linkType, StoredPage page) {
		final EditableTextItem field = new EditableTextItem(label, contents, (byte) 1, parent, constraints, linkType, 5, page);
		int layout = field.LAYOUT_2 | field.LAYOUT_LEFT | field.LAYOUT_TOP | field.LAYOUT_NEWLINE_AFTER | field.LAYOUT_EXPAND | field.LAYOUT_VEXPAND;
		field.setLayout(layout);
		return field;
	}

	/**
	 * Creates and displays an alert dialog with the specified contents.
	 * @param message  The alert contents to display
	 * @param origin  The previous Displayable item that was present when the
	 * 				alert is requested
	 * @param type  The kind of alert (informational or error)
	 */
	public static final void showAlert(String message, Displayable origin, AlertType type) {
		showAlertFor(message, origin, type, 2000);
	}

	/**
	 * Creates and displays an alert dialog with the specified contents
	 * for the specified time.
	 * 
	 * @param message
	 * @param origin
	 * @param type
	 * @param timeout
	 */
	public static final void showAlertFor(String message, Displayable origin, AlertType type, int timeout) {
		Alert alert = new Alert("\n", message, null, type);
		// The timeout is in milliseconds. showAlert uses 2000.
		alert.setTimeout(timeout);
		EMCL3.app.displayController.showAlertThen(alert, origin);
	}

	/**
	 * Escapes the backslashes and double quotes of the specified string
	 * with a backslash.
	 * @param aData
	 * @return The escaped string
	 */
	public static final String escapeQuotes(String aData) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example, a"b\c becomes a\"b\\c.
		int qustColonIndex = aData.indexOf("\\", 0);
		while(qustColonIndex > -1) {
			aData = aData.substring(0, qustColonIndex) + "\\" + aData.substring(qustColonIndex, aData.length());
			// The search resumes two characters on, past both the inserted and the original
			// character.
			qustColonIndex = aData.indexOf("\\", qustColonIndex + 2);
		}
		qustColonIndex = aData.indexOf("\"", 0);

		while(qustColonIndex > -1) {
			aData = aData.substring(0, qustColonIndex) + "\\" + aData.substring(qustColonIndex, aData.length());
			qustColonIndex = aData.indexOf("\"", qustColonIndex + 2);
		}

		return aData;
	}

	/**
	 * Returns the leading "=?charset?Q?" part of the first quoted-printable
	 * encoded word found in the specified byte range.
	 * @param data
	 * @param startIndex
	 * @param scriptLength
	 * @return The encoded word prefix, or null if not found
	 */
	public static final String extractEncodedWord(final byte[] data, final int startIndex, int scriptLength) {
		// Returns the text from "=?" through "?Q?" inclusive, such as "=?ISO-8859-1?Q?". Base64
		// words are not recognised here and give null.
		String result = null;
		final int initIndex = indexOfString(data, "=?", startIndex, scriptLength);
		int endIndex;
		if(initIndex != -1) {
			endIndex = indexOfString(data, "?Q?", initIndex, scriptLength);
			if(endIndex < 0) {
				endIndex = indexOfString(data, "?q?", initIndex, scriptLength);
			}
			if(endIndex != -1) {
				// Adding 3 includes the "?Q?" marker itself in the copied prefix.
				endIndex = endIndex + 3;
			} else {
				return result;
			}
			final byte[] stringBytes = new byte[endIndex - initIndex];
			System.arraycopy(data, initIndex, stringBytes, 0, endIndex - initIndex);
			result = new String(stringBytes);
		}
		return result;
	}

	/**
	 * Decodes the specified part of the byte array and returns it.
	 * 
	 * @param data
	 * @param startIndex
	 * @param scriptLength
	 * @param headerCharset
	 * @return The decoded string
	 */
	public static final String decodeTextPart(final byte[] data, int startIndex, int scriptLength, final String headerCharset, final String contentCharset) {
		String localcharset = headerCharset;
		String encoding = contentCharset;
		// Both charset names are trimmed before use. Null is kept as null.
		if(headerCharset != null) {
			localcharset = headerCharset.trim();
		}
		if(contentCharset != null) {
			encoding = contentCharset.trim();
		}
		return decodeText(data, startIndex, scriptLength, localcharset, encoding, -1, false);
	}

	/**
	 * Returns the decoded string of the specified bytes, including any
	 * quoted-printable or Base64 encoded words.
	 * 
	 * @param data
	 * @param startIndex
	 * @param scriptLength
	 * @param headerCharset
	 * @param contentCharset
	 * @return The decoded string
	 */
	public static final String decodeText(final byte[] data, final int startIndex, int scriptLength, final String headerCharset, final String contentCharset, int maxLength, boolean bytesOnly) {
		String stringData = "";
		int encodedWordIndex = 1, initIndex = -1;

		// Check if the string is invalid
		if(startIndex > -1 && scriptLength - startIndex < 0) {
			if(data != null) {
				return "";
			}
		}
		// Encoded-word decoding runs only when both "=?" and "?=" occur somewhere in the range.
		// Otherwise the whole range is decoded as plain text with one charset, and scriptLength is
		// treated as an inclusive end index.
		if(indexOfString(data, "=?", startIndex, scriptLength) > -1 && indexOfString(data, "?=", startIndex, scriptLength) > -1) {
			int checkIndex, checkBase64, decodedLength, encodedWordEndIndex = 0;
			byte[] originalBytes = null;

			// Decode the encoded words one after another
			for(checkIndex = startIndex; encodedWordIndex > 0 && checkIndex < scriptLength; checkIndex = encodedWordEndIndex + 2) {
				String quotedPrintable = null;

				// Check if the "=?" can be extracted
				initIndex = indexOfString(data, "=?", checkIndex, scriptLength);
				encodedWordIndex = indexOfString(data, "?Q?", checkIndex, scriptLength);
				if(encodedWordIndex < 0) {
					encodedWordIndex = indexOfString(data, "?q?", checkIndex, scriptLength);
				}
				// A Base64 word that comes first is decoded first.
				int base64Index = indexOfString(data, "?B?", checkIndex, scriptLength);
				if(base64Index < 0) {
					base64Index = indexOfString(data, "?b?", checkIndex, scriptLength);
				}
				if(base64Index > -1 && base64Index < encodedWordIndex) {
					encodedWordIndex = -1;
				}

				// Check if there is a content character set identifier
				String charset;
				// Charset precedence is the explicit header charset, then the name between "=?"
				// and the marker, then the content charset, then fallbackCharset.
				if(headerCharset != null) {
					charset = headerCharset;
				} else if(initIndex + 2 < encodedWordIndex) {
					charset = new String(data, (initIndex + 2), (encodedWordIndex - initIndex - 2));
				} else if(contentCharset != null) {
					charset = contentCharset;
				} else {
					charset = fallbackCharset;
				}

				// Find the "?=" 
				encodedWordEndIndex = indexOfString(data, "?=", encodedWordIndex + 3, scriptLength);
				// The charset name is capped at 30 characters, so a marker found far from its "=?"
				// cannot produce an unbounded name.
				if(charset.length() > 30) {
					charset = charset.substring(0, 30);
				}

				// Check if the a valid string can be extracted
				if(encodedWordIndex > checkIndex) {

					// Check if the encoded word has been closed
					if(encodedWordEndIndex > -1) {
						originalBytes = new String(data, encodedWordIndex + 3, (encodedWordEndIndex - encodedWordIndex - 3)).getBytes();
						for(int c = 0; c < originalBytes.length; c++) {
							// Q encoding writes a space as '_', so underscores are turned back
							// into spaces before the quoted-printable decoding.
							if(originalBytes[c] == (byte)'_') {
								originalBytes[c] = (byte)' ';
							}
						}
						decodedLength = Md5Codec.decodeQuotedPrintable(originalBytes, 0, originalBytes.length);
						// If the named charset is unsupported, decoding falls back first to
						// defaultCharset and then to the platform default, so a bad charset name
						// never aborts the header.
						try {
							quotedPrintable = new String(originalBytes, 0, decodedLength, charset);

						} catch (Exception e) {
							try {
								quotedPrintable = new String(originalBytes, 0, decodedLength, defaultCharset);

							} catch(Exception ex) {
								quotedPrintable = new String(originalBytes, 0, decodedLength);
							}
						}
					} else {
						// An opened word with no closing "?=" is decoded raw from its "=?" to
						// scriptLength. Setting encodedWordIndex to -1 then ends the loop.
						try {
							quotedPrintable = new String(data, initIndex, scriptLength - initIndex, fallbackCharset);

						} catch (Exception e) {
							quotedPrintable = new String(data, initIndex, scriptLength - initIndex);
						}
						encodedWordIndex = -1;
					}
				} else {

					// Search the Base64-encoded text that follows the "=?CHARSET?B?"
					encodedWordIndex = indexOfString(data, "?B?", checkIndex, scriptLength);
					if(encodedWordIndex < 0) {
						encodedWordIndex = indexOfString(data, "?b?", checkIndex, scriptLength);
					}

					// Check if there is a content character set identifier
					if(headerCharset != null) {
						charset = headerCharset;
					} else if(initIndex + 2 < encodedWordIndex) {
						charset = new String(data, (initIndex + 2), (encodedWordIndex - initIndex - 2));
					} else if(contentCharset != null) {
						charset = contentCharset;
					} else {
						charset = fallbackCharset;
					}

					// Find the end of the "=?CHARSET?Base64Text?="
					encodedWordEndIndex = indexOfString(data, "?=", encodedWordIndex + 3, scriptLength);
					// A Base64 word with no closing "?=" is read to the end of the array, not to
					// scriptLength.
					if(encodedWordEndIndex < 0) {
						encodedWordEndIndex = data.length;
					}
					if(encodedWordIndex < 0) {

						// Use the default text charset as no other choice
						quotedPrintable = new String(data, checkIndex, scriptLength - checkIndex + 1);
					} else {
						if(encodedWordIndex > checkIndex) {

							// Use the character set found after the "=?" to decode the bytes
							originalBytes = new byte[encodedWordEndIndex - encodedWordIndex - 3];
							System.arraycopy(data, encodedWordIndex + 3, originalBytes, 0, encodedWordEndIndex - encodedWordIndex - 3);
							checkBase64 = Md5Codec.base64DecodeInPlace(originalBytes, 0, encodedWordEndIndex - encodedWordIndex - 3);
							try {
								quotedPrintable = new String(originalBytes, 0, checkBase64, charset);
							} catch (Exception e) {
								try {
									quotedPrintable = new String(originalBytes, 0, checkBase64, defaultCharset);

								} catch(Exception ex) {
									quotedPrintable = new String(originalBytes, 0, checkBase64);
								}
							}
						}
					}
				}
				if(checkIndex > -1) {
					// Plain text between the previous word and the next "=?" is appended before
					// the decoded word, which keeps the original order.
					if(initIndex < data.length && checkIndex < initIndex) {
						try {
							stringData = stringData + new String(data, checkIndex, initIndex - checkIndex, fallbackCharset);

						} catch (Throwable t) {
							stringData = stringData + new String(data, checkIndex, initIndex - checkIndex);
						}
					}
				}

				// Append the encoded word at the end
				if(quotedPrintable != null) {
					stringData += quotedPrintable;
				}
			}
			if(maxLength > -1 && stringData.length() > maxLength) {
				// The truncation marker is added only when both charsets were supplied. In every
				// other case the result is left at full length.
				if(headerCharset != null && contentCharset != null) {
					stringData = stringData.substring(0, maxLength) + Strings.get(22);
					System.gc();
				}
			}
		} else {
			String charset;
			if(headerCharset == null && contentCharset == null) {
				charset = fallbackCharset;
			} else {
				if(contentCharset != null) {
					charset = contentCharset;
				} else {
				    charset = headerCharset;
				}
			}
			int scannedBytes = 0;
			// The limit applies only in text mode. For example, startIndex 10 and maxLength 50 set
			// the end index to 60, so 51 bytes are decoded and the marker is appended.
			if(maxLength > -1 && scriptLength - startIndex + 1 > maxLength && !bytesOnly) {
				scannedBytes = 1;

				// Include only limited number of bytes
				scriptLength = startIndex + maxLength;
			}
			try {
				if(!bytesOnly) {
					stringData = new String(data, startIndex, scriptLength - startIndex + 1, charset);
				} else {
					// In bytesOnly mode scriptLength is used as a byte count, not as an end index,
					// and the platform default charset is used.
					stringData = new String(data, startIndex, scriptLength);
				}
			} catch (Exception e) {
				try {
					stringData = new String(data, startIndex, scriptLength - startIndex + 1, defaultCharset);

				} catch (Exception ex) {
					stringData = new String(data, startIndex, scriptLength - startIndex + 1);
				}
			}
			if(scannedBytes != 0) {
				stringData = stringData + Strings.get(22);
			}
		}
		return stringData;
	}

	/**
	 * Extracts the addresses of the specified address list, separated by
	 * commas. If no address is found, the specified string is returned.
	 * 
	 * @param byteString  The address list
	 * @param betweenBrackets  True to return the addresses without angle
	 * 			brackets, false to enclose them in angle brackets
	 * @return The comma-separated addresses
	 */
	public static final String stripAngleBrackets(String byteString, boolean betweenBrackets) {
		StringBuffer aString = new StringBuffer(200);

		char lastCharacter2 = 0, currentCharacter = 0, lastCharacter = 0;
		int addressStartIndex = 0, tempEndIndex = 0;

		int limit = byteString.length() - 1;
		boolean bracketsFound = false;

		// Get the data from the string
		int index = 0;
		while(index < limit) {
			try {
				currentCharacter = byteString.charAt(index);

				// Check if the string contains valid address within brackets
				if(currentCharacter == '<') {

					// Skip any multiple "<<" values
					tempEndIndex = index + 1;
					while(byteString.charAt(tempEndIndex) == '<') {
						tempEndIndex++;
					}
					index = tempEndIndex - 1;
					addressStartIndex = index + 1;

					// Search for termination of the address
					lastCharacter2 = byteString.charAt(index++);
					while(lastCharacter2 != '>' && lastCharacter2 != ',' && 
							lastCharacter2 != ';' && lastCharacter2 != ' ' && 
							lastCharacter2 != '\r' && lastCharacter2 != '\n' && index <= limit) {
						lastCharacter2 = byteString.charAt(index++);
					}

					// Add 1 to the found string
					if(index > limit && lastCharacter2 != '>' && lastCharacter2 != ',' && 
							lastCharacter2 != ';' && lastCharacter2 != ' ' && lastCharacter2 != '\r' && 
							lastCharacter2 != '\n') {
						index++;
					}
					final String myAddy = byteString.substring(addressStartIndex, index - 1);
					if(betweenBrackets) {
						aString.append(myAddy);
					} else {
						aString.append('<');
						aString.append(myAddy);
						aString.append('>');
					}

					// Add the address to the result vector
					bracketsFound = true;

				} else if(currentCharacter == '"') {

					// Comment found: ignore all characters until the closing double-quote
					while(index < limit) {
						index++;

						// Check if the next character also ends the comment
						if(byteString.charAt(index) == '"') {
							break;

							// Check for a backslash
						} else if(byteString.charAt(index) == '\\') {
							index++;
						}
					}

					// Skip the last quote 
					index++;

				} else if(currentCharacter == '=') {

					// Skip up to the next space, dot or opening angle bracket
					while(index < limit) {
						index++;

						if(byteString.charAt(index) == ' ' || byteString.charAt(index) == '.' || byteString.charAt(index) == '<') {
							break;

							// Check for a backslash
							} else if(byteString.charAt(index) == '\\') {
							index++;
						}
					}

					// Skip the space
					if(byteString.charAt(index) != '<') {
						index++;
					}
				} else if(currentCharacter != ' ' && currentCharacter != ',' && 
						currentCharacter != ';' && currentCharacter != '\r' && currentCharacter != '\n') {
					boolean atSignPresent = false;
					lastCharacter = byteString.charAt(index);
					addressStartIndex = index;

					index = addressStartIndex + 1;

					// Search for termination of the address
					while(lastCharacter != ',' && lastCharacter != ';' && index <= limit && 
								lastCharacter != '<' && lastCharacter != ' ' && lastCharacter != '"' 
								&& lastCharacter != '\r' && lastCharacter != '\n') {
						if(byteString.charAt(index) == '@') {
							atSignPresent = true;
						}
						lastCharacter = byteString.charAt(index);
						index++;
					}

					// Add 1 to the found string
					if(index > limit && lastCharacter != '>' && lastCharacter != ',' && 
								lastCharacter != ';' && lastCharacter != ' ' && lastCharacter != '\r' && 
								lastCharacter != '\n') {
						index++;
					}
					// A bare token is kept only if it contains '@' and is not directly followed by
					// '<'. Otherwise the bracketed form that follows is used instead.
					if(atSignPresent && ((index > limit || byteString.charAt(index) != '<') && 
								index - addressStartIndex > 0)) {

						// Add the address to the result vector
						final String myAddy = byteString.substring(addressStartIndex, index - 1);
						if(betweenBrackets) {
							aString.append(myAddy);
						} else {	
							// Check if '<' is enough or if '>' must be included
							aString.append("<");
							aString.append(myAddy);
							if(myAddy.indexOf('>') < 0) {
								aString.append(">");
							}
						}
						bracketsFound = true;
					}
				} else {

					// Ignore the separator
					index++;
				}
				// Commas go only between results. A trailing comma left by the last address is
				// removed after the loop.
				if(bracketsFound && index < limit) {
					aString.append(",");
				}
				bracketsFound = false;
			} catch (Exception e) {
				index++;
			}
		}
		if(aString.length() != 0 && aString.charAt(aString.length() - 1) == ',') {
			aString.deleteCharAt(aString.length() - 1);
		}

		// Check if the resulting string was empty
		if(aString.length() == 0) {
			if(!byteString.trim().equals("")) {
				return byteString;
			}
		}
		return aString.toString();
	}

	public static final String checksumOf(String folderAddress, String messageAddress) {
		return checksumHex(folderAddress + " " + messageAddress);
	}

	public static final String checksumHex(final String header) {
		// The sum does not depend on character order, so anagrams give the same checksum. For
		// example, "ab" is 97 + 98 = 195 and gives "c3".
		long sum = 0;
		for(int c = 0; c < header.length(); c++) {
			sum += header.charAt(c);
		}

		long mod = sum % Integer.MAX_VALUE;
		// The cast to short makes sums from 32768 to 65535 negative. For example, 40000 becomes
		// "ffff9c40".
		return Integer.toHexString((short) mod);
	}

	public static final String replaceAddress(String orgAddress, String targetAddresses, String targetedAddress) {
		// The original address is matched as a substring, and only its first occurrence is
		// removed.
		int addressIndex = targetAddresses.indexOf(orgAddress);
		int startIndex = addressIndex;
		int removedLength = orgAddress.length();

		if(addressIndex > -1) {

			// Check if there was an opening angle bracket
			if(addressIndex - 1 > -1 && targetAddresses.charAt(addressIndex - 1) == '<') {
				startIndex--;
				removedLength += 1;

				// Check if there was a closing angle bracket
				if(startIndex + removedLength < targetAddresses.length() && 
							targetAddresses.charAt(startIndex + removedLength) == '>') {
					removedLength += 1;
				}
			}
			targetAddresses = targetAddresses.substring(0, startIndex) + 
									targetAddresses.substring(startIndex + removedLength, targetAddresses.length());
		}

		// Set the forward address
		if (targetedAddress != null && targetedAddress.length() > 0) {
			// The new address is placed first, and the list is then normalised without angle
			// brackets.
			targetAddresses = targetedAddress + "," + targetAddresses;
		}

		// Extract the addresses without angle brackets
	  	targetAddresses = stripAngleBrackets(targetAddresses, true);
		return targetAddresses;
	}

	public static final String substringFrom(String source, String stopAt, int startIndex) {
		int aCount = source.length();
		// With a null stopAt the rest of the string is returned. A stopAt that is not found makes
		// indexOf return -1, and substring throws.
		if(stopAt != null) {
			aCount = source.indexOf(stopAt, startIndex);
		}
		return source.substring(startIndex, aCount);
	}

	/**
	 * Returns a 0-based month, as used by Calendar.MONTH. The match is case-sensitive, and
	 * anything else gives -1.
	 */
	public static final int monthIndex(String monthName) {
		if(monthName.equals("Jan")) {
			return 0;
		} else if(monthName.equals("Feb")) {
			return 1;
		} else if(monthName.equals("Mar")) {
			return 2;
		} else if(monthName.equals("Apr")) {
			return 3;
		} else if(monthName.equals("May")) {
			return 4;
		} else if(monthName.equals("Jun")) {
			return 5;
		} else if(monthName.equals("Jul")) {
			return 6;
		} else if(monthName.equals("Aug")) {
			return 7;
		} else if(monthName.equals("Sep")) {
			return 8;
		} else if(monthName.equals("Oct")) {
			return 9;
		} else if(monthName.equals("Nov")) {
			return 10;
		} else if(monthName.equals("Dec")) {
			return 11;
		}
		return -1;
	}

	public static final TimeZone getTimeZone(String zoneAbbreviation) {
		return TimeZone.getTimeZone(zoneAbbreviation);
	}

	// Milliseconds of a leading "+hhmm" or "-hhmm" offset, else 0
	private static long numericOffset(String zone) {
		try {
			long offset = (Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3, 5))) * 60000L;
			return zone.charAt(0) == '-' ? -offset : zone.charAt(0) == '+' ? offset : 0L;
		} catch(Exception e) {
			return 0L;
		}
	}

	/**
	 * Parses the specified RFC-2822 style date.
	 * @param dateString RFC-2822 date
	 * @return The date in milliseconds, or the current time if the date
	 * 			cannot be parsed
	 */
	public static final long parseDate(String dateString) {
		long millis;
		Calendar calendar = null;
		int day = 0, year = 0, month = 0, hour = 0, minutes = 0, 
			seconds = 0, zoneIndex = 0, dayEndIndex = 0;
		TimeZone zone = null;
		String month2 = null, zoneText = null;
		try {
			dateString = dateString.trim();
			// Three layouts are accepted: "Dayname, day month year hh:mm:ss zone", the same layout
			// without the day name (it starts with a digit), and "Dayname month day hh:mm:ss
			// year".
			if(dateString.indexOf(",") != -1) {
				dayEndIndex = dateString.indexOf(", ") + 2;
			} else if(Character.isDigit(dateString.charAt(0))) {
				dayEndIndex = 0;
			} else {
				dayEndIndex = -1;

				// Dayname month day hh:mm:ss year
				zoneIndex = dateString.indexOf(" ") + 1;
				month2 = substringFrom(dateString, " ", zoneIndex);
				zoneIndex += month2.length() + 1;
				month = monthIndex(month2);

				month2 = substringFrom(dateString, " ", zoneIndex);
				zoneIndex += month2.length() + 1;
				day = Integer.parseInt(month2);

				// Get the hour-minute separator
				month2 = substringFrom(dateString, ":", zoneIndex);
				zoneIndex += month2.length() + 1;
				hour = Integer.parseInt(month2);

				// Get the minute-second separator
				month2 = substringFrom(dateString, ":", zoneIndex);
				zoneIndex += month2.length() + 1;
				minutes = Integer.parseInt(month2);

				// Get the seconds; the year is assumed to follow after the
				// length of the minutes part
				String secondsPart = substringFrom(dateString, " ", zoneIndex);
				zoneIndex += month2.length() + 1;
				seconds = Integer.parseInt(secondsPart);

				// Get the rest of the string for year although normally 4 digits only
				month2 = substringFrom(dateString, null, zoneIndex);
				// Years shorter than four digits get a "20" prefix. For example, "99" becomes
				// 2099.
				if(month2.length() < 4) {
					month2 = "20" + month2;
				}
				year = Integer.parseInt(month2);
			}
			if(dayEndIndex != -1) {

				// [Dayname,] day month year hh:mm:ss tzone
				month2 = substringFrom(dateString, " ", dayEndIndex);
				// Each field ends at the next separator. A missing separator makes substringFrom
				// throw, and the catch then returns the current time.
				zoneIndex = dayEndIndex + (month2.length() + 1);
				day = Integer.parseInt(month2);

				month2 = substringFrom(dateString, " ", zoneIndex);
				zoneIndex += month2.length() + 1;
				month = monthIndex(month2);

				// Get the year, normally 4 digits
				month2 = substringFrom(dateString, " ", zoneIndex);
				zoneIndex += month2.length() + 1;
				if(month2.length() < 4) {
					month2 = "20" + month2;
				}
				year = Integer.parseInt(month2);

				// Get the hour-minute separator
				month2 = substringFrom(dateString, ":", zoneIndex);
				zoneIndex += month2.length() + 1;
				hour = Integer.parseInt(month2);

				// Get the minute-second separator
				month2 = substringFrom(dateString, ":", zoneIndex);
				zoneIndex += month2.length() + 1;
				minutes = Integer.parseInt(month2);

				// Get the seconds
				month2 = substringFrom(dateString, " ", zoneIndex);
				zoneIndex += month2.length() + 1;
				seconds = Integer.parseInt(month2);

				// Get the rest of the string for the time zone
				zoneText = substringFrom(dateString, null, zoneIndex);
				zone = getTimeZone(zoneText);

			}

			// The parsed date parts should be set here next
			calendar = Calendar.getInstance();
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, seconds);
			if(zone != null) {
				calendar.setTimeZone(zone);
			}
			millis = calendar.getTime().getTime() - numericOffset(zoneText);

		} catch(Exception e) {
			millis = System.currentTimeMillis();
		}
		return millis;
	}

	/**
	 * Formats the current time to RFC822 format.
	 * @return RFC822-format of the current time
	 */
	public static final String currentRfcDate() {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		return formatRfcDate(cal, TimeZone.getDefault());
	}

	/**
	 * Formats the passed Calendar to RFC822 format.
	 * @param cal The calendar object with the time set that should
	 * be formatted to RFC822 format
	 * @param zone The timezone to display if any
	 * @return The time in RFC822 format
	 */
	public static final String formatRfcDate(Calendar cal, TimeZone zone) {
		final String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 to 6 is used.
		final String days[] = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
		final StringBuffer buf = new StringBuffer(50);

		// Set the day of the week
		buf.append(days[cal.get(Calendar.DAY_OF_WEEK) - 1]);
		buf.append(", ");

		// Set the day of the month
		buf.append(padNumber(cal.get(Calendar.DAY_OF_MONTH), 2));
		buf.append(" ");

		// Month
		buf.append(months[cal.get(Calendar.MONTH)]);
		buf.append(" ");

		// Year
		buf.append(cal.get(Calendar.YEAR));
		buf.append(" ");

		// Calculate the time
		buf.append(padNumber(cal.get(Calendar.HOUR_OF_DAY), 2));
		buf.append(":");
		buf.append(padNumber(cal.get(Calendar.MINUTE), 2));
		buf.append(":");
		buf.append(padNumber(cal.get(Calendar.SECOND), 2));
		if(zone != null) {
			// The offset in effect on the calendar's date is in milliseconds. For example,
			// -18000000 becomes -18000 seconds and is written as "-0500".
			int mSeconds = zone.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.DAY_OF_WEEK), ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND)) * 1000) / 1000;
			if(mSeconds >= 0) {
				buf.append(" +");
			} else {
				buf.append(" -");
				mSeconds = -mSeconds;
			}
			int hours = mSeconds / 3600;
			int minutes = mSeconds % 3600 / 60;
			buf.append(padNumber(hours, 2));
			buf.append(padNumber(minutes, 2));
		}
		return buf.toString();
	}

	private static String padNumber(int number, int numchars) {
		String stringDataZero  = "0000";
		String s = Integer.toString(number);
		// Pads with zeros to numchars, which may be at most 4. For example, padNumber(7, 2) gives
		// "07". A number with more digits than numchars makes substring throw.
		return stringDataZero.substring(s.length(), numchars) + s;
	}

	/**
	 * Returns a unique ID string for use with for example the 
	 * Message-ID header.
	 * @param cal The calendar object with the correct time set 
	 * @return The unique ID string
	 */
	public static final String buildUniqueId(Calendar cal) {
		final StringBuffer buf = new StringBuffer();
		// The parts are joined without separators: the low 32 bits of the current time, then day,
		// 0-based month and year in hex, then ':' and the milliseconds in hex.
		buf.append(Integer.toHexString((int)System.currentTimeMillis()));
		buf.append(Integer.toHexString(cal.get(Calendar.DAY_OF_MONTH)));
		buf.append(Integer.toHexString(cal.get(Calendar.MONTH)));
		buf.append(Integer.toHexString(cal.get(Calendar.YEAR)));
		buf.append(":");
		buf.append(Integer.toHexString(cal.get(Calendar.MILLISECOND)));
		return buf.toString();
	}

	/**
	 * Creates and returns the selection list of the stored entries, with the
	 * entry matching the specified name selected.
	 * 
	 * @return The list with all entries added for selection
	 */
	public static final List createSelectionList(String compareValue) {
		List entryList = new List(Strings.get(33), List.IMPLICIT);
		entryList.setFitPolicy(List.TEXT_WRAP_ON);

		// Add back-Command for List items
		entryList.addCommand(EMCL3.app.backCommand);
		entryList.setCommandListener(EMCL3.app);

		// Add the labels to the List items, selecting the last one by default
	 	int selection = entryCount - 1;  
		for(int c = 0; c < entryCount; c++) {
			if(compareValue != null && compareValue.length() > 0 && entryNames[c] != null) {
				if(entryNames[c].toLowerCase().compareTo(compareValue.toLowerCase()) == 0) {
					selection = c;
				}
			}

			// Add the entry label
			entryList.append(Strings.get(entryIds[c]), null);
		}
		entryList.setSelectedIndex(selection, true);
		return entryList;
	}

	/**
	 * Returns a list of options to adjust application operation.
	 * 
	 * @return The options list
	 */
	public static final List createOptionList() {
		List dummy = new List(Strings.get(94), List.IMPLICIT);
		dummy.setFitPolicy(List.TEXT_WRAP_ON);

		// Add the labels to the List items
		dummy.append(Strings.get(96), null);
		dummy.append(Strings.get(95), null);

		// MIDlet-wide commands
		dummy.addCommand(EMCL3.app.backCommand);

		// Set the select command of the list
		EMCL3.app.selectCommand = ensureCommand(EMCL3.app.selectCommand, Strings.get(200), Command.OK, 0);
		dummy.setSelectCommand(EMCL3.app.selectCommand);

		// MIDlet-wide listener
		dummy.setCommandListener(EMCL3.app);

		return dummy;
	}

	/**
	 * Throws an exception if there is not enough free space on the storage
	 * source or the maximum number of messages has been reached.
	 */
	public static final void checkFreeSpace() throws ProtocolException {
		// Free space is checked before the message count, so a full store reports the space
		// message first.
		if(availableSpace <= 56320L) {
			throw new ProtocolException(Strings.get(158), AlertType.INFO, 3000);
		}

		// Check for maximum number of messages
		int messageTotal = 0;
		for(int c = 0; c < RecordEntry.groupSizes.length; c++) {
			messageTotal += RecordEntry.groupSizes[c];
		}
		if(messageTotal >= RecordEntry.slotsPerStore) {
			throw new ProtocolException(Strings.get(205), AlertType.INFO, 3000);
		}
	}

	public static final Alert createInfoAlert(String title, int timeout) {
		Alert infoAlert = new Alert("\n", title, null, AlertType.INFO);
		infoAlert.setTimeout(timeout);
		return infoAlert;
	}

	public static final Alert createErrorAlert(String title, int timeout) {
		Alert errorAlert = new Alert("\n", title, null, AlertType.ERROR);
		errorAlert.setTimeout(timeout);
		return errorAlert;
	}

	public static final Alert createConfirmAlert(String title, int timeout) {
		Alert confirmAlert = new Alert("\n", title, null, AlertType.CONFIRMATION);
		confirmAlert.setTimeout(timeout);
		return confirmAlert;
	}

	public static final Alert createProgressAlert(String title, int timeout) {
		// The 1x1 image is cached and shared by progress alerts until closeAll clears it.
		if(alertImage == null) {
			alertImage = Image.createImage(1, 1);
		}
		Alert progressAlert = new Alert("\n", title, alertImage, AlertType.INFO);
		progressAlert.setTimeout(timeout);
		progressAlert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		return progressAlert;
	}

	public static final Alert createPlainAlert(String title) {
		return new Alert("\n", title, Image.createImage(1, 1), AlertType.INFO);
	}

	public static final Alert createAlertWithCommands(String title, CommandListener listener, Command command1, Command command2) {
		Alert progressAlert = createPlainAlert(title);
		progressAlert.addCommand(command1);
		progressAlert.addCommand(command2);
		progressAlert.setCommandListener(listener);
		return progressAlert;
	}

	/**
	 * Prepares the alert for display.
	 * @param alert the alert to be prepared
	 * @param listenerCopy the listener to use for new listeners, or null
	 * if no change in listeners is to be set
	 * @return the resulting prepared alert
	 */
	public static final Alert prepareAlert(Alert alert, CommandListener listenerCopy) {

		// Check if the alert close automatically
		if(alert.getTimeout() != Alert.FOREVER) {

			// Check if new command listener needs to be set
			if(listenerCopy != null) {
				alert.setCommandListener(listenerCopy);
			}

			alert.removeCommand(Alert.DISMISS_COMMAND);
		}
		return alert;
	}

	/**
	 * Suspends the current thread for the specified amount of time.
	 * 
	 * @param time
	 */
	public static final void sleepMillis(int time) {
		try {

			// Wait for some time
			Thread.sleep(time);

		} catch (InterruptedException e) {
		}
	}

	/**
	 * Sorts the identifiers by their dates, newest first, according to the
	 * quick sort algorithm.
	 * 
	 * @param ids
	 * @param dates
	 * @param start
	 * @param end
	 */
	public static final void sortByTime(short[] ids, long[] dates, 
			final int start, final int end) {
		if(end > start) {
			int i = start - 1, j = end;
			// The last element is the pivot. Dates greater than it move left and smaller ones move
			// right, which gives descending order.
			long timeValue = dates[end];
			long timeTemp = 0;
			short idValue = 0;
			while(true) {

				// Skip the dates newer than the pivot
				i++;
				if(timeValue - dates[i] < 0) {
					continue;
				}

				// Skip the dates older than the pivot
				while(j > 0) {
					j--;
					if(timeValue - dates[j] <= 0) {
						break;
					}
				}
				// Once the scans cross, the pivot is swapped into slot i. Each side is then sorted
				// recursively without slot i, which is already in its final place.
				if(i >= j) {

					// Swap the date value
					timeTemp = dates[i];
					dates[i] = dates[end];
					dates[end] = timeTemp;

					// Swap the identifiers
					idValue = ids[i];
					ids[i] = ids[end];
					ids[end] = idValue;

					// Sort the sub-vectors recursively
					sortByTime(ids, dates, start, i - 1);
					sortByTime(ids, dates, i + 1, end);
					return;
				}

				// Swap the date value
				timeTemp = dates[i];
				dates[i] = dates[j];
				dates[j] = timeTemp;

				// Swap the identifiers
				idValue = ids[i];
				ids[i] = ids[j];
				ids[j] = idValue;
			}
		}
	}

	/**
	 * Returns the specified character set name if the character set is
	 * known. If not, the fallback, default or ASCII character set name is
	 * returned instead.
	 * 
	 * @param originalFormat
	 * @return The supported character set name
	 */
	public static final String resolveCharset(String originalFormat) {
		final byte[] testData = new byte[10];
		ByteArrayInputStream test = new ByteArrayInputStream(testData);
		String charsetFormat = null;
		InputStreamReader streamReader = null;
		try {

			// Try to use the original character set
			streamReader = new InputStreamReader(test, originalFormat);

			// Set the local value to return 
			charsetFormat = originalFormat;

		} catch (UnsupportedEncodingException e2) {
			try {

				// Try the fallback configurable character set
				streamReader = new InputStreamReader(test, fallbackCharset);

				// Set the local value to return 
				charsetFormat = fallbackCharset;

			} catch (UnsupportedEncodingException e3) {
				try {

					// Try the default configurable character set
					streamReader = new InputStreamReader(test, defaultCharset);

					// Set the local value to return 
					charsetFormat = defaultCharset;

				} catch (UnsupportedEncodingException e4) {

					// Try the ISO default for ASCII
					charsetFormat = "ASCII";

				}
			}
		} finally {
			try {
				// streamReader stays null if every probe failed, and the NullPointerException from
				// close is ignored.
				streamReader.close();

			} catch (Exception e) {
			}
			try {
				test.close();

			} catch (Exception e) {
			}
		}
		return charsetFormat;
	}

	/**
	 * Returns the MIME-type from the mimeTypes array for the specified 
	 * file type.
	 *
	 * @param file  The file name to use for the MIME-type
	 * @return The MIME-type string for the selected file type
	 */
	public static final String getMimeType(String file) {
		String aMimeType = null;
		// The last dot decides the extension. For example, "photo.JPG" is lower-cased to ".jpg"
		// and resolves to "image/jpeg". A name without a dot gets "application/octet-stream".
		int index = file.lastIndexOf('.');
		if(index > -1) {
			aMimeType = file.substring(index, file.length());
			if(aMimeType != null && aMimeType.length() > 0) {
				// Use lower-case format in search
				aMimeType = aMimeType.toLowerCase();

				// Get the correct MIME-type for the specified file extension
				for(int c = 0; c < mimeTypes.length; c+=2) {
					if(mimeTypes[c].indexOf(aMimeType) != -1) {
					  return mimeTypes[c+1];
					}
				}
			}
		}
		return mimeTypes[mimeTypes.length-1];
	}

	/**
	 * Checks if the specified MIME-type is known by the mailer application.
	 * 
	 * @param mimeType  The input MIME object type
	 * @return True if the type is known, or false if not
	 */
	public static final boolean isKnownMimeType(String mimeType) {
		if(mimeType == null) return false;

		// Use lower-case format in search
		mimeType = mimeType.toLowerCase().trim();
		int mimeIndex1 = -1, mimeIndex2 = -1;
		// A type without '/' makes substring throw.
		String mimeSubType = mimeType.substring(0, mimeType.indexOf("/"));

		// Get the correct MIME-index for the specified file extension
		for(int c = 1; c < mimeTypes.length && mimeIndex1 == -1; c+=2) {
			if(mimeTypes[c].indexOf(mimeType) != -1) {
				mimeIndex1 = c;
			} else if(mimeTypes[c].indexOf(mimeSubType) != -1) {
				mimeIndex2 = c;
			}
		}

		// Return the result
		if(mimeIndex1 != -1 || mimeIndex2 != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the extension for the specified MIME-type from the mimeTypes 
	 * array or an empty string if not found.
	 *
	 * @param mimeType  The MIME object type
	 * @return The string containing the preferred file extension for the 
	 * 		selected MIME-type
	 */
	public static final String getExtension(final String mimeType) {
		String extensionString = "";
		final int[] typeIndexes = findMimeIndex(mimeType);

		// Check if the index was found
		if(typeIndexes[0] != -1) {
			// The extension list sits just before its type, hence the minus one.
			int mimeIndex = typeIndexes[0] - 1;
			int fileExtentionIndex = mimeTypes[mimeIndex].indexOf('.');
			int fileExtentionIndex2 = mimeTypes[mimeIndex].indexOf('.', fileExtentionIndex + 1);
			if(fileExtentionIndex != -1) {
				if(fileExtentionIndex2 != -1 && fileExtentionIndex < fileExtentionIndex2) {
					extensionString = mimeTypes[mimeIndex].substring(fileExtentionIndex, fileExtentionIndex2);
				} else {
					extensionString = mimeTypes[mimeIndex].substring(fileExtentionIndex, mimeTypes[mimeIndex].length());
				}
			}
		}
		return extensionString;
	}

	/**
	 * Gets the position of the specified MIME-type in the mimeTypes array.
	 *
	 * @param mimeType  The MIME object type
	 * @return The integer array containing the index of the matching 
	 * 			MIME-type, and the index of a MIME-type of the same 
	 *			main type, or -1 where none is found
	 */
	public static final int[] findMimeIndex(String mimeType) {

		// Use lower-case format in search
		mimeType = mimeType.toLowerCase().trim();
		int mimeIndex1 = -1, mimeIndex2 = -1;
		// The type must contain '/'. Without it, indexOf returns -1 and substring throws.
		String mimeSubType = mimeType.substring(0, mimeType.indexOf("/"));

		// Get the correct MIME-index for the specified file extension
		for(int c = 1; c < mimeTypes.length && mimeIndex1 == -1; c+=2) {
			if(mimeTypes[c].indexOf(mimeType) != -1) {
				mimeIndex1 = c;
			} else if(mimeTypes[c].indexOf(mimeSubType) != -1) {
				mimeIndex2 = c;
			}
		}
		// Both returned values are odd indexes into mimeTypes. The first is an exact containment
		// match and the second is the last type seen with the same main type. Each is -1 if no
		// match was found.
		return new int[]{mimeIndex1, mimeIndex2};
	}

	/**
	 * Checks if the specified MIME-type is one of the text types of the
	 * mimeTypes array, from "text/plain" to "text/css".
	 * 
	 * @param mimeType  The input MIME object type
	 * @return True if the type is in that range, or false if not
	 */
	public static final boolean isMediaType(String mimeType) {
		if(mimeType == null) return false;

		// Use lower-case format in search
		mimeType = mimeType.toLowerCase().trim();

		int mimeIndex1 = -1;

		// Get the correct MIME-index for the specified file extension
		for(int c = 1; c < mimeTypes.length && mimeIndex1 == -1; c+=2) {
			// Matching is by containment, so "audio/mp4" still finds the entry "audio/mp4 ", which
			// has a trailing space.
			if(mimeTypes[c].indexOf(mimeType) != -1) {
				mimeIndex1 = c;
			}
		}

		// Return the result
		if(mimeIndex1 > 92 && mimeIndex1 < 122) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the specified URL string is an RMS URL.
	 * 
	 * @param testUrl  The URL string to test for RMS formatting
	 * @return True if this is an RMS URL string
	 */
	public static final boolean isRmsUrl(final String testUrl) {
		if(testUrl.indexOf("midlet-rms:///;") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Parses the specified URL string for the RMS URL storage index.
	 * 
	 * @param testUrl  The URL string to test for RMS formatting
	 * @return The RMS storage index if any, or -1 if not valid
	 */
	public static final int parseRmsIndex(final String testUrl) {
		int result = -1;

		// Check if it is an RMS URL
		if(MailUtils.isRmsUrl(testUrl) == true) {
			try {
				result = Integer.parseInt(testUrl.substring(testUrl.indexOf(';') + 1, testUrl.lastIndexOf(';')));
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	/**
	 * Parses the specified URL string to find the file name, with its coded
	 * spaces decoded.
	 * 
	 * @param url  The input URL string
	 * @return The file name that was found in the URL string
	 */
	public static final String extractFileName(final String url) {
		// RMS URLs take the text after the last ';', other URLs the text after the last '/'. For
		// example, ".../My%20Pic.jpg" gives "My Pic.jpg".
		final String fileName = url.substring(url.lastIndexOf(isRmsUrl(url) ? ';' : '/') + 1, url.length());
		return decodeSpaces(fileName);
	}

	/**
	 * Creates a TCP connection to the configured target host and port.
	 * 
	 * @param config The configuration settings to use for the connection
	 * @param useDedicatedSettings True if to use the dedicated server and
	 * 			port instead of the default server and port
	 * @return The opened connection
	 * @throws IOException
	 * @throws CertificateException
	 * @throws ConnectionNotFoundException
	 * @throws IllegalArgumentException
	 */
	public static final SocketConnection openConnection(final AccountSettings config, final boolean useDedicatedSettings) 
			throws IOException, CertificateException, ConnectionNotFoundException, IllegalArgumentException {

		// Check if secure connection is to be used
		String prefix = config.secure ? "ssl://" : "socket://";

		String address = null;

		// Check if custom settings are needed
		if(useDedicatedSettings) {
			address = prefix + config.receiveHost + ":" + config.receivePort;

		} else {
			address = prefix + config.sendAddress + ":" + config.sendPort;
		}

		// Open the connection
		return config.secure ? (SecureConnection) Connector.open(address) : (SocketConnection) Connector.open(address);
	}
}
