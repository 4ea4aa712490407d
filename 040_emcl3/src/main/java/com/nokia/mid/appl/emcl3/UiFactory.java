/*
 * Static helpers and shared state for the application's networking, message text and LCDUI
 * screens. A single byte array, buffer, backs the raw search and parse helpers, which index it
 * directly without bounds checks, so it must be allocated and large enough before those calls;
 * releaseResources drops it together with the socket and stream fields. Header bytes pass through
 * decodeHeader, which splits out RFC 2047 encoded words, while extractAddresses and parseDate turn
 * address lists and date strings into normalized values. The MIME table pairs dot-joined
 * extensions with types and serves lookups in both directions, and the alert and item factories
 * give screens a common title, timeout and layout.
 */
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

import com.nokia.mid.appl.emcl3.stream.SegmentOutputStream;

/**
 * Only static members and a private constructor, so every field acts as an application-wide global
 * shared by all callers.
 */
public class UiFactory {
    /**
     * Lazily created 1x1 image reused by every progress alert; releaseResources clears it, so the
     * next progress alert creates a new one.
     */
    private static Image blankImage = null;

    /**
     * Charset tried after a named charset fails in decodeHeader, and the third candidate in
     * supportedEncoding.
     */
    public static String fallbackEncoding = "US-ASCII";

    /**
     * Null until assigned; decodeHeader uses it for text outside encoded words and when no charset
     * is known, and supportedEncoding tries it second.
     */
    public static String defaultEncoding;

    public static String sharedText;

    /**
     * 78848 bytes, the same figure as minFreeSpace.
     */
    public static int bufferSize = 78848;

    /**
     * Shared scratch array read by lastIndexOf, indexOfIgnoreCase, bufferHasChar, the
     * bufferStartsWith methods and parseBufferInt, and written by writeToBuffer; it starts null
     * and releaseResources sets it back to null.
     */
    public static byte buffer[] = null;

    /**
     * checkStorage refuses work once freeSpace is at or below this many bytes.
     */
    public static int minFreeSpace = 78848;

    /**
     * Closed and cleared by closeSocket and releaseResources; openSocket returns a connection
     * without storing it here.
     */
    public static SocketConnection socket;

    public static ByteArrayInputStream byteInput = null;

    public static DataInputStream dataInput = null;

    /**
     * Created eagerly, and dataOutput writes through it. releaseResources closes and nulls both,
     * and nothing in this class creates them again.
     */
    public static SegmentOutputStream segmentOutput = new SegmentOutputStream();

    public static DataOutputStream dataOutput = new DataOutputStream(segmentOutput);

    public static int bufferStart = 0;

    public static int bufferEnd = 0;

    public static int readOffset = 0;

    public static int writeOffset = 0;

    public static int messageIndex = 0;

    public static int messageCount = 0;

    public static DataOutputStream socketOutput;

    public static DataInputStream socketInput;

    /**
     * Set back to false by closeSocket whether or not the close succeeded.
     */
    public static boolean connected = false;

    public static boolean cancelled = false;

    public static Vector items;

    public static Font plainFont;

    public static Font boldFont;

    public static long bytesTotal = 0;

    public static long bytesTransferred = 0;

    /**
     * Compared with minFreeSpace in checkStorage.
     */
    public static long freeSpace = 0;

    /**
     * The two encoding arrays get two slots beyond this capacity, ten in all.
     */
    private static int encodingCapacity = 8;

    /**
     * Charset names, parallel to encodingLabels; createEncodingList compares them with a requested
     * name, ignoring case.
     */
    static String encodingNames[] = new String[encodingCapacity + 2];

    /**
     * Strings ids for the visible list labels, one per entry of encodingNames.
     */
    static short encodingLabels[] = new short[encodingCapacity + 2];

    /**
     * Number of filled entries in the two encoding arrays, used as loop bound and default
     * selection in createEncodingList; starts at -1.
     */
    static int encodingCount = -1;

    // File extensions (dot separated) followed by their MIME type
    protected static final String[] MIME_TYPES = {".wmlc", "application/vnd.wap.wmlc", ".wmlsc",
            "application/vnd.wap.wmlscriptc", ".prov", "application/vnd.wap.connectivity-wbxml", ".cer.der",
            "application/x-x509-ca-cert", ".crt", "application/x-x509-user-cert", ".ngd", "application/x-nokiagamedata",
            ".nth", "application/vnd.nok-s40theme", ".nrt", "application/vnd.nokia.ringing-tone", ".mxmf",
            "audio/vnd.nokia.mobile-xmf", ".nwp", "image/vnd.nok-wallpaper", ".sis", "***Symbian Game Download", ".jar",
            "application/java-archive", ".zip", "application/x-compressed", ".mp4.mpg.mpeg", "video/mpeg", ".3gp",
            "video/3gpp", ".3gp", "audio/3gpp", ".asf", "video/x-ms-asf", ".ott", "audio/vnd.nok-ringingtone", ".mp3",
            "audio/mpeg3", ".wav", "audio/wav", ".amr", "audio/amr", ".aac", "audio/mp4 ", ".midi", "audio/midi", ".rmi",
            "audio/mid", ".kar", "audio/x-midi", ".awb", "audio/amr-wb", ".spmid.smf.xmf", "audio/sp-midi", ".rmf",
            "audio/rmf", ".au", "audio/basic", ".m3", "audio/m3u", ".fif.jpeg.jpg", "image/jpeg", ".png", "image/png",
            ".tiff", "image/tiff", ".wbmp", "image/vnd.wap.wbmp", ".obmp.otb.ota", "image/vnd.nokia.ota-bitmap", ".gif",
            "image/gif", ".c3d", "image/vnd.nok-3Dscreensaver", ".oplc", "image/vnd.nok-oplogo", ".bmp", "image/bmp",
            ".sdp", "Application/sdp", ".ptt", "application/vnd.nok.ptt.group-wbxml", ".doc.dot", "application/msword",
            ".xls.xla", "application/vnd.ms-excel", ".pps.ppt.ppz.pot", "application/vnd.ms-powerpoint", ".pdf",
            "application/pdf", ".ai.eps.ps", "application/postscript", ".txt.list.log.lst.pl.text", "text/plain",
            ".smil", "application/smil", ".html", "text/html", ".xml", "text/xml", ".xhtml",
            "application/vnd.wap.xhtml+xml", ".rtf", "text/richtext", ".jad", "text/vnd.sun.j2me.app-descriptor", ".vcs",
            "text/x-vcalendar", ".vcf", "text/x-vcard", ".wml", "text/vnd.wap.wml", ".wmls", "text/vnd.wap.wmlscript",
            ".mrv", "application/x-mrv.xml", ".mm", "application/x-mrm-txt", ".cvg", "***CVG (Binary SVG)", ".css",
            "text/css", ".cod", "text/x-co-desc", ".eml.bin.exe.com.dll.class", "application/octet-stream"};

    private UiFactory() {
    }

    /**
     * Each resource is closed in its own try block, so a null field or a failing close is ignored
     * and the remaining resources are still closed, while the finally blocks null every field
     * either way. The socket streams are closed before the socket itself. Afterwards dataOutput
     * and segmentOutput are null too, so any later use of them needs new instances. The closing
     * System.gc only asks the VM to reclaim the dropped buffer and streams.
     */
    public static void releaseResources() {
        blankImage = null;
        try {
            socketInput.close();
        } catch (Exception e) {
        } finally {
            socketInput = null;
        }
        try {
            socketOutput.close();
        } catch (Exception e) {
        } finally {
            socketOutput = null;
        }
        try {
            socket.close();
        } catch (Exception e) {
        } finally {
            socket = null;
        }
        try {
            byteInput.close();
        } catch (Exception e) {
        } finally {
            byteInput = null;
        }
        try {
            dataInput.close();
        } catch (Exception e) {
        } finally {
            dataInput = null;
        }
        try {
            segmentOutput.close();
        } catch (Exception e) {
        } finally {
            segmentOutput = null;
        }
        try {
            dataOutput.close();
        } catch (Exception e) {
        } finally {
            dataOutput = null;
        }
        buffer = null;
        System.gc();
    }

    /**
     * Replaces every "%20" with a single space and leaves other escapes alone. The search resumes
     * at the index of the inserted space, after which the string is two characters shorter. For
     * "a%20b%20c" the first pass finds 1 and gives "a b%20c", the second finds 3 and gives "a b
     * c", and the third search returns -1.
     */
    public static String unescapeSpaces(String s) {
        int i = 0;
        String head;
        for (; (i = s.indexOf("%20", i)) > -1; s = new StringBuffer().append(head).append(" ").append(s.substring(i + 3, s.length())).toString()) {
            head = s.substring(0, i);
        }
        return s;
    }

    /**
     * Returns s cut before the first occurrence of s1, or s unchanged when s1 does not occur; an
     * empty s1 yields "".
     */
    public static String substringBefore(String s, String s1) {
        String s2 = s;
        int i = s2.indexOf(s1);
        if (i > -1) {
            s2 = s2.substring(0, i);
        }
        return s2;
    }

    /**
     * A close failure is shown in an error alert with timeout -2 (Alert.FOREVER), so it stays
     * until dismissed, instead of being thrown. The finally block clears socket and connected in
     * every case, so callers can treat the connection as gone afterwards. With pause set the
     * caller then waits 1.5 seconds.
     */
    public static void closeSocket(boolean pause) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Alert alert = createErrorAlert(e.getMessage(), -2);
            EMCL3.instance.displayManager.showAlert(alert);
        } finally {
            socket = null;
            System.gc();
            connected = false;
        }
        if (pause) {
            sleep(1500);
        }
    }

    // Returns the given command, or a new one if it does not match label, type and priority
    public static Command reuseCommand(Command command, String s, int i, int j) {
        // A null command is replaced first, so getLabel is only called on an existing command;
        // when nothing differs the same object comes back, so a screen that already holds it is
        // not given a second, equal command.
        if (command == null || command.getCommandType() != i || !command.getLabel().equals(s) || command.getPriority() != j) {
            command = new Command(s, i, j);
        }
        return command;
    }

    /**
     * Any exception from System.getProperty, such as a SecurityException, yields ""; an undefined
     * key still returns null.
     */
    public static String getProperty(String s) {
        String s1;
        try {
            s1 = System.getProperty(s);
        } catch (Exception e) {
            s1 = "";
        }
        return s1;
    }

    /**
     * Tries each start position from i to j inclusive; k holds the candidate and the inner loop
     * resets it to -1 at the first mismatching byte, while a surviving candidate ends the outer
     * loop. Nothing is bounds-checked, so the search may read up to index j + pattern.length - 1.
     * An empty pattern matches at i at once. With ignoreCase each byte is cast to char and
     * lower-cased before comparing, so ASCII letters match regardless of case.
     */
    public static int indexOf(byte data[], byte pattern[], int i, int j, boolean ignoreCase) {
        int k = -1;
        int l = pattern.length;
        for (int i1 = i; i1 <= j && k == -1; i1++) {
            k = i1;
            for (int j1 = 0; j1 < l && k != -1; j1++) {
                byte actual = data[i1 + j1];
                byte expected = pattern[j1];
                if (!ignoreCase) {
                    if (actual == expected) {
                        k = i1;
                    } else {
                        k = -1;
                    }
                } else if (Character.toLowerCase((char) actual) == Character.toLowerCase((char) expected)) {
                    k = i1;
                } else {
                    k = -1;
                }
            }

        }

        return k;
    }

    /**
     * Returns false when FileConnection is not supported or any step throws; the close in finally
     * swallows its own failure, including the null connection left by a failed open.
     */
    public static boolean fileExists(String s) {
        boolean exists = false;
        if (EMCL3.fileConnectionSupported) {
            FileConnection fileconnection = null;
            try {
                fileconnection = (FileConnection) Connector.open(s);
                exists = fileconnection.exists();
            } catch (Exception e) {
                exists = false;
            } finally {
                try {
                    fileconnection.close();
                } catch (Exception e) {
                } finally {
                    fileconnection = null;
                }
            }
        }
        return exists;
    }

    /**
     * Returns 0 when FileConnection is not supported and -1 when opening or sizing fails, so
     * callers can tell the two cases apart.
     */
    public static long fileSize(String s) {
        long l = 0L;
        if (EMCL3.fileConnectionSupported) {
            FileConnection fileconnection = null;
            try {
                fileconnection = (FileConnection) Connector.open(s);
                l = fileconnection.fileSize();
            } catch (Exception e) {
                l = -1L;
            } finally {
                try {
                    fileconnection.close();
                } catch (Exception e) {
                } finally {
                    fileconnection = null;
                }
            }
        }
        return l;
    }

    /**
     * Jumps to each occurrence of the first character with the single-char search, then compares
     * the rest of s. Characters are compared against signed bytes, so only ASCII text can match. A
     * match may end exactly at j; one that would run past j gives -1. For data "xab", s "ab", i=0
     * and j=3, the char search finds 1, data[2] equals 'b', j1 reaches 2 and 1 is returned. An
     * empty s throws from charAt(0).
     */
    public static int indexOf(byte data[], String s, int i, int j) {
        int l = s.length();
        char c = s.charAt(0);
        for (int i1 = i; i1 < j; i1++) {
            i1 = indexOf(data, c, i1, j);
            if (i1 > -1) {
                int j1 = 1;
                for (; j1 < l; j1++) {
                    if (i1 + j1 > j) {
                        return -1;
                    }
                    if (s.charAt(j1) != data[i1 + j1]) {
                        i1 += j1 - 1;
                        break;
                    }
                }

                if (j1 == l) {
                    return i1;
                }
            } else {
                return -1;
            }
        }

        return -1;
    }

    /**
     * data[k] is read before k < j is tested, so index j must lie inside data. Returns -1 when c
     * is not found before j, including when i is already at or past j.
     */
    public static int indexOf(byte data[], char c, int i, int j) {
        int k;
        for (k = i; c != data[k] && k < j; k++) ;
        if (k >= j) return -1;
        else return k;
    }

    // Searches the shared buffer backwards from the given index
    public static int lastIndexOf(char c, int i) {
        // Returns -1 once index 0 has been passed without a match.
        int j;
        for (j = i; j > -1 && c != buffer[j]; j--) ;
        return j;
    }

    /**
     * Semicolons count as commas; returns the text before the first separator, or the whole string
     * when there is none, so "a;b,c" gives "a".
     */
    public static String firstItem(String s) {
        String s1 = s.replace(';', ',');
        if (s1.indexOf(',') > -1) {
            s1 = s1.substring(0, s1.indexOf(','));
        }
        return s1;
    }

    /**
     * Counts separators plus one, so empty items are included: "a,,b" gives 3 and "a," gives 2,
     * while only the empty string gives 0.
     */
    public static int countItems(String s) {
        String s1 = s;
        s1 = s1.replace(';', ',');
        int i = 0;
        for (int j = 0; j < s1.length(); j++) {
            if (s1.charAt(j) == ',') {
                i++;
            }
        }

        if (s1.length() > 0) {
            i++;
        }
        return i;
    }

    /**
     * Produces exactly countItems pieces, keeping empty ones; each piece runs up to the next
     * separator or the end, so "a," gives {"a", ""}. Returns null for an empty string.
     */
    public static String[] splitItems(String s) {
        String s1 = s;
        s1 = s1.replace(';', ',');
        int i = countItems(s1);
        String ret[] = null;
        if (i > 0) {
            ret = new String[i];
            int j = 0;
            int k = 0;
            for (int i1 = 0; i1 < i; i1++) {
                int j1;
                if ((j1 = s1.indexOf(',', j)) > -1) k = j1;
                else k = s1.length();
                ret[i1] = s1.substring(j, k);
                j = k + 1;
            }

        }
        return ret;
    }

    /**
     * Tries each start k from i up to j-1 against the lower-cased s, folding only buffer bytes 65
     * to 90 (A to Z) to lower case. Comparing may read past j by up to s.length() - 1 bytes. A
     * negative bound gives -1 without searching; otherwise the result is the start index of the
     * first match, or -1.
     */
    public static int indexOfIgnoreCase(String s, int i, int j) {
        int k = i;
        String s1 = s.toLowerCase();
        if (i < 0 || j < 0) return -1;
        for (; k < j; k++) {
            int i1 = 0;
            while (i1 < s1.length()) {
                byte value;
                if ((value = buffer[k + i1]) >= 65 && value <= 90) value += 32;
                if (s1.charAt(i1) == value) i1++;
                else break;
            }
            if (i1 == s1.length()) return k;
        }
        return -1;
    }

    /**
     * Compares c with the signed byte at buffer[i], so characters above 0x7F never match.
     */
    public static boolean bufferHasChar(char c, int i) {
        if (c == buffer[i]) return true;
        else return false;
    }

    /**
     * Reads buffer[i] to buffer[i + s.length() - 1] without bounds checks; an empty s always
     * matches.
     */
    public static boolean bufferStartsWith(String s, int i) {
        int j = s.length();
        for (int k = 0; k < j; k++) {
            if (s.charAt(k) != buffer[k + i]) return false;
        }

        return true;
    }

    /**
     * As bufferStartsWith, but buffer bytes A to Z are folded to lower case and compared with s
     * lower-cased, so "FROM:" in the buffer matches "from:".
     */
    public static boolean bufferStartsWithIgnoreCase(String s, int i) {
        int length = s.length();
        String s1 = s.toLowerCase();
        for (int j = 0; j < length; j++) {
            byte value;
            if ((value = buffer[j + i]) >= 65 && value <= 90) value += 32;
            if (s1.charAt(j) != value) return false;
        }

        return true;
    }

    /**
     * Parses buffer[i] to buffer[j], both inclusive, as a decimal number. A '-' anywhere in the
     * range makes the result negative, and bytes that are neither digit nor '-' are passed over
     * without ending the scan, so " -42" gives -42. There is no overflow check, and an empty range
     * (i > j) gives 0.
     */
    public static int parseBufferInt(int i, int j) {
        int k = 0;
        boolean negative = false;
        while (i <= j) {
            if (buffer[i] >= 48 && buffer[i] <= 57) k = (k * 10 + buffer[i]) - 48;
            else if (buffer[i] == 45) negative = true;
            else new LimitException("");
            i++;
        }
        return negative ? -k : k;
    }

    /**
     * Stores the low byte of each char from index i on and, when newline is set, a CR LF pair,
     * returning the index after the last byte written: "OK" at 10 with newline fills 10 to 13 and
     * returns 14. A null s writes nothing, not even the line break, and returns i.
     */
    public static int writeToBuffer(String s, int i, boolean newline) {
        if (s != null) {
            for (int j = 0; j < s.length(); j++) buffer[i++] = (byte) s.charAt(j);

            if (newline) {
                buffer[i++] = 13;
                buffer[i++] = 10;
            }
        }
        return i;
    }

    /**
     * Info alert shown for 2000 ms through the three- and four-argument overloads.
     */
    public static void showAlert(String s, Displayable displayable) {
        showAlert(s, displayable, AlertType.INFO);
    }

    /**
     * Passes -1 as the limit, so the whole array is decoded without truncation.
     */
    public static String decodeText(StoredPage storedpage, byte data[], String s) {
        return decodeText(storedpage, data, -1, s);
    }

    /**
     * An explicit charset s goes to decodeHeader as its forced charset, which overrides charsets
     * named inside encoded words; otherwise the page's non-empty encoding is passed as the
     * fallback charset; otherwise both are null and defaultEncoding applies. storedpage is only
     * read when s is null. The whole array, index 0 to data.length - 1, is decoded, and any
     * exception gives "".
     */
    public static String decodeText(StoredPage storedpage, byte data[], int i, String s) {
        String s3 = "";
        try {
            if (s != null) s3 = decodeHeader(data, 0, data.length - 1, s.trim(), null, i, false);
            else if (storedpage.encoding != null && !storedpage.encoding.equals("")) s3 = decodeHeader(data, 0, data.length - 1, null, storedpage.encoding.trim(), i, false);
            else s3 = decodeHeader(data, 0, data.length - 1, null, null, i, false);
        } catch (Exception e) {
            s3 = "";
        }
        return s3;
    }

    public static StringItem createStringItem(String s, String s1) {
        return createStringItem(s, s1, false);
    }

    /**
     * A truncated value gets Strings entry 22 appended as its ending marker; the item factories
     * here all set the same layout value.
     */
    public static StringItem createStringItem(String s, String s1, boolean truncated) {
        StringItem stringitem = null;
        if (truncated) stringitem = new StringItem(s, new StringBuffer().append(s1).append(Strings.get(22)).toString());
        else stringitem = new StringItem(s, s1);
        stringitem.setLayout(27153);
        return stringitem;
    }

    /**
     * Text longer than the maximum size i is cut to i characters, because the TextField
     * constructor rejects initial text longer than its maximum; null becomes "".
     */
    public static TextField createTextField(String s, String s1, int i, int j) {
        if (s1 != null) {
            if (s1.length() > i) s1 = s1.substring(0, i);
        } else s1 = "";
        TextField textfield = new TextField(s, s1, i, j);
        textfield.setLayout(27153);
        return textfield;
    }

    public static EditorItem createEditorItem(String s, String s1, EditSession editsession, int i) {
        EditorItem field = new EditorItem(s, s1, (byte) 2, editsession, i, -1, 1, null);
        field.setLayout(27153);
        return field;
    }

    public static EditorItem createEditorItem(String s, String s1, EditSession editsession, int i, int j, StoredPage storedpage) {
        EditorItem field = new EditorItem(s, s1, (byte) 1, editsession, i, j, 5, storedpage);
        field.setLayout(27153);
        return field;
    }

    public static void showAlert(String s, Displayable displayable, AlertType alerttype) {
        showAlert(s, displayable, alerttype, 2000);
    }

    /**
     * Timeout i is in milliseconds; as with every alert built here, the title is a bare newline,
     * and displayable is passed along to displayManager with the alert.
     */
    public static void showAlert(String s, Displayable displayable, AlertType alerttype, int i) {
        Alert alert = new Alert("\n", s, null, alerttype);
        alert.setTimeout(i);
        EMCL3.instance.displayManager.showAlert(alert, displayable);
    }

    // Escapes backslashes and double quotes with a backslash
    public static String escapeQuotes(String s) {
        int j = s.indexOf("\\", 0);
        for (; j > -1; j = s.indexOf("\\", j + 2)) s = new StringBuffer().append(s.substring(0, j)).append("\\").append(s.substring(j, s.length())).toString();

        j = s.indexOf("\"", 0);
        for (; j > -1; j = s.indexOf("\"", j + 2)) s = new StringBuffer().append(s.substring(0, j)).append("\\").append(s.substring(j, s.length())).toString();

        return s;
    }

    // Returns the "=?charset?Q?" prefix of the first quoted-printable encoded word, or null
    public static final String findEncodedWordPrefix(byte data[], int i, int j) {
        String s = null;
        int k = indexOf(data, "=?", i, j);
        if (k != -1) {
            int l = indexOf(data, "?Q?", k, j);
            if (l < 0) l = indexOf(data, "?q?", k, j);
            if (l != -1) {
                l += 3;
                byte prefix[] = new byte[l - k];
                System.arraycopy(data, k, prefix, 0, l - k);
                s = new String(prefix);
            }
        }
        return s;
    }

    /**
     * Trims both charset names when present and calls the full decoder with no length limit and
     * raw off.
     */
    public static String decodeHeader(byte data[], int i, int j, String s, String s1) {
        return decodeHeader(data, i, j, s != null ? s.trim() : s, s1 != null ? s1.trim() : s1, -1, false);
    }

    // Decodes text that may contain RFC 2047 encoded words (Q or B encoding)
    public static String decodeHeader(byte data[], int i, int j, String s, String s1, int k, boolean raw) {
        String result = "";
        // An empty range, with the end before the start, gives "" when i is non-negative and data
        // is present.
        if (i > -1 && j - i < 0 && data != null) return "";
        // Encoded-word path, taken only when both "=?" and "?=" occur in the range; here j is
        // treated as the last index.
        if (indexOf(data, "=?", i, j) > -1 && indexOf(data, "?=", i, j) > -1) {
            int marker = 1;
            int wordEnd;
            // Each pass handles one encoded word from pos and moves pos just past its closing
            // "?=". The loop ends once marker is no longer positive or pos reaches j, so a word
            // closing exactly at j ends it.
            for (int pos = i; marker > 0 && pos < j; pos = wordEnd + 2) {
                String decoded = null;
                int wordStart = indexOf(data, "=?", pos, j);
                marker = indexOf(data, "?Q?", pos, j);
                if (marker < 0) marker = indexOf(data, "?q?", pos, j);
                int bMarker = indexOf(data, "?B?", pos, j);
                if (bMarker < 0) bMarker = indexOf(data, "?b?", pos, j);
                // When a "?B?" comes before the nearest "?Q?", marker is forced to -1 so this pass
                // takes the base64 branch below.
                if (bMarker > -1 && bMarker < marker) marker = -1;
                String charset;
                // Charset precedence inside encoded words: forced s, then the name between "=?"
                // and the marker, then s1, then defaultEncoding. The plain path further down ranks
                // s1 above s instead.
                if (s != null) charset = s;
                else if (wordStart + 2 < marker) charset = new String(data, wordStart + 2, marker - wordStart - 2);
                else if (s1 != null) charset = s1;
                else charset = defaultEncoding;
                wordEnd = indexOf(data, "?=", marker + 3, j);
                // Charset names longer than 30 characters are cut to 30 before use.
                if (charset.length() > 30) charset = charset.substring(0, 30);
                if (marker > pos) {
                    if (wordEnd > -1) {
                        // The Q text between the marker and "?=" has underscores turned into
                        // spaces before Decoder.decodeQuotedPrintable rewrites it in place and
                        // returns the new length; a failing charset falls back to
                        // fallbackEncoding, then to the platform default.
                        byte bytes[] = (new String(data, marker + 3, wordEnd - marker - 3)).getBytes();
                        for (int n = 0; n < bytes.length; n++) if (bytes[n] == 0x5f) bytes[n] = 0x20;

                        int length = Decoder.decodeQuotedPrintable(bytes, 0, bytes.length);
                        try {
                            decoded = new String(bytes, 0, length, charset);
                        } catch (Exception exception) {
                            try {
                                decoded = new String(bytes, 0, length, fallbackEncoding);
                            } catch (Exception exception1) {
                                decoded = new String(bytes, 0, length);
                            }
                        }
                    } else {
                        // A Q word with no closing "?=" is kept undecoded from its "=?" up to, but
                        // not including, data[j] in defaultEncoding, and marker = -1 ends the
                        // loop.
                        try {
                            decoded = new String(data, wordStart, j - wordStart, defaultEncoding);
                        } catch (Exception exception) {
                            decoded = new String(data, wordStart, j - wordStart);
                        }
                        marker = -1;
                    }
                } else {
                    // Base64 branch, which also handles the text after the last encoded word:
                    // there no "?B?" is found, marker stays below 0, data[pos] to data[j] is taken
                    // in the platform default charset, and the loop ends.
                    marker = indexOf(data, "?B?", pos, j);
                    if (marker < 0) marker = indexOf(data, "?b?", pos, j);
                    String base64Charset;
                    if (s != null) base64Charset = s;
                    else if (wordStart + 2 < marker) base64Charset = new String(data, wordStart + 2, marker - wordStart - 2);
                    else if (s1 != null) base64Charset = s1;
                    else base64Charset = defaultEncoding;
                    wordEnd = indexOf(data, "?=", marker + 3, j);
                    // A missing "?=" makes the base64 word run to the end of data.
                    if (wordEnd < 0) wordEnd = data.length;
                    if (marker < 0) decoded = new String(data, pos, j - pos + 1);
                    else if (marker > pos) {
                        byte bytes[] = new byte[(wordEnd - marker) - 3];
                        System.arraycopy(data, marker + 3, bytes, 0, (wordEnd - marker) - 3);
                        int length = Decoder.decodeBase64(bytes, 0, (wordEnd - marker) - 3);
                        try {
                            decoded = new String(bytes, 0, length, base64Charset);
                        } catch (Exception exception) {
                            try {
                                decoded = new String(bytes, 0, length, fallbackEncoding);
                            } catch (Exception exception1) {
                                decoded = new String(bytes, 0, length);
                            }
                        }
                    }
                }
                // Plain text between the previous word and this "=?" is added before the decoded
                // word, in defaultEncoding or, if that fails, the platform default. For "Hi
                // =?UTF-8?Q?a_b?=" with j=17: pos=0, wordStart=3, marker=10, the charset is
                // data[5..9] = "UTF-8", wordEnd=16 and the Q text "a_b" becomes "a b" before
                // decoding; "Hi " is added first, then the word, and pos becomes 18, past j, so
                // the loop stops.
                if (pos > -1 && wordStart < data.length && pos < wordStart) {
                    try {
                        result = result + new String(data, pos, wordStart - pos, defaultEncoding);
                    } catch (Throwable throwable) {
                        result = result + new String(data, pos, wordStart - pos);
                    }
                }
                if (decoded != null) result = result + decoded;
            }

            // On this path truncation to k characters plus the Strings entry 22 marker happens
            // only when both charset arguments are non-null.
            if (k > -1 && result.length() > k && s != null && s1 != null) {
                String shortened = result.substring(0, k) + Strings.get(22);
                System.gc();
                result = shortened;
            }
            return result;
        }
        // Plain path: s1 takes precedence over s here, and defaultEncoding is used when neither is
        // given.
        if (s == null && s1 == null) s = defaultEncoding;
        else if (s1 != null) s = s1;
        boolean truncated = false;
        // Unless raw, a range longer than k bytes is cut so that the k+1 bytes from i to i+k are
        // decoded, and the marker is appended afterwards; the limit counts bytes, not characters.
        if (k > -1 && j - i + 1 > k && !raw) {
            j = i + k;
            truncated = true;
        }
        String text;
        try {
            // In raw mode j is passed to the String constructor as the byte count, and the
            // platform default charset is used.
            if (!raw) text = new String(data, i, j - i + 1, s);
            else text = new String(data, i, j);
        } catch (Exception exception) {
            // A failing charset falls back to fallbackEncoding, then to the platform default.
            try {
                text = new String(data, i, j - i + 1, fallbackEncoding);
            } catch (Exception exception1) {
                text = new String(data, i, j - i + 1);
            }
        }
        if (truncated) text = text + Strings.get(22);
        return text;
    }

    // Collects the mail addresses of an address list, comma separated; bare drops the angle brackets
    public static String extractAddresses(String s, boolean bare) {
        StringBuffer stringbuffer = new StringBuffer(200);
        boolean added = false;
        int i = 0;
        // The main loop stops before the last index; tokens reaching the end are finished inside
        // their own loops, which do read the final character.
        int length = s.length() - 1;
        while (i < length) try {
            char c = s.charAt(i);
            // Repeated '<' are skipped; the address then runs up to '>', a comma, a semicolon, a
            // space, a line break or the end of s.
            if (c == '<') {
                int j;
                for (j = i + 1; s.charAt(j) == '<'; j++) {
                }
                i = j - 1;
                int start = i + 1;
                char c1;
                for (c1 = s.charAt(i++); c1 != '>' && c1 != ',' && c1 != ';' && c1 != ' ' && c1 != '\r' && c1 != '\n'
                        && i <= length; c1 = s.charAt(i++)) {
                }
                if (i > length && c1 != '>' && c1 != ',' && c1 != ';' && c1 != ' ' && c1 != '\r'
                        && c1 != '\n') i++;
                String address = s.substring(start, i - 1);
                if (bare) stringbuffer.append(address);
                else {
                    stringbuffer.append('<');
                    stringbuffer.append(address);
                    stringbuffer.append('>');
                }
                added = true;
            } else if (c == '"') {
                while (i < length) {
                    i++;
                    if (s.charAt(i) == '"') break;
                    if (s.charAt(i) == '\\') i++;
                }
                i++;
            } else if (c == '=') {
                while (i < length) {
                    i++;
                    if (s.charAt(i) == ' ' || s.charAt(i) == '.' || s.charAt(i) == '<') break;
                    if (s.charAt(i) == '\\') i++;
                }
                if (s.charAt(i) != '<') i++;
            } else if (c != ' ' && c != ',' && c != ';' && c != '\r' && c != '\n') {
                boolean hasAt = false;
                int start = i;
                char c1;
                for (c1 = s.charAt(i++); c1 != ',' && c1 != ';' && i <= length && c1 != '<' && c1 != ' ' && c1 != '"'
                        && c1 != '\r' && c1 != '\n'; c1 = s.charAt(i++)) {
                    if (s.charAt(i) == '@') hasAt = true;
                }
                if (i > length && c1 != '>' && c1 != ',' && c1 != ';' && c1 != ' ' && c1 != '\r' && c1 != '\n') i++;
                if (hasAt && (i > length || s.charAt(i) != '<') && i - start > 0) {
                    String address = s.substring(start, i - 1);
                    if (bare) stringbuffer.append(address);
                    else {
                        stringbuffer.append("<");
                        stringbuffer.append(address);
                        if (address.indexOf('>') < 0) stringbuffer.append(">");
                    }
                    added = true;
                }
            } else {
                i++;
            }
            // A comma follows each taken address unless the scan is already at the end; a trailing
            // comma is still removed after the loop.
            if (added && i < length) stringbuffer.append(",");
            added = false;
        } catch (Exception e) {
            i++;
        }
        if (stringbuffer.length() != 0 && stringbuffer.charAt(stringbuffer.length() - 1) == ',')
            stringbuffer.deleteCharAt(stringbuffer.length() - 1);
        // When no address is found in non-blank input, the input is returned unchanged.
        if (stringbuffer.length() == 0 && !s.trim().equals("")) return s;
        else return stringbuffer.toString();
    }

    public static String hash(String s, String s1) {
        return hash(new StringBuffer().append(s).append(" ").append(s1).toString());
    }

    // Sum of the characters, as a short hex string
    public static String hash(String s) {
        long sum = 0;
        for (int i = 0; i < s.length(); i++) {
            sum += s.charAt(i);
        }
        return Integer.toHexString((short) (sum % Integer.MAX_VALUE));
    }

    /**
     * Removes the first occurrence of address s from list s1, with its surrounding '<' and '>'
     * when present, puts s2 in front when non-empty, and normalizes the result through
     * extractAddresses in bare form. For s "a@x", s1 "<a@x>,b@y" and no s2, the cut spans indexes
     * 0 to 4, leaving ",b@y", which becomes "b@y".
     */
    public static String removeAddress(String s, String s1, String s2) {
        int i = s1.indexOf(s);
        int j = s.length();
        if (i > -1) {
            if ((i - 1) > -1 && s1.charAt(i - 1) == '<') {
                i--;
                j++;
                if ((i + j) < s1.length() && s1.charAt(i + j) == '>') j++;
            }
            s1 = s1.substring(0, i) + s1.substring(i + j, s1.length());
        }
        if (s2 != null && s2.length() > 0) s1 = s2 + "," + s1;
        return extractAddresses(s1, true);
    }

    /**
     * Returns from i up to the delimiter, or to the end when delimiter is null. A missing
     * delimiter makes indexOf return -1 and substring throw, which parseDate's catch turns into
     * its fallback.
     */
    public static String substringUntil(String s, String delimiter, int i) {
        int j = s.length();
        if (delimiter != null) j = s.indexOf(delimiter, i);
        return s.substring(i, j);
    }

    /**
     * Case-sensitive three-letter English month names map to Calendar's zero-based months;
     * anything else gives -1.
     */
    public static int parseMonth(String s) {
        int i = -1;
        if (s.equals("Jan")) i = 0;
        else if (s.equals("Feb")) i = 1;
        else if (s.equals("Mar")) i = 2;
        else if (s.equals("Apr")) i = 3;
        else if (s.equals("May")) i = 4;
        else if (s.equals("Jun")) i = 5;
        else if (s.equals("Jul")) i = 6;
        else if (s.equals("Aug")) i = 7;
        else if (s.equals("Sep")) i = 8;
        else if (s.equals("Oct")) i = 9;
        else if (s.equals("Nov")) i = 10;
        else if (s.equals("Dec")) i = 11;
        return i;
    }

    public static TimeZone getTimeZone(String s) {
        return TimeZone.getTimeZone(s);
    }

    // Milliseconds of a leading "+hhmm" or "-hhmm" offset, else 0
    private static long numericOffset(String s) {
        // For "+0130" the offset is (1*60 + 30) * 60000 = 5400000 ms; non-digits in the four
        // positions throw NumberFormatException, which parseDate catches.
        if (s == null || s.length() < 5 || (s.charAt(0) != '+' && s.charAt(0) != '-')) return 0L;
        long offset = (Integer.parseInt(s.substring(1, 3)) * 60 + Integer.parseInt(s.substring(3, 5))) * 60000L;
        return s.charAt(0) == '-' ? -offset : offset;
    }

    // Parses a mail date; falls back to the current time
    public static long parseDate(String s) {
        int day = 0;
        int month = 0;
        int year = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        TimeZone timezone = null;
        String zone = null;
        long time;
        try {
            s = s.trim();
            int pos;
            String part;
            // Form with a weekday, "Ddd, D Mon YYYY hh:mm:ss zone": parsing starts after ", ",
            // each field runs to the next space or colon, and the rest of the string is the zone.
            // A year shorter than four characters gets "20" put in front, turning a two-digit nn
            // into 20nn.
            if (s.indexOf(",") != -1) {
                pos = s.indexOf(", ") + 2;
                part = substringUntil(s, " ", pos);
                day = Integer.parseInt(part);
                pos += part.length() + 1;
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                month = parseMonth(part);
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                if (part.length() < 4) part = new StringBuffer().append("20").append(part).toString();
                year = Integer.parseInt(part);
                part = substringUntil(s, ":", pos);
                pos += part.length() + 1;
                hour = Integer.parseInt(part);
                part = substringUntil(s, ":", pos);
                pos += part.length() + 1;
                minute = Integer.parseInt(part);
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                second = Integer.parseInt(part);
                timezone = getTimeZone(zone = substringUntil(s, null, pos));
            } else if (Character.isDigit(s.charAt(0))) {
                pos = 0;
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                day = Integer.parseInt(part);
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                month = parseMonth(part);
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                if (part.length() < 4) part = new StringBuffer().append("20").append(part).toString();
                year = Integer.parseInt(part);
                part = substringUntil(s, ":", pos);
                pos += part.length() + 1;
                hour = Integer.parseInt(part);
                part = substringUntil(s, ":", pos);
                pos += part.length() + 1;
                minute = Integer.parseInt(part);
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                second = Integer.parseInt(part);
                timezone = getTimeZone(zone = substringUntil(s, null, pos));
            } else {
                pos = s.indexOf(" ") + 1;
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                month = parseMonth(part);
                part = substringUntil(s, " ", pos);
                pos += part.length() + 1;
                day = Integer.parseInt(part);
                part = substringUntil(s, ":", pos);
                pos += part.length() + 1;
                hour = Integer.parseInt(part);
                part = substringUntil(s, ":", pos);
                int minuteLength = part.length();
                pos += part.length() + 1;
                minute = Integer.parseInt(part);
                part = substringUntil(s, " ", pos);
                // advances by the width of the minutes field
                pos += minuteLength + 1;
                second = Integer.parseInt(part);
                part = substringUntil(s, null, pos);
                if (part.length() < 4) part = new StringBuffer().append("20").append(part).toString();
                year = Integer.parseInt(part);
            }
            // Calendar fields are set by their constant values: 5 day of month, 2 month, 1 year,
            // 11 hour of day, 12 minute, 13 second.
            Calendar calendar = Calendar.getInstance();
            calendar.set(5, day);
            calendar.set(2, month);
            calendar.set(1, year);
            calendar.set(11, hour);
            calendar.set(12, minute);
            calendar.set(13, second);
            if (timezone != null) calendar.setTimeZone(timezone);
            time = calendar.getTime().getTime();
            // numericOffset(zone) is subtracted last, so a zone of "+0100" moves the result back
            // by 3600000 ms; for named zones and the third form it is 0.
            time -= numericOffset(zone);
        } catch (Exception exception) {
            // Any parse failure, such as a missing separator or a non-numeric field, gives the
            // current time instead of an error.
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * Current time in the default zone, formatted with that zone's offset.
     */
    public static String formatNow() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        return formatDate(calendar, TimeZone.getDefault());
    }

    /**
     * Builds the "Ddd, DD Mon YYYY hh:mm:ss" form that parseDate's first branch reads, with a "
     * +hhmm" or " -hhmm" suffix when a zone is given. Calendar field 7 (day of week) counts from 1
     * for Sunday, hence the minus one; the year is not padded.
     */
    public static String formatDate(Calendar calendar, TimeZone timezone) {
        String s1 = null;
        String months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String weekdays[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        StringBuffer stringbuffer = new StringBuffer(50);
        stringbuffer.append(weekdays[calendar.get(7) - 1]);
        stringbuffer.append(", ");
        stringbuffer.append(pad(calendar.get(5), 2));
        stringbuffer.append(" ");
        stringbuffer.append(months[calendar.get(2)]);
        stringbuffer.append(" ");
        stringbuffer.append(calendar.get(1));
        stringbuffer.append(" ");
        stringbuffer.append(pad(calendar.get(11), 2));
        stringbuffer.append(":");
        stringbuffer.append(pad(calendar.get(12), 2));
        stringbuffer.append(":");
        stringbuffer.append(pad(calendar.get(13), 2));
        if (timezone != null) {
            // The offset in effect on the calendar's date is printed as sign, hours and minutes. A
            // raw offset of -18000000 ms gives " -0500", or " -0400" while daylight time applies.
            int i = timezone.getOffset(1, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(7), ((calendar.get(11) * 60 + calendar.get(12)) * 60 + calendar.get(13)) * 1000) / 1000;
            if (i < 0) {
                stringbuffer.append(" -");
                i = -i;
            } else stringbuffer.append(" +");
            stringbuffer.append(pad(i / 3600, 2));
            stringbuffer.append(pad((i % 3600) / 60, 2));
        }
        s1 = stringbuffer.toString();
        stringbuffer = null;
        return s1;
    }

    /**
     * Left-pads i with zeros to width j, taking the missing count from "0000": pad(5, 2) takes
     * "0000".substring(1, 2) = "0" and gives "05". A width above 4, or a number wider than j,
     * makes substring throw.
     */
    private static String pad(int i, int j) {
        String s = Integer.toString(i);
        return new StringBuffer().append("0000".substring(s.length(), j)).append(s).toString();
    }

    /**
     * Concatenates in hex, without separators, the low 32 bits of the current time in
     * milliseconds, then the calendar's day of month, zero-based month and year, then a colon and
     * its millisecond field.
     */
    public static String createUniqueId(Calendar calendar) {
        StringBuffer buf = new StringBuffer();
        String id = null;
        buf.append(Integer.toHexString((int) System.currentTimeMillis()));
        buf.append(Integer.toHexString(calendar.get(Calendar.DATE)));
        buf.append(Integer.toHexString(calendar.get(Calendar.MONTH)));
        buf.append(Integer.toHexString(calendar.get(Calendar.YEAR)));
        buf.append(":");
        buf.append(Integer.toHexString(calendar.get(Calendar.MILLISECOND)));
        id = buf.toString();
        buf = null;
        return id;
    }

    /**
     * IMPLICIT list (type 3) of the localized encoding labels. The entry whose name equals s
     * ignoring case is preselected; without a match, or with s null or empty, the last entry is.
     * Selections reach EMCL3.instance as command listener.
     */
    public static List createEncodingList(String s) {
        List list = new List(Strings.get(33), 3);
        list.setFitPolicy(List.TEXT_WRAP_ON);
        list.addCommand(EMCL3.instance.backCommand);
        list.setCommandListener(EMCL3.instance);
        int i = encodingCount - 1;
        for (int j = 0; j < encodingCount; j++) {
            if (s != null && s.length() > 0 && encodingNames[j] != null && encodingNames[j].toLowerCase().compareTo(s.toLowerCase()) == 0)
                i = j;
            list.append(Strings.get(encodingLabels[j]), null);
        }
        list.setSelectedIndex(i, true);
        return list;
    }

    /**
     * IMPLICIT list with two localized choices. The select command is refreshed through
     * reuseCommand and stored back on EMCL3.instance, so repeated calls share one Command object
     * while its label stays the same.
     */
    public static List createChoiceList() {
        List list = new List(Strings.get(94), 3);
        list.setFitPolicy(List.TEXT_WRAP_ON);
        list.append(Strings.get(96), null);
        list.append(Strings.get(95), null);
        list.addCommand(EMCL3.instance.backCommand);
        EMCL3.instance.selectCommand = reuseCommand(EMCL3.instance.selectCommand, Strings.get(200), Command.OK, 0);
        list.setSelectCommand(EMCL3.instance.selectCommand);
        list.setCommandListener(EMCL3.instance);
        return list;
    }

    /**
     * Two limits, each reported as an info LimitException shown for 3000 ms: freeSpace at or below
     * minFreeSpace, then the total of ContentStore.recordSizes reaching ContentStore.capacity.
     */
    public static void checkStorage() throws LimitException {
        if (freeSpace <= minFreeSpace) throw new LimitException(Strings.get(158), AlertType.INFO, 3000);
        int i = 0;
        for (int j = 0; j < ContentStore.recordSizes.length; j++) i += ContentStore.recordSizes[j];

        if (i >= ContentStore.capacity) throw new LimitException(Strings.get(205), AlertType.INFO, 3000);
    }

    /**
     * Alert factories: each alert gets a newline as title and the given timeout in milliseconds,
     * where -2 (Alert.FOREVER) keeps it until dismissed.
     */
    public static Alert createInfoAlert(String s, int i) {
        Alert alert = new Alert("\n", s, null, AlertType.INFO);
        alert.setTimeout(i);
        return alert;
    }

    public static Alert createErrorAlert(String s, int i) {
        Alert alert = new Alert("\n", s, null, AlertType.ERROR);
        alert.setTimeout(i);
        return alert;
    }

    public static Alert createConfirmationAlert(String s, int i) {
        Alert alert = new Alert("\n", s, null, AlertType.CONFIRMATION);
        alert.setTimeout(i);
        return alert;
    }

    /**
     * The shared 1x1 image is created on first use; the non-interactive gauge with maximum -1 and
     * value 2 is an indefinite, continuously running indicator (Gauge.INDEFINITE and
     * Gauge.CONTINUOUS_RUNNING).
     */
    public static Alert createProgressAlert(String s, int i) {
        if (blankImage == null) blankImage = Image.createImage(1, 1);
        Alert alert = new Alert("\n", s, blankImage, AlertType.INFO);
        alert.setTimeout(i);
        alert.setIndicator(new Gauge(null, false, -1, 2));
        return alert;
    }

    /**
     * Creates a fresh 1x1 image on each call and leaves the timeout at the alert's default.
     */
    public static Alert createBlankAlert(String s) {
        return new Alert("\n", s, Image.createImage(1, 1), AlertType.INFO);
    }

    /**
     * Blank alert whose two commands both reach commandlistener; no timeout is set here.
     */
    public static Alert createQuestionAlert(String s, CommandListener commandlistener, Command command, Command command1) {
        Alert alert = createBlankAlert(s);
        alert.addCommand(command);
        alert.addCommand(command1);
        alert.setCommandListener(commandlistener);
        return alert;
    }

    public static Alert prepareAlert(Alert alert, CommandListener commandlistener) {
        // Alerts with timeout Alert.FOREVER (-2) are returned unchanged; timed ones get the
        // listener, when given, and lose DISMISS_COMMAND.
        if (alert.getTimeout() != -2) {
            if (commandlistener != null) alert.setCommandListener(commandlistener);
            alert.removeCommand(Alert.DISMISS_COMMAND);
        }
        return alert;
    }

    public static void sleep(int i) {
        try {
            // An interrupt ends the wait early without being reported.
            Thread.sleep(i);
        } catch (InterruptedException e) {
        }
    }

    // Quicksort of keys in descending order; ids and values are moved along
    public static void sort(short ids[], long keys[], long values[], int i, int j) {
        // Partitions around pivot keys[j]: k moves right past keys larger than the pivot, i1 moves
        // left past smaller ones, stopping at index 0 rather than i, and the pair is swapped until
        // they cross; then the pivot is swapped into k and both sides are sorted recursively.
        // Every swap moves ids and values with the keys, so all three arrays must cover i to j.
        // For keys {1, 3, 2} over 0 to 2 the pivot is 2, the first round swaps 1 and 3, the scans
        // cross at k=1 and the final swap gives {3, 2, 1}.
        if (j > i) {
            long pivot = keys[j];
            int k = i - 1;
            int i1 = j;
            do {
                do k++;
                while (pivot - keys[k] < 0L);
                while (i1 > 0)
                    if (pivot - keys[--i1] <= 0L) break;
                if (k >= i1) {
                    long key = keys[k];
                    keys[k] = keys[j];
                    keys[j] = key;
                    short id = ids[k];
                    ids[k] = ids[j];
                    ids[j] = id;
                    long value = values[k];
                    values[k] = values[j];
                    values[j] = value;
                    sort(ids, keys, values, i, k - 1);
                    sort(ids, keys, values, k + 1, j);
                    return;
                } else {
                    long key = keys[k];
                    keys[k] = keys[i1];
                    keys[i1] = key;
                    short id = ids[k];
                    ids[k] = ids[i1];
                    ids[i1] = id;
                    long value = values[k];
                    values[k] = values[i1];
                    values[i1] = value;
                }
            } while (true);
        }
    }

    // Returns the given encoding if supported, else the first supported fallback
    public static String supportedEncoding(String s) {
        String s1;
        // Probing builds an InputStreamReader over a 10-byte array, which throws
        // UnsupportedEncodingException for an unknown charset. The order is s, then
        // defaultEncoding, then fallbackEncoding, and "ASCII" is returned without being tested.
        // The finally block closes reader and stream, ignoring failures.
        byte probe[] = new byte[10];
        ByteArrayInputStream stream = new ByteArrayInputStream(probe);
        InputStreamReader reader = null;
        try {
            try {
                reader = new InputStreamReader(stream, s);
                s1 = s;
            } catch (UnsupportedEncodingException e) {
                try {
                    reader = new InputStreamReader(stream, defaultEncoding);
                    s1 = defaultEncoding;
                } catch (UnsupportedEncodingException e1) {
                    try {
                        reader = new InputStreamReader(stream, fallbackEncoding);
                        s1 = fallbackEncoding;
                    } catch (UnsupportedEncodingException e2) {
                        s1 = "ASCII";
                    }
                }
            }
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            } finally {
                reader = null;
            }
            try {
                stream.close();
            } catch (Exception e) {
            } finally {
                stream = null;
            }
        }
        return s1;
    }

    public static String mimeTypeForFileName(String s) {
        // Takes the extension from the last dot, dot included, lower-cases it and returns the type
        // of the first key containing it; keys list several extensions joined by dots, so
        // "photo.JPG" finds ".fif.jpeg.jpg" and gives "image/jpeg". Without a dot, or when no key
        // contains the extension, the last entry, "application/octet-stream", is returned.
        int i = s.lastIndexOf('.');
        if (i > -1) {
            String s1 = s.substring(i, s.length());
            if (s1 != null && s1.length() > 0) {
                s1 = s1.toLowerCase();
                for (int j = 0; j < MIME_TYPES.length; j += 2) if (MIME_TYPES[j].indexOf(s1) != -1) return MIME_TYPES[j + 1];
            }
        }
        return MIME_TYPES[MIME_TYPES.length - 1];
    }

    public static String extensionForMimeType(String s) {
        String s3 = "";
        // Uses the exact match from findMimeType; the key sits one index before its type and only
        // its first extension is returned, so "image/jpeg" gives ".fif". An unknown type gives "".
        int found[] = findMimeType(s);
        if (found[0] != -1) {
            int entry = found[0] - 1;
            int dot = MIME_TYPES[entry].indexOf('.');
            int nextDot = MIME_TYPES[entry].indexOf('.', dot + 1);
            if (dot != -1) {
                if (nextDot != -1 && dot < nextDot) s3 = MIME_TYPES[entry].substring(dot, nextDot);
                else s3 = MIME_TYPES[entry].substring(dot, MIME_TYPES[entry].length());
            }
        }
        return s3;
    }

    // Index of the exact MIME type and of the last entry of the same main type
    public static int[] findMimeType(String s) {
        int k = -1;
        int l = -1;
        s = s.toLowerCase().trim();
        // s must contain '/', since indexOf otherwise returns -1 and substring throws.
        String s1 = s.substring(0, s.indexOf("/"));
        // The loop ends at the first entry containing s; until then l moves to each entry
        // containing the main type, so "image/x" gives {-1, index of "image/bmp"}, the last image
        // entry. Both results are odd indexes pointing at types.
        for (int i = 1; i < MIME_TYPES.length && k == -1; i += 2)
            if (MIME_TYPES[i].indexOf(s) != -1) k = i;
            else if (MIME_TYPES[i].indexOf(s1) != -1) l = i;
        return new int[]{k, l};
    }

    public static boolean isKnownMimeType(String s) {
        boolean known = false;
        if (s == null) return known;
        int found[] = findMimeType(s);
        // True when the exact type or at least its main type appears in the table; null gives
        // false.
        if (found[0] != -1 || found[1] != -1) return true;
        return known;
    }

    // True for the text-like types from text/plain to text/x-co-desc
    public static boolean isTextMimeType(String s) {
        boolean text = false;
        if (s == null) return text;
        s = s.toLowerCase().trim();
        int index = -1;
        for (int i = 1; i < MIME_TYPES.length && index == -1; i += 2)
            if (MIME_TYPES[i].indexOf(s) != -1) index = i;
        // Only the odd indexes 93 to 123 count, text/plain through text/x-co-desc, which also
        // takes in types such as application/smil and text/x-vcard; the result depends on table
        // order, and entries added before or inside that span shift it.
        if (index > 92 && index < 124) return true;
        return text;
    }

    public static boolean isRmsUrl(String s) {
        return s.indexOf("midlet-rms:///;") != -1;
    }

    public static int rmsRecordId(String s) {
        int j = -1;
        if (isRmsUrl(s)) try {
            j = Integer.parseInt(s.substring(s.indexOf(';') + 1, s.lastIndexOf(';')));
        } catch (NumberFormatException nfe) {
            j = -1;
        }
        return j;
    }

    public static String fileNameFromUrl(String s) {
        char c;
        // Takes the part after the last ';' for RMS URLs or after the last '/' otherwise, then
        // turns "%20" into spaces, so ".../a%20b.txt" gives "a b.txt".
        if (isRmsUrl(s)) c = ';';
        else c = '/';
        return unescapeSpaces(s.substring(s.lastIndexOf(c) + 1, s.length()));
    }

    public static SocketConnection openSocket(ConnectionParams connectionparams, boolean useAlternate) throws IOException,
            CertificateException, ConnectionNotFoundException, IllegalArgumentException {
        String s;
        if (connectionparams.useSsl) s = "ssl://";
        else s = "socket://";
        String s1 = null;
        if (useAlternate) s1 = new StringBuffer().append(s).append(connectionparams.alternateHost).append(":").append(connectionparams.alternatePort).toString();
        else s1 = new StringBuffer().append(s).append(connectionparams.host).append(":").append(connectionparams.port).toString();
        if (connectionparams.useSsl) return (SecureConnection) Connector.open(s1);
        else return (SocketConnection) Connector.open(s1);
    }
}
