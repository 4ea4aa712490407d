package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

/**
 * Static methods to create and parse common messages in version negotiation,
 * plus some common strings.
 */
public class CommonMessages {

    /** Marks a range ("lo-hi") inside a parsed version band. */
    private static final long RANGE_SEPARATOR = -1;
    /**
     * Marks "no digits pending" in the parser. maxCommonNumber also returns it as "no common
     * value", which findPreferred tests as -1.
     */
    private static final int INVALID_NUM_START = -1;

    // Method names of Common ProtoBuilder
    public static final String METHOD_COMMON = "Common";
    public static final String METHOD_PROTOCOL_VERSION = "ProtocolVersion";
    public static final String METHOD_ERROR = "Error";

    // Error status values
    public static final String METHOD_NOT_RECOGNIZED = "MethodNotRecognized";
    public static final String NOT_ALLOWED = "NotAllowed";
    public static final String MESSAGE_DATA_ERROR = "MessageDataError";
    /** Error status for cases where client sends a command before version has
     * been negotiated. */
    public static final String PROTOCOL_VERSION_NOT_NEGOTIATED = "ProtocolVersionNotNegotiated";

    /**
     * Create a BEB binary message containing the error with a given
     * error status string (common error param:status).
     * @param status Error code as string defined in protocol specification,
     * see xxxx_ERROR constants in this class.
     * @return Binary common error message.
     */
    public static byte[] createErrorMessage(String status) {
        // The nesting event{name=Common, message{name=Error, status}} is the shape
        // parseCommonMessage reads back.
        try {
            ConvBEBWriter writer = new ConvBEBWriter();
            writer.startStruct("event");
                writer.writeMethod("name", METHOD_COMMON);
                writer.startStruct("message");
                    writer.writeMethod("name", METHOD_ERROR);
                    writer.writeString("status", status);
                writer.endStruct();
            writer.endStruct();
            return writer.getData();
        } catch (IOException e) {
            return null; // Should not happen
        }
    }

    /**
     * Parses BEB binary common message.Checks if the message is common
     * and then gets the message name (first "name" field).
     * If it is Error message, the error code is returned.
     * If it is ProtocolVersion, the version string is returned.
     * @return Zero element is message name string,
     * first element (if message is error) is error code string or
     * second element (if message is version) is the version string.
     * @raise IllegalArgumentException if message cannot be parsed, name cannot
     * be read or error message contains no error.
     */
    public static String[] parseCommonMessage(byte[] message, int offset,
                                              int length) {
        ConvBEBReader reader = null;
        String[] result = null;
        try {
            reader = new ConvBEBReader(message, offset, length);
            // Elements are read in the order the writers in this class emit them: event, name,
            // message, name, then the payload.
            reader.readElement("event", 14);
            // An event whose name is not Common leaves result null and ends in
            // IllegalArgumentException.
            if (reader.readElement("name").getMethodValue().
                equalsIgnoreCase(METHOD_COMMON)) {
                reader.readElement("message", 14);
                String messageString = reader.readElement("name").
                    getMethodValue();
                if (messageString.equalsIgnoreCase(METHOD_ERROR)) {
                    String statusString =
                        reader.readElement("status").getStringValue();
                    result = new String[] {
                             METHOD_ERROR, statusString};
                } else if (messageString.equalsIgnoreCase
                           (METHOD_PROTOCOL_VERSION)) {
                    // The payload is taken from whatever element comes next. It is accepted under
                    // "versions" (request) or "version" (response), so both sides can use this
                    // parser.
                    Element versionElem = reader.readElement();
                    if (versionElem != null &&
                        versionElem.getType() == 10 &&
                        (versionElem.getName().equals("version") ||
                         versionElem.getName().equals("versions"))) {
                        String versionString = versionElem.getStringValue();
                        result = new String[] {
                                 METHOD_PROTOCOL_VERSION, versionString};
                    }
                }
            }
            // The closing reads must succeed too; an exception here discards a result that was
            // already parsed.
            reader.readElement("message", -2);
            reader.readElement("event", -2);
        } catch (ConvBEBException exc) {
            result = null; // Unknown syntax
        } catch (IOException exc) {
            result = null; // Unknown syntax
        }
        if (result == null) {
            // Any other message name, or a version payload of the wrong type or name, also ends up
            // here.
            throw new IllegalArgumentException("Invalid common message");
        }
        return result;
    }

    /**
     * Compares client and server version strings. Given strings are both in
     * "A[,A][,A]" format.
     * @param client Client version string.
     * @param server Server version string.
     * @return Negotiated version string ("major.minor") or
     *   null, if negotiation fails.
     * @throws IllegalArgumentException if client or server version list
     *  is invalid.
     */
    public static String compareVersions(String client, String server) {
        String version;
        try {
            // Example: client "2.[1-5]" and server "2.3,2.[4-6]" give "2.3". The first overlap
            // found wins, even though the server also supports 2.4 and 2.5.
            long[] common = findPreferred(convertFromVersionString(client),
                                      convertFromVersionString(server));
            version = convertToVersionString(common);
        } catch (NumberFormatException nfe) {
            // NumberFormatException comes from a number too large for a long.
            throw new IllegalArgumentException
                ("Invalid version list syntax (#2)");
        } catch (ArrayIndexOutOfBoundsException e) {
            // ArrayIndexOutOfBoundsException comes, for example, from digits with no major dot, as
            // in "12".
            throw new IllegalArgumentException
                ("Invalid version list syntax (#1)");
        }
        return version;
    }

    /**
     * Send version request string and waits until the response is read
     * from the connection. If blocking is not OK, this must be
     * done at a separate thread. But note that the read message might not
     * to fetched by other threads - only by the receiving thread method.
     * @param connection LocalMessageProtocolConnection object
     * @param clientVersions Versions of the client e.g. "1.2,2.3,5.3"
     * @return Negotiated version string e.g. "2.3.1" or null.
     * @throws IOException Invalid response to handshake, variety of
     * network errors.
     */
    public static String negotiateVersion(LocalMessageProtocolConnection
                                          connection,
                                          String clientVersions)
        throws IOException {
        byte[] request = createVersionRequest(clientVersions);
        Log.note("negotiateVersion SEND", request,
                   request.length);
        connection.send(request, 0, request.length);

        String[] parsedResult;
        LocalMessageProtocolMessage versionResponse =
            connection.newMessage(null);
        // Blocks for exactly one message, and that message is taken as the response. No other
        // reader may consume from this connection meanwhile.
        connection.receive(versionResponse);
        Log.note("negotiateVersion RECV", versionResponse.
                   getData(), versionResponse.getLength());

        // A malformed response throws IllegalArgumentException from here rather than IOException.
        parsedResult = CommonMessages.parseCommonMessage( versionResponse.
            getData(), 0, versionResponse.getLength());
        // An Error reply, such as ProtocolVersionNotNegotiated, is also reported as an invalid
        // response.
        if (parsedResult == null || parsedResult.length < 2 ||
            !(parsedResult[0].equalsIgnoreCase(METHOD_PROTOCOL_VERSION))) {
            throw new IOException("Invalid response");
        } else if (parsedResult[1].length() == 0) {
            return null;
        } else {
            return parsedResult[1];
        }
    }

    /**
     * Creates a BEB version request.
     * @param versions Version request string, e.g. "1.2,2.4" (non-null).
     * @return BEB message binary payload.
     * @throws IOException Should not happen.
     */
    public static byte[] createVersionRequest(String versions) throws IOException {
        return createVersionMessage(versions, true);
    }

    /**
     * Creates a BEB version response.
     * @param version Negotiated version string, e.g. "2.4.3" or any valid string.
     * @return BEB message binary payload.
     * @throws IOException Should not happen.
     */
    public static byte[] createVersionResponse(String version) throws IOException {
        return createVersionMessage(version, false);
    }

    private static byte[] createVersionMessage(String version, boolean writeAsRequest)
        throws IOException
    {
        // A request needs a version list. A null response version is sent as "", which
        // negotiateVersion maps back to null.
        if (version == null) {
            if (writeAsRequest) throw new NullPointerException();
            else version = "";
        }
        ConvBEBWriter writer = new ConvBEBWriter();
        writer.startStruct("event");
            writer.writeMethod("name", CommonMessages.METHOD_COMMON);
            writer.startStruct("message");
                writer.writeMethod("name", CommonMessages.
                    METHOD_PROTOCOL_VERSION);
                // The field name tells request from response: "versions" for a request, "version"
                // for a response.
                if (writeAsRequest) {
                    writer.writeString("versions", version);
                } else {
                    writer.writeString("version", version);
                }
            writer.endStruct();
        writer.endStruct();
        return writer.getData();
    }

    /**
     * Checks if the version "A[.A][.A]" string is valid.
     */
    public static boolean isValidVersionsString(String versions) {
        boolean valid;
        try {
            convertFromVersionString(versions);
            valid = true;
        } catch (IllegalArgumentException e) {
            valid = false;
        }
        return valid;
    }

    /**
     * Converts a version list string to numeric form.
     * @param list e.g. "1.2,2.2.1,[1-3],6.3,[2-3,4-5]" (non nulls).
     * @return Array equivalent to the list (index zero is major number,
     * other elements in vector are minor specifiers).
     * Please note that a range specification is stored as its limits
     * separated by RANGE_SEPARATOR: "[1-3]" is converted to "1,-1,3".
     * @thorws IllegalArgumentException if string format is invalid,
     * including if the numbers have
     * so many digits that they cannot be represented by the Long of Java.
     */
    static Vector[] convertFromVersionString(String list) {
        // PARSER of Version list:
        //  A[.A][.A[-A]][,|<end>]
        //   where all 'A' are digits are major.minor.band numbers.
        //   Band is the part of the string that is inside
        //   square brackets. The band consists of one or more number ranges
        //   "A-A". Band ranges are separated by a comma.
        //
        // The resulting Vector array:
        //   Each element of the array is a Vector of Long objects:
        //   major (index=0) followed by the minor numbers.
        //   Band ranges are separated by elements that have the value
        //   RANGE_SEPARATOR.
        //   Values greater than Long.MAX_VALUE are
        //   reported as invalid syntax.

        // The number of elements in return is number of comma-separated
        // version strings in version list.
        int count = 1;
        // The first pass only sizes the array. Commas inside brackets separate band ranges, not
        // versions, so "1.2,2.[1-3,5-6]" counts 2.
        boolean inString = false;
        for (int i = 0; i < list.length(); ++i) {
            char c = list.charAt(i);
            switch (c) {
            case '[':
                inString = true;
                break;
            case ']':
                inString = false;
                break;
            case ',':
                if (!inString) {
                    ++count;
                }
                break;
            }
        }

        // Read the string to the counted Vector array
        Vector[] array = new Vector[count];
        int index = -1;
        int numStart = INVALID_NUM_START;
        int curr;
        int end = list.length();
        int lastDigit = 0;

        boolean waitForNewVersion = true;

        boolean error = false;
        boolean inBand = false;
        String longNum = null;
        // Example: "1.2,2.[1-3,5-6]" yields [1,2] and [2,1,-1,3,5,-1,6].
        for (curr = 0; curr < end && !error; ++curr) {
            char c = list.charAt(curr);
            boolean isDigit = Character.isDigit(c);
            if (isDigit) {
                if (numStart == INVALID_NUM_START) {
                    numStart = curr;
                    // Set one before curr so that the increment below makes lastDigit equal to
                    // curr.
                    lastDigit = curr - 1;
                }
                ++lastDigit;
            } else {
                if (waitForNewVersion) {
                    // A version must open with digits followed by '.'. The dot closes the major
                    // and starts a new Vector; anything else there is an error.
                    if (c == '.' && numStart != INVALID_NUM_START) {
                        longNum = list.substring(numStart, lastDigit + 1);
                        ++index;
                        array[index] = new Vector();
                        waitForNewVersion = false;
                    } else {
                        error = true;
                        break;
                    }
                } else { // New number or revision or end of list
                    // After the major, only '[', ']', ',' and '-' inside a band are accepted. A
                    // second '.', as in "2.3.1", is an error.
                    if (c == '[') {
                        inBand = true;
                    } else if (c == ']') {
                        if (inBand && numStart != INVALID_NUM_START) {
                            longNum = list.substring(numStart, lastDigit + 1);
                            inBand = false;
                        } else {
                            error = true;
                            break;
                        }
                    } else if (c == ',') {
                        // There are no pending digits when ',' directly follows ']'.
                        if (numStart > INVALID_NUM_START) {
                            longNum = list.substring(numStart, lastDigit + 1);
                        }
                        if (!inBand) {
                            waitForNewVersion = true;
                        }
                    } else if (c == '-' && inBand && numStart != INVALID_NUM_START) {
                        // A range is stored as its lower limit followed by RANGE_SEPARATOR; the
                        // upper limit is added when ']' or ',' is reached.
                        longNum = list.substring(numStart, lastDigit + 1);
                        array[index].addElement
                            (new Long(Long.parseLong(longNum)));
                        longNum = null;
                        numStart = INVALID_NUM_START;
                        array[index].addElement(new Long(RANGE_SEPARATOR));
                    } else {
                        // Error - unknown separator
                        error = true;
                    }
                }
                if (longNum != null) {
                    array[index].addElement
                        (new Long(Long.parseLong(longNum)));
                    longNum = null;
                    numStart = INVALID_NUM_START;
                }
            }
        }
        // Flushes the digits that end the string.
        if (numStart > INVALID_NUM_START && index >= 0) {
            longNum = list.substring(numStart, lastDigit + 1);
            array[index].addElement(new Long(Long.parseLong(longNum)));
        }

        // Every version needs a major and at least one minor. A null entry means fewer versions
        // were parsed than counted; for example, "1.2,3" adds 3 to the first version and leaves
        // the second empty.
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == null) {
                error = true;
                break;
            }
            if (array[i].size() <= 1) { // At least two elements needed
                error = true;
                break;
            }
        }

        if (error) {
            throw new IllegalArgumentException("Invalid version list syntax (#3)");
        }
        return array;
    }

    /**
     * Finds the preferred common number pair for the client and server.
     * What ever client allows in minor revision, is also assumed to
     * be acceptable for the server.
     * @param client Client specified sequences, where index 0 is the major
     *    and other elements minors and band ranges.
     * @param server Server sequences of similar structure.
     * @return The first common major with the highest common minor of the
     *   first matching ranges, or null if no common numbers exist.
     */
    static long[] findPreferred(Vector[] client, Vector[] server) {
        long major;
        long minor;
        Vector clientMinor;
        // Preference order is client versions first, then server versions, then client minor
        // items, then server items. The first overlapping pair wins, and only the highest value
        // inside that overlap is used.
        for (int i = 0; i < client.length; ++i) {
            major = ((Long) client[i].elementAt(0)).longValue();
            clientMinor = client[i];
            for (int k = 0; k < server.length; ++k) {
                long comparedMajor = ((Long) server[k].elementAt(0)).
                    longValue();
                if (major == comparedMajor) {
                    Vector serverMinor = server[k];
                    for (int v = 1; v < clientMinor.size(); ++v) {
                        long clMinLo = ((Long) clientMinor.elementAt(v)).
                            longValue();
                        long clMinHi = 0;
                        // A range occupies three slots (lo, separator, hi), and v skips past the
                        // separator and hi. A single minor is treated as the range lo=hi.
                        if (v < clientMinor.size()-2 && ((Long)
                                                         clientMinor.
                                                         elementAt(v + 1)).
                            longValue() == RANGE_SEPARATOR) {
                            clMinHi = ((Long) clientMinor.elementAt(v + 2)).
                                longValue();
                            ++v; ++v;
                        } else {
                            clMinHi = clMinLo;
                        }
                        for (int s = 1; s < serverMinor.size(); ++s) {
                            long seMinLo = ((Long) serverMinor.elementAt(s)).
                                longValue();
                            long seMinHi = 0;
                            if (s < serverMinor.size()-2 && ((Long)
                                    serverMinor.elementAt(s + 1)).
                                longValue() == RANGE_SEPARATOR) {
                                seMinHi = ((Long) serverMinor.elementAt(s + 2)).
                                    longValue();
                                ++s; ++s;
                            } else {
                                seMinHi = seMinLo;
                            }

                            minor = maxCommonNumber
                                (clMinLo, clMinHi, seMinLo, seMinHi);
                            // -1 means no overlap; it cannot clash with a real minor because the
                            // parser only reads digits.
                            if (minor != -1) {
                                return new long[] {major, minor};
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the maximum common integer between two ranges, inclusive limits.
     * If the ranges have no common value, the result is -1.
     * @param loNum1 Range #1 lower limit
     * @param hiNum1 Range #1 upper limit
     * @param loNum2 Range #2 lower limit
     * @param hiNum2 Range #2 upper limit
     * @return The higher matching value or -1.
     */
    static long maxCommonNumber(long loNum1, long hiNum1,
                                         long loNum2, long hiNum2) {
        // Example: (1,5) and (3,8) give 5; (1,2) and (3,4) give -1.
        long common = INVALID_NUM_START;
        long hi = Math.min(hiNum1, hiNum2);
        long lo = Math.max(loNum1, loNum2);
        if (hi >= lo) {
            common = hi;
        }
        return common;
    }

    /**
     * Converts a pair of long numbers to version string.
     * Input objects are like [1,2] (zero is major, 1 is minor).
     * Output is like "1.2".
     * @param pair Numeric version.
     * @return String representing the version number, or null if pair is null.
     */
    static String convertToVersionString(long[] pair) {
        // A null pair means negotiation found nothing; the caller passes that null on as a failed
        // negotiation.
        if (pair == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(pair[0]);
        buffer.append('.');
        buffer.append(pair[1]);
        return buffer.toString();
    }

    public static void writeCommonMessageHeader(ConvBEBWriter writer, String message, String clientId) throws IOException {
        writeCommonMessageHeader(writer, message, clientId, null);
    }

    /**
     * Opens the "event" struct but does not close it; the caller writes the body and must end the
     * struct. trans_id is omitted when null.
     */
    public static void writeCommonMessageHeader(ConvBEBWriter writer, String message, String clientId, Integer transId) throws IOException {
        writer.startStruct("event");
        writer.writeMethod("name", message);
        if (transId != null) {
            writer.writeByte("trans_id", transId.intValue());
        }
        writer.writeString("client_id", clientId);
    }
}
