package com.nokia.mid.appl.sa.tool;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * General tools for SA API
 */
public class General
{
    /**
     * Array of escape characters to be encoded to xml.
     * Characters are listed in order of their appearance in <tt>ESCAPE_STRINGS</tt>
     * to ease encoding.
     */
    private static final char[] ESCAPE_CHARS =
      new char[]{ // order of elements important!
        '&', '"', '\'', '>', '<'
      };

    /**
     * Array of xml entities to be encoded.
     * Entities are listed in order of their appearance in <tt>ESCAPE_CHARS</tt>
     * to ease encoding.
     */
    private static final String[] ESCAPE_STRINGS =
      new String[]{ // order of elements important!
        "&amp;", "&quot;", "&apos;", "&gt;", "&lt;"
      };

    /**
     * The maximum escaped string length.
     */
    private static final int MAX_ESCAPED_STR_LEN = 6;

    /**
     * Finds index of <tt>query</tt> in <tt>search</tt> array.
     * @param query is string to be searched for.
     * @param search is array to search in for.
     * @param ignoreCase tells whether case is ignored when comparing strings.
     * @return index of <tt>query</tt> in <tt>search</tt> array if found, -1 when not found.
     */
    public static int findString(String query, String[] search, boolean ignoreCase) {
        // A null search array, or a null entry in it, throws NullPointerException; a null query
        // simply never matches.
        for (int i = 0; i < search.length; i++) {
            if (ignoreCase) {
                if (search[i].equalsIgnoreCase(query)) {
                    return i;
                }
            }
            else {
                if (search[i].equals(query)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Finds index of <tt>query</tt> in <tt>search</tt> array.
     * @param query is string to be searched for.
     * @param search is array to search in for.
     * @return index of <tt>query</tt> in <tt>search</tt> array if found, -1 when not found.
     */
    public static int findString(String query, String[] search) {
        return findString(query, search, false);
    }

    /**
     * Finds index of <tt>query</tt> in <tt>search</tt> array, ignoring case.
     * @param query is string to be searched for.
     * @param search is array to search in for.
     * @return index of <tt>query</tt> in <tt>search</tt> array if found, -1 when not found.
     */
    public static int findStringIgnoreCase(String query, String[] search) {
        return findString(query, search, true);
    }

    /**
     * Checks network state. If phone is not connected to the mobile
     * network, en exception (IOException) is thrown with
     * an explanation of the network state.
     * @exception IOException if the phone is not registered to network
     */
    public static final void checkNetworkState() throws IOException {
        // If the property is absent, networkStatus is null, which is not "discon", so no exception
        // is thrown.
        String networkStatus = System.getProperty("com.nokia.mid.impl.isa.network_state");
        if ("discon".equals(networkStatus)) {
            throw new IOException("the phone is not registered to a network.");
        }
    }

    /**
     * Splits <tt>urlString</tt> at the last '/' into the part up to and including it
     * and the rest.
     * @return String array where array[0] is the leading part and array[1] is the rest;
     *         both null if there is no '/'.
     */
    public static final String[] extractPath(String urlString) {
        // Always returns a two-element array. For "a/b/c.txt" the result is {"a/b/", "c.txt"}; for
        // "a/" it is {"a/", ""}.
        String[] retVal = new String[2];
        if (urlString == null || urlString.length() == 0) {
            return retVal;
        }

        int idx = urlString.lastIndexOf('/');
        if (idx== -1) {
            return retVal;
        }
        retVal[0] = urlString.substring(0, idx+1);
        retVal[1] = urlString.substring(idx+1);
        return retVal;
    }

    /**
     * Decodes xml entities to corresponding characters.
     *
     * @param strWithEntities string to be decoded.
     * @return string with "&lt;", "&gt;", "&apos;", "&quot;", "&amp;" replaced with '<', '>',
     *         '\'' (apostrophe), '"' (quote) and '&' respectively.
     */
    public static final String decodeXmlString(String strWithEntities) {
        // nothing to decode, return string as-is
        if (strWithEntities == null) {
            return strWithEntities;
        }

        StringBuffer out = null;
        int prev_i = 0, i = 0, end = 0;
        String entity;
        // The search restarts at the last ';' found, so each entity is looked for after the
        // previous one.
        while ((i = strWithEntities.indexOf('&', end)) > -1) {
            end = strWithEntities.indexOf(';', i);
            // An '&' with no ';' after it stops decoding; the rest of the string is copied
            // unchanged below.
            if (end == -1) {
                break; // ill-formated entity
            }
            entity = strWithEntities.substring(i, end+1);
            // end - i is the entity length minus one: for "&quot;" it is 5, under
            // MAX_ESCAPED_STR_LEN of 6. Longer runs such as "&foo=bar;" are left as they are.
            if (end - i < MAX_ESCAPED_STR_LEN) {
                // The entities are distinct, so at most one matches; j is the index of both the
                // entity and its character.
                for (int j = 0; j < ESCAPE_STRINGS.length; j++) {
                    if (entity.equals(ESCAPE_STRINGS[j])) {
                        // Built lazily, so a string with no known entity is returned as the same
                        // instance. For example, "a &lt; b" decodes to "a < b".
                        if (out == null) {
                            out = new StringBuffer(strWithEntities.length());
                        }
                        out.append(strWithEntities.substring(prev_i, i));
                        out.append(ESCAPE_CHARS[j]);
                        // Unknown entities are not appended here; they stay between prev_i and the
                        // next match and are copied with that later text.
                        prev_i = end+1;
                    }
                }
            }
        }

        if (out != null) {
            // Flush the remaining characters from original
            // String to output stream. 
            if (prev_i < strWithEntities.length()) {
                out.append(strWithEntities.substring(prev_i));
            }
            return out.toString();
        }
        return strWithEntities;
    }

    /**
     * Encodes illegal xml characters into corresponding xml entities.
     * Illegal characters are the basic set recommended by W3C: <tt>'<', '>', '\'' (apostrophe),
     * '"' (quote) and '&'</tt>. Corresponding xml entities are their matching entity counterparts.
     * Normal characters are written without change.
     *
     * @param in char array containing characters to be encoded
     * @param offset offset of the first character to be incuded in <tt>in</tt>
     * @param len count of characters to be examined from <tt>in</tt>
     * @param out OutputStreamWriter where filtered strings are written.
     */
    public static final void encodeXmlString(char[] in, int offset, int len, OutputStreamWriter out)
      throws IOException {

        // Nothing is written for a null array or zero length; offset and len are not range-checked
        // here.
        if (in == null || len == 0) {
            return;
        }

        int escPos = -1;
        boolean hasEscapes = false;
        int toCopy = offset;
        int end = offset + len;
        for (int i = offset; i < end; i++) {
            // escPos ends at -1 when the character is none of the five; otherwise it indexes the
            // matching entity.
            for (escPos = ESCAPE_CHARS.length-1; escPos >= 0; escPos--) {
                if (in[i] == ESCAPE_CHARS[escPos]) {
                    break;
                }
            }
            if (escPos >= 0) {
                hasEscapes = true;
                // copy characters up to but not including current
                // escape position
                out.write(in, toCopy, i - toCopy);
                // write out current xml entity (escape character)
                out.write(ESCAPE_STRINGS[escPos]);
                // For "a<b" this writes "a", then "&lt;", and "b" is flushed after the loop.
                toCopy = i + 1;
            }
        }
        if (hasEscapes) {
            // Flush the remaining characters from original
            // String to output stream.
            if (toCopy < end) {
                out.write(in, toCopy, end-toCopy);
            }
        }
        else {
            // With no escapes the whole range is written in one call.
            out.write(in, offset, len);
        }
    }

    /**
     * Encodes illegal xml characters into corresponding xml entities.
     * Illegal characters are the basic set recommended by W3C: <tt>'<', '>', '\'' (apostrophe),
     * '"' (quote) and '&'</tt>. Corresponding xml entities are their matching entity counterparts.
     * Normal characters are written without change.
     *
     * @param string string to be encoded
     * @param out OutputStreamWriter where filtered strings are written.
     */
    public static final void encodeXmlString(String string, OutputStreamWriter out) throws IOException {
        // A null string writes nothing.
        if (string == null) {
            return;
        }

        int escPos = -1;
        boolean hasEscapes = false;
        int toCopy = 0;
        char current_char;
        int len = string.length();
        for (int i = 0; i < len; i++) {
            current_char = string.charAt(i);
            for (escPos = ESCAPE_CHARS.length-1; escPos >= 0; escPos--) {
                if (current_char == ESCAPE_CHARS[escPos]) {
                    break;
                }
            }
            // toCopy marks the first character not yet written; the escaped character itself is
            // never copied.
            if (escPos >= 0) {
                hasEscapes = true;
                // copy characters up to but not including current
                // escape position
                out.write(string.substring(toCopy, i));
                // write out current xml entity (escape character)
                out.write(ESCAPE_STRINGS[escPos]);
                toCopy = i + 1;
            }
        }
        if (hasEscapes) {
            // Flush the remaining characters from original
            // String to output stream.
            if (toCopy < string.length()) {
                out.write(string.substring(toCopy));
            }
        }
        else {
            out.write(string);
        }
    }

    
    /**
     * Encodes illegal xml characters into corresponding xml entities.
     * Illegal characters are the basic set recommended by W3C: <tt>'<', '>', '\'' (apostrophe),
     * '"' (quote) and '&'</tt>. Corresponding xml entities are their matching entity counterparts.
     * Normal characters are copied without change.
     *
     * @param string string to be encoded
     * @return original string with xml entities in place
     */
    public static final String encodeXmlString(String string) {

        if (string == null) {
            return string;
        }

        StringBuffer out = null;
        int escPos = -1;
        int toCopy = 0;
        char current_char;
        int len = string.length();
        for (int i =0; i < len; i++) {
            current_char = string.charAt(i);
            for (escPos = ESCAPE_CHARS.length-1; escPos >= 0; escPos--) {
                if (current_char == ESCAPE_CHARS[escPos]) {
                    break;
                }
            }
            if (escPos >= 0) {
                // Built lazily, so a string with nothing to escape is returned as the same
                // instance. For example, "x&y" becomes "x&amp;y".
                if (out == null) {
                    // "+ 4", leave some room for the longer entities
                    out = new StringBuffer(string.length() + 4);
                }
                // copy chars up to but not including current escape position
                out.append(string.substring(toCopy, i));
                // write out current xml entity (escape character)
                out.append(ESCAPE_STRINGS[escPos]);
                toCopy = i + 1;
            }
        }
        if (out != null) {
            // Flush the remaining characters from original
            // string to output stream.
            if (toCopy < len) {
                out.append(string.substring(toCopy));
            }
            return out.toString();
        }
        // no escapes, return original
        return string;
    }


    /** 
    * To open local message protocol connection for reading and writing,
    * with timeouts enabled.
    */ 
    public static synchronized LocalMessageProtocolConnection openLocalMsgConn(String target) throws IOException 
    { 
        // The third argument true asks Connector for timeout exceptions. The cast fails if the
        // target opens some other connection type. Opening and closing are synchronized on this
        // class, so they never run at the same time.
        return ((LocalMessageProtocolConnection) Connector.open(target, Connector.READ_WRITE, true)); 
    } 

	
    /** 
    * To close local message protocol connection. 
    * Does nothing for null; errors on closing are ignored. 
    */ 
    public static synchronized void closeLocalMsgConn(LocalMessageProtocolConnection conn) 
    { 
        // Null is ignored and errors on closing are dropped, so this can sit in a finally block.
        if( conn != null) { 
            try { 
                ((Connection)conn).close(); 
            } catch (Exception e) {;} 
        } 
    } 

    /**
     * Three slashes, unlike FileResource.FILE_URL_SCHEME, which has two.
     */
    private static final String FILE_URI_SCHEME = "file:///";
    public static final String fileUriToPath(String storagePath) {
        if (!storagePath.startsWith(FILE_URI_SCHEME)) {
            throw new IllegalArgumentException("Invalid file URI");
        }
        return storagePath.substring(FILE_URI_SCHEME.length());
    }

    public static final String filePathToUri(String storagePath) {
        return FILE_URI_SCHEME + storagePath;
    }
}
