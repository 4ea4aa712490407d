/*
 * Static helpers for a messaging client, grouped around one shared byte array, `buffer`. Socket
 * streams, in-memory streams and the search and parse helpers all read or write that array. Text
 * helpers do several jobs: they split and clean address lists, decode header text that may contain
 * `=?...?Q?`/`?B?` encoded words, and parse and format RFC 822 dates. Factory methods build LCDUI
 * items, lists and alerts on `EMCL3._display` and `EMCL3.controller`. `closeStreams` releases the
 * shared buffer and streams, so the helpers that use the buffer implicitly must not run after it.
 */
package com.nokia.mid.appl.emcl3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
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

/**
 * Provides a bunch of assorted utility functions and object factories.
 */

public class Ui
{
    /**
     * Lazily created 1x1 image shown by progress alerts. It is reused across calls and dropped by
     * `closeStreams`.
     */
    private static Image placeholderImage = null;

    /**
     * `defaultEncoding` is the first fallback charset in the decoding helpers and `validCharset`.
     * `defaultCharset` is tried only after that one fails.
     */
    public static String defaultCharset = "US-ASCII", defaultEncoding;
    public static String hostName;
    /**
     * Shared data block that the no-argument search, compare, parse and write helpers use
     * implicitly.
     */
    public static byte buffer[] = new byte[56321];
    public static SocketConnection socket;
    /**
     * Reads from the same array as `buffer`, so bytes written into `buffer` can be read back
     * through `dataIn` without copying.
     */
    public static ByteArrayInputStream inputBuffer = new ByteArrayInputStream(buffer);
    public static DataInputStream dataIn = new DataInputStream(inputBuffer);
    public static com.nokia.mid.appl.emcl3.stream.BufferOutputStream bufferStream = new com.nokia.mid.appl.emcl3.stream.BufferOutputStream();
    public static DataOutputStream dataOut = new DataOutputStream(bufferStream);
    public static int retryCount=0, counter=0, sizeLimit=0, readTimeout=0, limit=0, flags=0;
    public static DataOutputStream socketOut;
    public static DataInputStream socketIn;
    /**
     * `closing` makes `probeConnection` skip all I/O and report success, and `disconnect` clears
     * it again.
     */
    public static boolean closing=false, initialized=false;
    public static Vector entries;
    public static Font headerFont, bodyFont;
    public static long startTime=0, elapsedMillis=0, dataLength=0;
    /**
     * Header names and their message ids are kept in parallel arrays, with room for `maxHeaders +
     * 2` entries.
     */
    private static int maxHeaders = 8;
    static String headerNames[] = new String[maxHeaders + 2];
    static short headerIds[] = new short[maxHeaders + 2];
    /**
     * Number of valid entries in `headerNames`/`headerIds`. It starts at -1, so
     * `createSelectionList` needs it set to at least one beforehand.
     */
    static int headerCount = -1;

    private Ui()
    {
    }


    /** Closes the currently open network socket and related streams and releases the shared buffer */
    public static void closeStreams()
    {
        // Each close has its own try so one failure does not leave the later streams open, and
        // each field is nulled in `finally` regardless. After this call `buffer` and the in-memory
        // streams are null.
        placeholderImage = null;
        try { socketIn.close(); } catch (Exception ex) { } finally { socketIn = null; }
        try { socketOut.close(); } catch (Exception ex) { } finally { socketOut = null; }
        try { socket.close(); } catch (Exception ex) { } finally { socket = null; }
        try { inputBuffer.close(); } catch (Exception ex) { } finally { inputBuffer = null; }
        try { dataIn.close(); } catch (Exception ex) { } finally { dataIn = null; }
        try { bufferStream.close(); } catch (Exception ex) { } finally { bufferStream = null; }
        try { dataOut.close(); } catch (Exception ex) { } finally { dataOut = null; }
        buffer = null;
        System.gc();
    }


    /**
     * Replaces every literal `%20` with a space and leaves all other percent escapes alone, e.g.
     * `a%20b%21` becomes `a b%21`.
     */
    public static String unescapeSpaces(String msg)
    {
        int         i = 0;
        String      pre;

        // The search restarts at `i`, which now holds the inserted space, so consecutive `%20%20`
        // sequences are all replaced.
        while((i = msg.indexOf("%20", i)) > -1) {
          pre = msg.substring(0, i);
          msg = pre + " " + msg.substring(i + 3, msg.length());
        }
        pre = null;
        return msg;
    } 


    /**
     * Returns the text before the first occurrence of `substring`, or the whole line unchanged
     * when it does not occur.
     */
    public static String substringBefore(String line, String substring)
    {
        String  temp = line;
        int     pos = temp.indexOf(substring);

        if (pos>-1) {
            temp = temp.substring(0, pos);
        }
        return temp;
    }


    /** Closes the currently open socket connection */
    public static void disconnect()
    {
        // Closes only the socket and leaves `socketIn`/`socketOut` as they are. `closing` is reset
        // in `finally` even when the close throws.
        try {
            socket.close();
        } catch (Exception ex) {
        } finally {
            socket = null;
            System.gc();
            closing = false;
        }
    }


    /**
     * Returns a new Command object for the desired command label, type, and priority,
     * or the original Command if it already has the specified properties and attributes.
     *
     * @param command Current Command object, which may be replaced if it does not have
     * the desired properties
     * @param label Desired label for the Command
     * @param commandType Desired command type
     * @param priority Desired command priority
     */
    public static Command ensureCommand( Command command, String label, int commandType, int priority)
    {
        // Reuses the existing command when label, type and priority all match, so repeated screen
        // setup does not create a new Command each time.
        if (command == null || command.getCommandType() != commandType || !command.getLabel().equals(label) 
          || command.getPriority() != priority) {
            command = new Command( label, commandType, priority);
        }
        return command;
    }



    /**
     * Returns the value of the specified system property, or an empty string on error
     * @param key System property key
     */
    public static String getSystemProperty(String key) {
        String      property = "";

        try {
            // Only exceptions are mapped to the empty string; a key with no value can still give
            // null from `System.getProperty`.
            property = System.getProperty(key);
        } catch (Exception ex) {
            property = "";
        }
        return property;
    }



    /**
     * Writes a probe to the connection and drains any pending input.
     * Returns false if the connection failed.
     */
    public static boolean probeConnection( StreamConnection socket, DataInputStream inputStream, DataOutputStream outputStream, int service)
    {
        boolean connected = true;
        byte bytearray[] = new byte[512];

        // While `closing` is set, no bytes are written and the method returns true.
        if (!closing) {
            int count = 0;

            try {
                // Sends the two bytes and flushes. Any exception here or while draining makes the
                // result false.
                outputStream.write(16);
                outputStream.write(19);
                outputStream.flush();
                connected = true;
                // For `service` 3 the probe is written but pending input is left unread.
                if (service!=3) {
                    connected = (inputStream.available()!=-1);
                    // Reads and discards pending input in 512-byte chunks until `available()`
                    // reports none.
                    for (; inputStream.available()>0 && connected; connected = true) {
                        inputStream.read(bytearray, 0, bytearray.length);
                    }
                }
            } catch (Exception ex) {
                connected = false;
            }
        }
        return connected;
    }


    /**
     * Searches for the specified sequence of bytes in a block of data
     * @param bigbuffer Block of data
     * @param smallbuffer Smaller chunk of data
     * @param offset Offset into the block to begin searching
     * @param limit Last position in the block to check
     * @param ignoreCase Whether or not the comparison ignores case
     */
    public static int indexOfBytes( byte bigbuffer[], byte smallbuffer[], int offset, int limit, boolean ignoreCase) {
        // Returns the index of the last byte of the first match, not its start, e.g. bytes `xabc`
        // searched for `ab` from 0 give 2. Only the start position is bounded by `limit`, so a
        // match may extend past it.
        int	    index = -1;
        int	    searchBytes = smallbuffer.length;
        int	    i, j;
        byte    byteOne, byteTwo;

        for (i = offset; i<=limit && index== -1; i++) {
            index = i;
            for (j = 0; j<searchBytes && index!= -1; j++, i++) {
                byteOne = bigbuffer[i];
                byteTwo = smallbuffer[j];
                if (!ignoreCase) {
          	        if (byteOne==byteTwo) {
          	            index = i;
          	        } else {
          	            index=-1;
          	            // On a mismatch at pattern position j, `i` has moved j past the candidate
          	            // start. Subtracting j+1 and the loop's own `i++` bring it back to that
          	            // start, and the outer `i++` then tries the next start.
          	            i -= j + 1;
          	        }
                } else {
                    // Case folding goes through `Character.toLowerCase` on each byte widened to
                    // char.
                    if ((char)Character.toLowerCase((char) byteOne)
            	        == (char)Character.toLowerCase((char) byteTwo))
            	        index = i;
          	        else {
            	        index=-1;
            	        i -= j + 1;
          	        }
                }
            }
        }
        return index;
    }


    /**
     * Returns false when the file API is unavailable or when opening or querying the connection
     * throws. The connection is closed in every case.
     */
    public static boolean fileExists(String fname) {
        boolean	    exists = false;

        if ( EMCL3.fileApiSupported) {
            FileConnection fc=null;
            try {
                fc = (FileConnection) Connector.open(fname);
                exists = fc.exists();
            } catch (Exception ex) {
                exists = false;
            } finally {
                try { fc.close(); } catch (Exception ex) { } finally { fc = null; }
            }
        }
        return exists;
    }

    /**
     * Returns 0 when the file API is unavailable and -1 when opening or querying fails, so callers
     * can tell the two apart.
     */
    public static long getFileSize(String fname) {
        long	    length = 0;

        if (EMCL3.fileApiSupported) {
            FileConnection fc=null;
            try {
                fc = (FileConnection) Connector.open(fname);
                length = fc.fileSize();
            } catch (Exception ex) {
                length = -1;
            } finally {
                try { fc.close(); } catch (Exception ex) { } finally { fc = null; }
            }
        }
        return length;
    }



    /**
     * Searches for the specified string within a block of data
     * @param searchBuffer Block to search within
     * @param searchString String to find; does not need to be null-terminated
     * @param offset Offset into the block to begin searching
     * @param limit Position at which to stop searching
     * @return Position of the specified string
     */
    public static int indexOfString( byte searchBuffer[], String searchString, int offset, int limit) {
        int	    noCharsSearch=0;
        int	    searchLength = searchString.length();
        int	    i = offset;
        char	toSearch = searchString.charAt(0);


        // Jumps to each occurrence of the first character, then compares the rest. For example,
        // `a=b=?x` searched for `=?` finds `=` at 1, fails at `b`, resumes at 2, finds `=` at 3
        // and returns 3.
        for (i = offset; i<limit;i++) {
          int iTemp = indexOfChar(searchBuffer, toSearch, i, limit);
          i = iTemp;
          if (i>-1) {
            for (noCharsSearch=1; noCharsSearch<searchLength; noCharsSearch++) {
              // The match may end exactly at `limit` but not beyond it. A candidate that would run
              // past it ends the whole search with -1.
              if (i+noCharsSearch > limit) {
                return -1;
              }
              if (searchString.charAt(noCharsSearch) != searchBuffer[i+noCharsSearch]) {
          	    // The next search resumes at the mismatching position, because the loop's `i++`
          	    // undoes the `-1`.
          	    i=(i+noCharsSearch)-1;
          	    break;
              }
            }
            if (noCharsSearch==searchLength) {
                return i;
            }
          } else {
              return -1;
          }
        }
        return -1;
    }


    /**
     * Searches for the specified character within a block of data
     * @param searchBuffer Block of data in which to search
     * @param toSearch Character to search for
     * @param offset Offset into the block to begin searching
     * @param limit Position at which to stop searching
     * @return Integer indicating the position of the specified character within the block
     */
    public static int indexOfChar( byte searchBuffer[], char toSearch, int offset, int limit) {
        int	    i;

        // `limit` is exclusive: a character found only at `limit` or beyond gives -1.
        for (i = offset; toSearch!=searchBuffer[i] && i<limit; i++)
        {}
        if (i>=limit) {
            return -1;
        }
        return i;
    }


    /**
     * Scans `buffer` backwards from `toSearchEnd` inclusive and returns -1 when the character is
     * absent.
     */
    public static int lastIndexOfChar(char toSearch, int toSearchEnd) {
        int	    i;

        for ( i = toSearchEnd; i>-1 && toSearch!=buffer[i]; i--)
        {}
        return i;
    }


    /**
     * Treats `;` as a separator like `,` and returns everything before the first one, untrimmed.
     */
    public static String firstAddress(String data) {
        data = data.replace(';', ',');
        if (data.indexOf(',')>-1) data=data.substring(0, data.indexOf(','));
        return data;
    }


    /**
     * Counts separators plus one, so empty entries count too: `a,,b` gives 3, and an empty string
     * gives 0.
     */
    public static int countAddresses(String address) {
        address = address.replace(';', ',');
        int index=0;

        for (int i=0; i<address.length();i++) {
          if (address.charAt(i)==',') index++;
        }
        if (address.length()>0) index++;
        return index;
    }


    /**
     * Returns null for an empty string. Entries are not trimmed, so `a; b` yields `a` and ` b`.
     */
    public static String[] splitAddresses(String address) {
        address = address.replace(';', ',');
        int num=countAddresses(address);
        String[] temp = null;

        if (num>0 ) {
            temp = new String[num];
            int start=0, end=0, loc=-1;
            for (int i=0; i<num; i++) {
              loc = address.indexOf(',', start);
              end = loc>-1 ? loc : address.length();
              temp[i]=address.substring(start, end);
              start=end+1;
            }
        }
        return temp;
    }


    /**
     * Searches the data block for a string, ignoring the case of ASCII letters
     * @param caselessSearch String to find
     * @param offsetStart Offset at which to begin searching
     * @param offsetEnd Offset at which to stop searching
     * @return Position of the string, or -1 if it is not found
     */
    public static int indexOfIgnoreCase( String caselessSearch, int offsetStart, int offsetEnd) {
      int	        i, j;
      char	        ch;

      // Only the search string is lowercased here; bytes from `buffer` are folded A–Z to a–z one
      // at a time below, so non-ASCII letters compare exactly.
      caselessSearch = caselessSearch.toLowerCase();

      byte offset;
      if (offsetStart <0 || offsetEnd<0) return -1;
      // Only start positions below `offsetEnd` are tried, but a match may read bytes beyond it.
      for (i=offsetStart; i<offsetEnd; i++) {
        for (j = 0; j<caselessSearch.length(); j++) {
          offset = (byte) buffer[i+j];
          ch = caselessSearch.charAt(j);
          if (offset>=65 && offset <= 90) {
            offset = (byte) (offset + 32);
          }
          if (ch != offset) {
            break;
          }
        }
        if (j==caselessSearch.length()) {
          return i;
        }
      }
      return -1;
    }

    /**
     * Compares one byte of `buffer` at `offset` with the given character.
     */
    public static boolean matchesCharAt(char charToMatch, int offset) {
        if (charToMatch == buffer[offset]) return true;
        return false;
    }



    /**
     * Compares a string to the data block, starting at the specified offset
     * @param searchString String to be compared with the data block contents
     * @param offset Offset into the data block to begin comparison
     * @return Whether or not the search string and data block contents are equal
     */
    public static boolean matchesAt(String searchString, int offset)  {
        int a, b;

        a=searchString.length();
        for (b=0; b<a; b++) {
          // The whole string must match byte for byte starting at `offset`. An empty string always
          // matches.
          if (searchString.charAt(b) != buffer[b+offset]) return false;
        }
        return true;
    }



    /**
     * Determines if the data block contains the specified string, starting at
     * the specified offset
     * @param searchString String for which to search
     * @param offset Offset to begin comparison
     * @return Whether or not the search string contents match the data block
     */
    public static boolean matchesAtIgnoreCase(String searchString, int offset)  {
        int a, b;
        byte offsetChar;
        String compString="";

        a=searchString.length();
        compString = searchString.toLowerCase();
        for (b=0; b<a; b++) {
          offsetChar = (byte) buffer[b+offset];
          // Folds ASCII uppercase bytes to lowercase so they compare with the lowercased search
          // string.
          if (offsetChar>=65 && offsetChar <= 90) {
             offsetChar = (byte) (offsetChar + 32);
          }
          if (compString.charAt(b) != offsetChar) return false;
        }
        return true;
    }


    /**
     * Parses an integer present in the data block after the specified offset
     * @param startOffset Offset preceding the integer
     * @param endOffset Offset at which to stop parsing
     * @return Integer resulting from the parse operation
     */
    public static int parseIntInBuffer( int startOffset, int endOffset) {
        // Reads bytes from `startOffset` to `endOffset`, both inclusive. Digits accumulate, a `-`
        // anywhere marks the result negative and other bytes are skipped, so ` -42` gives -42.
        // More than nine or ten digits overflow silently.
        int	value = 0;
        boolean isNegative = false;
        for (int i = startOffset; i<=endOffset; i++) {
          if (buffer[i]>=48 && buffer[i]<=57) {
            value  = value*10 + ((byte) buffer[i] - 48);
          }
          else if (buffer[i]==45) {
            isNegative=true;
          }
          else {
            new AppException("");
          }
        }
        // `value - 2*value` equals `-value`.
        if (isNegative) return (value - 2*(value));
        return value;
    }



    /**
     * Writes a String to the buffer.  If a CR/LF is supposed to end the String, it must be
     * indicated with a boolean argument.
     */
    public static int writeString(String text, int index, boolean CR) {
        // Each character is stored as its low byte. The return value is the next free index:
        // writing `OK` at 0 with `CR` stores O, K, 13, 10 and returns 4. A null `text` writes
        // nothing and returns `index` unchanged.
        if (text != null) {
            for (int i=0; i<text.length(); i++) {
                buffer[index++] = (byte) text.charAt(i);
            }
            if (CR) {
                buffer[index++] = 13;
                buffer[index++] = 10;
            }
        }
        return index;
    }


    /**
     * Informational alert shown for the default 2000 ms before `nextScreen` returns.
     */
    public static void showAlert(String alertText, Displayable nextScreen) {
      showAlert(alertText, nextScreen, AlertType.INFO);
    }

    public static String decodeBytes(PageRecord pageRecord, byte offsetStart[], String charset) {
        return decodeBytes(pageRecord, offsetStart, -1, charset);
    }

    /**
     * Charset priority is the explicit `charset`, then the record's own non-empty charset, which
     * is passed as the override argument of `decodeText`, then `Ui.defaultEncoding`. The whole
     * array is decoded and any failure yields an empty string.
     */
    public static String decodeBytes(PageRecord pageRecord, byte offsetStart[], int charsLeft, String charset) {
        String result = "";

        try {
            if (charset!=null) {
              result = decodeText(offsetStart, 0, offsetStart.length-1, charset, null, charsLeft);
            }
            else if (pageRecord.charset!=null && !pageRecord.charset.equals("")) {
              result = decodeText(offsetStart, 0, offsetStart.length-1, null, pageRecord.charset, charsLeft);
            }
            else {
              result = decodeText(offsetStart, 0, offsetStart.length-1, null, null, charsLeft);
            }
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }


    public static StringItem createStringItem(String label, String text) {
        return createStringItem(label, text, false);
    }

    /**
     * With `addMore`, message 15 is appended to the text. Every item gets the same layout value.
     */
    public static StringItem createStringItem(String label, String text, boolean addMore) {
        StringItem item=null;

        if (addMore) {
            item = new StringItem( label, text+Messages.get(15));
        }
        else {
            item = new StringItem( label, text);
        }
        item.setLayout(27153);
        return item;
    }

    public static TextField createTextField( String label, String text, int maxSize, int constraints)
    {
        TextField field;

        if (text != null) {
            // Text longer than `maxSize` is cut to fit, because a TextField rejects initial text
            // beyond its maximum size. Null becomes empty.
            text = (text.length() > maxSize) ? text.substring(0, maxSize) : text;
        } else {
            text = "";
        }


        field = new TextField( label, text, maxSize, constraints);
        field.setLayout(27153);
        return field;
    }

    /**
     * Builds a `FileItem` bound to the shared display with the same layout as the other factory
     * items.
     */
    public static FileItem createChoice(String label, String defaultVal, EntryEditor fileCommand) {
        FileItem fileItem;

        fileItem = new FileItem( EMCL3._display, label, defaultVal, fileCommand);
        fileItem.setLayout(27153);
        return fileItem;
    }

	/**
	 * Wraps `TextEditItem` construction with the shared display and the common layout value.
	 */
	public static TextEditItem createEditor( String label, String text, EntryEditor maxSize, int constraints, int i2)
    {
        TextEditItem editor;

        editor = new TextEditItem(EMCL3._display, label, text, maxSize, constraints, i2);
        editor.setLayout(27153);
        return editor;
    }

    public static void showAlert(String alertText, Displayable nextScreen, AlertType type) {
      showAlert(alertText, nextScreen, type, 2000);
    }


    /**
     * The alert replaces the current screen and the display moves to `nextScreen` when it is
     * dismissed or times out.
     */
    public static void showAlert( String alertText, Displayable nextScreen, AlertType type, int timeout)
    {
        Alert alert = new Alert("\n", alertText, null, type);
        alert.setTimeout(timeout);
        EMCL3._display.setCurrent(alert, nextScreen);
    }


    /**
     * Inserts a backslash in front of each backslash and quotation mark in the specified String
     * @param string String in which to escape backslashes and quotation marks
     */
    public static String escapeQuotes(String string)
    {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. `a"b\c` becomes `a\"b\\c`.
        int pos = string.indexOf("\\", 0);

        while( pos > -1)
        {
            string = string.substring(0, pos) + "\\" + string.substring(pos, string.length());
            // Skipping two characters steps over the inserted backslash and the original one, so
            // the loop does not find the same character again.
            pos = string.indexOf("\\", pos + 2);
        }
        // And the same for quotes
        pos = string.indexOf("\"", 0);
        while( pos > -1)
        {
            string = string.substring(0, pos) + "\\" + string.substring(pos, string.length());
            pos = string.indexOf("\"", pos + 2);
        }
        return string;
    }


    /**
     * Returns the raw prefix of the first Q-encoded word, from `=?` through the `?Q?` (or `?q?`)
     * marker inclusive. For example, `=?UTF-8?Q?abc?=` gives `=?UTF-8?Q?`. Returns null if either
     * marker is missing. The bytes are turned into a String with the platform default charset.
     */
    public static final String extractEncodedWord(byte buffer[],
                                                  int indexOfParse,
                                                  int indexOfEnd) {
        String word = null;
        int j = indexOfString(buffer, "=?", indexOfParse, indexOfEnd);
        if (j != -1) {
            int temp = indexOfString(buffer, "?Q?", j, indexOfEnd);
            if (temp < 0)
                temp = indexOfString(buffer, "?q?", j, indexOfEnd);
            if (temp != -1) {
                temp += 3;
                byte rfc2047 [] = new byte[temp - j];
                System.arraycopy(buffer, j, rfc2047, 0, temp - j);
                word = new String(rfc2047);
            }
        }
        return word;
    }


    /**
     * Skips and discards the specified number of characters from the reader
     * @param streamReader InputStreamReader
     * @param n Number of characters to skip
     * @return Number of characters actually skipped
     */
    public static final long skipFully(InputStreamReader streamReader, long n) {
        // Calls `skip` repeatedly, because one call may skip fewer characters than asked. It stops
        // when `n` is reached, when a call skips nothing, or on an IOException, and returns the
        // count actually skipped.
        long skipped = 0;
        long diff = 0;
        do {
            try {
               diff = streamReader.skip(n - skipped);
               skipped += diff;
            } catch (IOException ex) {
               break;
            }
        } while (diff != 0 && skipped < n);
        return skipped;
    }


    /**
     * Same as the full form with no character limit (-1).
     */
    public static String decodeText( byte text[], int offsetStart, int offsetEnd, String charset, String defaultCharset)
    {
        return decodeText( text, offsetStart, offsetEnd, charset, defaultCharset, -1);
    }

    /**
     * Decodes the supplied byte array into a String using the specified character set
     * @param text Array of bytes to translate into String form
     * @param offsetStart Position from which to begin translation
     * @param offsetEnd Position at which to stop translation
     * @param charset Character set with which to translate the byte array
     * @return The byte array translated into a String
     */
    public static String decodeText( byte text[], int offsetStart, int offsetEnd, String charset, String defaultCharset, int charsLeft)
    {
	    int index;

	    String decoded, returnStr = "";
        String charSet = null;
        int offsetEq=0;

        // An inverted range, with end before start, decodes to the empty string.
        if (offsetStart>-1 && offsetEnd-offsetStart<0) {
            return "";
        }

        // Without both an opening `=?` and a closing `?=` the range is treated as plain text and
        // decoded in one piece.
        if (indexOfString(text, "=?", offsetStart, offsetEnd) == -1 || indexOfString(text, "?=", offsetStart, offsetEnd) == -1) {
            // A non-null `defaultCharset` overrides `charset`. `Ui.defaultEncoding` is used only
            // when both are null.
            if (charset==null && defaultCharset==null) {
                charset = Ui.defaultEncoding;
            }
            else if (defaultCharset!=null){
                charset = defaultCharset;
            }
            boolean trig=false;
            // `offsetEnd` is inclusive, so the cut keeps `charsLeft + 1` bytes. A range of 0–9
            // with `charsLeft` 4 becomes 0–4, and message 15 is appended afterwards.
            if (charsLeft>-1 && offsetEnd-offsetStart+1>charsLeft) {
              offsetEnd = offsetStart + charsLeft;
              trig=true;
            }
            // Unsupported charsets fall back first to `Ui.defaultCharset` and then to the platform
            // default.
            try {
                decoded = new String(text, offsetStart, offsetEnd-offsetStart+1, charset);
            } catch (Exception ex) {
                try {
                    decoded = new String(text, offsetStart, offsetEnd-offsetStart+1, Ui.defaultCharset);
                } catch (Exception ex2) {
                    decoded = new String(text, offsetStart, offsetEnd-offsetStart+1);
                }
            }
            if (trig) {
                decoded = decoded+Messages.get(15);
            }
            return decoded;
        }

        int offsetQ=1;

        byte w[];
        // Each pass decodes one encoded word together with the plain text in front of it
        while (offsetQ > 0 && offsetStart < offsetEnd) {
            decoded = null;
            // Finds the positions of the next `=?` and Q marker anywhere in the remaining range.
            // They need not belong to the same word.
            offsetEq = indexOfString(text, "=?", offsetStart, offsetEnd);
            offsetQ = indexOfString(text, "?Q?", offsetStart, offsetEnd);
            if (offsetQ < 0) {
                offsetQ = indexOfString(text, "?q?", offsetStart, offsetEnd);
            }

            // Without an explicit charset, the name between `=?` and the marker is used, e.g.
            // `UTF-8` in `=?UTF-8?Q?`. Otherwise `defaultCharset` or `Ui.defaultEncoding` is used.
            if (charset==null) {
                if (offsetEq+2<offsetQ) {
                    String charsettemp = new String(text, offsetEq+2, offsetQ-offsetEq-2);
                    charSet=charsettemp;
                }
                else if (defaultCharset!=null) {
                    charSet=defaultCharset;
                }
                else {
                    charSet = Ui.defaultEncoding;
                }
            }
            else {
                charSet = charset;
            }

	        // `index` is the closing `?=` after the payload. Later, `offsetStart` moves two past
	        // it to continue after the word.
	        index = indexOfString(text, "?=", offsetQ+3, offsetEnd);

            // Charset names are cut to 30 characters before use.
            if (charSet.length()>30) {
               charSet = charSet.substring(0, 30);
            }
            // A Q marker past the current start selects the Q branch. Otherwise the B branch below
            // is tried.
            if (offsetQ>offsetStart) {
                if (index>-1) {
                    String temp;
                    temp = new String(text, offsetQ + 3, index-offsetQ-3);
                    byte b[] = temp.getBytes();
                    // Underscores in the payload become spaces before decoding, and
                    // `Codec.safeLength` limits how many of the resulting bytes are decoded.
                    for (int j=0; j<b.length; j++) {
                       if (b[j]=='_') b[j]=' ';
                    }
                    int pos = Codec.safeLength(b, 0, b.length);

                    try {
		                decoded = new String(b, 0, pos, charSet);
                    } catch (Exception ex2) {
                        try {
                            decoded = new String(b, 0, pos, Ui.defaultCharset);
                        } catch (Exception ex3) {
                            decoded = new String(b, 0, pos);
                        }
                    }
                }
                else {
		            // Without a closing `?=`, everything from `=?` to the end is decoded as-is and
		            // the loop stops, because `offsetQ` becomes -1.
		            try {
		                decoded = new String(text, offsetEq, offsetEnd-offsetEq, Ui.defaultEncoding);
                    } catch (Exception ex) {
		                decoded = new String(text, offsetEq, offsetEnd-offsetEq);
                    }
                    offsetQ = -1;
                }
            }
            else {
                // B branch: the marker search and charset choice repeat with `?B?` or `?b?`.
                offsetQ = indexOfString(text, "?B?", offsetStart, offsetEnd);
                if (offsetQ < 0) {
                offsetQ = indexOfString(text, "?b?", offsetStart, offsetEnd);
	            }
                String charTemp2;
                if (charset==null) {
                  if (offsetEq+2<offsetQ) {
                    charTemp2 = new String(text, offsetEq+2, offsetQ-offsetEq-2);
                    charSet=charTemp2;
                  }
                  else if (defaultCharset!=null) {
                    charSet=defaultCharset;
                  }
                  else {
                    charSet = Ui.defaultEncoding;
                  }
                }
                else {
                  charSet = charset;
                }

	            index = indexOfString(text, "?=", offsetQ + 3, offsetEnd);
                // A missing closing `?=` makes the payload run to the end of the whole array.
                if (index<0) index=text.length;

                // No B marker either: the remaining range is decoded raw with the platform
                // default, and the loop ends because `offsetQ` is negative.
                if (offsetQ<0) {
                  decoded = new String(text, offsetStart, offsetEnd-offsetStart);
                }
                else if (offsetQ>offsetStart) {
                    w = new byte[index - offsetQ - 3];
                    System.arraycopy(text, offsetQ+3, w, 0, index - offsetQ - 3);
                    // The payload bytes after the marker are copied out, and `Codec.safeLengthAt`
                    // limits how many are decoded.
                    int pos = Codec.safeLengthAt(w, 0, index-offsetQ-3);
                    try {
                        decoded = new String(w, 0, pos, charSet);
                    } catch (Exception ex) {
                        try {
                          decoded = new String(w, 0, pos, Ui.defaultCharset);
                        } catch (Exception ex2) {
                          decoded = new String(w, 0, pos);
                        }
                    }
                    w = null;
                }
            }
            // Plain text between the current start and the word's `=?` is emitted first, so the
            // output keeps its original order.
            if (offsetStart>-1 && offsetEq<text.length && offsetStart<offsetEq) {
                try {
                    returnStr += new String(text, offsetStart, offsetEq-offsetStart, Ui.defaultEncoding);
                } catch (Throwable ex) {
                    returnStr += new String(text, offsetStart, offsetEq-offsetStart);
                }
            }

            if (decoded != null) {
                returnStr += decoded;
            }
            offsetStart = index+2;
        }
        // The final text is cut to `charsLeft` characters and marked with message 15. Here the
        // limit counts decoded characters, unlike the plain path, which counts bytes.
        if (charsLeft>-1 && returnStr.length()>charsLeft) {
            String temp = returnStr.substring(0, charsLeft);
            returnStr = temp+Messages.get(15);
            temp = null;
            System.gc();
        }


        return returnStr;
    }


    /**
     * Strips all but valid addresses and delimiter characters from a String representing one or more addresses.
     * The String should contain only the addresses, not names.  Otherwise, any email addresses in the names
     * will be found and added to the returned String.
     *
     * @param address String containing an address or set of addresses
     * @param screen True to return the bare addresses without angle brackets
     */
    public static String stripAngleBrackets( String address, boolean screen)
    {
        String  temp = address;
        StringBuffer    stippedBuffer = new StringBuffer(200);
        int     start = 0, end = temp.length()-1, delimiterPos = temp.indexOf(',');
        int     wcPos;
        char    possibleDelimiter = ',', delim=',', character;
        boolean nextIsValid = false;
        String  tempString;

        while (start<end) {
            try {
                character = temp.charAt(start);
    
                // Runs of `<` are collapsed, then characters are collected up to `>` or a
                // separator, and the text between is taken as one address.
                if (character=='<') {
                    wcPos=start;
                    wcPos++;
    
                    while (wcPos<=end && temp.charAt(wcPos)=='<') wcPos++;
                    start = wcPos-1;
                    delimiterPos = start+1;
                    delim = temp.charAt(start++);
                    while(delim!='>' && delim != ',' && delim != ';' && delim!= ' '&& delim!='\r' && delim!='\n' && start<=end) {
                        delim = temp.charAt(start++);
                    }
                    // At the end of input with no closing character, `start` is bumped so the
                    // following `substring` keeps the last character.
                    if (start>end && !(delim=='>' || delim==',' || delim==';' || delim== ' '|| delim=='\r' || delim=='\n')) start++;
                    tempString = (temp.substring(delimiterPos, start-1));
                    if (screen) {
                        stippedBuffer.append(tempString);
                    }
                    else {
                        stippedBuffer.append('<');
                        stippedBuffer.append(tempString);
                        stippedBuffer.append('>');
                    }
                    nextIsValid=true;
                }
                else if (character=='\"') {
                    // Quoted display names are skipped whole, including any commas in them. A
                    // backslash skips the next character, so `\"` does not end the quote.
                    while (start<end) {
                        start++;
                        if (temp.charAt(start)=='\"')
                            break;
                        else if (temp.charAt(start)=='\\') {
                            start++;
                        }
                    }
                    start++;
                }
               else if (character =='=') {
                 // Text starting with `=` is skipped up to a space, a dot or `<`. A `<` is left in
                 // place so the next pass reads the address that follows.
                 while (start<end) {
                    start ++;
                        if (temp.charAt(start)==' '||
                            temp.charAt(start)=='.'||
                            temp.charAt(start)=='<')
                            break;
                        else if (temp.charAt(start)=='\\') start++;
                    }
                 if (temp.charAt(start)!='<') start++;
                }
                else if (character==' ' || character==','||character==';' || character=='\r' || character=='\n') {
                   // Separators end the current entry and produce no output.
                   nextIsValid=false;
                   start++;
                }
                else {
                    // A bare token is read up to a separator, `<`, space, quote or line break. It
                    // is kept only if an `@` was seen after its first character.
                    possibleDelimiter = ',';
                    boolean possibleValidAddress=false;
                    delimiterPos = start;
                    character=temp.charAt(start++);
    
                    while((character!=possibleDelimiter) && (character!=';') && start<=end 
                      && !(character=='<' || character==' ' || character=='"' || character=='\r' || character=='\n')) {
                        if (temp.charAt(start)=='@') possibleValidAddress=true;
                        character = temp.charAt(start++);
                    }

                    if (start>end && !(character=='>' || character==',' || character==';' || character== ' '|| character=='\r' || character=='\n')) {
                      start++;
                    }
                    if (possibleValidAddress) {
                        // A token followed directly by `<` is treated as a name, and the bracketed
                        // address after it is used instead.
                        if (start<=end && temp.charAt(start)=='<') {}
                        else if (start-delimiterPos>0) {
                           tempString = (temp.substring(delimiterPos, start-1));
                           if (screen) {
                              stippedBuffer.append(tempString);
                           }
                           else {
                              stippedBuffer.append("<");
                              stippedBuffer.append(tempString);
                              if (tempString.indexOf('>')<0) {
                                stippedBuffer.append(">");
                              }
                           }
                           nextIsValid=true;
                      }
               	    }
                }
                // A comma follows an accepted address only while input remains, and the trailing
                // one is removed below.
                if (nextIsValid && start<end) stippedBuffer.append(",");
                nextIsValid=false;
            } catch (Exception ex) { }
        }
        temp = null;

        // Drops the final separator left when the last accepted address was followed by more
        // skipped text.
        if (stippedBuffer.length()!=0 && stippedBuffer.charAt(stippedBuffer.length()-1)==',') stippedBuffer = stippedBuffer.deleteCharAt(stippedBuffer.length()-1);
        // If nothing looked like an address but the input was not blank, the original string is
        // returned unchanged.
        if (stippedBuffer.length()==0 && !address.trim().equals("")) return address;
        return stippedBuffer.toString();
    }


    /**
     * Joins both parts with one space before hashing, so `("a","b")` and `("a b","")` differ only
     * by the trailing space.
     */
    public static String hashPair(String checksum, String filename) {
        return hashString(checksum + " " + filename);
    }


    /**
     * Sums the character codes, e.g. `ab` is 97+98 = 195, which becomes `c3`. The cast to short
     * keeps only the low 16 bits, and a negative short turns into an eight-digit hex string
     * starting with `ffff`.
     */
    public static String hashString(String s)
    {
        long	value = 0;
        int	    length = s.length();

        for (int i = 0; i<length; i++) {
            value += (long) s.charAt(i);
        }
        return Integer.toHexString((int) (short) (value % (long) Integer.MAX_VALUE));
    }


    /**
     * Deletes the recipient from the specified field String; optionally adds a new recipient to the returned String.
     *
     * @param delete Address to delete
     * @param field String from which to delete the address
     * @param add Address to add
     */
    public static String replaceAddress(String delete, String field, String add)
    {
        // Only the first occurrence of `delete` is removed.
        int     deletePos = field.indexOf(delete), delLength = delete.length();

        if (deletePos > -1) {
            // Surrounding angle brackets go with the address, so that `<a@x>` leaves no empty `<>`
            // behind.
            if ((deletePos-1) > -1 && field.charAt(deletePos-1)=='<') {
                deletePos--;
                delLength++;
                if (deletePos+delLength<field.length() && field.charAt(deletePos+delLength)=='>') delLength++;
            }
            field = field.substring(0, deletePos) + field.substring(deletePos + delLength, field.length());
        }
        if (add != null && add.length() > 0) {
            // The new address goes in front, and the stray commas this creates are cleaned up by
            // the normalization below.
            field = add + "," + field;
        }
        // Normalizing turns `<a@x>,b@y` minus `a@x` plus `c@z` into `c@z,b@y`, without brackets.
        field = stripAngleBrackets(field, true);
        return field;
    }



    /**
     * Returns the text from `index` up to the next `delimiter`, or to the end when `delimiter` is
     * null. If the delimiter does not occur at or after `index`, `substring` throws.
     */
    public static String substringFrom(String stringParse, String delimiter, int index) {
        int	tempIndex;

        int length = stringParse.length();
        tempIndex = length;
        if (delimiter!=null) {
          tempIndex = stringParse.indexOf(delimiter, index);
        }
        return stringParse.substring(index, tempIndex);
    }


    /**
     * Matches exact, case-sensitive English three-letter abbreviations and returns the 0-based
     * values that `Calendar.MONTH` expects, or -1 for anything else.
     */
    public static int monthIndex(String month) {
        if (month.equals("Jan")) return 0;
        else if (month.equals("Feb")) return 1;
        else if (month.equals("Mar")) return 2;
        else if (month.equals("Apr")) return 3;
        else if (month.equals("May")) return 4;
        else if (month.equals("Jun")) return 5;
        else if (month.equals("Jul")) return 6;
        else if (month.equals("Aug")) return 7;
        else if (month.equals("Sep")) return 8;
        else if (month.equals("Oct")) return 9;
        else if (month.equals("Nov")) return 10;
        else if (month.equals("Dec")) return 11;
        else return -1;
    }

    /**
     * Returns a new TimeZone matching the specified ID.
     *
     * @param id Time zone ID
     */
    public static TimeZone getTimeZone( String id)
    {
        return TimeZone.getTimeZone(id);
    }



    /**
     * Parses the incoming RFC822 date and returns a long
	 * represents the date
	 *
	 * @param d8	  The date String to be parsed
	 * @return		  The parsed time value
	 */
    public static long parseDate(String d8) {
	    // Supports three layouts: with a weekday and comma, starting with the day number, and a
	    // weekday-first layout ending in the year. Each field is read with `substringFrom`, and
	    // `index` moves past the field and its delimiter. Any parse failure returns the current
	    // time instead of an error.
	    String temp;
	    int index=0;

        int dayNum=0, yearNum=0, month=0, hours=0, mins=0, secs=0;
        TimeZone t = null;
        long time=-1, zoneOffset=0;
        Calendar cal;

        try {
            d8 = d8.trim();
            // Weekday and comma first: parsing starts after `, `, then reads the day, month, year,
            // `HH:MM:SS` and a zone.
            if (d8.indexOf(",")!=-1) {
                index = d8.indexOf(", ")+2;
                temp = substringFrom(d8, " ", index);
                dayNum = Integer.parseInt(temp);
                index+=temp.length()+1;
                temp = substringFrom(d8, " ", index);
                index+=temp.length()+1;
                month = monthIndex(temp);
                temp = substringFrom(d8, " ", index);
                // Two-digit years are prefixed with `20`.
                if (temp.length() < 4) temp="20"+temp;
                index+=temp.length()+1;
                yearNum = Integer.parseInt(temp);
                temp = substringFrom(d8, ":", index);
                index+=temp.length()+1;
                hours = Integer.parseInt(temp);
                temp = substringFrom(d8, ":", index);
                index+=temp.length()+1;
                mins = Integer.parseInt(temp);
                temp = substringFrom(d8, " ", index );
                index+=temp.length()+1;
                secs = Integer.parseInt(temp);
                temp = substringFrom(d8, null, index);
                t = getTimeZone(temp);
            }
            else if (Character.isDigit(d8.charAt(0))) {
                // The string starts with the day number, and the field order is the same as in the
                // comma layout.
                temp = substringFrom(d8, " ", index);
                index+=temp.length()+1;
                dayNum = Integer.parseInt(temp);
                temp = substringFrom(d8, " ", index);
                index+=temp.length()+1;
                month = monthIndex(temp);
                temp = substringFrom(d8, " ", index);
                if (temp.length() < 4) temp="20"+temp;
                index+=temp.length()+1;
                yearNum = Integer.parseInt(temp);
                temp = substringFrom(d8, ":", index);
                index+=temp.length()+1;
                hours = Integer.parseInt(temp);
                temp = substringFrom(d8, ":", index);
                index+=temp.length()+1;
                mins = Integer.parseInt(temp);
                temp = substringFrom(d8, " ", index);
                index+=temp.length()+1;
                secs = Integer.parseInt(temp);
                temp = substringFrom(d8, null, index);
                t = getTimeZone(temp);
            }
            else {
                // Weekday, month, day, time, then year. The final field is the year, so it never
                // matches the numeric-zone test below, and no zone is applied.
                index = d8.indexOf(" ")+1;
                temp = substringFrom(d8, " ", index);
                index+=temp.length()+1;
                month = monthIndex(temp);
                temp = substringFrom(d8, " ", index);
                index+=temp.length()+1;
                dayNum = Integer.parseInt(temp);
                temp = substringFrom(d8, ":", index);
                index+=temp.length()+1;
                hours = Integer.parseInt(temp);
                temp = substringFrom(d8, ":", index);
                index+=temp.length()+1;
                mins = Integer.parseInt(temp);
                int minsLength = temp.length();
                temp = substringFrom(d8, " ", index);
                // `index` moves past the minutes using their saved length, because `temp` is
                // reassigned first.
                index+=minsLength+1;
                secs = Integer.parseInt(temp);
                temp = substringFrom(d8, null, index);
                if (temp.length()<4) temp="20"+temp;
                yearNum = Integer.parseInt(temp);
            }
            // A numeric zone such as +0200 is no zone ID: the time is read as GMT and shifted.
            if (temp.length()>=5 && (temp.charAt(0)=='+' || temp.charAt(0)=='-')) {
                // The offset converts to milliseconds and is subtracted for `+`, added for `-`.
                // `+0130` is (1*60+30)*60000 = 5,400,000 ms, taken off the GMT reading.
                t = getTimeZone("GMT");
                zoneOffset = (Integer.parseInt(temp.substring(1, 3))*60 + Integer.parseInt(temp.substring(3, 5)))*60000L;
                if (temp.charAt(0)=='+') zoneOffset = -zoneOffset;
            }
            // Only day, month, year, hour, minute and second are set. The remaining calendar
            // fields keep their values from `getInstance`.
            cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, dayNum);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, yearNum);
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, mins);
            cal.set(Calendar.SECOND, secs);
            if (t!=null) {
              cal.setTimeZone(t);
            }
            time = cal.getTime().getTime() + zoneOffset;
        }
        catch (Exception ex) {
            // Fallback to the current time, so a bad header still produces a usable sortable
            // value.
            time = System.currentTimeMillis();
        }
        return time;
    }



  /**
   * Formats the current moment in GMT, so the zone suffix is always ` +0000`.
   */
  public static String formatNow() {
      TimeZone gmt=null;
      Calendar now = Calendar.getInstance(gmt.getTimeZone("GMT"));
      TimeZone timezone = TimeZone.getTimeZone("GMT");
      return formatDate(now, timezone);
  }

    /**
     * Formats the specified time value as an RFC822 date string.
     *
     * @param now The date value to be formatted
     * @param timeZone Timezone for the returned string
     */
  public static String formatDate(Calendar now, TimeZone timeZone) {
	    // The weekday array is indexed by `DAY_OF_WEEK - 1`, which maps 1..7 to Sun..Sat. The
	    // eighth entry is never reached.
	    String[] m = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	    String[] d = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

        String r;
        StringBuffer temp = new StringBuffer(50);

	    // Use RFC 822 Date format
	    temp.append(d[now.get(Calendar.DAY_OF_WEEK) -1]).append(", ").append(padNumber(now.get(Calendar.DAY_OF_MONTH),  2)).append(" ").append(m[now.get(Calendar.MONTH)]).append(" ").append(now.get(Calendar.YEAR)).append(" ")
                .append(padNumber(now.get(Calendar.HOUR_OF_DAY), 2)).append(":").append(padNumber(now.get(Calendar.MINUTE), 2)).append(":").append(padNumber(now.get(Calendar.SECOND), 2));


        if (timeZone != null) {
            // Raw offset in seconds. One hour is added whenever the zone has daylight saving at
            // all, whatever the current date.
            int offset = timeZone.getRawOffset()/1000;
            if (timeZone.useDaylightTime()){
                offset+=3600;
            }
            if (offset>=0) {
                 temp.append(" +");
            }
            else {
               temp.append(" -");
               offset = -offset;
            }
            // Sign, then hours and minutes: -14400 s gives sign `-` and then 4 hours 0 minutes, `
            // -0400`.
            temp.append(padNumber(offset/3600, 2)).append(padNumber((offset%3600)/60, 2));
        }
        r = temp.toString();
        temp = null;

        return r;
    }


    /**
     * Left-pads with zeros from `"0000"`: 7 with size 2 gives `"0".concat("7")`, i.e. `07`. This
     * needs `size` ≤ 4 and no more digits than `size`, otherwise `substring` throws.
     */
    private static String padNumber( int num, int size) {
        String temp;
        String zero="0000";

        temp = Integer.toString(num);
        temp = zero.substring(temp.length(), size) + temp;
        return (temp);
    }

    /**
     * Concatenates hex values without separators: the low 32 bits of the current time, day,
     * 0-based month and year (e.g. 2024 gives `7e8`). Then a colon and the hex milliseconds
     * follow.
     */
    public static String createMessageId( Calendar calendar)
    {
        StringBuffer buffer;
        String r;

        buffer = new StringBuffer();
        buffer.append(Integer.toHexString((int) System.currentTimeMillis()));
        buffer.append(Integer.toHexString(calendar.get(Calendar.DAY_OF_MONTH)));
        buffer.append(Integer.toHexString(calendar.get(Calendar.MONTH)));
        buffer.append(Integer.toHexString(calendar.get(Calendar.YEAR)));
        buffer.append(":");
        buffer.append(Integer.toHexString(calendar.get(Calendar.MILLISECOND)));
        r = buffer.toString();
        buffer = null;
        return r;
    }

  /**
   * Lists the message text for each `headerIds` entry. The entry whose name equals `selected`,
   * ignoring case, is preselected.
   */
  public static List createSelectionList(String selected) {
     List list;

     list = new List(Messages.get(26), List.IMPLICIT);
     list.setFitPolicy(List.TEXT_WRAP_ON);
     list.addCommand(EMCL3.controller.backCommand);
     list.setCommandListener(EMCL3.controller);
     // With no match, or no `selected` value, the last entry is preselected.
     int selectedInt = Ui.headerCount-1;
     for (int j=0; j<Ui.headerCount; j++) {
       if (selected!=null && selected.length()>0 && Ui.headerNames[j]!=null) {
          String name = Ui.headerNames[j].toLowerCase();
          if (name.compareTo(selected.toLowerCase()) == 0) {
             selectedInt=j;
          }
       }
       list.append(Messages.get(Ui.headerIds[j]), null);
     }
     list.setSelectedIndex(selectedInt, true);
     return list;
  }

   public static List createMenuList() {
     List list;

     // Two-entry implicit menu. Its select command is created or reused through `ensureCommand`
     // and stored back on the controller, so the controller can recognize it.
     list = new List(Messages.get(85), List.IMPLICIT);
     list.setFitPolicy(List.TEXT_WRAP_ON);
     list.append(Messages.get(87), null);
     list.append(Messages.get(86), null);
     list.addCommand(EMCL3.controller.backCommand);
     list.setSelectCommand(EMCL3.controller.selectCommand = Ui.ensureCommand(EMCL3.controller.selectCommand, Messages.get(191), Command.OK, 0));
     list.setCommandListener(EMCL3.controller);

     return list;
  }


  /**
   * Throws an informational AppException (message 149) when `dataLength` is at most 56320. It
   * throws another (message 196) when the stored page counts together reach
   * `StoredEntry.slotSize`. Each alert shows for 3000 ms.
   */
  public static void verifyChecksum() throws AppException {
      if (Ui.dataLength <=56320) {
          throw new AppException(Messages.get(149), AlertType.INFO, 3000);
      }
      int    sum = 0;
      // Sums in int after casting each count, so very large totals can wrap.
      for (int i = 0; i<StoredEntry.pageCounts.length; i++) {
          sum = (int) (sum + StoredEntry.pageCounts[i]);
      }
      if (sum >= StoredEntry.slotSize) {
          throw new AppException(Messages.get(196), AlertType.INFO, 3000);
      }
  }

  public static Alert createInfoAlert( String str, int timeout)
    {
        Alert alert;

        alert = new Alert("\n", str, null, AlertType.INFO);
        alert.setTimeout(timeout);
        return alert;
    }

  public static Alert createConfirmAlert( String str, int timeout)
    {
        Alert       alert;
		alert = new Alert("\n", str, null, AlertType.CONFIRMATION);
        alert.setTimeout(timeout);
        return alert;
    }

    public static Alert createProgressAlert( String str, int timeout)
    {
        Alert       alert;

        // The image is created once and reused until `closeStreams` clears it. The indefinite,
        // continuously running gauge gives the alert an animated activity indicator.
        if (placeholderImage == null) {
          placeholderImage = Image.createImage(1,1);
        }
        alert = new Alert("\n", str, placeholderImage, AlertType.INFO);
        alert.setTimeout(timeout);
        alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        return alert;
    }

   /**
    * Uses a new 1x1 image each call and keeps the default timeout.
    */
   public static Alert createAlert( String str)
    {
        Alert       alert;
        Image tempImage  = Image.createImage(1,1);
        alert = new Alert("\n", str, tempImage, AlertType.INFO);
        return alert;
    }

    /**
     * Two-choice alert whose commands are routed to `listener`.
     */
    public static Alert createAlert(String str, CommandListener listener, Command yesCommand, Command no)
    {
        Alert       alert;

        alert = createAlert(str);
        alert.addCommand(yesCommand);
        alert.addCommand(no);
        alert.setCommandListener(listener);
        return alert;
    }

     /**
      * Only timed alerts are changed: they get the listener, if one is given, and lose the default
      * dismiss command. Alerts with a `FOREVER` timeout are returned untouched.
      */
     public static Alert prepareAlert( Alert alert, CommandListener listener)
    {
        if (alert.getTimeout() != Alert.FOREVER)
        {
            if (listener != null) {
                alert.setCommandListener(listener);
            }
            alert.removeCommand(Alert.DISMISS_COMMAND);
        }
        return alert;
    }

    /**
     * An interruption ends the sleep early without an error.
     */
    public static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignore) {
        }
    }



    /**
     * Recursive quicksort over `left..right` inclusive that orders `sizes` from largest to
     * smallest and applies every swap to `messages` too, so the two arrays stay paired. For
     * example, sizes 1,3,2 become 3,2,1.
     */
    public static void sortByTime(short messages[], long sizes[], int left, int right) {
      int       newRight, i=0, j=0;
      long      temp2;
      short     temp3;
      long      key;

      if (right>left) {
          // The pivot is the last element, which also acts as a sentinel so the upward scan below
          // stops at `right` at the latest.
          key=sizes[right];
          newRight=right;
          i=left-1;
          while (true) {
              // Moves `i` right past values greater than the pivot.
              while ((key - sizes[++i]) < 0) {
              }
              // Moves `j` left until it reaches a value at least the pivot, never going below
              // index 0.
              while (newRight>0) {
                 j=--newRight;
                 if ((key - sizes[j]) <= 0) {
                   break;
                 }
              }
              if (i>=j) {    //put the pivot into its final position at i
                temp2=sizes[i];
                sizes[i]=sizes[right];
                sizes[right]=temp2;

                temp3=messages[i];
                messages[i]=messages[right];
                messages[right]=temp3;
                sortByTime(messages, sizes, left, i-1);
                sortByTime(messages, sizes, i+1, right);
                return;
              } else {      //swap j and i
                temp2=sizes[i];
                sizes[i]=sizes[j];
                sizes[j]=temp2;

                temp3=messages[i];
                messages[i]=messages[j];
                messages[j]=temp3;
              }
          }
      }
    }


    /**
     * Tests each name by building an InputStreamReader over a small dummy stream and returns the
     * first accepted: the requested charset, then `defaultEncoding`, then `defaultCharset`, and
     * finally the literal `ASCII`.
     */
    public static String validCharset(String charset)
    {
        byte    b[] = new byte[10];
        ByteArrayInputStream stream = new ByteArrayInputStream(b);
        java.io.InputStreamReader r = null;

        try {
            r = new java.io.InputStreamReader(stream, charset);
            return charset;
        } catch (java.io.UnsupportedEncodingException ex) {
            try {
                r = new java.io.InputStreamReader(stream, defaultEncoding);
                return defaultEncoding;
            } catch (java.io.UnsupportedEncodingException ex2) {
                try {
                    r = new java.io.InputStreamReader(stream, defaultCharset);
                    return defaultCharset;
                }
                catch (java.io.UnsupportedEncodingException ex3)
                {
                    return "ASCII";
                }
            }
        } finally {
            // The reader and stream are closed on every path, including the early returns.
            try {
                try { r.close(); } catch (Exception ex) { } finally { r = null; }
            } finally {
                try { stream.close(); } catch (Exception ex) { } finally { stream = null; }
                b = null;
            }
        }
    }
}
